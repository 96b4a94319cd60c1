/*
 * Writes form data as JSON request bodies and reads JSON responses back into session data for IRIS
 * calls, by overriding the write hooks and read entry points of IRISSerialiser. Writing appends to
 * one shared StringBuilder: writeODataHeader opens the outer brace, writeStartGroup, writeValue
 * and writeEndGroup add nested content, and writeODataFooter closes the brace, so that order is
 * needed for valid JSON. Commas are never tracked as state; appendNewLine decides from the last
 * buffered character. Reading starts at readOData, which parses the response once and dispatches
 * each top-level key. readChild and readChildren then recurse, growing a dotted data path with [n]
 * instance indexes in a shared StringBuilder that each step trims back to its saved length. Field
 * metadata collected from embedded entries is applied once after every top-level key has been
 * read.
 */
package com.fendenor.connect.integration.iris.serialiser;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.IReadDataHandler;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.util.ChildLookupDefinition;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.IRISConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONIRISSerialiser extends IRISSerialiser
{
  private static final char CHAR_START_ARRAY = '[';
  private static final char CHAR_END_ARRAY = ']';
  private static final char CHAR_START_ELEMENT = '{';
  private static final char CHAR_END_ELEMENT = '}';
  private static final String JSON_ITEM = "item";
  private static final String JSON_LINKS = "_links";
  private static final String JSON_EMBEDDED = "_embedded";
  public static final String SERIALISER_NAME = "IRIS with JSON";
  private static final String JSON_CONTENT_TYPE = "application/json";
  private static final String VAR_RESPONSE_JSON = "RESPONSE_JSON";

  /**
   * Only attributes named in the constructor array are shortened, so this processor changes
   * ODataName and passes every other attribute through unchanged.
   */
  private static final ShortODataNameAttributeProcessor ODATA_NAME_ATTRIBUTE_PROCESSOR = new ShortODataNameAttributeProcessor(new String[]{"ODataName"});
  /**
   * Passes ODATA_NAME_ATTRIBUTE_PROCESSOR, so ODataName values read through this definition lose
   * everything up to their last underscore before they are matched.
   */
  public static final ChildLookupDefinition JS_ODATA_NAME_CACHE = new ChildLookupDefinition("JS_CHILD_BY_ODATA_NAME",
                                                                                           new Class[]{PropertyGroup.class, Property.class},
                                                                                           new String[] {"ODataUsed"}, new String[] {"Y" },
                                                                                           new String[] {"ODataName"},
                                                                                           ODATA_NAME_ATTRIBUTE_PROCESSOR);
  /**
   * Shortens only StructureODataName, so T24Type and the flag attributes of the structured lookup
   * below are read as stored.
   */
  private static final ShortODataNameAttributeProcessor T24_SPECIAL_ATTRIBUTE_PROCESSOR = new ShortODataNameAttributeProcessor(new String[]{"StructureODataName"});
  public static final ChildLookupDefinition JS_T24_SPECIAL_CACHE = new ChildLookupDefinition("JS_CHILD_BY_ODATA_BY_T24_SPECIAL", new Class[]{PropertyGroup.class, Property.class},
                                                                                             new String[] {"ODataUsed", "IsT24Structured"}, 
                                                                                             new String[] {"Y", "Y"},
                                                                                             new String[] {"T24Type", "StructureODataName"},
                                                                                             T24_SPECIAL_ATTRIBUTE_PROCESSOR);
  /**
   * Reads a node attribute and, for the attribute names given at construction, strips the
   * underscore path; the map serves as a set, and a null array means nothing is stripped.
   */
  private static class ShortODataNameAttributeProcessor implements ChildLookupDefinition.IAttributeProcessor
  {
    private final Map<String, String> m_shortAttributes = new HashMap<String, String>();

    public ShortODataNameAttributeProcessor(String[] p_shortAttributes)
    {
      if(p_shortAttributes != null)
      {
        for(String attrName : p_shortAttributes)
        {
          m_shortAttributes.put(attrName, attrName);
        }
      }
    }

    @Override
    public String getAttribute(GenericLeafNode p_node, String p_attributeName) 
    { // strip path from OData name
      // The attribute is cast to String, so a non-string attribute value fails here with a
      // ClassCastException.
      String attrValue = (String) p_node.getAttribute(p_attributeName);
      if(m_shortAttributes.containsKey(p_attributeName))
        attrValue = stripODataPathFromName(attrValue);
      return attrValue;
    }
  }

  /**
   * This getter and the three after it return the shared static definitions and processors, so
   * every instance of this serialiser uses the same lookup settings.
   */
  @Override
  public ChildLookupDefinition getODataNameCache()
  {
    return JS_ODATA_NAME_CACHE;
  }

  @Override
  public ChildLookupDefinition getStructuredChildCache()
  {
    return JS_T24_SPECIAL_CACHE;
  }

  @Override
  public ChildLookupDefinition.IAttributeProcessor getODataByNameAttributeProcessor()
  {
    return ODATA_NAME_ATTRIBUTE_PROCESSOR;
  }

  @Override
  public ChildLookupDefinition.IAttributeProcessor getStructuredAttributeProcessor()
  {
    return T24_SPECIAL_ATTRIBUTE_PROCESSOR;
  }

  /**
   * Falls back to p_name when there is no node or the node's ODataName is empty; only a
   * PropertyGroup gets its name shortened, so a Property keeps its full ODataName, e.g.
   * "A_B_StreetMvGroup" becomes "StreetMvGroup" only for a group.
   */
  @Override
  public String getODataName(String p_name, GenericAttributeNode p_attrNode)
  {
    String odataName = p_name;
    if(p_attrNode != null)
    {
      odataName = (String)p_attrNode.getAttribute("ODataName");
      if(StringUtils.isEmpty(odataName)) // no ODataName value
        odataName = p_name;
      else if(p_attrNode instanceof PropertyGroup)
        odataName = stripODataPathFromName(odataName);
    }
    return odataName;
  }

  @Override
  public String getStructuredODataName(GenericAttributeNode p_attrNode)
  {
    // Applies the same underscore stripping to whatever structured name the superclass returns.
    return stripODataPathFromName(super.getStructuredODataName(p_attrNode));
  }

  /**
   * Keeps the text after the last underscore, e.g. "Cust_Addr_Line1" gives "Line1"; a null or
   * empty name, or one with no underscore, is returned unchanged.
   */
  private static String stripODataPathFromName(String p_odataName)
  {
    if(StringUtils.isNotEmpty(p_odataName))
    { // strip off the data groups from the OData name
      int lastPathSep = p_odataName.lastIndexOf('_');
      if(lastPathSep > -1)
        p_odataName = p_odataName.substring(lastPathSep+1);
    }
    return p_odataName;
  }

  /**
   * Opens a JSON container: the name "element" opens an unnamed object, as used for array items; a
   * name ending in MvGroup or SvGroup opens a named array; any other name opens a named object.
   * appendNewLine first adds a comma unless the buffer ends in an opener.
   */
  @Override
  protected void writeStartGroup(StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, String p_groupType, int p_indent)
  {
    appendNewLine(p_buff);
    appendIndent(p_buff, p_indent);
    if("element".equals(p_groupName))
    {
      p_buff.append(CHAR_START_ELEMENT);
    }
    else
    {
      p_buff.append("\"").append(p_groupName).append("\": ");
      if(p_groupName.endsWith("MvGroup") || p_groupName.endsWith("SvGroup"))
      {
        p_buff.append(CHAR_START_ARRAY);
      }
      else
      {
        p_buff.append(CHAR_START_ELEMENT);
      }
    }
  }

  /**
   * Must choose the same closer that writeStartGroup chose for the same name. No comma or newline
   * is written before the closer, so a following sibling's appendNewLine sees ']' or '}' and adds
   * its comma.
   */
  @Override
  protected void writeEndGroup(StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, int p_indent)
  {
    appendIndent(p_buff, p_indent);
    if(p_groupName.endsWith("MvGroup") || p_groupName.endsWith("SvGroup"))
    {
      p_buff.append(CHAR_END_ARRAY);
    }
    else
    {
      p_buff.append(CHAR_END_ELEMENT);
    }
  }

  /**
   * Every value is written as a JSON string whatever p_valueType is, and a null value becomes an
   * empty string; only the value is escaped, not the name.
   */
  @Override
  protected void writeValue(StringBuilder p_buff, IWriteDataHandler p_writeHandler, int p_indent, String p_valueName, String p_valueType, Object p_value, boolean p_isNullValue)
  {
    appendNewLine(p_buff);
    appendIndent(p_buff, p_indent);
    p_buff.append("\"").append(p_valueName).append("\":")
          .append("\"").append(escapeJSONValue(p_value)).append("\"");
  }

  @Override
  protected void writeNewLine(StringBuilder p_buff)
  {
    // Without pretty printing no newlines are added, which keeps the output compact.
    if(getDataFormatter().getPrettyPrint())
      p_buff.append('\n');
  }

  /**
   * One space per indent level.
   */
  private void appendIndent(StringBuilder p_buffer, int p_indentLevel)
  {
    for(int i = 0; i < p_indentLevel; i++)
      p_buffer.append(' ');
  }

  /**
   * Adds a comma unless the buffer is empty or its last character is '{' or '['. For example,
   * after "{" the first member gets no comma, while after a closing quote the next member does.
   */
  private void appendNewLine(StringBuilder p_buff)
  {
    if(p_buff.length() > 0)
    {
      char lastChar = p_buff.charAt(p_buff.length()-1);
      if((lastChar != CHAR_START_ELEMENT) && (lastChar != CHAR_START_ARRAY))
       p_buff.append(',');
    }
    writeNewLine(p_buff);
  }

  private String escapeJSONValue(Object p_value)
  {
    if(p_value == null)
      return "";
    // JSONObject.quote escapes the text and wraps it in quotes, e.g. a"b becomes "a\"b", and the
    // substring leaves a\"b for writeValue to quote again.
    String quoted = JSONObject.quote(p_value.toString());
    return quoted.substring(1, quoted.length()-1); // drop the surrounding quotes added by quote()
  }

  /**
   * Accept is always set to JSON; Content-Type is set only for methods that send a body.
   */
  @Override
  public void configureRequestHeaders(UxpHttpClient.EHttpMethod p_httpMethod, IndexList p_requestHeaders)
  {
    p_requestHeaders.add("Accept", JSON_CONTENT_TYPE);
    if(p_httpMethod.includeEntity())
      p_requestHeaders.add("Content-Type", JSON_CONTENT_TYPE);
  }

  /**
   * The base URL, id and category are not used in JSON; the outer brace is written and the raised
   * indent is returned for the nested writes.
   */
  @Override
  public int writeODataHeader(FormSession p_formSession, String p_baseURL, String p_id, String p_categoryTerm, int p_indent, StringBuilder p_buffer)
  {
    p_buffer.append(CHAR_START_ELEMENT);
    p_indent++;
    return p_indent;
  }

  @Override
  public void writeODataFooter(int p_indent, StringBuilder p_buffer)
  {
    // The footer ignores p_indent, so the closing brace sits at column zero.
    if(getDataFormatter().getPrettyPrint())
      p_buffer.append("\n");
    p_buffer.append(CHAR_END_ELEMENT);
  }

  /**
   * Errors here are printed and not rethrown, so a bad response body cannot stop the action only
   * because debug output failed.
   */
  @Override
  public void addFormattedResponseToDebugInfo(FormSession p_formSession, StringBuilder p_debugInfo, IRISConnection.IRISActionResponse p_actionResponse)
  {
    try
    {
      if(p_debugInfo != null)
      { // format using the JSON library
        // Passes true so the parsed object is cached on the response and readOData can reuse it
        // instead of parsing again.
        JSONObject responseJSONObject = getResponseAsJSON(p_formSession, p_actionResponse, true);
        if(responseJSONObject != null)
        {
          // Indents by four spaces per level for readability.
          p_debugInfo.append(responseJSONObject.toString(4));
        }
      }
    }
    catch(Exception ex)
    {
      ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
    }
  }

  /**
   * Parses the raw response only when no parsed copy is cached under RESPONSE_JSON; a body that is
   * not a JSON object makes the JSONObject constructor throw.
   */
  private JSONObject getResponseAsJSON(FormSession p_formSession, IRISConnection.IRISActionResponse p_actionResponse, boolean p_store) throws Exception
  {
    JSONObject responseJSON = (JSONObject)p_actionResponse.getVariable(VAR_RESPONSE_JSON);
    if(responseJSON == null)
    {
      responseJSON = new JSONObject(p_actionResponse.getResponse());
      if(p_store)
        p_actionResponse.setVariable(VAR_RESPONSE_JSON, responseJSON);
    }
    return responseJSON;
  }

  @Override
  public void readOData(SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_actionResponse, DataStoreLocations p_locations, IReadDataHandler p_readDataHandler) throws Exception
  {
    try
    {
      // The path starts as the target group with instance 1, e.g. "Customer" becomes
      // "Customer[1].", unless it already ends with "[1].".
      PropertyGroup baseDataGroup = p_sessionDictionary.getDataDictionary().getPropertyGroup(p_locations.getDataGroupName());
      StringBuilder nameBuffer = new StringBuilder();
      nameBuffer.append(p_locations.getDataGroupName());
      int currentInstance = 1;
      if(!endsWithInstanceIndex(nameBuffer, currentInstance))
        nameBuffer.append("[").append(currentInstance).append("].");
      int currentLen = nameBuffer.length();
  
      // Uses a cached parse if the debug step made one, but does not store a new one because the
      // finally block clears the cache anyway.
      JSONObject response = getResponseAsJSON(p_sessionDictionary.getFormSession(), p_actionResponse, false);
      if(response != null)
      {
        // getNames yields null for an object with no keys, so an empty array is used to keep the
        // loop safe.
        String[] names = JSONObject.getNames(response);
        if(names == null)
          names = new String[0];
        // Filled only by readEmbeddedElement and applied once after the loop.
        Map<String, List<String>> metaAttributes = new HashMap<>();
        for(String name : names)
        {
          Object object = response.get(name);
          if(JSON_EMBEDDED.equals(name))
          {
            readEmbeddedElement(p_sessionDictionary, p_locations, p_readDataHandler, baseDataGroup, nameBuffer, response, metaAttributes,
                object, currentInstance);
          }
          else if(JSON_LINKS.equals(name))
          {
            readLinksElement(p_sessionDictionary, p_readDataHandler, baseDataGroup, nameBuffer, object);
          }
          else if ("count".equals(name))
          {
            readCountValue(p_sessionDictionary, p_locations, response.getString(name));
          }
          else
          {
            readChild(p_sessionDictionary, name, object, nameBuffer, currentInstance, p_readDataHandler, baseDataGroup);
          }
          // Trims the path back to "Group[1]." so each top-level key starts from the same prefix.
          nameBuffer.setLength(currentLen);
        }
        addDIAttributeValuesFromMDList(p_sessionDictionary,metaAttributes);
      }
    }
    finally
    {
      // Clearing the cache even when reading fails stops a later response from reusing this parsed
      // object.
      p_actionResponse.setVariable(VAR_RESPONSE_JSON, null);
    }
  }

  /**
   * Reads the _links object only when the base group has a child group named Links. Each link
   * object, whether a direct value or an element of an array, gets the next instance number,
   * counted across all keys; values that are not objects are skipped and use no number.
   */
  private void readLinksElement(SessionDictionary p_sessionDictionary, IReadDataHandler p_readDataHandler, PropertyGroup p_baseDG,
      StringBuilder p_nameBuffer, Object p_object) throws Exception
  {
    if(p_baseDG != null)
    {
      PropertyGroup linksDG = (PropertyGroup) p_baseDG.getChildWithName("Links", PropertyGroup.class);
      if(linksDG != null)
      {
        if(p_object instanceof JSONObject)
        {
          JSONObject jsonObject = (JSONObject) p_object;
          // The path ends in "Links" with no index, because readChild's Links branch adds
          // "[instance]." itself when it writes each value.
          p_nameBuffer.append("Links");
          int myBufferLen = p_nameBuffer.length();
          Iterator<String> keys = jsonObject.keys();
          int linksInstance = 1;
          while (keys.hasNext())
          {
            String childName = keys.next();
            Object object = jsonObject.get(childName);
            if(object instanceof JSONObject)
            {
              readChildren(p_sessionDictionary, childName, (JSONObject)object, p_nameBuffer, linksInstance, p_readDataHandler, linksDG);
              linksInstance++;
            }
            else if (object instanceof JSONArray)
            {
              JSONArray jsonArray = (JSONArray)object;
              for (int i = 0; i < jsonArray.length(); i++)
              {
                Object childObj = jsonArray.get(i);
                if (childObj instanceof JSONObject)
                {
                  readChildren(p_sessionDictionary, childName, (JSONObject)childObj, p_nameBuffer, linksInstance, p_readDataHandler, linksDG);
                  linksInstance++;
                }
              }
            }
            p_nameBuffer.setLength(myBufferLen);
          }
        }
      }
    }
  }

  private void readEmbeddedElement(SessionDictionary p_sessionDictionary, DataStoreLocations p_locations, IReadDataHandler p_readDataHandler,
      PropertyGroup p_baseDataGroup, StringBuilder p_nameBuffer, JSONObject p_response, Map<String, List<String>> p_metaAttributes,
      Object p_object, int p_currentInstance) throws JSONException, Exception, NameNotFoundException
  {
    if(p_object instanceof JSONObject)
    {
      JSONObject jsonObject = (JSONObject) p_object;
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext())
      {
        String childName = keys.next();
        if(JSON_ITEM.equals(childName))
        {
          // The returned counter is kept so that a later item key would continue the numbering.
          p_currentInstance = readOneItem(p_sessionDictionary, p_readDataHandler, p_baseDataGroup, p_nameBuffer, p_currentInstance, jsonObject,
              childName);
        }
        else if(childName.startsWith("http://") && childName.endsWith("/metadata") && isMetadataProcessed(p_sessionDictionary))
        {
          Object object = jsonObject.get(childName);
          if (object instanceof JSONArray)
          {
            // Only the first element of the metadata array is read.
            Object childObject = ((JSONObject)((JSONArray)object).get(0)).get("_embedded");
            if (childObject != null)
            {
              Object metadataObject = ((JSONObject)childObject).get("item");
              for (int j=0;j<((JSONArray)metadataObject).length();j++)
              {
                Object metaChild = ((JSONArray)metadataObject).get(j);
                String property = ((JSONObject)metaChild).get("Property").toString();
                Property inlineChild = getChildWithODataName(p_sessionDictionary, p_sessionDictionary.getDataDictionary().getPropertyGroup(p_locations.getDataGroupName())
                                                             , property, Property.class);
                if (inlineChild!= null)
                {
                  // The list holds, at index 0, "Y", then the mandatory flag as Y or N, then the
                  // read-only flag as Y or N.
                  List<String> metaAtts= new ArrayList<>();
                  metaAtts.add(0, "Y");
                  metaAtts.add(1, ((JSONObject)metaChild).get("Mandatory").equals("true")?"Y":"N");
                  metaAtts.add(2, ((JSONObject)metaChild).get("ReadOnly").equals("true")?"Y":"N");
                  String parentOdataName = (String)inlineChild.getParent().getAttribute("ODataName");
                  boolean isParentAMultiValueGroup = parentOdataName.endsWith("MvGroup") || parentOdataName.endsWith("SvGroup");
                  // A '*' is added to the key when the property's parent has an ODataName ending
                  // in MvGroup or SvGroup, so repeating groups are told apart from single ones.
                  p_metaAttributes.put(inlineChild.toString() + (isParentAMultiValueGroup?"*":""), metaAtts);
                }
              }
            }
          }
        }
        else if(childName.equals("collection"))
        {
          Object object = jsonObject.get(childName);
          int innerInstance=1;
          if (object instanceof JSONArray)
          {
            Object childObject = ((JSONObject)((JSONArray)object).get(0)).get("_embedded");
            // Takes the target name from the first entry of _links.collection and keeps the text
            // after the last dot, e.g. "x.y.Accounts" gives "Accounts"; a name with no dot is kept
            // whole, since lastIndexOf returns -1.
            String nameOfTargetCollection = ((JSONObject)((JSONArray)p_response.getJSONObject("_links").get("collection")).get(0)).getString("name");
            nameOfTargetCollection = nameOfTargetCollection.substring(nameOfTargetCollection.lastIndexOf('.')+1);
            PropertyGroup newBaseDataGroup= getChildWithODataName(p_sessionDictionary
                                                                  , p_sessionDictionary.getDataDictionary().getPropertyGroup(p_locations.getDataGroupName())
                                                                  , nameOfTargetCollection
                                                                  , PropertyGroup.class);
            if (newBaseDataGroup!=null)
            {
              // The path is built fresh from the base group, e.g. "Customer[1].Accounts", and
              // getItemNameBuffer turns it into "Customer[1].Accounts[1]." for the first item.
              innerInstance = readOneItem(p_sessionDictionary, p_readDataHandler, newBaseDataGroup, new StringBuilder(p_locations.getDataGroupName() + "[" + innerInstance + "]." + newBaseDataGroup.getName()), innerInstance, (JSONObject)childObject,JSON_ITEM);
            }
            else
            {
              // A collection with no matching child group is reported, not read.
              writeEmbeddedNotParsedMessage(p_sessionDictionary, nameOfTargetCollection);
            }
          }
        }
      }
    }
  }

  /**
   * Reads one object, or each object in an array, as a separate instance of the group and returns
   * the next unused instance number; array elements that are not objects use no number. For
   * example, starting at 1 with an array of three objects, instances 1, 2 and 3 are written and 4
   * is returned.
   */
  private int readOneItem(SessionDictionary p_sessionDictionary, IReadDataHandler p_readDataHandler, PropertyGroup baseDataGroup,
      StringBuilder nameBuffer, int currentInstance, JSONObject jsonObject, String childName) throws JSONException, Exception
  {
    Object object = jsonObject.get(childName);
    if (object instanceof JSONObject)
    {
      readChildren(p_sessionDictionary, childName, (JSONObject)object, getItemNameBuffer(nameBuffer, currentInstance), currentInstance, p_readDataHandler, baseDataGroup);
      currentInstance++;
    }
    else if (object instanceof JSONArray)
    {
      JSONArray jsonArray = (JSONArray)object;
      for (int i = 0; i < jsonArray.length(); i++)
      {
        Object childObj = jsonArray.get(i);
        if (childObj instanceof JSONObject)
        {
          readChildren(p_sessionDictionary, childName, (JSONObject)childObj, getItemNameBuffer(nameBuffer, currentInstance), currentInstance, p_readDataHandler, baseDataGroup);
          currentInstance++;
        }
      }
    }
    return currentInstance;
  }

  /**
   * The path of an item's instance: the group path with the item's instance number, e.g. "G[1]." gives
   * "G[2]." for the second item.
   */
  private static StringBuilder getItemNameBuffer(StringBuilder p_nameBuffer, int p_instance)
  {
    String groupPath = p_nameBuffer.toString();
    if(groupPath.endsWith("]."))
      groupPath = groupPath.substring(0, groupPath.lastIndexOf('['));
    return new StringBuilder(groupPath).append('[').append(p_instance).append("].");
  }

  /**
   * Every key of the object is read with the same instance and parent group, and the path is reset
   * after each key so siblings share one prefix.
   */
  protected void readChildren(SessionDictionary p_sessionDictionary, String p_name, JSONObject p_currentElement, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup) throws Exception
  {
    int currentLen = p_nameBuffer.length();
    Iterator<String> keys = p_currentElement.keys();
    while (keys.hasNext())
    {
      String name = keys.next();
      Object object = p_currentElement.get(name);
      readChild(p_sessionDictionary, name, object, p_nameBuffer, p_instance, p_readDataHandler, p_parentGroup);
      p_nameBuffer.setLength(currentLen);
    }
    p_nameBuffer.setLength(currentLen);
  }

  /**
   * Chooses a branch by value type: a nested object maps to a child group or stays in the parent,
   * an array maps to a repeating group or a structured field, and a scalar is stored in a matching
   * property. The caller owns resetting p_nameBuffer after this returns.
   */
  protected void readChild(SessionDictionary p_sessionDictionary, String p_childName, Object p_childObject, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup) throws Exception
  {
    int currentLen = p_nameBuffer.length();
    String elemName = p_readDataHandler.getElementName(p_childName);
    if(p_childObject instanceof JSONObject)
    {
      if(p_readDataHandler.canReadGroup(p_childName))
      {
        PropertyGroup dataGroupToProcess = null;
        PropertyGroup childObj = getChildWithODataName(p_sessionDictionary, p_parentGroup, p_childName, PropertyGroup.class);
        if(childObj != null)
          dataGroupToProcess = childObj;
        if(dataGroupToProcess != null)
        {
          // A single nested object is always written as instance 1 of its group.
          p_nameBuffer.append(dataGroupToProcess.getName()).append("[1].");
        }
        else
        {
          // With no matching group, the object's keys are read into the parent group under the
          // current path.
          dataGroupToProcess = p_parentGroup; // assume structured from here if no data group found
        }
        if(dataGroupToProcess != null)
        {
           readChildren(p_sessionDictionary, p_childName, (JSONObject)p_childObject, p_nameBuffer, 1, p_readDataHandler, dataGroupToProcess);
        }
      }
    }
    else if (p_childObject instanceof JSONArray)
    {
      if(p_readDataHandler.canReadGroup(p_childName))
      {
        // Starts at the entry length and moves to just after the group name once a group is found,
        // so each element's "[i]." is cut off before the next one.
        int myBufferLen = currentLen;
        PropertyGroup childObj = getChildWithODataName(p_sessionDictionary, p_parentGroup, p_childName, PropertyGroup.class);
        if(childObj == null)
        {
          // Only when no group matches is the array tried as a structured field; if that succeeds,
          // the array has been stored as one value and nothing else is read.
          boolean processed = processT24StructuredField(p_sessionDictionary, (JSONArray)p_childObject, p_nameBuffer, p_instance,
                              p_readDataHandler, p_parentGroup, p_childName);
          if(processed)
          {
            p_nameBuffer.setLength(myBufferLen);
            return;
          }
        }
        
        if (childObj == null && p_childName.endsWith("SvGroup")) // special case for UXP SV DG
        {
          // Looks up the parent's own ODataName with MvGroup swapped for SvGroup, e.g.
          // "X_AMvGroup" gives "X_ASvGroup".
          String realOdataNameForSVGroup = ((String)p_parentGroup.getAttribute("ODataName")).replace("MvGroup", "SvGroup");
          childObj = getChildWithODataName(p_sessionDictionary, p_parentGroup, realOdataNameForSVGroup, PropertyGroup.class);
        }
        if(childObj == null && (p_childName.endsWith("MvGroup")||p_childName.endsWith("SvGroup")))
        {
          // As a last try the full OData name is built from the parent's name, and the current
          // instance index is added to the path if it is not there yet.
          childObj = adjustChildObj(p_sessionDictionary, p_instance, p_parentGroup, p_childName, PropertyGroup.class);
          if(!endsWithInstanceIndex(p_nameBuffer, p_instance))
            p_nameBuffer.append("[").append(p_instance).append("].");
        }
        
        if(childObj != null)
        {
          p_nameBuffer.append(childObj.getName());
          myBufferLen = p_nameBuffer.length();
        }
        else
        {
          childObj = p_parentGroup;  // assume structured from here if no data group found
        }
        
        if(childObj != null)
        {
          JSONArray jsonArray = (JSONArray)p_childObject;
          for (int i = 0; i < jsonArray.length(); i++)
          {
            Object childJSONObj = jsonArray.get(i);
            if (childJSONObj instanceof JSONObject)
            {
              // Indexes follow array positions from 1, so an element that is not an object still
              // uses up its position, unlike in readOneItem.
              p_nameBuffer.append('[').append((i+1)).append("].");
              readChildren(p_sessionDictionary, p_childName, (JSONObject)childJSONObj, p_nameBuffer, (i+1), p_readDataHandler, childObj);
              p_nameBuffer.setLength(myBufferLen);
            }
          }
        }
      }
    }
    else if (p_childObject != null && p_childObject != JSONObject.NULL)
    {
      Property childObj = getChildWithODataName(p_sessionDictionary, p_parentGroup, p_childName, Property.class);
      // Children of the Links group are matched by plain name, not by OData name, and the instance
      // index is added here, e.g. "Customer[1].Links" with instance 2 gives
      // "Customer[1].Links[2].rel".
      if (childObj == null && p_parentGroup.getName().equals("Links") )
      {
        // A link's title is also stored in the rel property.
        if (p_childName.equals("title"))
        {
          childObj = (Property)p_parentGroup.getChildWithName("rel", Property.class);
          StringBuilder newNameBuffer = new StringBuilder();
          newNameBuffer.append(p_nameBuffer);
          newNameBuffer.append('[').append(p_instance).append("].");
          newNameBuffer.append("rel");
          setValue(p_sessionDictionary, newNameBuffer.toString(), childObj, p_childObject.toString(), elemName, p_readDataHandler);
        }
        childObj = (Property)p_parentGroup.getChildWithName(p_childName, Property.class);
        if (childObj != null)
        {
          StringBuilder newNameBuffer = new StringBuilder();
          newNameBuffer.append(p_nameBuffer);
          newNameBuffer.append('[').append(p_instance).append("].");
          newNameBuffer.append(childObj.getName());
          setValue(p_sessionDictionary, newNameBuffer.toString(), childObj, p_childObject.toString(), elemName, p_readDataHandler);
        }
      }
      else if(childObj != null)
      {
        // The property name is appended to the shared path; the caller trims it back afterwards.
        p_nameBuffer.append(childObj.getName());
        setValue(p_sessionDictionary, p_nameBuffer.toString(), childObj, p_childObject.toString(), elemName, p_readDataHandler);
      }
    }
  }

  /**
   * Stores an array as one delimited value in a single data item instead of a group. From each
   * object element it takes the value under the item's OData name and joins the non-empty values
   * with the separator character when the separation type uses one, otherwise with nothing between
   * them. Returns true once an item is found, even if no value was set.
   */
  protected boolean processT24StructuredField(SessionDictionary p_sessionDictionary, JSONArray p_currentElement, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup, String p_elemName) throws Exception
  {
    Property dataItemToProcess = getDataItemForStructuredField(p_sessionDictionary, p_parentGroup, p_elemName);
    if(dataItemToProcess != null)
    { // found data item for element - use to set value
      String oDataName = getODataName(dataItemToProcess.getName(), dataItemToProcess);
      ICharSeparation separationType = getSeparationType(dataItemToProcess);
      StringBuilder dataItemValue = new StringBuilder();
      // Counts every object element, including those without a usable value; e.g.
      // [{"X":"a"},{"X":""},{"X":"b"}] with separator ';' gives "a;b" and a count of 3.
      int valueCount = 0;
      for(int i=0; i < p_currentElement.length(); i++)
      {
        Object childObj = p_currentElement.get(i);
        if (childObj instanceof JSONObject)
        {
          valueCount++;
          Iterator<String> childKeys = ((JSONObject)childObj).keys();
          while(childKeys.hasNext())
          {
            String childName = childKeys.next();
            Object childObject = ((JSONObject)childObj).get(childName);
            if(childName.equals(oDataName))
            {
              String value = childObject.toString();
              if (StringUtils.isNotEmpty(value))
              {
                if((separationType != null) && separationType.separateByChar())
                {
                  if(dataItemValue.length()>0)
                    dataItemValue.append(separationType.getChar());
                }
                dataItemValue.append(value);
              }
            }
          }
        }
      }
      p_nameBuffer.append(dataItemToProcess.getName());
      String dataItemPath = p_nameBuffer.toString();
      // The element count is recorded as the last instance even when no value is set.
      p_readDataHandler.setLastInstanceForGroup(dataItemPath, valueCount);  
      if(dataItemValue.length() > 0)
      {
        setValue(p_sessionDictionary, dataItemPath, dataItemToProcess, dataItemValue.toString(), p_elemName, p_readDataHandler);
      }
      return true;
    }
    return false;
  }

  private boolean endsWithInstanceIndex(StringBuilder p_nameBuffer, int p_instance)
  {
    // True when the buffer already ends with "[n].", e.g. "Customer[1]." for n=1.
    return p_nameBuffer.toString().endsWith("[" + p_instance + "].");
  }

  /**
   * Builds a full OData name from the parent's ODataName: when the child ends in SvGroup and the
   * parent ends in MvGroup, the prefix is cut at the parent's last underscore, e.g. parent
   * "A_BMvGroup" and child "CSvGroup" give "A_CSvGroup"; otherwise only the parent's last
   * character is dropped before '_' and the child name are added.
   */
  private <T extends GenericLeafNode> T adjustChildObj(SessionDictionary p_sessionDictionary, int p_instance, PropertyGroup p_parentGroup, String name, Class<T> p_requiredClass) throws NameNotFoundException
  {
    String odataName = (String) p_parentGroup.getAttribute("ODataName");
    String odataPrefix = odataName.substring(0, odataName.length()-1);
    if(name.endsWith("SvGroup")&& odataName.endsWith("MvGroup"))
      odataPrefix = odataName.substring(0, odataName.lastIndexOf('_'));
    odataName = odataPrefix + '_' + name;
    return getChildWithODataName(p_sessionDictionary, p_parentGroup, odataName, p_requiredClass);
  }

  /**
   * JSON reads make no use of HTML error pages, so the session data is left as it is.
   */
  @Override
  public void readHTMLError(SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_irisActionResponse) throws Exception
  {
    // ignore for now
  }
}
