package com.fendenor.connect.clickstream.serialiser;

import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.config.IInitConfig;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  Basic JSON serialiser for use within the clickstream.
 */

public class JSONDataSerialiser implements IClickstreamDataSerialiser
{
  private static final String INIT_PARAM_JSON_PRETTY_PRINT = "JSON_PRETTY_PRINT";
  
  private static final String INIT_PARAM_JSON_INDENT = "JSON_INDENT";
  
  private static final char START_ELEMENT_CHAR = '{';
  
  private static final char END_ELEMENT_CHAR = '}';
  
  private static final char START_ARRAY_CHAR = '[';
  
  private static final char END_ARRAY_CHAR = ']';
  
  private static final char SEPARATOR_CHAR = ',';
  
  private static final char QUOTE_CHAR = '"';
  
  private static final char VALUE_SEP_CHAR = ':';
  
  private static final char NEWLINE_CHAR = '\n';
  
  private static final char INDENT_CHAR = ' ';
  
  /**
   * Pretty printing is on, with two-space indents, until init reads other settings.
   */
  private boolean m_prettyPrint = true;
  
  private int m_numSpacesForIndent = 2;
  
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
    m_prettyPrint = ConvertUtility.convertToBoolean(
        ClickstreamConfig.getInitParameter(INIT_PARAM_JSON_PRETTY_PRINT, null, p_configs), true);
    // Without pretty printing the indent width is forced to 0, whatever JSON_INDENT says.
    m_numSpacesForIndent = m_prettyPrint
        ? ConvertUtility.convertToInt(
            ClickstreamConfig.getInitParameter(INIT_PARAM_JSON_INDENT, null, p_configs), 2)
        : 0;
    return true;
  }
  
  /**
   * Append an indent to the buffer
   * 
   * @param p_buffer
   *          The buffer to append to.
   * @param p_indent
   *          The current indent level.
   */
  
  private void appendIndent(StringBuilder p_buffer, int p_indent)
  {
    if (m_prettyPrint) {
      // The number of spaces is the level times the width, e.g. level 3 with width 2 gives 6
      // spaces.
      int indent = p_indent * m_numSpacesForIndent;
      for (int i = 0; i < indent; i++) {
        p_buffer.append(INDENT_CHAR);
      }
    }
  }
  
  /**
   * Append a new line if appropriate.
   * 
   * @param p_buffer
   *          The buffer to append to.
   */
  
  private void appendNewLine(StringBuilder p_buffer)
  {
    // No newline is added at the very start of the buffer, so pretty output never opens with a
    // blank line.
    if (m_prettyPrint && p_buffer.length() > 0) {
      p_buffer.append(NEWLINE_CHAR);
    }
  }
  
  /**
   * Append a separator to the buffer.
   * 
   * @param p_buffer
   *          The buffer to append to.
   */
  
  private void appendSeparator(StringBuilder p_buffer)
  {
    if (p_buffer.length() > 0) {
      char lastChar = p_buffer.charAt(p_buffer.length() - 1);
      // No comma goes straight after an opening brace (the first member) or after a newline. The
      // comma is written before the newline, so in pretty output each line ends with its own
      // comma.
      if (lastChar != START_ELEMENT_CHAR && lastChar != NEWLINE_CHAR) {
        p_buffer.append(SEPARATOR_CHAR);
      }
    }
    appendNewLine(p_buffer);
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
    // If the last entry was an array, then we don't add this as it's already added...
    boolean isArray = p_buffer.length() > 0 && p_buffer.charAt(p_buffer.length() - 1) == START_ARRAY_CHAR;
    // Directly after '[' the first element needs neither a comma nor an indent, so the brace
    // follows the bracket.
    if (!isArray) {
      appendSeparator(p_buffer);
      appendIndent(p_buffer, p_indent);
    }
    
    // A null or empty name gives an anonymous object, as for an array element or the root.
    if (p_name != null && p_name.length() > 0) {
      p_buffer.append(QUOTE_CHAR).append(p_name).append(QUOTE_CHAR).append(VALUE_SEP_CHAR);
    }
    p_buffer.append(START_ELEMENT_CHAR);
    // The returned level is one deeper. Callers pass it to the members and then to endGroup.
    p_indent++;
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
    // The level is reduced before indenting, so the closing brace lines up with the line that
    // opened it. e.g. startGroup at level 1 returns 2, members get 4 spaces and the closing brace
    // gets 2.
    p_indent--;
    appendNewLine(p_buffer);
    appendIndent(p_buffer, p_indent);
    p_buffer.append(END_ELEMENT_CHAR);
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
    appendSeparator(p_buffer);
    appendIndent(p_buffer, p_indent);
    if (p_name != null && p_name.length() > 0) {
      p_buffer.append(QUOTE_CHAR).append(p_name).append(QUOTE_CHAR).append(VALUE_SEP_CHAR);
    }
    p_buffer.append(START_ARRAY_CHAR);
    p_indent++;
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
    p_indent--;
    appendNewLine(p_buffer);
    appendIndent(p_buffer, p_indent);
    p_buffer.append(END_ARRAY_CHAR);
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
    
    // A non-empty p_name wraps the values in a named object. Otherwise they are written as members
    // of the current object. p_names must hold at least p_size entries.
    if (StringUtils.isNotEmpty(p_name)) {
      p_indent = startGroup(p_buffer, p_name, p_indent);
    }
    boolean hasValues = p_values != null;
    for (int i = 0; i < p_size; i++) {
      this.appendValue(p_buffer, p_names.get(i), hasValues ? p_values.get(i) : null, p_indent);
    }
    if (StringUtils.isNotEmpty(p_name)) {
      p_indent = endGroup(p_buffer, p_name, p_indent);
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
    appendSeparator(p_buffer);
    appendIndent(p_buffer, p_indent);
    
    p_buffer.append(JSONObject.quote(p_name)).append(VALUE_SEP_CHAR);
    // JSONObject.quote escapes quotes, backslashes and control characters in the name and the value.
    p_buffer.append(JSONObject.quote(p_value));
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
    if (StringUtils.isNotEmpty(p_name)) {
      p_indent = startGroup(p_buffer, p_name, p_indent);
    }
    
    // Members are written in the map's iteration order.
    Iterator<Map.Entry<String, String>> dataIter = p_keyValuePairs.entrySet().iterator();
    while (dataIter.hasNext()) {
      Map.Entry<String, String> data = dataIter.next();
      this.appendValue(p_buffer, data.getKey(), data.getValue(), p_indent);
    }
    if (StringUtils.isNotEmpty(p_name)) {
      p_indent = endGroup(p_buffer, p_name, p_indent);
    }
  }
  
}
