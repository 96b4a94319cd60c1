package com.fendenor.connect.integration.iris.serialiser;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.IReadDataHandler;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.IRISConnection;
import com.fendenor.connect.integration.iris.utils.IRISHttpClient;
import com.fendenor.connect.integration.iris.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Class providing the ability to serialise and deserialise OData XML format from and into the formSession datadictonary
 *
 */
public class XMLIRISSerialiser extends IRISSerialiser
{
	public static final String SERIALISER_NAME            = "IRIS with XML";
	public static final String XML_CONTENT_TYPE           = "application/xml";
	public static final String ATOM_XML_CONTENT_TYPE      = "application/atom+xml";

	/**
	 * Key under which the parsed response document is cached on the action response.
	 */
	private static final String VAR_RESPONSE_XML = "RESPONSE_XML";

	/**
   * Processes the request headers for the given formSession and request parameters.
   *
   * @param p_httpMethod HTTP Method used for request
   * @param p_requestHeaders Name/Value pairs of HTTP headers to add to the request
   */
	@Override
	public void configureRequestHeaders(UxpHttpClient.EHttpMethod p_httpMethod, IndexList p_requestHeaders) {

		// Content-Type is only added for methods that send a body.
		if(p_httpMethod.includeEntity()) {
			p_requestHeaders.add("Content-Type", ATOM_XML_CONTENT_TYPE);
		}
	}

	/**
	 * Writes the standard OData header to the XML buffer
	 *
	 * @param p_formSession The Intelligent Forms session attached to the current page request.
	 * @param p_baseURL - base URL
	 * @param p_id - id
	 * @param p_categoryTerm - term for the category value
	 * @param p_indent - number of space to indent the XML
	 * @param p_buffer - appended data
	 * @return The updated indenting value
	 */
	@Override
	public int writeODataHeader(FormSession p_formSession, String p_baseURL, String p_id,
						String p_categoryTerm, int p_indent, StringBuilder p_buffer)
	{
		// Opens entry, content and m:properties, and returns the indent for the properties'
		// children. writeODataFooter must receive that value to close all three at matching
		// indents. For example, p_indent 0 puts id through content at 1 and properties at 2, and
		// returns 3.
		p_buffer.append("<?xml version='1.0' encoding='UTF-8'?>\n");

		p_buffer.append("<").append("entry")
		.append(" xmlns=\"http://www.w3.org/2005/Atom\"")
		.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"")
		.append(" xmlns:m=\"").append("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata").append("\"");
		p_buffer.append(" xml:base=\"").append(escapeXml(p_baseURL)).append("\"");
		p_buffer.append(">\n");
		
		p_indent++;

		appendIndent(p_buffer, p_indent);
		p_buffer.append("<id>").append(escapeXml(p_id)).append("</id>\n");

		appendIndent(p_buffer, p_indent);
		p_buffer.append("<title/>\n");

		appendIndent(p_buffer, p_indent);
		p_buffer.append("<author/>\n");

		appendIndent(p_buffer, p_indent);
		p_buffer.append("<updated/>\n");

		appendIndent(p_buffer, p_indent);
		p_buffer.append("<category ");
		// The term attribute is left out when the category term is empty.
		if(StringUtils.isNotEmpty(p_categoryTerm)) {
			p_buffer.append("term=\"").append(escapeXml(p_categoryTerm)).append("\" ");
		}
		p_buffer.append("scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"></category>\n");
		
		appendIndent(p_buffer, p_indent++);
		p_buffer.append("<").append("content").append(" type=\"").append(XML_CONTENT_TYPE).append("\">\n");
		
		appendIndent(p_buffer, p_indent++);
		// No newline follows the properties tag; the footer begins with one.
		p_buffer.append("<m:").append("properties").append(">");

		return p_indent;
	}

	/**
   * Appends the standard OData footer to the XML buffer
   *
   * @param p_indent - current indent value
   * @param p_buffer - buffer to append data to
   */
	@Override
	public void writeODataFooter(int p_indent, StringBuilder p_buffer) {
		// Expects the indent returned by writeODataHeader, and each decrement closes one level.
		// For example, 3 puts properties at 2, content at 1 and entry at 0.
		p_buffer.append("\n");
		p_indent--;
		appendIndent(p_buffer, p_indent);
		p_buffer.append("</m:").append("properties").append(">\n");

		p_indent--;
		appendIndent(p_buffer, p_indent);
		p_buffer.append("</").append("content").append(">\n");

		p_indent--;
		appendIndent(p_buffer, p_indent);
		p_buffer.append("</").append("entry").append(">");
	}


  /**
   * Appends the start of the specified data group to the buffer as XML.
   *
   * @param p_buff - buffer to append data to
   * @param p_writeHandler - the handler used to decide what to write out
   * @param p_groupName - name of the groups opening tag to write out
   * @param p_groupType - the type of group
   * @param p_indent - number of chars to indent
   */
	@Override
	protected void writeStartGroup(StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, String p_groupType, int p_indent)
	{
		writeTag(p_buff, p_groupName, p_groupType, false, true, p_indent);
	}

  /**
     * Appends the end of the specified data group to the buffer as XML.
     *
     * @param p_buff - buffer to append data to
     * @param p_writeHandler - the handler used to decide what to write out
     * @param p_groupName - name of the groups closing tag to write out
     * @param p_indent - number of chars to indent
     */
	@Override
	protected void writeEndGroup(StringBuilder p_buff, IWriteDataHandler p_writeHandler, String p_groupName, int p_indent)
	{
		writeTag(p_buff, p_groupName, null, false, false, p_indent);
	}

  /**
      * Appends the initial value of the data item specified to the buffer as XML.
      *
      * @param p_buff - buffer to append data to
      * @param p_writeHandler - the handler used to decide what to write out
      * @param p_indent - number of chars to indent
      * @param p_valueName - name of the value tag to write out
      * @param p_valueType - the type of the value
      * @param p_value - value to write out
      * @param p_isNullValue - flag indicated whether the p_value is null
      */
	@Override
	protected void writeValue(StringBuilder p_buff, IWriteDataHandler p_writeHandler, int p_indent, String p_valueName,  String p_valueType, Object p_value, boolean p_isNullValue)
	{
		// The end tag is written with indent 0 and no newline, so the value sits on the start
		// tag's line, as in <d:Amount m:type="Edm.Decimal">12.5</d:Amount>.
		String elementName = p_writeHandler.getElementName(p_valueName);
		writeTag(p_buff, elementName, p_valueType, p_isNullValue, true, p_indent);

		// A null value writes nothing between the tags.
		if(p_value != null) {
			p_buff.append(escapeXml(String.valueOf(p_value)));
		}

		// End Tag
		writeTag(p_buff, elementName, null, false, false, 0);
	}

	/**
   * Writes a new line character if pretty printing is enabled
   *
   * @param p_buff  the target buffer
   */
	@Override
	protected void writeNewLine(StringBuilder p_buff)
	{
		if(getDataFormatter().getPrettyPrint()) {
			p_buff.append('\n');
		}
	}

	/**
	 * Tags are written in the d: namespace, and p_name and p_type are appended as given.
	 * Edm.String gets no m:type, and m:null is only written together with a type, so a null string
	 * comes out as an empty element.
	 */
	protected void writeTag(StringBuilder p_buffer, String p_name, String p_type, boolean p_isNullValue, boolean p_startTag, int p_indentLevel)
	{
		// Always write out a CR if pretty printing for start tag and should indent for end tag
		if( p_startTag && getDataFormatter().getPrettyPrint() )
			p_buffer.append('\n');

		appendIndent(p_buffer, p_indentLevel);

		p_buffer.append('<');

		if( !p_startTag )
			p_buffer.append('/');

		p_buffer.append("d:");
		p_buffer.append(p_name);
		if("Edm.String".equals(p_type)) {
			p_type = null;
		}
		if (p_startTag && p_type != null) {
			p_buffer.append(" m:type=\"");
			p_buffer.append(p_type);
			p_buffer.append("\"");
		}
		if (p_isNullValue && p_type != null) {
			p_buffer.append(" m:null=\"true\"");
		}

		p_buffer.append('>');
	}
	private void appendIndent(StringBuilder p_buffer, int p_indentLevel) {
		for (int i = 0; i < p_indentLevel; i++) {
			p_buffer.append(' ');
		}
	}

	/**
	 * Escapes the five XML special characters; null stays null. For example, a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String p_text) {
		if (p_text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(p_text.length());
		for (int i = 0; i < p_text.length(); i++) {
			char c = p_text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public void addFormattedResponseToDebugInfo(FormSession p_formSession, StringBuilder p_debugInfo, IRISConnection.IRISActionResponse p_actionResponse)
	{
		// Errors are written to standard error and not rethrown, so the caller never gets an
		// exception from building debug output.
		try
		{
			if(p_debugInfo != null)
			{
				// Format and append the original HTTP response
				Document responseDoc = getResponseAsXML(p_formSession, p_actionResponse, true);
				// Storing the parsed document lets readOData reuse it instead of parsing the
				// response again.
				if (responseDoc!=null) {
					p_debugInfo.append(Utils.getPrettyXML(responseDoc));
				}
			}
		} catch (Exception ex) {
			ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
		}
	}

	/**
	 * Parses the response only when no document is cached. With p_store set, the result is cached
	 * under RESPONSE_XML so later calls reuse it. A parse failure is logged and then rethrown.
	 */
	private Document getResponseAsXML(FormSession p_formSession,
			IRISConnection.IRISActionResponse p_actionResponse, boolean p_store) throws Exception {
		Document responseDoc = (Document)p_actionResponse.getVariable(VAR_RESPONSE_XML);
		if (responseDoc==null) {

			String response = p_actionResponse.getResponse();
			try {
				responseDoc = IRISHttpClient.getContentAsXML(response, null);
			} catch (Exception ex) {
				logFailedParseResponse(p_formSession, p_actionResponse);				
				throw ex;
			}
			if (p_store) {
				p_actionResponse.setVariable(VAR_RESPONSE_XML, responseDoc);
			}
		}
		return responseDoc;
	}

	private void logFailedParseResponse(
			FormSession p_formSession,
			IRISConnection.IRISActionResponse p_actionResponse) {
		// Only runs at debug level 2 or above. The message carries the status, the target URL,
		// each header and the full response body.
		if (p_formSession.getDebugLevel() >= 2) {
			StringBuilder debugInfoResponse = new StringBuilder();
			debugInfoResponse.append("Error parsing IRIS response, status: ");
			debugInfoResponse.append(p_actionResponse.getStatusCode());
			debugInfoResponse.append("\n");
			debugInfoResponse.append(p_actionResponse.getTargetURL());
			Map<String, String> responseHeaders = p_actionResponse.getResponseHeaders();
			if (responseHeaders!=null) {
				Iterator<Map.Entry<String, String>> headerIter = responseHeaders.entrySet().iterator();
				while (headerIter.hasNext()) {
					Map.Entry<String, String> header = headerIter.next();
					debugInfoResponse.append("\n  Header: '").append(header.getKey()).append("', '").append(header.getValue()).append("'");
				}
			}
			debugInfoResponse.append("\n  Response Data:\n");
			debugInfoResponse.append(p_actionResponse.getResponse());
			p_formSession.outputDebugMessage(debugInfoResponse.toString(), 2);
		}

	}

	@Override
	public void readOData(SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_actionResponse, DataStoreLocations p_locations, IReadDataHandler p_readDataHandler) throws Exception
	{
		try {
		// Passing false skips caching, but a document cached earlier is still reused.
		Document responseDoc = getResponseAsXML(p_sessionDictionary.getFormSession(),p_actionResponse, false);

		Element p_element = responseDoc.getRootElement();
		Namespace metaNS = getMetaNamespace(null, p_element);

		PropertyGroup baseDataGroup = p_sessionDictionary.getDataDictionary().getPropertyGroup(p_locations.getDataGroupName());

		StringBuilder nameBuffer = new StringBuilder();
		nameBuffer.append(p_locations.getDataGroupName());

		EmbeddedEntityInfo embeddedInfo = new EmbeddedEntityInfo();		
		readOData(p_sessionDictionary, metaNS, p_element, p_readDataHandler, p_locations, baseDataGroup, nameBuffer, embeddedInfo);
		} finally {
			// The cached document is cleared even when reading fails, so it never outlives one
			// read.
			p_actionResponse.setVariable(VAR_RESPONSE_XML, null);
		}
	}

	@Override
	public void readHTMLError(SessionDictionary p_sessionDictionary, IRISConnection.IRISActionResponse p_actionResponse) throws Exception {
		String htmlResponse = p_actionResponse.getResponse();
		// The raw response goes to Result[1].Errors[1].Text and the status code to Code, each only
		// when that item exists in the dictionary.
		Property errorText = p_sessionDictionary.getDataDictionary().getProperty("Result[1].Errors[1].Text", false);
		if (errorText!=null) {
			setDataItemValueWithSecurityCheck(p_sessionDictionary, errorText.toString(), htmlResponse);

		}
		Property errorCode = p_sessionDictionary.getDataDictionary().getProperty("Result[1].Errors[1].Code", false);
		if (errorCode!=null) {
			setDataItemValueWithSecurityCheck(p_sessionDictionary, errorCode.toString(), p_actionResponse.getStatusCode());
		}
	}

	public Namespace getMetaNamespace(Namespace p_metaNS, Element p_element)
	{
		// A namespace passed in is used as is. Otherwise the first in-scope namespace with the
		// dataservices metadata URI or the edmx URI is taken, and null is returned when none
		// matches.
		Namespace metaNS = p_metaNS;
		if( metaNS == null )
		{
			@SuppressWarnings("unchecked")
			List<Namespace> namespacesInScope = p_element.getNamespacesInScope();
			for (Namespace ns : namespacesInScope)
			{
				if ("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata".equals(ns.getURI()) ||
						"http://docs.oasis-open.org/odata/ns/edmx".equals(ns.getURI()))
				{
					metaNS = ns;
					break;
				}
			}
		}

		return metaNS;
	}

	private void readOData(SessionDictionary p_sessionDictionary, Namespace p_metaNS, Element p_element, IReadDataHandler p_readDataHandler, 
			DataStoreLocations p_locations, PropertyGroup p_baseDataGroup, StringBuilder p_nameBuffer, EmbeddedEntityInfo p_embeddedInfo) throws Exception
	{
		if ("entry".equals(p_element.getName()))
		{

			// A lone entry root is a single instance: the outer list instance during an embedded
			// read, and 1 otherwise.
			int currentInstance = p_embeddedInfo.isDuringAnEmbeddedEntityRead() ? p_embeddedInfo.getOuterListCurrentInstance() : 1;

			readEntryElement(p_sessionDictionary, p_metaNS, p_readDataHandler, p_locations, p_nameBuffer, currentInstance, p_element, p_baseDataGroup, p_embeddedInfo);
		}
		else
		{
			// A feed numbers its entries from 1, and each read hands the next number on.
			int currentInstance = 1;
			for (Element elemChild : p_element.getChildren()) {
				if ("entry".equals(elemChild.getName())) {
					currentInstance = readEntryElement(p_sessionDictionary, p_metaNS, p_readDataHandler, p_locations,
							p_nameBuffer, currentInstance, elemChild, p_baseDataGroup, p_embeddedInfo);
				}
				else if ("count".equals(elemChild.getName()))
				{
					readCountValue(p_sessionDictionary, p_locations, elemChild.getValue());
				}
			}
		}
	}

	/**
	 * Reads one Atom entry. Content properties go into instance p_currentInstance of the group
	 * path in p_nameBuffer, link attributes go into Links, and inline feeds are read recursively.
	 * Returns the instance number the next entry should use.
	 */
	private int readEntryElement(SessionDictionary p_sessionDictionary,
			Namespace p_metaNS, IReadDataHandler p_readDataHandler,
			DataStoreLocations p_locations, StringBuilder p_nameBuffer, int p_currentInstance, 
			Element p_entryElement, PropertyGroup p_dataGroup, EmbeddedEntityInfo p_embeddedInfo) throws Exception {
		     int linkIndex = 1;		     
		     Map<String, List<String>> metaAttributes = new HashMap<>();
			for (Element entryChild : p_entryElement.getChildren())
			{
				if ("content".equals(entryChild.getName())) {
					if (!p_embeddedInfo.hasReadOccuredForThisGroup(p_nameBuffer, p_currentInstance)) {
						Element properties = Utils.getFirstChild(entryChild, "properties");
						if (properties != null) {
								if (readChildren(p_sessionDictionary, properties,
										p_nameBuffer, p_currentInstance,
										p_readDataHandler, p_dataGroup, p_embeddedInfo)) {
								saveETagIfRequired(p_sessionDictionary, p_metaNS,
										p_entryElement, p_locations
										.getETagResponseDataItem(),
										p_nameBuffer, p_currentInstance);
								// An instance number is used up only when a read succeeded, so
								// entries that read nothing leave no gap.
								p_currentInstance++;
							}
						}
					}
					else {
						// This instance was already filled during the embedded entity read; it
						// still advances to keep the numbering in step.
						p_currentInstance++;
					}
				} else {
					if ("link".equals(entryChild.getName())) {
						  List<Element> children = entryChild.getChildren();
						  List<Attribute> attributes = entryChild.getAttributes();
						  int subChildCount = children.size();
						  String linksGroupPath = p_nameBuffer.toString() + "[" + p_currentInstance + "]." + "Links";
						  // Link attributes are copied only when the dictionary has a Links[1]
						  // group under this instance. linkIndex counts the links copied within
						  // this entry, starting at 1.
						  if (!attributes.isEmpty() && p_sessionDictionary.getDataDictionary().validatePropertyKey(linksGroupPath + "[1]", true, false)!=null) {
							  if (p_sessionDictionary.getDataDictionary().getPropertyGroup(linksGroupPath + "[1]") != null) {
							for (Attribute attribute : attributes) {
								String attName = attribute.getName();
								if ("rel".equals(attName)
										|| "title".equals(attName)
										|| "href".equals(attName)) {
									setDataItemValueWithSecurityCheck(p_sessionDictionary, linksGroupPath + "["
											+ linkIndex + "]." + attName, attribute.getValue());
									  
								}
							}
							linkIndex++;						}
						  }
							if (subChildCount >0) {
													
							for(Element elemChild : children) {
								if ("inline".equals(elemChild.getName())) {											
							           int myBufferLen = p_nameBuffer.length();		
							           PropertyGroup dataGroupToProcess = null;
							           // The inline name is the last segment of the link's rel
							           // value; for example, "a/b/Orders" gives "Orders".
							           String inlineName = getODataNameFromAttrValue(entryChild, "rel");
											if (StringUtils.isNotEmpty(inlineName)) {
												PropertyGroup child = getChildWithODataName(p_sessionDictionary, p_dataGroup, inlineName, PropertyGroup.class);
												// If no group matches rel, the title of the first
												// link in an entry of the inline feed is tried as
												// the group name.
												if (child == null
														&& !elemChild.getChildren().isEmpty()) {
													Element feed = elemChild.getChildren().get(0);
													for (Element el : feed.getChildren()) {
														if ("entry".equals(el.getName())) {
															for (Element childElem : el.getChildren())

																if ("link".equals(childElem.getName())) {

																	String dgName = childElem
																			.getAttributeValue("title");
																	child = (PropertyGroup) p_dataGroup
																			.getChildWithName(dgName,
																					PropertyGroup.class);
																	break;
																} else if ("metadata".equals(inlineName) && "content".equals(childElem.getName())) {


																																		
																									       	// Metadata content is only taken when
																									       	// isMetadataProcessed allows it; otherwise this
																									       	// entry's loop stops.
																									       	boolean processMetadata = isMetadataProcessed(p_sessionDictionary);
																									       	
																									    if (!processMetadata)
																									    	break;
																									       	
																									       
																	Property inlineChild = null;
																	List<String> metaAtts = new ArrayList<>();
																                        Element properties = 	childElem.getChildren().get(0);
																                       if (!properties.getChildren().isEmpty()) {
																                    	   																                       
																                    	   // The Property element is looked up in the namespace
																                    	   // of the first child. Its text names the data item
																                    	   // the metadata belongs to.
																                    	   Element propertyElement = properties.getChild("Property", (properties.getChildren().get(0)).getNamespace());
																                    	   if (propertyElement!=null)
																                       inlineChild = getChildWithODataName(p_sessionDictionary, p_dataGroup, propertyElement.getText(), Property.class);
																                       }
																                       
																                       for (Element metaEl : properties.getChildren()) {
																                    	   if ("Visible".equals(metaEl.getName())) {
																                    		   // Visible is stored inverted, as a not-applicable
																                    		   // flag: "true" gives "N". Slots 0, 1 and 2 are
																                    		   // filled by positional insert, so Mandatory needs
																                    		   // Visible already in the list, and ReadOnly needs
																                    		   // both.
																                    		   String isNotApplicable =  metaEl.getText().equals("true") ? "N" : "Y";   
																                    		   metaAtts.add(0, isNotApplicable);
																                    		 
																                       } else if ("Mandatory".equals(metaEl.getName())) {
																                    		   String isMandatory = metaEl.getText().equals("true") ? "Y" : "N";   
																                    		   metaAtts.add(1, isMandatory);
																                    		   
																                       } else if ("ReadOnly".equals(metaEl.getName())) {
																                    		   String isReadOnly = metaEl.getText().equals("true") ? "Y" : "N";   
																                    		   metaAtts.add(2, isReadOnly);
																                       }  
																                    	   else if ("T24FieldMetadata_PossibleValuesMvGroup".equals(metaEl.getName()) && inlineChild!=null) {
																                    			   
																                    			   for (Element value : metaEl.getChildren()) {				
																                    				   for (Element valueChild : value.getChildren()) {
																                    					   if ("Description".equals(valueChild.getName())) { p_sessionDictionary.setDataItemAttributeValue(inlineChild.toString(), "ListKeys",valueChild.getText());}
																                    					   if ("Value".equals(valueChild.getName())) { p_sessionDictionary.setDataItemAttributeValue(inlineChild.toString(), "ListValues",valueChild.getText());}
																                    				   
																                    			   }
																                    		   }
																                       } 
																                       }
																	
																	if (inlineChild != null) {
																		// The key gets a trailing "*" when the item's parent
																		// group has an ODataName ending in MvGroup or
																		// SvGroup. The parent is expected to carry that
																		// attribute.
																		String parentOdataName = (String) inlineChild.getParent().getAttribute("ODataName");

																		boolean isParentAMultiValueGroup = 
																				parentOdataName.endsWith("MvGroup") || parentOdataName.endsWith("SvGroup");

																		metaAttributes.put(inlineChild.toString() + (isParentAMultiValueGroup ? "*"  : ""), metaAtts);
																	}


																}
														}
													}
												}
												if (child == null) {
													child = (PropertyGroup)p_dataGroup.getChildWithName(inlineName, PropertyGroup.class);
												}
												if (child != null) {
													dataGroupToProcess = child;
													// The inline group is addressed under the outer list
													// instance during an embedded read, and under
													// instance 1 otherwise.
													p_nameBuffer.append("[" + (p_embeddedInfo.isDuringAnEmbeddedEntityRead() ? p_embeddedInfo.getOuterListCurrentInstance() : 1) +"].");
													p_nameBuffer.append(dataGroupToProcess.getName());
												}


												// A "self" link with no matching group starts an
												// embedded entity read into the current group. It
												// records the path and instance so inner entries
												// land in this same instance.
												if (child == null && inlineName.equals("self") ) {
													dataGroupToProcess = p_dataGroup;
													p_embeddedInfo.setProcessedEmbeddedEntity(p_nameBuffer.toString() + "[" + p_currentInstance + "]");
													p_embeddedInfo.setStartedReadingEmbeddedEntity(true);
													p_embeddedInfo.setFinishedReadingEmbeddedEntity(false);
													p_embeddedInfo.setOuterListCurrentInstance(p_currentInstance);
												}

											}
										
											if (dataGroupToProcess == null) {
												// An "errors" inline with no matching group is read
												// into the current group.
												if ("errors".equals(inlineName)) {
													dataGroupToProcess = p_dataGroup;
												}
											} 
											if (dataGroupToProcess != null) {

												List<Element> inlineChildren = elemChild.getChildren();
												for (Element inlineChild : inlineChildren) {

													readOData(p_sessionDictionary, p_metaNS, inlineChild, p_readDataHandler, p_locations, dataGroupToProcess, p_nameBuffer, p_embeddedInfo);

												}																					
											}					
											else {
											// Any other unmatched inline is reported rather than
											// read.
											writeEmbeddedNotParsedMessage(p_sessionDictionary, inlineName);
											}
											// The embedded read is marked finished once the
											// recursion is back at the entry that started it. The
											// etag is saved here only when the entry carries one
											// and sits inside a feed.
											if ((p_nameBuffer.toString() + "[" + p_currentInstance +"]").equals(p_embeddedInfo.getProcessedEmbeddedEntity()) && p_embeddedInfo.isDuringAnEmbeddedEntityRead()) {
												p_embeddedInfo.setFinishedReadingEmbeddedEntity(true);																																																																							
												if (p_entryElement.getAttribute("etag", getMetaNamespace(p_metaNS, p_entryElement)) != null && p_entryElement.getParentElement() != null && p_entryElement.getParentElement().getName().equals("feed")) {													
													saveETagIfRequired(p_sessionDictionary, p_metaNS, p_entryElement, 
															p_locations.getETagResponseDataItem(), p_nameBuffer, p_currentInstance);									
												}
											}
											// Restores the path so the next link child starts
											// again from this entry's group path.
											p_nameBuffer.setLength(myBufferLen);				
										}
									
								}
							}
						}
				} 
		}
		// Metadata gathered from all links is applied once, after every child of the entry has
		// been seen.
		addDIAttributeValuesFromMDList(p_sessionDictionary, metaAttributes);
		return p_currentInstance;
	}

	/**
	 * Writes the entry's etag into the data item named by p_eTagResponseDataItem, rebased onto the
	 * current instance. Nothing is written when that name is empty or the entry has no etag
	 * attribute in the metadata namespace.
	 */
	public void saveETagIfRequired(SessionDictionary p_sessionDictionary, Namespace p_metaNS, Element p_entryElement,
			String p_eTagResponseDataItem, StringBuilder p_nameBuffer, int p_currentInstance) throws Exception {
		if( StringUtils.isNotEmpty(p_eTagResponseDataItem))
		{
			// Check for the eTag metadata attribute in the response
			Namespace metaNS = getMetaNamespace(p_metaNS, p_entryElement);
			String etagValue = p_entryElement.getAttributeValue("etag", metaNS);
			if (StringUtils.isNotEmpty(etagValue))
			{
				String eTagDSPostfix = null;
				// Format the absolute etag location for this response - so we have to sort
				// out the level in the hierarchy and the instance
				if (p_eTagResponseDataItem.startsWith(p_nameBuffer.toString()))
				{
					// This is a partial or absolute location
					int lastBraceIndex = p_eTagResponseDataItem.indexOf(']', p_nameBuffer.length());
					if (lastBraceIndex>-1) {
						// Keeps the text after the first "]." past the buffer. For example, buffer
						// "Customer" with item "Customer[1].ETag" gives "ETag", which is later
						// written as "Customer[3].ETag" for instance 3.
						eTagDSPostfix = p_eTagResponseDataItem.substring(lastBraceIndex + 2);
					}
				}
				else
				{
					// The etag response has relative namings - find its base group
					int lastBraceIndex = p_eTagResponseDataItem.lastIndexOf("[C]") + 2;

					// The index points at the ']' of the last "[C]". A missing "[C]" gives -1 + 2
					// = 1, and the item is then written exactly as named, with no instance
					// rebasing and no security check.
					if (lastBraceIndex <=1) {
						// Reassigning the parameter gives a local buffer, so the caller's buffer
						// is not touched on this path.
						p_nameBuffer = new StringBuilder(p_eTagResponseDataItem);
						p_sessionDictionary.setPropertyValue(p_nameBuffer.toString(), etagValue);
						return;
					}
						
					// For example, "Result[1].Items[C].ETag" gives the postfix "ETag" and the base
					// "Result[1].Items".
					eTagDSPostfix = p_eTagResponseDataItem.substring(lastBraceIndex + 2);
					p_nameBuffer = new StringBuilder(p_eTagResponseDataItem.substring(0, lastBraceIndex - 2));

				}

				int nameLength = p_nameBuffer.length();
				try
				{
					// And now append the reply specific instance number
					p_nameBuffer.append('[').append(p_currentInstance).append("].").append(eTagDSPostfix);
					setDataItemValueWithSecurityCheck(p_sessionDictionary, p_nameBuffer.toString(), etagValue);
				}
				finally
				{
					// Restores the length so a shared caller buffer leaves this method as it came
					// in.
					p_nameBuffer.setLength(nameLength);
				}
			}
		}
	}
	
	/**
	 * Returns the text after the last '/', the whole value when there is no '/', and null when the
	 * attribute is missing or empty.
	 */
	private String getODataNameFromAttrValue(Element p_element, String p_attrName) {
		String name = null;
		String attrValue = p_element.getAttributeValue(p_attrName);
		if( StringUtils.isNotEmpty(attrValue))
		{
			// This is a URL, so get the last part of the URL for the name
			int endSlashIndex = attrValue.lastIndexOf('/');
			// If there is no slash in the URL use the whole value
			if( endSlashIndex > -1 )
			{
				name = attrValue.substring(endSlashIndex+1);
			}
			else
			{
				name = attrValue;
			}
		}
		
		return name;
	}
	
	/**
	 * Inner loop to allow recursive searching of entity tree
	 * @param p_sessionDictionary 
	 * @param p_currentElement
	 * @param p_nameBuffer
	 * @param p_instance
	 * @param p_readDataHandler
	 * @param p_parentGroup 
	 * @return 
	 * @throws Exception 
	 */
	protected boolean readChildren(SessionDictionary p_sessionDictionary, Element p_currentElement, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup, EmbeddedEntityInfo p_embeddedInfo) throws Exception
	{
		// p_nameBuffer is returned at its entry length on every path. Returns false when the
		// handler refuses the group or a leaf has no value, and the caller treats that as nothing
		// read.
		int currentLen = p_nameBuffer.length();

		List<Element> childElements = p_currentElement.getChildren();
		String elemName = p_readDataHandler.getElementName(p_currentElement.getName());

		if( childElements != null && !childElements.isEmpty() )
		{
			try
			{
				if( !p_readDataHandler.canReadGroup(elemName) )
				{
					// The read handler does not allow this group to be read
					return false;
				}
				
				int myBufferLen = currentLen;
				
				// The data group to process is either a matching child data group or the current parent group
				PropertyGroup dataGroupToProcess = null;
				// "properties" is only a wrapper element, so it maps onto the parent group itself.
				if( !"properties".equals(elemName) )
				{
					PropertyGroup childObj = getChildWithODataName(p_sessionDictionary, p_parentGroup, elemName, PropertyGroup.class);
					
					// Check passed in parent has a matching child group
					if( childObj != null )
					{
						dataGroupToProcess = childObj;
					}
							
					// If the dataGroupToProcess is null at this point then no matching child group was found
					if( dataGroupToProcess != null )
					{
						p_nameBuffer.append(dataGroupToProcess.getName());
						myBufferLen = p_nameBuffer.length();
					}
					else
					{
						// This means there is no MvGroup, SvGroup or PropertyGroup, possible this is a T24 structured field, so process it
						if( processT24StructuredField(p_sessionDictionary, p_currentElement, p_nameBuffer, p_instance, p_readDataHandler, p_parentGroup, p_embeddedInfo,
								elemName) )
						{
							// processT24StructuredField leaves the item name appended; this cuts
							// the buffer back to its entry length.
							p_nameBuffer.setLength(myBufferLen);
							return true;
						}
	
						// Set the active group back to the passed in parent and carry on
						dataGroupToProcess = p_parentGroup;
					}
				}
				else
				{
					dataGroupToProcess = p_parentGroup;
				}
				
				if( dataGroupToProcess != null )
				{
					// Check if the field being processed is a multi-value or single value list and treat in a specific way
					T24StructuredField t24StructuredField = getT24StructuredField(dataGroupToProcess);
					
					// First check for the special case of MvGroup fields that are LanguageCode fields with Dilated values as they cannot be processed like other
					// multi-value groups due to the structure of the OData Feed
					if( childElements.size() == 2 && "LanguageCode".equals(childElements.get(0).getName()) )
					{
						// Special case, so load the flat record in the response into the formatted MvGroup field
						String oldString = p_nameBuffer.toString();
					
						// First tempFormatted comes from the MvGroup name up to the named token
						String tempFormatted = oldString.substring(0, oldString.indexOf("MvGroup"));
						// For example, buffer "Cust[1].Version_NameMvGroup" gives parent "Cust[1]"
						// and field "Version_Name". The text after the last '_' then gives
						// "Cust[1].Name". The buffer is expected to contain "MvGroup" at this
						// point.
						int fieldNameStart = tempFormatted.lastIndexOf('.');
						String parentGroupOrVersion = tempFormatted.substring(0, fieldNameStart);
						String fieldWithVersion = tempFormatted.substring(fieldNameStart + 1);
						
						// Process the field name (ensure any string such as xxx_xyz returns xyz, otherwise it returns just the field name)
						fieldNameStart = fieldWithVersion.lastIndexOf('_');
						String fieldName = parentGroupOrVersion + "." + fieldWithVersion.substring(fieldNameStart > 0 ? fieldNameStart + 1 : 0, fieldWithVersion.length());
						Property property = p_sessionDictionary.getDataDictionary().getProperty(fieldName, true);
						
						if (property != null) {
							// The second child holds the value for the language in the first
							StringBuilder valueBuff = new StringBuilder(childElements.get(1).getValue());
							setValue(p_sessionDictionary, fieldName, property, valueBuff.toString(), elemName, p_readDataHandler);
						}
					}
					else if ( ("element").equals( (childElements.get(0)).getName() ) )
					{
						// Each "element" child becomes the next instance of this group, [1], [2]
						// and so on. notifyEndGroup runs for every element, including ones the
						// handler refuses, and refused elements take no instance number.
						int instanceCount = 1;
						for (Element child : childElements) {
							
							if( ("element").equals(child.getName()) ) {
								try {
									if (p_readDataHandler.canReadGroup(child.getName())) {
										p_nameBuffer.append('[').append(instanceCount).append("].");
										for (Element elemChild : child.getChildren()) {
											readChildren(p_sessionDictionary, elemChild, p_nameBuffer, 1, p_readDataHandler, dataGroupToProcess, p_embeddedInfo);
										}
										p_nameBuffer.setLength(myBufferLen);
										instanceCount++;							
									}

								} finally {
									p_readDataHandler.notifyEndGroup(child.getName());
								}
								
							}
						}
						// Now that all the field values in the structured field have been generated we now need to pass the field name to the IR handler with
						// the last instance number
						if( t24StructuredField != null )
						{
							// instanceCount - 1 is the number of elements read. The buffer is back
							// at the group path here.
							p_readDataHandler.setLastInstanceForGroup(p_nameBuffer.toString(), (instanceCount - 1));
						}
					}
					else
					{
						// Normal case when the group is not a multi-value list
						p_nameBuffer.append('[').append(p_instance).append("].");

						// Nested children always read as instance 1; only this level carries
						// p_instance.
						for(Element child : childElements)
						{
							readChildren(p_sessionDictionary, child, p_nameBuffer, 1, p_readDataHandler, dataGroupToProcess, p_embeddedInfo);
						}
					}
				}
			}
			finally
			{
				p_readDataHandler.notifyEndGroup(elemName);
			}
		}
		else
		{
			String value = p_currentElement.getValue();
			
			if( value != null && value.length() != 0 )
			{
				// With no matching data item, the value is still passed to setValue under the
				// parent path with a null property.
				Property childDI = getChildWithODataName(p_sessionDictionary, p_parentGroup, elemName, Property.class);
				if( childDI != null )
				{
					p_nameBuffer.append(childDI.getName());
				}
				
				setValue(p_sessionDictionary, p_nameBuffer.toString(), childDI, value, elemName, p_readDataHandler);
			}
			else
			{
				p_nameBuffer.setLength(currentLen);
				// No data value so return false - this will cause the calling read handler to not write out this field to the Intelligent Repository
				return false;
			}
		}

		p_nameBuffer.setLength(currentLen);
		return true;
	}

	/**
	 * Processes a T24 Strctured Field
	 * @param p_sessionDictionary
	 * @param p_currentElement
	 * @param p_nameBuffer
	 * @param p_instance
	 * @param p_readDataHandler
	 * @param p_parentGroup
	 * @param p_embeddedInfo
	 * @param p_elemName
	 * @return - true if processed, otherwise false
	 * @throws Exception
	 */
	protected boolean processT24StructuredField(SessionDictionary p_sessionDictionary, Element p_currentElement, StringBuilder p_nameBuffer, int p_instance, IReadDataHandler p_readDataHandler, PropertyGroup p_parentGroup, EmbeddedEntityInfo p_embeddedInfo,
			String p_elemName) throws Exception
	{
		// Collapses the repeated "element" children into one value for the data item. For example,
		// three elements holding "A", "" and "C" with a ',' separator give "A,C" and a value count
		// of 3, because every element counts even without a value. Without separation by char, the
		// values are joined directly.
		Property dataItemToProcess = getDataItemForStructuredField(p_sessionDictionary, p_parentGroup, p_elemName);
		
		if( dataItemToProcess != null )
		{
			// Need to convert the DI name to whatever the IR supplied as the ODataName as we're dealing with the raw
			// concatenated names from T24
			String oDataName = getODataName(dataItemToProcess.getName(), dataItemToProcess);

			// Now process the multi-value child T24 value elements so that they are aggregated into the correct SVM/MVM List
			List<Element> childElements = p_currentElement.getChildren();
			if( childElements != null && !childElements.isEmpty() && "element".equals((childElements.get(0)).getName()) )
			{
				ICharSeparation separationType = getSeparationType(dataItemToProcess);
				StringBuilder dataItemValue = new StringBuilder();
				
				// Start by assuming no values exist for the structured field
				int valueCount = 0;
				
				for( Element child : childElements )
				{
					if( "element".equals(child.getName()) )
					{
						++valueCount;
						
						// Find the actual value from the OData name for the DI being processed
						List<Element> realValueChildren = child.getChildren();
						  
						// Now if the val# elements has a child element value then this is a real value so process that and
						// convert its field name to the OData name so that the Intelligent Repository value handler can process
						// it accordingly.
						if( realValueChildren != null && !realValueChildren.isEmpty() )
						{
							for( Element realValueChild : realValueChildren )
							{
								if( realValueChild.getName().equals(oDataName) )
								{
									String value = realValueChild.getValue();
									if( StringUtils.isNotEmpty(value) )
									{
										if( separationType != null && separationType.separateByChar() )
										{
											if( dataItemValue.length() > 0 )
												dataItemValue.append(separationType.getChar());
										}
										
										dataItemValue.append(value);
									}
								}
							}
						}
					}
				}
				
				// Now that all the field values in the structured field have been generated we now need to pass the field name to the IR handler with
				// the last instance number
				p_nameBuffer.append(dataItemToProcess.getName());
				// The item name stays appended; the caller cuts the buffer back.
				String dataItemPath = p_nameBuffer.toString();
				
				// The last instance is set even when no value was found, but the value itself is
				// only set when non-empty.
				p_readDataHandler.setLastInstanceForGroup(dataItemPath, valueCount);
				if( dataItemValue.length() > 0 )
					setValue(p_sessionDictionary, dataItemPath, dataItemToProcess, dataItemValue.toString(), p_elemName, p_readDataHandler);
			}
			
			// Returns true whenever a matching data item exists, even when the children are not
			// "element" rows and nothing was read.
			return true;
		}
		
		return false;
	}
	

}
