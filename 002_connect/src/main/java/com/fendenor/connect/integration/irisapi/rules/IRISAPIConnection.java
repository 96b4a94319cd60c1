package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.json.JSONConnection;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.entities.swagger.SwaggerConnection;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.SwaggerIntegrationRule;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.ExpressionBuilder;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>IRISAPIConnection supports HTTP operations to IRIS API
 * services.  Uses a JSONEngineInterface for JSON parsing.</p>
 */
public class IRISAPIConnection extends SwaggerConnection {
	private static final long serialVersionUID = 1L;

	/**
	 * Response object that additionally maps error message details to data items (e.g. for validation rule messaging),
	 * so that response messages can be displayed back on the user interface.
	 */
	public static class ErrorResponseMappingDetail extends ResponseMappingDetail implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Fixed at construction; any of these names may be null when the matching rule option is
		 * off or no list was supplied.
		 */
		final private String m_errorFieldDataItem;
		final private String m_errorMsgDataItem;
		final private String m_errorPropDataItem;
		final private String m_msgOnErrorDataItem;
		
		public ErrorResponseMappingDetail(String p_responseCode, 
										  String p_dataGroupToMapTo,
										  String p_errorFieldDataItem,
										  String p_errorMsgDataItem,
										  String p_errorPropDataItem,
										  String p_msgOnErrorDataItem) {
			super(p_responseCode, p_dataGroupToMapTo);
			this.m_errorFieldDataItem = p_errorFieldDataItem;
			this.m_errorMsgDataItem   = p_errorMsgDataItem;
			this.m_errorPropDataItem  = p_errorPropDataItem;
			this.m_msgOnErrorDataItem = p_msgOnErrorDataItem;
		}
		
		public String getErrorFieldDataItem() {
			return m_errorFieldDataItem;
		}
		
		public String getErrorMsgDataItem() {
			return m_errorMsgDataItem;
		}
		
		public String getErrorPropertyDataItem() {
			return m_errorPropDataItem;
		}
		
		public String getMsgOnErrorDataItem() {
			return m_msgOnErrorDataItem;
		}
	}
	
	/**
	 * <p>Create a IRISAPIConnection for the specified form session and map details.
	 * @param p_formSession The FormSession that this operation is working with.
	 * @param p_rule The IRISAPIIntegrationRule.
	 */
	public IRISAPIConnection(FormSession p_formSession, IRISAPIIntegrationRule p_rule) {
		super(p_formSession, p_rule);
	}
	
	/** 
	 * Retrieves any detail on additional HTTP codes to map;
	 * errors are mapped to DI as well if enabled on the rule.
	 * @param p_formSession
	 * @param p_rule
	 * @return Map of additional HTTP codes to map <String, ResponseMappingDetail> or null.
	 */
	protected Map<String, ResponseMappingDetail> getAdditionalHTTPCodesToMap(FormSession p_formSession, SwaggerIntegrationRule p_rule) {
		// Returns null when no additional codes are configured, so callers must allow for no map.
		Map<String, ResponseMappingDetail> httpCodeToDataGroupMap=null;

		String additionalHTTPCodes=GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("AdditionalHTTPCodesToParse"), p_formSession, false);
		if (StringUtils.isNotEmpty(additionalHTTPCodes)) {
			String additionalHTTPDataGroups=GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("AdditionalHTTPDataGroups"), p_formSession, false);
			String defaultDataGroup=GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("Output"), p_formSession, false);

			boolean mapErrors = p_rule.getAttributeOrDefaultValueAsBoolean("MapErrorsToDI");
			// Error data item names are read only when MapErrorsToDI is on; otherwise they stay
			// null and no error lists are built.
			String fieldDataItems=mapErrors ? GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("ErrorFieldDataItemName"), p_formSession, false) : null;
			String msgDataItems=mapErrors ? GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("ErrorMsgDataItemName"), p_formSession, false) : null;
			String propDataItems=mapErrors ? GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("ErrorPropertyDataItemName"), p_formSession, false) : null;
			// associate message on error DI if being used
			boolean treatAsError = p_rule.getAttributeOrDefaultValueAsBoolean("CheckConditionForError");
			// The message-on-error item is read only when CheckConditionForError is on, the same
			// flag processError tests before throwing.
			String msgOnErrorDataItems=treatAsError ? GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("MsgOnErrorDataItemName"), p_formSession, false) : null;
			
			httpCodeToDataGroupMap=getAdditionalCodesToMap(p_formSession, p_rule, additionalHTTPCodes, additionalHTTPDataGroups, defaultDataGroup, fieldDataItems, msgDataItems, propDataItems, msgOnErrorDataItems);
		}
		return	httpCodeToDataGroupMap;
	}

	/**
	 * Retrieves any detail on additional HTTP codes to map;
	 * errors are mapped to DI if field and message data items are supplied.
	 * @param p_formSession The form session in use.
	 * @param p_rule The IRISAPIRule.
	 * @param p_additionalHTTPCodes Additional HTTP codes to map from rule
	 * @param p_additionalHTTPDataGroups Additional HTTP data groups to map from rule
	 * @param p_defaultOutputDataGroup Name of default data group to output from rule
	 * @param p_fieldDataItems Name of field data items with error
	 * @param p_msgDataItems Name of error message data items from failed validation
	 * @param p_propDataItems Name of any individual property data items associated to error
	 * @param p_msgOnErrorDataItems data items to hold message if treated as error; if null do not use
	 * @return Map of additional HTTP codes to map <String, ResponseMappingDetail> or null.
	 */
	protected Map<String, ResponseMappingDetail> getAdditionalCodesToMap(FormSession p_formSession, SwaggerIntegrationRule p_rule,
			                                                             String p_additionalHTTPCodes, String p_additionalHTTPDataGroups,
			                                                             String p_defaultOutputDataGroup, String p_fieldDataItems, String p_msgDataItems, String p_propDataItems,
			                                                             String p_msgOnErrorDataItems) {
		boolean validCodes=true;
		Map<String, ResponseMappingDetail> httpCodeToDataGroupMap=null;
		List<String> httpCodesList=new ArrayList<String>();
		List<String> httpDGList=null;
		List<String> fieldDIList=null;
		List<String> msgDIList=null;
		List<String> propDIList=null;
		List<String> msgOnErrorDIList=null;

		// Each list built below is read by code position in populateResponseMappingDetails, so its
		// entries must line up with the codes. The second code takes the second data group, field
		// item and message item.
		StringUtils.splitInto(p_additionalHTTPCodes, ",", true, httpCodesList);
		if (!httpCodesList.isEmpty()) {
			if (StringUtils.isNotEmpty(p_additionalHTTPDataGroups)) {
				httpDGList=new ArrayList<String>();
				// A size mismatch here or in the checks below gives null, as if no extra codes
				// were configured.
				validCodes=getHTTPDataGroupsToMap(p_formSession, p_rule, p_additionalHTTPDataGroups, httpCodesList, httpDGList);
			}
			// get the data items associated to each error nature of multiple messages
			if (p_fieldDataItems!=null && p_msgDataItems!=null) {
				fieldDIList=new ArrayList<String>();
				msgDIList=new ArrayList<String>();
				propDIList=(StringUtils.isNotEmpty(p_propDataItems)) ? new ArrayList<String>() : null;
				if (!getErrorDetailDataItemsToMap(p_formSession, p_rule, p_fieldDataItems, p_msgDataItems, p_propDataItems, httpCodesList, fieldDIList, msgDIList, propDIList))
					validCodes=false;
			}
			// Associate data item to hold any message on error details
			if (StringUtils.isNotEmpty(p_msgOnErrorDataItems)) {
				msgOnErrorDIList=new ArrayList<String>();
				if (!getMessageOnErrorDataItems(p_formSession, p_rule, p_msgOnErrorDataItems, httpCodesList, msgOnErrorDIList))
					validCodes=false;
			}
			if (validCodes && !httpCodesList.isEmpty())
				httpCodeToDataGroupMap=populateResponseMappingDetails(httpCodesList, httpDGList, p_defaultOutputDataGroup, fieldDIList, msgDIList, propDIList, msgOnErrorDIList);
		}
		return httpCodeToDataGroupMap;
	}
	
	/**
	 * Get the data item name to use for holding logical error messages if response to be treated as error.
	 * @param p_formSession The form session in use.
	 * @param p_rule The IRISAPIRule.
	 * @param p_messageOnErrorDINames The names of the data items to hold any message detail.
	 * @param p_httpCodesList The list of HTTP codes.
	 * @param p_errorMsgDIList The list to populate with additional data items matching HTTP code list.
	 * @return <code>true</code> if the list sizes match the HTTP codes as expected, else <code>false</code>.
	 */
	 protected boolean getMessageOnErrorDataItems(FormSession p_formSession, SwaggerIntegrationRule p_rule,
			                                      String p_messageOnErrorDINames, List<String> p_httpCodesList, List<String> p_errorMsgDIList) {
	  StringUtils.splitInto(p_messageOnErrorDINames, ",", true, p_errorMsgDIList);
	  return compareListSizes(p_formSession, p_rule, "AdditionalHTTPCodesToParse", p_httpCodesList, "MsgOnErrorDataItemName", p_errorMsgDIList);
	 }
	
	/**
	 * Get the list of additional data item/data item error details to use for holding logical error messages.
	 * @param p_formSession The form session in use.
	 * @param p_rule The IRISAPIRule.
	 * @param p_fieldDataItems Name of the field data items to index error messages.
	 * @param p_msgDataItems Name of error message data items associated to the field.
	 * @param p_propDataItems Name of any individual property data item associated to error.
	 * @param p_httpCodesList The list of HTTP codes.
	 * @param p_fieldDIList The list to populate with any data item detail indexing field in error.
	 * @param p_msgDIList The list to populate with additional data items matching HTTP code list.
	 * @param p_propDIList The list to populate with additional property data items matching index into field data items (or null if no detail).
	 * @return <code>true</code> if the list sizes match the HTTP codes as expected, else <code>false</code>.
	 */
	 protected boolean getErrorDetailDataItemsToMap(FormSession p_formSession, SwaggerIntegrationRule p_rule,
			                                        String p_fieldDataItems, String p_msgDataItems, String p_propDataItems, List<String> p_httpCodesList,
			                                        List<String> p_fieldDIList, List<String> p_msgDIList, List<String> p_propDIList) {
	  // All three lists are split and checked even after a mismatch, so every list is filled
	  // before the combined result is returned.
	  StringUtils.splitInto(p_fieldDataItems, ",", true, p_fieldDIList);
	  boolean validValues=compareListSizes(p_formSession, p_rule, "AdditionalHTTPCodesToParse", p_httpCodesList, "ErrorFieldDataItemName", p_fieldDIList);

	  StringUtils.splitInto(p_msgDataItems, ",", true, p_msgDIList);
	  if (!compareListSizes(p_formSession, p_rule, "AdditionalHTTPCodesToParse", p_httpCodesList, "ErrorMsgDataItemName", p_msgDIList))
	    validValues=false;
	  // A null list means no property names were supplied, and this check is skipped.
	  if (p_propDIList!=null) {
	    StringUtils.splitInto(p_propDataItems, ",", true, p_propDIList);
	    if (!compareListSizes(p_formSession, p_rule, "AdditionalHTTPCodesToParse", p_httpCodesList, "ErrorPropertyDataItemName", p_propDIList))
	      validValues=false;
	  }
	  return validValues;
	 }

	/**
	 * Populate the HTTP response mapping details for each HTTP code.
	 * @param p_httpCodesList The list of HTTP codes.
	 * @param p_httpDGList The list of option HTTP data groups (list of same size as HTTP codes) or null if none.
	 * @param p_defaultDG The data group to use if HTTP data groups are not supplied.
	 * @param p_fieldDIList Name of the field data items to index error messages.
	 * @param p_msgDIList Name of the error message data items associated to the field.
	 * @param p_propDIList Name of any individual property data item associated to error.
	 * @param p_msgOnErrorDIList Name of any individual message on error data item.
	 * @return Map of HTTP code to its response mapping detail.
	 */
	 private Map<String, ResponseMappingDetail> populateResponseMappingDetails(List<String> p_httpCodesList, List<String> p_httpDGList, String p_defaultDG,
			                                                                   List<String> p_fieldDIList, List<String> p_msgDIList, List<String> p_propDIList, List<String> p_msgOnErrorDIList) {
	  Map<String, ResponseMappingDetail> httpCodeToDataGroupMap=new HashMap<String, ResponseMappingDetail>();

	  
	 for (int i=0; i < p_httpCodesList.size(); i++) {
	   String httpCode=p_httpCodesList.get(i);
	   // Without a data group list, every code maps to the rule's default output group.
	   String httpDG=(p_httpDGList!=null ? p_httpDGList.get(i) : p_defaultDG);
	   String fieldDI=(p_fieldDIList!=null ? p_fieldDIList.get(i) : null);
	   String msgDI=(p_msgDIList!=null ? p_msgDIList.get(i) : null);
	   String propDI=(p_propDIList!=null ? p_propDIList.get(i) : null);
	   String msgOnErrorDI=(p_msgOnErrorDIList!=null ? p_msgOnErrorDIList.get(i) : null);
	   // Codes are keys in a HashMap, so a code listed twice keeps only the details from its later
	   // position. For codes "400,422" with groups "Err400,Err422", code 422 maps to Err422.
	   httpCodeToDataGroupMap.put(httpCode, new IRISAPIConnection.ErrorResponseMappingDetail(httpCode, httpDG, fieldDI, msgDI, propDI, msgOnErrorDI));
	 }

	 return httpCodeToDataGroupMap;
	 }

	 /**
	  * Default is process error with error response mapping.  
	  * @param p_formSession The form session in use.
	  * @param p_dataSource The data source to work with.
	  * @param p_rule The JSONRule in use.
	  * @param p_outputDataGroupName The name of the output data group used.
	  * @param p_outputDataGroup The output data group to map mapped results to.
	  * @param p_jsonEngine The JSONEngine in use.
	  * @param p_jsonResponse The JSONResponse details.
	  * @param p_responseMapping The Response Mapping to use for the error.
	  * @throws RuleException If the error condition is met or there is any issue with parsing the error response.
	  */
	 @Override	
	 protected void processError(FormSession p_formSession, JSONDataSource p_dataSource, JSONRule p_rule, String p_outputDataGroupName, PropertyGroup p_outputDataGroup, 
			                     JSONEngineInterface p_jsonEngine, JSONConnection.JSONResponse p_jsonResponse, ResponseMappingDetail p_responseMapping) throws RuleException {
		 // The superclass handles the error response first, so the condition expression and the
		 // message-on-error item can read the values it produced.
		 super.processError(p_formSession, p_dataSource, p_rule, p_outputDataGroupName, p_outputDataGroup, p_jsonEngine, p_jsonResponse, p_responseMapping);

		 // Only mappings built by populateResponseMappingDetails have this type; responses mapped
		 // any other way get only the superclass handling.
		 if (p_responseMapping instanceof ErrorResponseMappingDetail) {
			 // check if need to treat this error as a failure
			 if (p_rule.getAttributeOrDefaultValueAsBoolean("CheckConditionForError") && evaluateExpression(p_formSession, (String) p_rule.getAttribute("ErrorConditionExpression"))) {
				// throw exception to identify error
				String errorCode=(p_jsonResponse!=null) ? Integer.toString(p_jsonResponse.getHttpStatusCode()) : p_responseMapping.getMappedResponseCode();
				
				String msgOnErrorDI=((ErrorResponseMappingDetail) p_responseMapping).getMsgOnErrorDataItem();
				String errorMsg=null;
				if (StringUtils.isNotEmpty(msgOnErrorDI)) {
					errorMsg=(String) p_formSession.getSessionDictionary().getPropertyValue(msgOnErrorDI);
				}
				// An unset or empty message item falls back to a fixed text, so the exception
				// always has a message.
				if (StringUtils.isEmpty(errorMsg)) {
					errorMsg="Error processing IRIS API";
				}
				throw new RuleException(p_rule, null, errorMsg, errorCode);
			 } else {
				 if (p_rule.getAttributeOrDefaultValueAsBoolean("MapErrorsToDI")) {
					 // Map the parsed results to the DI and then map messages
					 // Data group to map the error details against
					 String dataGroupToMapTo=GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("DataGroupToMapErrors"), p_formSession, false);
				
					 // copy input into response data group if design requires
					 copyInputToOutput(p_formSession, p_rule, dataGroupToMapTo, p_jsonEngine);
				
					 String fieldDataItem=((ErrorResponseMappingDetail) p_responseMapping).getErrorFieldDataItem();
					 String msgDataItem=((ErrorResponseMappingDetail) p_responseMapping).getErrorMsgDataItem();
					 String propDataItem=((ErrorResponseMappingDetail) p_responseMapping).getErrorPropertyDataItem();
					 mapMessagesToDI(p_formSession, p_jsonEngine, "ErrorMessage", fieldDataItem, msgDataItem, propDataItem, dataGroupToMapTo);
				 }
			 }
		 }
	 }
	
	/**
	 * Default option to copy input to output; generally required when working with data in situations to map errors
	 * back to the DI model used to capture/map the original UI/User Interface design.
	 * @param p_formSession The form session in use.
	 * @param p_rule The JSONRule in use.
	 * @param p_outputDataGroupName The name of the output data group to copy into.
	 * @param p_jsonEngine The JSONEngine in use.
	 */
	protected void copyInputToOutput(FormSession p_formSession, JSONRule p_rule, String p_outputDataGroupName, JSONEngineInterface p_jsonEngine) {
	 // first determine if need to copy input to output data group
	 if (!p_rule.getAttributeOrDefaultValueAsBoolean("OnErrorCopyInputToOutput"))
	   return;	// do not copy

	 // determine input data group and output data group to map against.
	 String inputDataGroupName=GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("InputBodyDataGroup"), p_formSession, false);
	 PropertyGroup inputDataGroup=(PropertyGroup) p_formSession.getFormContext().getEntity(inputDataGroupName, PropertyGroup.class);
	 if (inputDataGroup==null)
	   return;  // no parsing for input data group
	
	 // Known output data group, so retrieve same.
	 PropertyGroup outputDataGroup=(PropertyGroup) p_formSession.getFormContext().getEntity(p_outputDataGroupName, PropertyGroup.class);
	 if (outputDataGroup==null)
	   return;  // no output data group details
	
	 // log information if using debug
	 if (p_formSession.getDebugLevel() >= 4)
	   p_formSession.outputDebugMessage("Copying data from input body data group: " + inputDataGroup + " to output body data group: " + p_outputDataGroupName, 4);
	
	 // now map any detail to output from input
	 copyDataGroup(p_formSession, inputDataGroupName, inputDataGroup, p_outputDataGroupName, outputDataGroup, p_jsonEngine);
	}

	/**
	 * Copy any detail that appears in both data groups to the output data group.
	 * @param p_formSession The form session in use.
	 * @param p_inputDataGroupName from rule for request body.
	 * @param p_inputDataGroup The input body data group.
	 * @param p_outputDataGroupName to output any data for DG from parsing output. 
	 * @param p_outputDataGroup The output data group for parsing response.
	 * @param p_jsonEngine The JSON Engine in use.
	 */
	protected void copyDataGroup(FormSession p_formSession, String p_inputDataGroupName, PropertyGroup p_inputDataGroup, String p_outputDataGroupName, PropertyGroup p_outputDataGroup, JSONEngineInterface p_jsonEngine) {
	 // Remove off any instancing from input of output to match with local version
	 int lastInputBracket=p_inputDataGroupName.lastIndexOf('[');
	 int lastOutputBracket=p_outputDataGroupName.lastIndexOf('[');
	 // Builders are used because the recursive copy appends and truncates path segments in place.
	 StringBuilder inputDataStorePath=new StringBuilder((lastInputBracket>-1) ? p_inputDataGroupName.substring(0, lastInputBracket) : p_inputDataGroupName);
	 StringBuilder outputDataStorePath=new StringBuilder((lastOutputBracket>-1) ? p_outputDataGroupName.substring(0, lastOutputBracket) : p_outputDataGroupName);
	
	 // Copy all instances of the input data group
     copyAllDataGroupInstances(p_formSession.getSessionDictionary(), inputDataStorePath, p_inputDataGroup, outputDataStorePath, p_outputDataGroup, p_jsonEngine);
	}

	/**
	 * Copy the data items/data groups that exist on both input and output (based on JSON Names) for the specific instance of these data
	 * groups is being used (the recursive method to perform this copy).
	 * @param p_sessionDictionary The session details for the current form.
	 * @param p_inputDataStorePath The data store path of the input data group instance.
	 * @param p_inputDataGroup The input data group.
	 * @param p_outputDataStorePath The data store path of the output data group instance.
	 * @param p_outputDataGroup The output data group.
	 * @param p_jsonEngine The JSON Engine in use.
	 */
	protected void copyDataGroup(SessionDictionary p_sessionDictionary, StringBuilder p_inputDataStorePath, PropertyGroup p_inputDataGroup,
			                     StringBuilder p_outputDataStorePath, PropertyGroup p_outputDataGroup, JSONEngineInterface p_jsonEngine)	{
	 Iterator<GenericLeafNode> childIter;
	 GenericLeafNode child;
	 String jsonName;
	 GenericLeafNode outputChild;
	 Object dataItemValue;
	
	 Collection<GenericLeafNode> children=p_jsonEngine.getDataGroupChildren(p_sessionDictionary, p_inputDataGroup);
	 if (children==null)
	   return;  // no data

	 // Lengths are saved before each child and restored in the finally block. Each sibling then
	 // starts from the parent path even if a child appended segments and then failed.
	 for (childIter=children.iterator();  childIter.hasNext();  ) {
	   int inputLen=p_inputDataStorePath.length();
	   int outputLen=p_outputDataStorePath.length();
	   try {
	     child=childIter.next();
	    
	     jsonName=p_jsonEngine.getJSONName(child);

	     // Determine if target data group has same child (based on same JSON name).
	     outputChild=p_jsonEngine.getChildWithJSONName(p_sessionDictionary, p_outputDataGroup, jsonName, child.getClass());
	     if (outputChild!=null) {
	       p_inputDataStorePath.append('.').append(child.getName());
	       p_outputDataStorePath.append('.').append(outputChild.getName());

	       if (child instanceof Property) {
	         dataItemValue=p_sessionDictionary.getPropertyValue(p_inputDataStorePath.toString());
	         p_sessionDictionary.setSecurePropertyValue(p_outputDataStorePath.toString(), dataItemValue, null);
	       }
	       else if (child instanceof PropertyGroup) {
	         // map all data group instances to output
	         copyAllDataGroupInstances(p_sessionDictionary, p_inputDataStorePath, (PropertyGroup) child, p_outputDataStorePath, (PropertyGroup) outputChild, p_jsonEngine);
	       }
	     }
	   }
	   catch (Exception e) {
	     ;  // ignore, not an error, just no DI with input
	   }
	   finally {
	     // reset data storage path details
	     p_inputDataStorePath.setLength(inputLen);
	     p_outputDataStorePath.setLength(outputLen);
	   }
	 }
	}

	/**
	 * Map the values for all instances of a particular data group.
	 * @param p_sessionDictionary The session details for the current form.
	 * @param p_inputDataStorePath The data store path of the input data group (without instance).
	 * @param p_inputDataGroup The input data group.
	 * @param p_outputDataStorePath The data store path of the output data group (without instance).
	 * @param p_outputDataGroup The output data group.
	 * @param p_jsonEngine The JSON Engine in use.
	 */
	protected void copyAllDataGroupInstances(SessionDictionary p_sessionDictionary, StringBuilder p_inputDataStorePath, PropertyGroup p_inputDataGroup,
			                                 StringBuilder p_outputDataStorePath, PropertyGroup p_outputDataGroup, JSONEngineInterface p_jsonEngine)	{
	 int toDGmax;
	 int fromDGmax;
	
	 // get position of where to map to/from data store as not primary data group in this mapping
	 int inputDGLen=p_inputDataStorePath.length();
	 int outputDGLen=p_outputDataStorePath.length();
	 
	 // Copy each instance present in both input and output
	 fromDGmax=p_sessionDictionary.getLastInstance(p_inputDataStorePath.toString());
	 toDGmax=p_outputDataGroup.getMaxInstances();
	 // Only instances present on both sides are copied: up to the input's last instance and the
	 // output's maximum. With 5 input instances and an output maximum of 3, instances 1 to 3 are
	 // copied.
	 for (int j=1;  j <= fromDGmax && j <= toDGmax;  j++) {
	   // build name based on subsequent data group instances
	   p_inputDataStorePath.append('[').append(j).append(']');
	   p_outputDataStorePath.append('[').append(j).append(']');

	   // map the details for this particular instance
	   try {
	     copyDataGroup(p_sessionDictionary, p_inputDataStorePath, p_inputDataGroup, p_outputDataStorePath, p_outputDataGroup, p_jsonEngine);
	   }
	   finally {
	     // reset data storage path details
	     p_inputDataStorePath.setLength(inputDGLen);
	     p_outputDataStorePath.setLength(outputDGLen);
	   }
	 }
	}

	/**
	 * Map messages to a specific data-item design if error mapping option defined.
	 * @param p_formSession The form session in use.
	 * @param p_jsonEngine The JSON Engine in use.
	 * @param p_dataItemAttrName for DI being populated (error or validation)
	 * @param p_errorFieldDataItemName The error value (list of existing field names) to map (if this is not the data item, field may index out of data item onto another data item).
	 * @param p_errorMsgDataItemName The error message/validation text detail to map (may align against any data item).
	 * @param p_errorPropertyDataItemName The error property name/JSON property name detail to map (may align against any data item).
	 * @param p_dataGroupToMapTo The data group name against which to map error details.
	 */
	protected void mapMessagesToDI(FormSession p_formSession, JSONEngineInterface p_jsonEngine, String p_dataItemAttrName, String p_errorFieldDataItemName, String p_errorMsgDataItemName, String p_errorPropertyDataItemName, String p_dataGroupToMapTo) {
	 // As long as output data group exists, attempt to map mapped field names (data items or JSON names as needed) to local design
	 PropertyGroup baseDataGroup=(PropertyGroup) p_formSession.getFormContext().getEntity(p_dataGroupToMapTo, PropertyGroup.class);
	 if (baseDataGroup==null || p_errorFieldDataItemName==null)
	   return;
	
	 // "[C]" in the field item name marks a list of errors to iterate; without it a single
	 // field/message pair is mapped.
	 if (p_errorFieldDataItemName.indexOf("[C]") > -1) {
	   // more complex error mapping with multiple paths and multiple instances, so do this first, then process the individual ones using the same recursive logic
	   mapMessagesToDataItems(p_formSession, p_jsonEngine, p_dataItemAttrName, p_errorFieldDataItemName, p_errorMsgDataItemName, p_errorPropertyDataItemName, p_dataGroupToMapTo, baseDataGroup);
	 }
	 else {
	   // single error instance to map
	   mapMessageToDataItems(p_formSession, p_jsonEngine, p_dataItemAttrName, p_errorFieldDataItemName, p_errorMsgDataItemName, p_errorPropertyDataItemName, baseDataGroup, new StringBuilder(p_dataGroupToMapTo));
	 }
	}
	
	/**
	 * Map message to a specific data-item if data item name designed to iterate lists of values.
	 * @param p_formSession The form session in use.
	 * @param p_jsonEngine The JSON Engine in use.
	 * @param p_dataItemAttrName for DI being populated (error or validation)
	 * @param p_errorFieldDataItemName The error value (list of existing field names) to map (if this is not the data item, field may index out of data item onto another data item).
	 * @param p_errorMsgDataItemName The error message/validation text detail to map (may align against any data item).
	 * @param p_errorPropertyDataItemName The error property name/JSON property name detail to map (may align against any data item).
	 * @param p_dataGroupToMapTo The data group name against which to map error details.
	 * @param p_baseDataGroup The base PropertyGroup for mapping values.
	 */
	protected void mapMessagesToDataItems(FormSession p_formSession, JSONEngineInterface p_jsonEngine, String p_dataItemAttrName, String p_errorFieldDataItemName, String p_errorMsgDataItemName, String p_errorPropertyDataItemName, String p_dataGroupToMapTo, PropertyGroup p_baseDataGroup) {
	 String fieldDataItem;
	 String msgDataItem;
	 // Starts as null so every instance passes null when no property path is configured; it is
	 // only reassigned when errorPropPath is set.
	 String propDataItem=null;
	
	 // Only the last "[C]" marks the list to iterate; any earlier "[C]" stays inside
	 // dataGroupNameToIterate as it stands.
	 int iterDGIndex=p_errorFieldDataItemName.lastIndexOf("[C]");
	 String dataGroupNameToIterate=p_errorFieldDataItemName.substring(0, iterDGIndex);
	
	 // Confirm that the error paths are in the same iterative nature
	 String errorFieldPath=p_errorFieldDataItemName.substring(iterDGIndex+4);
	 String errorMsgPath=null;
	 if (p_errorMsgDataItemName.startsWith(dataGroupNameToIterate)) {
	   // Both paths must share the iterated prefix, so the cut point found in the field name is
	   // reused here. For field "Errors[C].Field", iterDGIndex is 6 and iterDGIndex+4 skips "[C]"
	   // and the dot, leaving "Field". The message name must have the same "[C]." right after the
	   // prefix.
	   errorMsgPath=p_errorMsgDataItemName.substring(iterDGIndex+4);
	 }
	 else {
	   if (p_formSession.getDebugLevel() >= 3)
	     p_formSession.outputDebugMessage("Unable to process mapping of DI messages as the field and message data items do not belong to the same parent path: field: " + p_errorFieldDataItemName + ", message: " + p_errorMsgDataItemName, 3);
	   return;
	 }
	 String errorPropPath=null;
	 if (StringUtils.isNotEmpty(p_errorPropertyDataItemName)) {
	   if (p_errorPropertyDataItemName.startsWith(dataGroupNameToIterate)) {
	     errorPropPath=p_errorPropertyDataItemName.substring(iterDGIndex+4);
	   }
	   else {
	     if (p_formSession.getDebugLevel() >= 3)
	       p_formSession.outputDebugMessage("Unable to process mapping of DI messages as the field and property data items do not belong to the same parent path: field: " + p_errorFieldDataItemName + ", message: " + p_errorPropertyDataItemName, 3);
	     return;
	   }
	 }
	
	 StringBuilder errorDataStorePath=new StringBuilder(dataGroupNameToIterate);
	
	 // Store off the known positions for iterative processing
	 int errorBaseLength=errorDataStorePath.length();

	 // Map the data instance values to the data store instances
	 int lastInstance=p_formSession.getSessionDictionary().getLastInstance(dataGroupNameToIterate);
	 if (lastInstance > 0 && p_formSession.getDebugLevel() >= 4)
	   p_formSession.outputDebugMessage("Mapping errors from: " + dataGroupNameToIterate + " to base data group: " + p_dataGroupToMapTo, 4);
	
	 StringBuilder dataStorePath=new StringBuilder(p_dataGroupToMapTo);
	 int baseLength=dataStorePath.length();
		
	 // Instances are one-based in the data store, so i+1 is used. With lastInstance 3, fields
	 // Errors[1].Field, Errors[2].Field and Errors[3].Field are read. Zero or fewer instances map
	 // nothing.
	 for (int i=0;  i < lastInstance;  i++) {
	   // Loop around once for each instance
	   try {
	     // build nested list of errored property names 
	     errorDataStorePath.append('[').append(i+1).append("].");
	     // Remember the length after "[n]." so the field, message and property suffixes can each
	     // be appended to the same instance prefix.
	     int errorAfterInstLen=errorDataStorePath.length();
	     fieldDataItem=errorDataStorePath.append(errorFieldPath).toString();
	    
	     errorDataStorePath.setLength(errorAfterInstLen);
	     msgDataItem=errorDataStorePath.append(errorMsgPath).toString();
	    
	     if (errorPropPath!=null) {
	       errorDataStorePath.setLength(errorAfterInstLen);
	       propDataItem=errorDataStorePath.append(errorPropPath).toString();
	     }
	    
	     // Map the instance against the correct base data store path
	     mapMessageToDataItems(p_formSession, p_jsonEngine, p_dataItemAttrName, fieldDataItem, msgDataItem, propDataItem, p_baseDataGroup, dataStorePath);
	   }
	   finally {
	     // Reset data store path to base in case we needed to recurse
	     errorDataStorePath.setLength(errorBaseLength);
	     // mapMessageToDataItems appends resolved group and item names to dataStorePath, so it is
	     // cut back before the next instance. Otherwise paths would pile up across iterations.
	     dataStorePath.setLength(baseLength);
	   }
	 }
	}
	
	/**
	 * Map message to a specific data-item at a known position.
	 * @param p_formSession The form session in use.
	 * @param p_jsonEngine The JSON Engine in use.
	 * @param p_dataItemAttrName for DI being populated (error or validation)
	 * @param p_errorFieldDataItemName The error value (list of existing field names) to map (if this is not the data item, field may index out of data item onto another data item).
	 * @param p_errorMsgDataItemName The error message/validation text detail to map (may align against any data item).
	 * @param p_errorPropertyDataItemName The error property name/JSON property name detail to map (may align against any data item).
	 * @param p_dataGroupToMapTo The data group against which to map error details.
	 * @param p_dataStorePath Path to base stored data.
	 */
	protected void mapMessageToDataItems(FormSession p_formSession, JSONEngineInterface p_jsonEngine, String p_dataItemAttrName, String p_errorFieldDataItemName, String p_errorMsgDataItemName, String p_errorPropertyDataItemName, PropertyGroup p_dataGroupToMapTo, StringBuilder p_dataStorePath) {
	 // Retrieve the field and its error messages (single values)
	 String fieldName=(String) p_formSession.getSessionDictionary().getPropertyValue(p_errorFieldDataItemName);
	 String errorMsg=(String) p_formSession.getSessionDictionary().getPropertyValue(p_errorMsgDataItemName);
	 // Both a field name and a message are needed; if either is empty this error entry is skipped
	 // quietly.
	 if (StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(errorMsg))
	   return;

	 // Walk names to find the field details (using JSON names or data item names as required)
	 PropertyGroup parentDG=p_dataGroupToMapTo;
	 StringBuilder jsonName=new StringBuilder();
	 StringBuilder arrayIndex=new StringBuilder();

	 // If a property data item is set and has a value, that value is resolved first as a child
	 // data group, and the field name is then walked from there.
	 if (StringUtils.isNotEmpty(p_errorPropertyDataItemName)) {
	   String property=(String) p_formSession.getSessionDictionary().getPropertyValue(p_errorPropertyDataItemName);
	   if (StringUtils.isNotEmpty(property)) {
	     jsonName.append(property);
	     parentDG=getChildDataGroupWithJSONName(p_formSession, p_jsonEngine, p_dataStorePath, parentDG, jsonName, arrayIndex);
	     jsonName.setLength(0);
	   }
	 }

	 // Confirm parsing of parent details were ok before trying to work through field name
	 char charToCheck;
	 boolean captureInstance=false;
	 char[] charArray=fieldName.toCharArray();
	 // The field name is walked one character at a time. '.' and ']' close a data group segment,
	 // text between '[' and ']' is the array index, and whatever is left at the end must name a
	 // data item. Example: "address.street" resolves the group whose JSON name is "address"
	 // (appending ".Name[1]") and then maps to the item named "street" in it.
	 for (int charIndex=0;  parentDG!=null && charIndex < charArray.length;  charIndex++) {
	   charToCheck=charArray[charIndex];
	   
	   switch (charToCheck) {
	     case '.' :
	       // after "]" the indexed group is already resolved
	       if (jsonName.length() > 0)
	         parentDG=getChildDataGroupWithJSONName(p_formSession, p_jsonEngine, p_dataStorePath, parentDG, jsonName, arrayIndex);
	       break;
	     case '[' :
	       captureInstance=true;
	       break;
	     case ']' :
	       captureInstance=false;
	       parentDG=getChildDataGroupWithJSONName(p_formSession, p_jsonEngine, p_dataStorePath, parentDG, jsonName, arrayIndex);
	       break;
	     default :
	       if (captureInstance)
	         arrayIndex.append(charToCheck);
	       else
	         jsonName.append(charToCheck);
	   }
	 }
	
	 // now populate data item valid value from populated parameters
	 if (parentDG!=null && jsonName.length() > 0)
	   mapMessageToDataItem(p_formSession, p_jsonEngine, p_dataStorePath, parentDG, jsonName.toString(), errorMsg, p_dataItemAttrName);
	}
	
	/**
	 * Set the details of the data group child based on the JSON Name and the current detail being parsed. 
	 * @param p_formSession The form session in use.
	 * @param p_jsonEngine The JSON Engine in use.
	 * @param p_dataStorePath Path to stored data.
	 * @param p_parentDataGroup The parent PropertyGroup that the last built up name is the child for.
	 * @param p_jsonName The JSON Name last working with building up (must be for a data group to succeed).
	 * @param p_arrayIndex The current name being built up for array index details.
	 * @return The data group defined by this JSON Name/parent data group, else <code>null</code>.
	 */
	private PropertyGroup getChildDataGroupWithJSONName(FormSession p_formSession, JSONEngineInterface p_jsonEngine, StringBuilder p_dataStorePath, PropertyGroup p_parentDataGroup, StringBuilder p_jsonName, StringBuilder p_arrayIndex) {
	 int dataGroupInstance;

	 // An empty name yields null, and null ends the walk in mapMessageToDataItems, so nothing is
	 // mapped for that error.
	 if (p_jsonName.length()==0)
	   return null;
	
	 // confirm we have valid details for data group
	 PropertyGroup dataGroup=(PropertyGroup) p_jsonEngine.getChildWithJSONName(p_formSession.getSessionDictionary(), p_parentDataGroup, p_jsonName.toString(), PropertyGroup.class);
	 if (dataGroup!=null) {
	   if (p_arrayIndex.length()>0) {
	     // Indices in the error field name are zero-based while data group instances are
	     // one-based. "items[0]" resolves to instance 1, and a name with no index also gives
	     // instance 1.
	     dataGroupInstance=ConvertUtility.convertToInt(p_arrayIndex.toString())+1;
	   }
	   else {
	     dataGroupInstance=1;
	   }
	
	   p_dataStorePath.append(".").append(dataGroup.getName()).append("[").append(dataGroupInstance).append("]");
	 }
	
	 // reset buffer built up for the data group name and array instance
	 p_jsonName.setLength(0);
	 p_arrayIndex.setLength(0);

	 return dataGroup;
	}
	
	/**
	 * Map an error to the valid value attribute for the correct field/index identified. 
	 * @param p_formSession The form session in use.
	 * @param p_jsonEngine The JSON Engine in use.
	 * @param p_dataStorePath Path to stored data.
	 * @param p_parentDataGroup The parent PropertyGroup that the last built up name is the child for.
	 * @param p_jsonName The JSON Name last working with building up (must be for a data item).
	 * @param p_message The valid value message to map.
	 * @param p_dataItemAttrName for DI being populated (error or validation)
	 */
	private void mapMessageToDataItem(FormSession p_formSession, JSONEngineInterface p_jsonEngine, StringBuilder p_dataStorePath, PropertyGroup p_parentDataGroup, String p_jsonName, String p_message, String p_dataItemAttrName) {
  
	 // confirm we have valid details for data item
	 Property child=(Property) p_jsonEngine.getChildWithJSONName(p_formSession.getSessionDictionary(), p_parentDataGroup, p_jsonName, Property.class);
	 if (child!=null) {
	   // The data item's own name, not its JSON name, is appended to form the data store path for
	   // the attribute.
	   p_dataStorePath.append(".").append(child.getName());
	
	   // Ensure that we are not going to abort the process if we cannot set the attribute.
	   try {
	     p_formSession.getSessionDictionary().setDataItemAttributeValue(p_dataStorePath.toString(), p_dataItemAttrName, p_message);
	   }
	   catch (Exception e) {
	     if (p_formSession.getDebugLevel() >= 3)
	       p_formSession.outputDebugMessage("Failed to set DI attribute: " + p_dataItemAttrName + ", for data item: " + p_dataStorePath.toString(), 3);
	   }
	 }
	}
	
	/**
	 * Evaluate the condition expression; any failure to evaluate is treated as not met.
	 * @param p_formSession The form session in use.
	 * @param p_expression The expression to evaluate.
	 * @return <code>true</code> if the condition is met, else <code>false</code>.
	 */
	protected boolean evaluateExpression(FormSession p_formSession, String p_expression) {
		StringBuilder expBuffer=new StringBuilder();
		boolean condition;
		
		// The condition is built from the rule text first, and the built form is what gets logged
		// and evaluated.
		ExpressionBuilder.buildCondition(p_formSession, p_expression, expBuffer, 2);
		String expression=expBuffer.toString();
		if (p_formSession.getDebugLevel() >= 4)
			p_formSession.outputDebugMessage("Evaluating expression from IRIS API response: " + expression, 4);
		try {
			condition=ExpressionBuilder.evaluateExpression(p_formSession, expression);
		}
		catch (Exception ex) {
			if (p_formSession.getDebugLevel() >= 2)
		    	p_formSession.outputDebugMessage(ex.toString(), "IRIS API evaluateExpression(): " + expression, 2);
			ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
			condition=false;
		}
		return condition;
	}
}
