package com.fendenor.connect.clickstream.serialiser;

import com.fendenor.connect.clickstream.config.IInitConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 *  Basic CSV serialiser for use within the clickstream.
 */

public class CSVDataSerialiser implements IClickstreamDataSerialiser
{
  /**
   * Output is one flat row: each value is one field, and a whole key/value map is packed into a
   * single field as key=value pairs joined by '^'.
   */
  private static final char SEPARATOR_CHAR = ',';
  private static final char KEY_VALUE_SEPARATOR_CHAR = '=';
  private static final char PAIR_SEPARATOR_CHAR = '^';
  
  /**
   * Initialiser for the serialiser.
   * 
   * @param p_configs
   *          Optional configuration settings, may be null.
   * @return True if successful, false if not.
   */
  
  @Override
  public boolean init(IInitConfig... p_configs)
  {
    // No settings are read, so any configs passed in are ignored.
    return true;
  }
  
  /**
   * Start a group of objects (object within object).
   * 
   * @param p_buffer
   *          The buffer to build the data into.
   * @param p_name
   *          The name, only applies to JSON.
   * @param p_indent
   *          Current indent level.
   * @return The new indent level.
   */
  
  @Override
  public int startGroup(StringBuilder p_buffer, String p_name, int p_indent)
  {
    // CSV rows have no nesting, so group and list boundaries write nothing and leave the indent
    // level unchanged.
    return p_indent;
  }
  
  /**
   * End a group of objects (object within object).
   * 
   * @param p_buffer
   *          The buffer to build the data into.
   * @param p_name
   *          The name, only applies to JSON.
   * @param p_indent
   *          Current indent level.
   * @return The new indent level.
   */
  
  @Override
  public int endGroup(StringBuilder p_buffer, String p_name, int p_indent)
  {
    return p_indent;
  }
  
  /**
   * Start a new list of data
   * 
   * @param p_buffer
   *          The buffer to build data in.
   * @param p_name
   *          The name of the list.
   * @param p_indent
   *          Current indent level.
   * @return The new indent level.
   */
  
  @Override
  public int startList(StringBuilder p_buffer, String p_name, int p_indent)
  {
    return p_indent;
  }
  
  /**
   * End a list of data.
   * 
   * @param p_buffer
   *          The buffer to build data in.
   * @param p_name
   *          The name of the list.
   * @param p_indent
   *          Current indent level.
   * @return The new indent level.
   */
  
  @Override
  public int endList(StringBuilder p_buffer, String p_name, int p_indent)
  {
    return p_indent;
  }
  
  /**
   * Append a number of values to the buffer.
   * 
   * @param p_buffer
   *          The buffer to append to
   * @param p_name
   *          The name of the set of values. (only for JSON)
   * @param p_names
   *          The names of each value (only for JSON)
   * @param p_values
   *          The values to add to the buffer.
   * @param p_size
   *          The number of values
   * @param p_indent
   *          The indent level.
   */
  
  @Override
  public void appendValues(StringBuilder p_buffer, String p_name, List<String> p_names,
      List<String> p_values, int p_size, int p_indent)
  {
    // Names are ignored. With no value list, each of the p_size fields is written empty. When a
    // list is given, p_values must hold at least p_size entries.
    boolean hasValues = p_values != null;
    for (int i = 0; i < p_size; i++) {
      this.appendValue(p_buffer, null, hasValues ? p_values.get(i) : null, p_indent);
    }
  }
  
  /**
   * Append a single value to the buffer.
   * 
   * @param p_buffer
   *          The buffer to append to.
   * @param p_name
   *          The name of the value. (only for JSON)
   * @param p_value
   *          The value to append.
   * @param p_indent
   *          The indent level.
   */
  
  @Override
  public void appendValue(StringBuilder p_buffer, String p_name, String p_value, int p_indent)
  {
    // The separator depends only on whether the buffer already has text, so the first field of a
    // row has no leading comma. A null value writes no text but still adds its separator; a null or
    // empty first field is written as "" so that the fields after it keep their columns.
    if (p_buffer.length() > 0) {
      p_buffer.append(SEPARATOR_CHAR);
    }
    if (p_value != null) {
      // escapeCsv quotes a value that holds a comma, quote or line break and doubles any inner
      // quotes, e.g. a,"b" becomes "a,""b""".
      p_buffer.append(StringEscapeUtils.escapeCsv(p_value));
    }
    if (p_buffer.length() == 0) {
      p_buffer.append("\"\"");
    }
  }
  
  /**
   * Append a map of key/value pairs.
   * 
   * @param p_buffer
   *          The buffer to append to.
   * @param p_name
   *          The name of the map of values.
   * @param p_keyValuePairs
   *          The key value pair map to add to the buffer.
   * @param p_indent
   *          The indent level.
   */
  
  @Override
  public void appendKeyValuePairs(StringBuilder p_buffer, String p_name,
      Map<String, String> p_keyValuePairs, int p_indent)
  {
    // A map always takes one field, so an empty map still adds its separator and leaves that field
    // empty, written as "" when it is the first field. p_keyValuePairs must not be null.
    if (p_buffer.length() > 0) {
      p_buffer.append(SEPARATOR_CHAR);
    }
    StringBuilder allValues = new StringBuilder();
    
    boolean firstValue = true;
    Iterator<Map.Entry<String, String>> dataIter = p_keyValuePairs.entrySet().iterator();
    while (dataIter.hasNext()) {
      Map.Entry<String, String> data = dataIter.next();
      if (!firstValue) {
        allValues.append(PAIR_SEPARATOR_CHAR);
      }
      // A null key or value is appended as the text "null". e.g. {a=1, b=2} builds a=1^b=2, in map
      // iteration order.
      allValues.append(data.getKey()).append(KEY_VALUE_SEPARATOR_CHAR).append(data.getValue());
      firstValue = false;
    }
    if (allValues.length() > 0) {
      // The joined pairs are escaped as one field, so a comma inside any value cannot split the
      // row.
      p_buffer.append(StringEscapeUtils.escapeCsv(allValues.toString()));
    } else if (p_buffer.length() == 0) {
      p_buffer.append("\"\"");
    }
  }
  
}
