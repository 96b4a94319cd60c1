/*
 * Serialises form data into a JSON request body and reads a JSON OData response back into the
 * session's data groups. Writing builds text by hand in a StringBuilder: writeODataHeader opens an
 * outer object holding a "value" object, the group and value writers add members inside it, and
 * writeODataFooter closes both. Reading parses the response text into a JSONObject, which can be
 * cached on the action response. It then walks each object in the top-level "value" array,
 * recursing through nested objects and arrays and building an indexed data path for every scalar
 * that maps to a property.
 */
package com.fendenor.connect.integration.iris.serialiser;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.IReadDataHandler;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;
import com.fendenor.connect.integration.iris.rules.IRISConnection;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONBISerialiser extends IRISSerialiser {

  public static final String SERIALISER_NAME             = "BusinessInteligence with JSON";

  private static final String JSON_CONTENT_TYPE          = "application/json";

  private static final String VAR_RESPONSE_JSON = "RESPONSE_JSON";
  
  protected void writeStartGroup( StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, String p_groupType, int p_indent ) {
    appendNewLine( p_buff );
    appendIndent( p_buff, p_indent );
    p_buff.append( '"' ).append( p_groupName ).append( "\": " ).append( '{' );
  }

  /**
   * No separator or newline is written before the indent, so a closing brace follows the last
   * member on the same line unless writeNewLine ran first.
   */
  protected void writeEndGroup( StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, int p_indent ) {
    appendIndent( p_buff, p_indent );
    p_buff.append( '}' );
  }
  
  /**
   * Every value is written as a JSON string whatever its type, so a number 5 becomes "5", and a
   * null value becomes an empty string. With pretty printing off, following another member, the
   * output is ,"name":"value".
   */
  protected void writeValue( StringBuilder p_buff, IWriteDataHandler p_writeHandler, int p_indent, String p_valueName, String p_valueType, Object p_value, boolean p_isNullValue ) {
    appendNewLine( p_buff );
    appendIndent( p_buff, p_indent );
    p_buff.append( '\"' ).append( p_valueName ).append( "\":\"" ).append( escapeJSONValue( p_value ) ).append( '\"' );   
  }
  
  protected void writeNewLine( StringBuilder p_buff ) {
    if ( getDataFormatter().getPrettyPrint() ) {
      p_buff.append( "\n" );
    }
  }
  
  private void appendIndent( StringBuilder p_buffer, int p_indentLevel ) {
    for ( int i = 0; i < p_indentLevel; i++ ) {
      p_buffer.append( ' ' );
    }
  }
  
  private void appendNewLine( StringBuilder p_buff ) {
    // A comma goes before every member except the first inside an object, which follows directly
    // after '{', and none goes into an empty buffer. For example, after {"a":"1" the next member
    // gets a leading comma.
    if ( p_buff.length() > 0 && p_buff.charAt( p_buff.length() - 1 ) != '{' ) {
      p_buff.append( ',' );
    }
    if ( getDataFormatter().getPrettyPrint() ) {
      p_buff.append( '\n' );
    }
  }

  private String escapeJSONValue( Object p_value ) {
    if ( p_value == null ) {
      return "";
    }
    // quote() escapes the value and wraps it in quotes; the caller adds its own quotes
    String quoted = JSONObject.quote( p_value.toString() );
    // For a"b, quote returns "a\"b" with outer quotes, and dropping the first and last characters
    // leaves a\"b.
    return quoted.substring( 1, quoted.length() - 1 );
  }

  /**
   * Accept is always set to JSON; Content-Type is set only for methods whose includeEntity reports
   * that a body is sent.
   */
  public void configureRequestHeaders( UxpHttpClient.EHttpMethod p_httpMethod, IndexList p_requestHeaders ) {
    p_requestHeaders.add( "Accept", JSON_CONTENT_TYPE );
    if ( p_httpMethod.includeEntity() ) {
      p_requestHeaders.add( "Content-Type", JSON_CONTENT_TYPE );
    }
  }
  
  /**
   * The post-increment passes the current indent to the group and returns one more for the members
   * inside it. With indent 0 and no pretty print, the buffer gains {"value": { and 1 is returned.
   * The comma check sees the '{' just written and adds no comma.
   */
  public int writeODataHeader( FormSession p_formSession, String p_baseURL, String p_id, String p_categoryTerm, int p_indent, StringBuilder p_buffer ) {
    p_buffer.append( '{' );
    writeStartGroup( p_buffer, null, "value", null, p_indent++ );
    return p_indent;
  }

  public void writeODataFooter( int p_indent, StringBuilder p_buffer ) {
    writeEndGroup( p_buffer, null, "value", p_indent );
    p_buffer.append( '}' );
  }

  /**
   * Parses with caching on, so a later readOData on the same response reuses this JSONObject,
   * printed here with an indent of 4. Any failure, including a body that is not a JSON object,
   * goes to ExceptionUtility instead of being thrown, and the debug text is left unchanged.
   */
  public void addFormattedResponseToDebugInfo( FormSession p_formSession, StringBuilder p_debugInfo, IRISConnection.IRISActionResponse p_actionResponse ) {
    try {
      if ( p_debugInfo != null ) {
        JSONObject responseJSONObject = getResponseAsJSON( p_formSession, p_actionResponse, true );
        if ( responseJSONObject != null ) {
          p_debugInfo.append( responseJSONObject.toString( 4 ) );
        }
      }
    } catch ( Exception ex ) {
      ExceptionUtility.outputErrorToSysErr( p_formSession, ex );
    }
  }
  
  /**
   * Returns the JSONObject cached under VAR_RESPONSE_JSON if there is one; otherwise it parses the
   * raw response text, which throws if that text is not a JSON object. The parse result is cached
   * only when p_store is true.
   */
  private JSONObject getResponseAsJSON( FormSession p_formSession, IRISConnection.IRISActionResponse p_actionResponse, boolean p_store ) throws Exception {
    JSONObject responseJSON = (JSONObject) p_actionResponse.getVariable( VAR_RESPONSE_JSON );
    if ( responseJSON == null ) {
      responseJSON = new JSONObject( p_actionResponse.getResponse() );
      if ( p_store ) {
        p_actionResponse.setVariable( VAR_RESPONSE_JSON, responseJSON );
      }
    }
    return responseJSON;     
  }

  public void readOData( SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_actionResponse, DataStoreLocations p_locations, IReadDataHandler p_readDataHandler ) throws Exception {
    try {
      PropertyGroup baseDataGroup = p_sessionDictionary.getDataDictionary().getPropertyGroup( p_locations.getDataGroupName() );
      StringBuilder nameBuffer = new StringBuilder();
      nameBuffer.append( p_locations.getDataGroupName() );
      JSONObject response = getResponseAsJSON( p_sessionDictionary.getFormSession(), p_actionResponse, false );
      // A missing or empty response yields nothing. The length check also guards getNames, which
      // returns null for an object without keys.
      if ( response != null && response.length() > 0 ) {
        String[] names = JSONObject.getNames( response );
        for ( String name : names ) {
          if ( ! "@odata.context".equals( name ) ) {
            // Only the "value" member is read, and getJSONArray throws if it is not an array;
            // other top-level members are ignored.
            if ( "value".equals( name ) ) {
              // Instances are numbered from 1 and advance only for object elements, so an array
              // holding an object, a string and an object gives instances 1 and 2.
              int currentInstance = 1;
              JSONArray jsonArray = response.getJSONArray(name);
              for ( int i = 0; i < jsonArray.length(); i++ ) {
                  Object childObj = jsonArray.get(i);
                  if (childObj instanceof JSONObject ) {
                      readChildren( p_sessionDictionary, "", (JSONObject) childObj, nameBuffer, currentInstance, p_readDataHandler, baseDataGroup );
                      currentInstance++;
                  }
              }                     
            }
          }
        }
      }
    } finally {
      // Clearing the cache in finally, even on failure, keeps a JSONObject parsed for debug output
      // from being reused for a later response.
      p_actionResponse.setVariable( VAR_RESPONSE_JSON, null );
    }

  }

    /**
     * Returns p_currentInstance plus one without reading p_entryElement.
     */
    protected int readEntryElement( SessionDictionary p_sessionDictionary, IReadDataHandler p_readDataHandler, StringBuilder p_nameBuffer, int p_currentInstance, JSONObject p_entryElement, PropertyGroup p_dataGroup ) throws Exception {
      p_currentInstance++;
      return p_currentInstance;
    }
    
  /**
   * Each scalar at this level is written to path[p_instance].PropertyName. For example, with base
   * path Customer and instance 1, an array mapped to group Address whose second element has a
   * field mapped to property City gives Customer[1].Address[2].City.
   */
  protected void readChildren(SessionDictionary p_sessionDictionary, String p_name, JSONObject p_currentElement, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup)
      throws Exception {

        // Every key starts again from this saved length, and the final reset hands the buffer back
        // to the caller unchanged.
        int currentLen = p_nameBuffer.length();

        String elemName = p_readDataHandler.getElementName( p_name );
        Iterator<String> keys = p_currentElement.keys();
        while ( keys.hasNext() ) {
          String name = keys.next();
          Object object = p_currentElement.get(name);
          if ( object instanceof JSONObject ) {
            if ( p_readDataHandler.canReadGroup( name ) ) {
              PropertyGroup dataGroupToProcess = null;
              PropertyGroup childObj = getChildWithODataName( p_sessionDictionary, p_parentGroup, name, PropertyGroup.class );
              if ( childObj != null ) {
                dataGroupToProcess = childObj;
              }
              // When no group matches the OData name, the nested object is read into the parent
              // group without extending the path, so its fields are flattened into the current
              // instance.
              if ( dataGroupToProcess != null ) {
                p_nameBuffer.append( '[' ).append( p_instance ).append( "]." ).append( dataGroupToProcess.getName() );
              } else {
                dataGroupToProcess = p_parentGroup;
              }
              if ( dataGroupToProcess != null ) {
                readChildren( p_sessionDictionary, name, (JSONObject) object, p_nameBuffer, 1, p_readDataHandler, dataGroupToProcess );
              }
            }
          } else if ( object instanceof JSONArray ) {
            if ( p_readDataHandler.canReadGroup( name ) ) {
              int myBufferLen = currentLen;
              
              PropertyGroup dataGroupToProcess = null;
              PropertyGroup childObj = getChildWithODataName( p_sessionDictionary, p_parentGroup, name, PropertyGroup.class );
              if ( childObj != null ) {
                dataGroupToProcess = childObj;
              }
              if ( dataGroupToProcess != null ) {
                p_nameBuffer.append( '[' ).append( p_instance ).append( "]." ).append( dataGroupToProcess.getName() );
                // Each array element resets the path to this length, keeping the group name.
                myBufferLen = p_nameBuffer.length();
              } else {
                dataGroupToProcess = p_parentGroup;
              }
              
              if ( dataGroupToProcess != null ) {
                JSONArray jsonArray = (JSONArray) object;
              
                for ( int i = 0; i < jsonArray.length(); i++ ) {
                    Object childJSONObj = jsonArray.get(i);
                    if ( childJSONObj instanceof JSONObject ) {
                        readChildren( p_sessionDictionary, name, (JSONObject) childJSONObj, p_nameBuffer, i + 1, p_readDataHandler, dataGroupToProcess );
                        // Resetting after each element makes the next element build on the group
                        // path again, not on the previous element's index and property.
                        p_nameBuffer.setLength( myBufferLen );
                    }
                }    
              }
            }
          } else {
            // JSON nulls and names with no matching property are skipped, so setValue is not
            // called for them; other values are passed on as their toString text.
            if ( object != null && object != JSONObject.NULL ) {
              Property childDI = getChildWithODataName( p_sessionDictionary, p_parentGroup, name, Property.class );
              if ( childDI != null ) {
                p_nameBuffer.append( '[' ).append(p_instance).append( "]." );
                p_nameBuffer.append( childDI.getName() );
                setValue( p_sessionDictionary, p_nameBuffer.toString(), childDI, object.toString(), elemName, p_readDataHandler );
              }
            }
          }
          p_nameBuffer.setLength( currentLen );
        }   
    
      p_nameBuffer.setLength( currentLen );
  }

  public void readHTMLError( SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_irisActionResponse ) throws Exception {
    // Do nothing, do not expect to get any HTML data.
  }

}
