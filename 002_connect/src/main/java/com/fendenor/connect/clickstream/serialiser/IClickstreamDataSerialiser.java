/*
 * Declares the calls a clickstream serialiser answers to write one record into a caller's
 * StringBuilder. Start and end calls return the new indent level, which the caller passes on; the
 * CSV serialiser returns it unchanged, while the JSON one adds one on start and removes one on
 * end.
 */
package com.fendenor.connect.clickstream.serialiser;

import com.fendenor.connect.clickstream.config.IInitConfig;

import java.util.List;
import java.util.Map;

/**
 *  Interface for serialisers to implement.
 */

public interface IClickstreamDataSerialiser
{
  public boolean init(IInitConfig... p_configs);
  
  public int startGroup(StringBuilder p_buffer, String p_name, int p_indent);
  
  public int endGroup(StringBuilder p_buffer, String p_name, int p_indent);
  
  public int startList(StringBuilder p_buffer, String p_name, int p_indent);
  
  public int endList(StringBuilder p_buffer, String p_name, int p_indent);
  
  /**
   * p_size sets how many entries are written; in both serialisers shown, a null p_values writes
   * each entry as null.
   */
  public void appendValues(StringBuilder p_buffer, String p_name, List<String> p_names,
      List<String> p_values, int p_size, int p_indent);
  
  public void appendValue(StringBuilder p_buffer, String p_name, String p_value, int p_indent);
  
  public void appendKeyValuePairs(StringBuilder p_buffer, String p_name,
      Map<String, String> p_keyValuePairs, int p_indent);
}
