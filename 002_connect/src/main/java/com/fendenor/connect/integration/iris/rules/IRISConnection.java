package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.ILogger;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.DataUtility;
import com.acquire.intelligentforms.entities.DataConnection;
import com.acquire.intelligentforms.entities.DataSource;
import com.acquire.intelligentforms.entities.ErrorReadingDataConnection;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.IntegrationErrorsGroup;
import com.acquire.intelligentforms.entities.LinkableNode;
import com.acquire.intelligentforms.entities.MappingSet;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.presentation.ExceptionWithCode;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.util.HttpUtils;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.ConvertUtility;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.serialiser.IRISSerialiser;
import com.fendenor.connect.integration.iris.serialiser.IWriteDataHandler;
import com.fendenor.connect.integration.iris.utils.IRISErrorsMvGroup;
import com.fendenor.connect.integration.iris.utils.IRISHttpClient;
import com.fendenor.connect.integration.iris.utils.IRISHttpClientFactory;
import com.fendenor.connect.integration.iris.utils.IRISHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NameNotFoundException;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * Connection to an IRIS by using OData.
 */
public class IRISConnection
    extends ErrorReadingDataConnection
{
    private static final long serialVersionUID = 1L;

    // ------------ Constants -------------
    /** The default connection timeout. */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;

    /** The default number of connection attempts. */
    public static final int DEFAULT_CONNECTION_ATTEMPTS = 2;

    /** Default logging level for normal logging */
    private static final int TRACE_ACTION_LOG_LEVEL = 4;

    // ------------ Member Variables -------------
    private boolean m_syncOnResponse = false;

    /**
     * Overwritten by processIRISAction for each response, so it reflects the most recent response.
     */
    private boolean m_parseResponse = true;

    private boolean m_processErrorsInResponse = false;

    private static final String TOKEN_INSTANCES = "#INSTANCES";

    /**
     * Creates an IRISConnection.
     * @param p_usedAcrossSessions Flag for if the instance may be reused across sessions
     */
    public IRISConnection(final boolean p_usedAcrossSessions)
    {
    }

    /**
     * Initialise the connection
     * @param p_rule 	 	The InvokeIRISRule instance
     * @param p_source 	    	The OData source instance
     * @throws Exception If the connection cannot be initialised
     */
    public void initialise(final InvokeIRISRule p_rule,
                           final ODataSource p_source)
        throws Exception
    {

        // Resets both flags so a connection taken from the pool does not keep the previous call's
        // parse or sync choice.
        m_syncOnResponse = false;

        m_parseResponse = true;
    }

    /**
     * Override the default behaviour for the sync on response flag
     * @param p_syncOnResponse The new value for the flag
     */
    public void setSyncOnResponse(final boolean p_syncOnResponse)
    {
        m_syncOnResponse = p_syncOnResponse;
    }

    /**
     * @return The value for the flag
     */
    public boolean getSyncOnResponse()
    {
        return m_syncOnResponse;
    }

    /**
     * Override the default behaviour of the parse response flag
     * @param p_parseResponse The new value for the flag
     */
    public void setParseResponse(final boolean p_parseResponse)
    {
        m_parseResponse = p_parseResponse;
    }

    /**
     * @return The value for the flag
     */
    public boolean getParseResponse()
    {
        return m_parseResponse;
    }

    /**
     * @return The process errors in response flag
     * */
    public boolean getProcessErrorsInResponse()
    {
        return m_processErrorsInResponse;
    }

    /**
     * @param processErrorsInResponse Flag whether to process errors in response.
     */
    public void setProcessErrorsInResponse(final boolean processErrorsInResponse)
    {
        m_processErrorsInResponse = processErrorsInResponse;
    }

    public class IRISResult
    {
        /**
         * 1 for success and 0 for failure. The error list is null when no errors were collected.
         */
        private final int m_result;
        private final List<IRISErrorsMvGroup> m_errors;
        public IRISResult(final int p_result, final List<IRISErrorsMvGroup> p_errors)
        {
            m_result = p_result;
            m_errors = p_errors;
        }
        public int getResult()
        {
            return m_result;
        }

        public List<IRISErrorsMvGroup> getErrors()
        {
            return m_errors;
        }
    }

    public IRISResult invokeIRIS(final FormSession p_formSession,
                                 final ODataSource p_source,
                                 final InvokeIRISRule p_rule,
                                 final IndexList p_requestHeaders,
                                 final IRISSerialiser p_irisSerialiser,
                                 final InvokeIRISRule.IRISAction p_irisAction,
                                 final String p_categoryTerm,
                                 final String p_resourcePath,
                                 String p_filterString,
                                 final String p_targetDataGroupName,
                                 final String p_eTagRequestDataItem,
                                 final String p_eTagResponseDataItem,
                                 final String p_resultDataGroupName,
                                 final boolean p_mapErrorsToDI,
                                 final int p_socketTimeout)
        throws Exception
    {
        // The general timer
        StringBuilder detail = new StringBuilder("Invoking IRIS");
        if (p_irisAction != null) {
            detail.append(" action '").append(p_irisAction.displayText()).append("' on ");
        } else {
            detail.append(" custom action ");
        }
        detail.append("'").append(p_resourcePath).append("'");
        // The overall timer is ended in the finally block, whether the call returns or throws.
        Object invokeTimer = p_formSession.startTimer("InvokeIRISAction-overall", detail.toString(), p_rule);
        try {
            UxpHttpClient.EHttpMethod httpMethod = p_irisAction.getHttpMethod();
            final PropertyGroup targetDataGroup = (PropertyGroup)p_formSession.getFormContext().getEntity(p_targetDataGroupName, PropertyGroup.class);
            if (targetDataGroup == null) {
                throw new RuleException(p_rule, "Unable to find " + p_rule.getLabelForAttribute("TargetDataGroup") + " - value '" + p_targetDataGroupName + "'");
            }

            // Is success and failure result is handled below where there is a property set for it
            final PropertyGroup resultDataGroup = (PropertyGroup)p_formSession.getFormContext().getEntity(p_resultDataGroupName, PropertyGroup.class);

            // Process the IRIS url
            final String irisURIAttrValue = (String)p_source.getAttribute("ServiceRootUri");
            final String baseURI = GenericAttributeNode.checkForSubstitution(irisURIAttrValue, p_formSession, false, false, false);
            if (StringUtils.isEmpty(baseURI)) {
                throw new RuleException(p_rule, "Unable to resolve value for " + p_source.getLabelForAttribute("ServiceRootUri") + " - value '" + irisURIAttrValue + "'");
            }
            StringBuilder irisURL = new StringBuilder(baseURI);
            if (StringUtils.isEmpty(p_resourcePath)) {
                throw new RuleException(p_rule, "No value supplied for " + p_rule.getLabelForAttribute("ResourcePath"));
            }
            // A '/' is added only when neither side has one. For example, "svc" and "Customers"
            // give "svc/Customers", and "svc/" and "/Customers" give "svc//Customers".
            if (!baseURI.endsWith("/") && !p_resourcePath.startsWith("/")) {
                irisURL.append("/");
            }
            irisURL.append(p_resourcePath);

            // Check for and get the ETag for this url
            final String irisConnectionVarName = irisURL.toString();
            // The ETag map lives in the main session under the resource URL as it is at this
            // point, before "()", the key, the action name or any query are appended. Calls to the
            // same resource path therefore share one stored ETag.
            Map<String, String> irisDataConnectionVariables =
                (Map<String, String>)p_formSession.getMainSession().getVariable(irisConnectionVarName);

            // Request body, if any, and function brackets when the action is a function
            String requestData = null;
            // Function brackets go before the key and the action name, e.g. "Run()".
            if (p_irisAction.includeAsFunction()) {
                irisURL.append("()");
            }

            // Get the primary key from the target data group
            String baseURLWithPrimaryKey = null;
            final String primaryKeyValue = this.getPrimaryKeyValue(p_formSession, p_irisSerialiser, p_targetDataGroupName, targetDataGroup);
            if (StringUtils.isNotEmpty(primaryKeyValue)) {
                // Store the primary key to allow processing multiple calls
                // The base url needs to be the original base without any query parameters to work
                StringBuilder baseURL = p_irisAction.includePrimaryKeyAsParam() ? irisURL : new StringBuilder(irisURL.toString());
                baseURL.append("('").append(primaryKeyValue).append("')");
                baseURLWithPrimaryKey = baseURL.toString();
            }

            // The action name follows any key segment, e.g. "Customers('100123')/Action".
            if (p_irisAction.includeInURL()) {
                irisURL.append("/").append(p_irisAction.getResourceName());
            }

            final int queryStart = irisURL.indexOf("?");
            // The serialiser gets this identifier with any query string removed.
            String irisId = queryStart < 0 ? irisURL.toString() : irisURL.substring(0, queryStart);
            boolean addedQuestionMark = false;
            // As a query parameter, the key uses the group's ODataKey attribute as its name, e.g.
            // "?ID=100123". addedQuestionMark records that the next parameter needs '&'.
            if (p_irisAction.includePrimaryKeyAsQuery() && StringUtils.isNotEmpty(primaryKeyValue)) {
                // Check if we should use a non-standard key name for the key
                final String odataKeyName = (String)targetDataGroup.getAttribute("ODataKey");
                irisURL.append("?").append(odataKeyName).append("=").append(primaryKeyValue); // Would be good to check that id does not contain \' or (
                addedQuestionMark = true;
            }
            if (ConvertUtility.convertToBoolean(p_rule.getAttribute("StoreCountValue"), false)) {
                // For a query we want the $... values as query parameters
                if (addedQuestionMark) {
                    irisURL.append("&");
                } else {
                    irisURL.append("?");
                    addedQuestionMark = true;
                }
                irisURL.append("$inlinecount=allpages");
            }
            if (p_irisAction.allowFilter()) {
                // Process the filter if supplied
                p_filterString = GenericAttributeNode.checkForSubstitution(p_filterString, p_formSession, false);
                if (StringUtils.isNotEmpty(p_filterString)) {
                    // First determine if we have a ? in the irisURL already and if not write one out
                    if (!addedQuestionMark) {
                        irisURL.append("?");
                    } else {
                        irisURL.append("&");
                    }
                    // Is there a filter clause included in the text - if so ignore the $ paramter
                    // as allow the $ to already be there
                    if (!p_filterString.startsWith("$filter=") && !p_filterString.startsWith("$") && !p_filterString.startsWith("&$")) {
                        irisURL.append("$filter=");
                    } else if (p_filterString.startsWith("&")) {
                        p_filterString = p_filterString.substring(1); // A separator has already been added so remove the leading &
                    }
                    irisURL.append(p_filterString);
                }
            }

            // Instance counts are kept in the main session under the key-qualified URL. The write
            // and read handlers share them, so later calls for the same record continue from the
            // stored counts. There is no map when the group has no key value.
            Map<String, Integer> instanceMap = baseURLWithPrimaryKey != null ? (Map<String, Integer>)p_formSession.getMainSession().getVariable(baseURLWithPrimaryKey) : null;

            boolean isDeleteOrCustom = p_rule.isDeleteOrCustomAction();

            // Check if we are writing the data group's values to send to the server - either for
            // all the PATCH, Create, Add and Update actions or if explicitly set by the
            // RequestBodyType attribute if a custom action
            final boolean shouldIncludeRequestBody = httpMethod.includeEntity() && p_irisAction.includeDataInRequest();

            // Either not a Delete or custom action and data should be written into request
            // Or if it is a Delete or custom action that should be writing data to request,
            // then check that if the request body contains data to write out
            if ((!isDeleteOrCustom && shouldIncludeRequestBody) ||
                (isDeleteOrCustom && shouldIncludeRequestBody && p_rule.hasRequestBody())) {
                Object requestTimer = p_formSession.startTimer("InvokeIRISAction-writeRequestData", "Create request from: '" + p_targetDataGroupName + "'", p_rule);
                try {
                    // Get the Category Term via the serialiser as the type using the target data group
                    // followed by the parent's type on the data group if not found on it
                    String categoryTerm = p_categoryTerm;
                    if (StringUtils.isEmpty(categoryTerm)) {
                        categoryTerm = p_irisSerialiser.getODataType(p_formSession, targetDataGroup);
                        if (StringUtils.isEmpty(categoryTerm)) {
                            final GenericNode parent = targetDataGroup.getParent();
                            if (parent instanceof PropertyGroup) {
                                categoryTerm = p_irisSerialiser.getODataType(p_formSession, parent);
                            }
                        }
                    }
                    // Create an entity from the specified data group...
                    IWriteDataHandler writeDataHandler = new IWriteDataHandler.BasicWriteDataHandler();
                    writeDataHandler.setGroupToLastInstanceMap(instanceMap);
                    writeDataHandler.setProcessMetadata(p_rule.getAttributeOrDefaultValueAsBoolean("ProcessMetadata"));
                    requestData = p_irisSerialiser.writeODataEntity(p_formSession.getSessionDictionary(), writeDataHandler, targetDataGroup, baseURI, irisId, categoryTerm, new StringBuilder(p_targetDataGroupName));
                } finally {
                    p_formSession.endTimer(requestTimer);
                }
            }

            // Headers are assembled in a fixed order: authorisation, If-Match, serialiser headers,
            // then rule headers. Rule headers come last so they can adjust the earlier ones.
            final IndexList requestHeaders = new IndexList();
            this.configureAuthorisationHeaders(p_formSession, p_source, requestHeaders);

            // send if-match header
            if (p_irisAction.sendETag()) {
                String eTag = null;
                // An ETag held in the configured data item takes precedence. The session variable
                // is used only when no request data item is named.
                if (StringUtils.isNotEmpty(p_eTagRequestDataItem)) {
                    // Get from data item
                    Object propertyValue = p_formSession.getSessionDictionary().getPropertyValue(p_eTagRequestDataItem);
                    if (propertyValue != null) {
                        eTag  = propertyValue.toString();
                    }
                } else {
                    eTag = irisDataConnectionVariables != null ? irisDataConnectionVariables.get("ETag") : null;
                }

                if (StringUtils.isNotEmpty(eTag)) {
                    // Only put a value if we have one
                    requestHeaders.add("If-Match", eTag);
                }
            }

            // The language header is not currently set
            String language = null;
            if (language != null) {
                requestHeaders.add("Accept-Language", language);
            }

            // Add in the headers provided by the concrete serialiser
            p_irisSerialiser.configureRequestHeaders(httpMethod, requestHeaders);

            // add request headers from the rule
            if (p_requestHeaders != null) {
                for (int i = 0; i < p_requestHeaders.size(); i++) {
                    final String headerName = (String)p_requestHeaders.getKey(i);
                    final String headerValue = (String)p_requestHeaders.getValue(i);
                    // An empty value removes any header of that name added earlier, for example to
                    // suppress the Authorization header for one rule.
                    if (StringUtils.isEmpty(headerValue)) {
                        requestHeaders.removeKey(headerName);
                    } else {
                        requestHeaders.add(headerName, headerValue);
                    }
                }
            }

            // 1 means success and 0 means failure. This value is returned and written to
            // OverallResult.
            int result = 1;
            IRISActionResponse irisResponse = null;
            // Both attributes go through substitution first. A value that does not convert falls
            // back to 5000 ms and 2 attempts.
            int connTimeout = ConvertUtility.convertToInt(GenericAttributeNode.checkForSubstitution((String)p_source.getAttribute("ConnectionTimeout"), p_formSession, false), DEFAULT_CONNECTION_TIMEOUT);
            int connAttempts = ConvertUtility.convertToInt(GenericAttributeNode.checkForSubstitution((String)p_source.getAttribute("ConnectionAttemtps"), p_formSession, false), DEFAULT_CONNECTION_ATTEMPTS);
            String irisURLAsStr = irisURL.toString();
            Object processTimer = p_formSession.startTimer("InvokeIRISAction-processAction", "Sending to: '" + irisURLAsStr + "'", p_rule);
            try {
                irisResponse = this.processIRISAction(p_formSession, p_rule, p_source,
                    irisURLAsStr, httpMethod, requestData, requestHeaders, connTimeout, connAttempts, p_socketTimeout, p_irisSerialiser, null);
            } finally {
                p_formSession.endTimer(processTimer);
            }

            ReadDataErrorHandler errorHandler = null;
            if (irisResponse != null) {
                Object responseTimer = p_formSession.startTimer("InvokeIRISAction-readResponseData", "Write response to: '" + p_targetDataGroupName + "'", p_rule);
                try {
                    // Store ETag if required - look for ETag in response header then store as either a session variable or in a
                    // Data Item -only if it has a value
                    if (p_irisAction != null) {
                        if (p_irisAction.storeETag()) {
                            final Map<String, String> responseHeaders = irisResponse.getResponseHeaders();
                            if (responseHeaders != null) {
                                // Only the first value of a repeated header is kept in the
                                // response map. The lookup is by the exact name "ETag".
                                final String eTag = responseHeaders.get("ETag"); // There should just be one value
                                if (StringUtils.isNotEmpty(eTag)) {
                                    // A configured response data item takes precedence over the
                                    // session variable. The session map is created only when there
                                    // is an ETag to store.
                                    if (StringUtils.isNotEmpty(p_eTagResponseDataItem)) {
                                        // It is a data item that the ETag should be stored in - only set it if we have got a value
                                        p_irisSerialiser.setDataItemValueWithSecurityCheck(p_formSession.getSessionDictionary(), p_eTagResponseDataItem, eTag);
                                        if (p_formSession.getDebugLevel() >= TRACE_ACTION_LOG_LEVEL) {
                                            p_formSession.outputDebugMessage("Storing ETag: " + eTag + " in data item: " + p_eTagResponseDataItem, TRACE_ACTION_LOG_LEVEL);
                                        }
                                    } else {
                                        // It is a user session variable that the ETag should be stored in
                                        if (irisDataConnectionVariables == null) {
                                            irisDataConnectionVariables = new HashMap<String, String>();
                                            p_formSession.getMainSession().setVariable(irisConnectionVarName, irisDataConnectionVariables);
                                        }
                                        irisDataConnectionVariables.put("ETag", eTag);
                                        if (p_formSession.getDebugLevel() >= TRACE_ACTION_LOG_LEVEL) {
                                            p_formSession.outputDebugMessage("Storing ETag: " + eTag + " in user session", TRACE_ACTION_LOG_LEVEL);
                                        }
                                    }
                                }
                            }
                        }

                        if (p_irisAction.removeETag()) {
                            if (StringUtils.isNotEmpty(p_eTagResponseDataItem)) {
                                // Clear the ETag held in the data item
                                p_irisSerialiser.setDataItemValueWithSecurityCheck(p_formSession.getSessionDictionary(), p_eTagResponseDataItem, null);
                                if (p_formSession.getDebugLevel() >= TRACE_ACTION_LOG_LEVEL) {
                                    p_formSession.outputDebugMessage("Removing ETag from data item:" + p_eTagResponseDataItem, TRACE_ACTION_LOG_LEVEL);
                                }
                            } else if (irisDataConnectionVariables != null) {
                                // Remove it but only if something was there
                                // It is a user session variable that the ETag should be removed from
                                irisDataConnectionVariables.remove("ETag");
                                // The session variable is dropped once its map is empty, so an
                                // empty map is never stored.
                                if (irisDataConnectionVariables.isEmpty()) {
                                    p_formSession.getMainSession().setVariable(irisConnectionVarName, null);
                                }
                                if (p_formSession.getDebugLevel() >= TRACE_ACTION_LOG_LEVEL) {
                                    p_formSession.outputDebugMessage("Removing ETag from user session", TRACE_ACTION_LOG_LEVEL);
                                }
                            }
                        }
                    }

                    if (this.getParseResponse()) {
                        final ReadDataErrorHandler readDataHandler = new IRISReadDataHandler();
                        errorHandler = readDataHandler;
                        // The instance map is created on read only when the target has a key
                        // value, so later calls for the same record can find it.
                        if (instanceMap == null && baseURLWithPrimaryKey != null) {
                            // Create map to store counts in - if not already created
                            instanceMap = new HashMap<String, Integer>();
                            p_formSession.getMainSession().setVariable(baseURLWithPrimaryKey, instanceMap);
                        }
                        readDataHandler.setGroupToLastInstanceMap(instanceMap);
                        readDataHandler.setProcessMetadata(p_rule.getAttributeOrDefaultValueAsBoolean("ProcessMetadata"));

                        if (this.getSyncOnResponse()) {
                            // Lock the data dictionary to ensure consistency during the sync
                            synchronized (p_formSession.getSessionDictionary()) {
                                p_irisSerialiser.readOData(p_formSession.getSessionDictionary(), irisResponse,
                                      new IRISSerialiser.DataStoreLocations(DataUtility.removeEndInstance(p_targetDataGroupName),
                                                                            p_eTagResponseDataItem,
                                                                            p_rule.getCountLocation()),
                                                                            readDataHandler);
                            }
                        } else {
                            p_irisSerialiser.readOData(p_formSession.getSessionDictionary(), irisResponse,
                                    new IRISSerialiser.DataStoreLocations(DataUtility.removeEndInstance(p_targetDataGroupName),
                                                                          p_eTagResponseDataItem,
                                                                          p_rule.getCountLocation()),
                                                                          readDataHandler);
                        }
                    } else {
                        p_irisSerialiser.readHTMLError(p_formSession.getSessionDictionary(), irisResponse);
                    }
                } finally {
                    p_formSession.endTimer(responseTimer);
                }
            } else {
                // Did not get any response so treat as a failure
                if (p_formSession.getDebugLevel() >= 2) {
                    p_formSession.outputDebugMessage("NULL IRIS response returned", 2);
                }
                result = 0;
            }

            // if there are errors in the response, set return property to false
            final List<IRISErrorsMvGroup> errors = (errorHandler != null) ? errorHandler.getErrors() : null;
            if (errors != null) {
                result = 0;
                if (getParseResponse() && resultDataGroup != null) {
                    // Errors are mapped from instance 1 onward, so each call writes over the
                    // instances from the previous one.
                    IRISConnection.mapErrorsToDataStore(p_formSession, p_irisSerialiser, errors,
                            p_resultDataGroupName, resultDataGroup, 1, p_targetDataGroupName, targetDataGroup, p_mapErrorsToDI);
                }
            }

            // If parsing the response or using DELETE (might not send the data item value in but still want to set it) then
            // put the overall result into the data item (assuming it is set) and overwrite and previous value
            if ((getParseResponse() || InvokeIRISRule.IRISAction.DELETE.equals(p_irisAction)) && resultDataGroup != null) {
                final Property resultDI = (Property)resultDataGroup.getChildWithName("OverallResult", Property.class);
                if (resultDI != null) {
                    p_formSession.getSessionDictionary().setPropertyValue(new StringBuilder().append(p_resultDataGroupName).append('.').append("OverallResult").toString(), String.valueOf(result));
                }
            }
            return new IRISResult(result, errors);
        } finally {
            p_formSession.endTimer(invokeTimer);
        }
    }

    /**
     * Configure the authorisation header
     * @param p_formSession The active form session
     * @param p_source The source instance to get authorisation details from
     * @param p_requestHeaders The request headers to add the authorisation to
     */
    protected void configureAuthorisationHeaders(final FormSession p_formSession, final ODataSource p_source, final IndexList p_requestHeaders)
    {
        // Set up authorisation header
        final String authUserAttrValue =  (String)p_source.getAttribute("AuthUserName");
        final String authUserName = GenericAttributeNode.checkForSubstitution(authUserAttrValue, p_formSession, false);
        // The header is added only when the user name resolves to a non-empty value. The password
        // may be empty.
        if (StringUtils.isNotEmpty(authUserName)) {
            final String authHeader = HttpUtils.configureAuthHeader(authUserName, GenericAttributeNode.checkForSubstitution((String)p_source.getAttribute("AuthPassword"), p_formSession, false));
            p_requestHeaders.add("Authorization", authHeader);
        }
    }

    /**
     * Find the value for the primary key if found in the data group
     * @param p_formSession The current form session
     * @param p_irisSerialiser The IRIS serialiser to use
     * @param p_targetDataGroupName The name fo the data group to use
     * @param p_targetDataGroup The data group to find the primary key in
     * @return null or the value for teh primary key
     */
    private String getPrimaryKeyValue(final FormSession p_formSession, final IRISSerialiser p_irisSerialiser, final String p_targetDataGroupName, final PropertyGroup p_targetDataGroup)
    {
        // Returns null when the group has no ODataKey, no child with that ODataName, or no value
        // for that child.
        String primaryKeyValue = null;
        final String odataKeyName = (String)p_targetDataGroup.getAttribute("ODataKey");
        if (StringUtils.isNotEmpty(odataKeyName)) {
            // Find the DI assigned to this
            final Property child = p_irisSerialiser.getChildWithODataName(p_formSession.getSessionDictionary(), p_targetDataGroup, odataKeyName, Property.class);
            if (child != null) {
                final Object propertyValue = p_formSession.getSessionDictionary().getPropertyValue(p_targetDataGroupName + "." + child.getName());
                if (propertyValue != null) {
                    primaryKeyValue = propertyValue.toString();
                }
            }
        }
        return primaryKeyValue;
    }

    public class IRISActionResponse
    {
        private final String m_targetURL;
        private final String m_responseAsText;
        private final int m_statusCode;
        private final Map<String, String> m_headers;
        private final Map<Object, Object> m_variables;

        public IRISActionResponse(final String p_targetURL, final String p_responseAsText, final int p_statusCode, final Map<String, String> p_headers)
        {
            m_targetURL = p_targetURL;
            m_responseAsText = p_responseAsText;
            m_statusCode = p_statusCode;
            m_headers = p_headers;
            m_variables = new HashMap<Object, Object>();
        }

        public String getTargetURL()
        {
            return m_targetURL;
        }

        public String getResponse()
        {
            return m_responseAsText;
        }

        public int getStatusCode()
        {
            return m_statusCode;
        }

        public Map<String, String> getResponseHeaders()
        {
            return m_headers;
        }

        /**
         * A null value removes the key, so a stored value is never null.
         */
        public void setVariable(final Object p_key, final Object p_value)
        {
            if (p_value == null) {
                m_variables.remove(p_key);
            } else {
                m_variables.put(p_key, p_value);
            }
        }

        public Object getVariable(final Object p_key)
        {
            return m_variables.get(p_key);
        }
    }

    /**
     * Get the target url from the supplied parameters and send it the IRIS request. An exception is
     * thrown and the appropriate debug messgae logged if the the response code is not 200, 201 or 400,
     * or 204 for a DELETE.
     * @param p_formSession The form session to run it in - can be null
     * @param p_rule The rule that will used for logging etc, also used for handling the destination URL
     * @param p_source The IRIS source instance
     * @param p_irisURL The IRIS URL to send the request to
     * @param p_httpMethod The HTTP method to ueuse eg. GET, PATCH...
     * @param p_requestData The JSON text to send as the request - null if not specified
     * @param p_requestHeaders Any headers to send in the request as request headers, may be null.
     * @param p_connectionTimeout The number of milliseconds to allow for connection
     * @param p_connectionAttempts The number of repeat connection attempts to make if it fails
     * @param p_socketTimeout The timeout for the connection socket
     * @param p_irisSerialiser The serialiser used to format the response for the debug output, may be null
     * @param p_logger The value for the non-formsession logger to use, if not to just be logged to the log screen
     * @return IRISActionResponse containing the response text and response status code
     * @throws ExceptionWithCode If an error occurs processing communicating with the IRIS server
     */
    public IRISActionResponse processIRISAction(final FormSession p_formSession, final Rule p_rule, final ODataSource p_source,
        final String p_irisURL, final UxpHttpClient.EHttpMethod p_httpMethod, final String p_requestData, final IndexList p_requestHeaders,
        final int p_connectionTimeout, final int p_connectionAttempts, final int p_socketTimeout, final IRISSerialiser p_irisSerialiser,
        final ILogger p_logger) throws ExceptionWithCode
    {
    	// Sends one request and wraps the response. Statuses 200, 201 and 400 are accepted, and
    	// 204 is accepted only for DELETE. As a side effect, the parse flag is set for the caller.
    	IRISHttpClient client = IRISHttpClientFactory.getInstance(p_connectionTimeout);
        HttpUriRequest request = null;
        HttpResponse response = null;
        String responseText = null;
        Map<String, String> headers = null;
        boolean validResponse = false;
        IRISActionResponse irisActionResponse = null;
        // Debug messages - the if statement is for performance optimisation
        final boolean logMessage = (DEBUG_INTEGRATION) || ((p_formSession != null) ? p_formSession.getDebugLevel() >= TRACE_ACTION_LOG_LEVEL : p_logger != null && p_logger.canOutputLogMessage(TRACE_ACTION_LOG_LEVEL));
        StringBuilder debugInfoRequest = null;
        StringBuilder debugInfoResponse = null;

        try {

            // With no source the body is encoded as UTF-8. "Custom Encoding" means the actual name
            // comes from the CustomEncoding attribute.
            String encoding = p_source != null ? (String)p_source.getAttribute("CharacterEncoding") : Consts.UTF_8.toString();
            if ("Custom Encoding".equals(encoding)) {
                encoding = (String)p_source.getAttribute("CustomEncoding");
            }

            request = client.getRequest(p_formSession, p_irisURL, p_httpMethod, p_requestData != null ? (new StringEntity(p_requestData, encoding)) : null, p_requestHeaders);
            String targetURLInfo = new StringBuilder("URL: ").append(request.getMethod()).append(" ").append(request.getURI()).toString();
            if (logMessage) {
                debugInfoRequest = new StringBuilder();
                debugInfoRequest.append("IRIS Request").append("\n  ").append(targetURLInfo);
                final Header[] allHeaders = request.getAllHeaders();
                if (allHeaders != null) {
                    for (int i = 0; i < allHeaders.length; i++) {
                        final Header header = allHeaders[i];
                        // Credentials are not written to the log
                        final String headerValue = "Authorization".equalsIgnoreCase(header.getName()) ? "****" : header.getValue();
                        debugInfoRequest.append("\n  Header: '").append(header.getName()).append("', '").append(headerValue).append("'");
                    }
                }
                if (StringUtils.isNotEmpty(p_requestData)) {
                    debugInfoRequest.append("\n  Request Data:\n").append(p_requestData);
                }
            }
            final Object executeTimer = (p_formSession != null) ? p_formSession.startTimer("ExecuteIRISAction", "Sending to: '" + p_irisURL + "'", p_rule) : null;
            // The socket-level timeout is read again from the source here, separately from the
            // timeout given to the client factory.
            int connectionTimeout = this.getConnectionTimeout(p_source, p_formSession);
            try {
                // Send the request
                response = client.executeRequest(p_formSession, request, p_connectionAttempts, p_socketTimeout, connectionTimeout, encoding);
            } finally {
                if (p_formSession != null) {
                    p_formSession.endTimer(executeTimer);
                }
            }

            try {
                // Check the response and if OK create the HTTP response
                responseText = IRISHttpUtils.isNoContent(response) ? "" : IRISHttpUtils.getRawContentWithEncoding(response, encoding);
                if (logMessage) {
                    debugInfoResponse = new StringBuilder();
                    debugInfoResponse.append("IRIS Response").append("\n  URL:").append(request.getMethod()).append(" ").append(request.getURI());
                    debugInfoResponse.append("\n  Status Line: '").append(response.getStatusLine()).append("'");
                }

                // Put the headers into a map
                final Header[] allHeaders = response.getAllHeaders();

                if (allHeaders != null) {
                    // A LinkedHashMap keeps the response order. For repeated names only the first
                    // value is kept.
                    headers = new LinkedHashMap<String, String>();
                    for (int i = 0; i < allHeaders.length; i++) {
                        final Header header = allHeaders[i];
                        final String headerName = header.getName();
                        if (debugInfoResponse != null) {
                            debugInfoResponse.append("\n  Header: '").append(headerName).append("', '").append(header.getValue()).append("'");
                        }
                        if (!headers.containsKey(headerName)) {
                            headers.put(headerName, header.getValue());
                        }
                    }
                }

                // Create IRISAction response here as it maybe needed in exception code below
                irisActionResponse = new IRISActionResponse(targetURLInfo, responseText, response.getStatusLine().getStatusCode(), headers);
                if (IRISHttpUtils.isOK(response) ||
                    IRISHttpUtils.isCreated(response) ||
                    IRISHttpUtils.isBadRequest(response)) {
                    validResponse = true;
                    // We do not want to parse the response if it is HTML or empty
                    setParseResponse(responseText.startsWith("<html>") || StringUtils.isEmpty(responseText) ? false : true);
                } else if (IRISHttpUtils.isNoContent(response) && p_httpMethod.equals(UxpHttpClient.EHttpMethod.DELETE)) {
                    // No content is an acceptable response to a DELETE
                    validResponse = true;
                    // A DELETE answered with 204 is accepted but never parsed. Its caller still
                    // writes OverallResult, because the DELETE action is handled as a special case
                    // there.
                    setParseResponse(false);
                } else {
                    // Any other status is passed to handleUnacceptableResponse. validResponse
                    // stays false, so the raw text is logged.
                    IRISHttpUtils.handleUnacceptableResponse(p_rule, request, response.getStatusLine().getStatusCode());
                }
            } finally {
                // Add in the response data if there is any even if not valid to put in the log
                if ((debugInfoResponse != null) && (StringUtils.isNotEmpty(responseText))) {
                    debugInfoResponse.append("\n  Response Data:\n");
                    if (validResponse && p_irisSerialiser != null) {
                        p_irisSerialiser.addFormattedResponseToDebugInfo(p_formSession, debugInfoResponse, irisActionResponse);
                    } else {
                        debugInfoResponse.append(responseText);
                    }
                }
            }
        } catch (RuleException p_rex) {
            throw p_rex;
        } catch (ExceptionWithCode p_exc) {
        	IRISHttpUtils.handleExceptionWithCode(p_rule, request, p_exc);
        } catch (Exception p_ex) {
        	IRISHttpUtils.handleException(p_rule, request, p_ex);
        } finally {
            // Request and response details are logged even when the call fails. closeResponse runs
            // in every case, with a null response if execution never got one.
            if (logMessage) {
                logMessage(p_formSession, p_logger, debugInfoRequest, TRACE_ACTION_LOG_LEVEL);
                logMessage(p_formSession, p_logger, debugInfoResponse, TRACE_ACTION_LOG_LEVEL);
            }
            // Free up the connection if created
            client.closeResponse(response);
        }
        // Stays null if a handler above returns without throwing. invokeIRIS treats null as a
        // failed call.
        return irisActionResponse;
    }

    /**
     * Get the connection timeout from the source, with default being returned if
     * no valid value found.
     * @param p_source the instance of {@link ODataSource}.
     * @param p_formSession the form session
     * @return connnection timeout.
     */
    protected int getConnectionTimeout(final ODataSource p_source, final FormSession p_formSession)
    {
        // Any missing or non-integer value gives the 5000 ms default.
        if (p_source != null) {
            try {
                final String ruleSocketTimeout = GenericAttributeNode.checkForSubstitution((String)p_source.getAttributeOrDefaultValue(
                    "ConnectionTimeout"), p_formSession, false);
                return Integer.parseInt(ruleSocketTimeout);
            } catch (Exception p_exc) {
                return DEFAULT_CONNECTION_TIMEOUT;
            }
        }
        return DEFAULT_CONNECTION_TIMEOUT;
    }

    private void logMessage(final FormSession p_formSession, final ILogger p_logger, final StringBuilder p_debugInfo, final int p_logLevel)
    {
        // Nothing is logged when no details were collected, such as a request that failed before
        // it was built.
        if (p_debugInfo == null) {
            return;
        }
        if (DEBUG_INTEGRATION) {
            this.outputToIntegrationLogger(this.getClass(), p_debugInfo.toString());
        }
        if (p_formSession != null) {
            p_formSession.outputDebugMessage(p_debugInfo, p_logLevel);
        } else {
            p_logger.outputLogMessage(p_debugInfo, null, p_logLevel);
        }
    }

    /**
     * Transfer errors from list into nested data group supplied.
     * @param p_formSession The current form session
     * @param p_irisSerialiser serialiser to use
     * @param p_errors source errors
     * @param p_errorsDataGroupName name of dataGroup to map errors into- to find the PropertyGroup
     * @param p_errorDataGroup the data group or null
     * @param p_startInstanceCount starting point of instances, may be just one depending on use
     * @param p_targetDataGroupName source data group or null
     * @param p_targetDataGroup target data group or null
     * @param p_mapErrorsToDI if true the error messages are also set as attributes on the matching data items of the target data group
     * @return The new count of instances
     */
    public static int mapErrorsToDataStore(final FormSession p_formSession,
                                           final IRISSerialiser p_irisSerialiser,
                                           final List<IRISErrorsMvGroup> p_errors,
                                           final String p_errorsDataGroupName,
                                           final PropertyGroup p_errorDataGroup,
                                           final int p_startInstanceCount,
                                           final String p_targetDataGroupName,
                                           final PropertyGroup p_targetDataGroup,
                                           final boolean p_mapErrorsToDI)
    {
        if (p_errors == null)
        {
            return p_startInstanceCount;
        }

        final PropertyGroup errorsDG = (p_errorDataGroup != null) ? p_errorDataGroup :
            (PropertyGroup)p_formSession.getFormContext().getEntity(p_errorsDataGroupName, PropertyGroup.class);
        if (errorsDG == null)
        {
            return p_startInstanceCount;
        }


        final PropertyGroup targetDG = (p_targetDataGroup != null) ? p_targetDataGroup : (StringUtils.isNotEmpty(p_targetDataGroupName)
                                            ? (PropertyGroup)p_formSession.getFormContext().getEntity(p_targetDataGroupName, PropertyGroup.class)
                                            : null);

        // Get the data group to use to store the errors from the OData name of the data group 'Errors_ErrorsMvGroup'
        String dgNameToMapErrorsTo = p_errorsDataGroupName;
        // If the errors group has a child with ODataName "Errors_ErrorsMvGroup", errors are
        // written into that nested group. Otherwise they go into the group itself, with any
        // trailing instance removed from its name.
        PropertyGroup dgToStoreErrors = p_irisSerialiser.getChildWithODataName(p_formSession.getSessionDictionary(), errorsDG, "Errors_ErrorsMvGroup", PropertyGroup.class);
        if (dgToStoreErrors != null) {
            // Assume nested group needs updated
            dgNameToMapErrorsTo = p_errorsDataGroupName + "." + dgToStoreErrors.getName();
        } else {
            // Assume ODataName for errors data group is the group we want
            dgToStoreErrors = errorsDG;
            dgNameToMapErrorsTo = DataUtility.removeEndInstance(p_errorsDataGroupName);
        }
        // Name to map errors to
        final StringBuilder nameBuffer = new StringBuilder(dgNameToMapErrorsTo);

        // Instances start at 1 or more. For example, start 1 with three errors writes [1], [2] and
        // [3] and returns 4, the next free instance.
        int instanceCount = p_startInstanceCount > 0 ? p_startInstanceCount : 1;
        for (int i = 0; i < p_errors.size(); i++)
        {
            final int currentLen = nameBuffer.length();
            final IntegrationErrorsGroup errorsGenericGroup = p_errors.get(i);

            // A null entry is skipped without using up an instance number.
            if (errorsGenericGroup != null)
            {
                nameBuffer.append("[").append(instanceCount++).append("].");

                if (p_mapErrorsToDI && (targetDG != null)) {
                    mapErrorMessageToDI(p_formSession, p_irisSerialiser, p_targetDataGroupName, targetDG, errorsGenericGroup);
                }
                saveErrorValue(p_formSession, p_irisSerialiser, dgToStoreErrors, nameBuffer, "Code", errorsGenericGroup.getCode());
                saveErrorValue(p_formSession, p_irisSerialiser, dgToStoreErrors, nameBuffer, "Info", errorsGenericGroup.getInfo());
                saveErrorValue(p_formSession, p_irisSerialiser, dgToStoreErrors, nameBuffer, "Text", errorsGenericGroup.getText());
                saveErrorValue(p_formSession, p_irisSerialiser, dgToStoreErrors, nameBuffer, "Type", errorsGenericGroup.getType());
            }
            // The buffer goes back to the group name so each error builds its own "[n]." suffix.
            nameBuffer.setLength(currentLen);
        }
        return instanceCount;
    }
    
    /**
     * Holding variables used by {@link #parseDIName} 
     */
    static class DINameParseResult
    {
    	/** Result data item name */
    	public String m_diName = "";
    	/** Result session dictionary name */
    	public String m_sessDIName = "";
    	
    	/** found category to use */
    	public String m_messageCategoryValue = "";
    	
    	/** Default is valid input */
    	public boolean validErrorInfo = true;
    }

    /**
     * An error sets attributes on the data item named in its Info field. Errors without a type, or
     * whose info does not parse, are skipped.
     */
    private static void mapErrorMessageToDI(final FormSession p_formSession, final IRISSerialiser p_irisSerialiser, final String p_targetDataGroupName,
    		                                final PropertyGroup p_targetDG, final IntegrationErrorsGroup p_errorGenericGroup)
    {
        // Cannot set properties without a type so cannot set errors without a type
    	if (StringUtils.isEmpty(p_errorGenericGroup.getType())) {
    		return;
    	}

    	final DINameParseResult parseResult = parseDINameByODataName(p_formSession, p_irisSerialiser, p_targetDataGroupName, p_targetDG.getName(), p_errorGenericGroup.getInfo());
    	if (!parseResult.validErrorInfo) {
    	    return;
    	}

        final Property targetDataItem = p_irisSerialiser.getChildWithODataName(p_formSession.getSessionDictionary(), p_targetDG,
        	parseResult.m_diName, Property.class);

        // These do not have to be absolutely correct but it is useful to have a warning if it is not
        if (targetDataItem == null) {
            p_formSession.outputDebugMessage("The target data item cannot be found so the error message may not be set correctly: " + parseResult.m_sessDIName,
    	                                             "WARNING", TRACE_ACTION_LOG_LEVEL);
        }

        // Set the message category on the data item
    	if (!parseResult.m_messageCategoryValue.isEmpty()) {
            try {
                final String category = parseResult.m_messageCategoryValue;
                p_formSession.getSessionDictionary().setDataItemAttributeValue(parseResult.m_sessDIName, "MessageCategory", category);
            } catch (Exception p_oex) {
	            p_formSession.outputDebugMessage("Failed to set MessageCategory DI attribute",
	                                             "WARNING", TRACE_ACTION_LOG_LEVEL);
            }
    	}

        // Set the error text based on the error level
        setDIErrorAttributeByErrorType(p_formSession, parseResult.m_sessDIName,
            p_errorGenericGroup.getType(), p_errorGenericGroup.getText());
    }
    
    /**
     * Parse the error info to create the correct session dictionary name and initial message category to setup
     * @param p_targetDataGroupName The name of the target data group which can be null
     * @param p_oDataName The OData name of the data group to use (or top parent)
     * @param p_errorInfo The error info to parse to get the session dictionary name and initial category details
     * @return The the values created via parsing the error info
     */
    public static DINameParseResult parseDIName(final String p_targetDataGroupName, final String p_oDataName, String p_errorInfo)
    {
    	// Text form of the same parse, working only on names with no dictionary lookups. Index
    	// parts are required. For example, target "Applicant", OData name "App" and info
    	// "App.App_AddrMvGroup.ALL-3.App_Detail.STREET:2" give
    	// "Applicant.Addr[2].Detail[3].STREET" with category "ALL".
    	final DINameParseResult parseResult = new DINameParseResult();

		// Check if this error is for our group
    	if (!p_errorInfo.startsWith(p_oDataName + '.')) {
    		parseResult.validErrorInfo = false;
    		return parseResult;
    	}

		p_errorInfo = p_errorInfo.substring(p_oDataName.length() + 1);

		// The expected format is NAME:i1 or NAME:i1:i2 where i1 and i2 are the instance indexes
		int diNameEnd = p_errorInfo.indexOf(':');
		// Without at least one ':' there are no instance indexes, so the info is treated as
		// invalid.
		if (diNameEnd == -1) {
    		parseResult.validErrorInfo = false;
    		return parseResult;
		}

		String diFullName = p_errorInfo.substring(0, diNameEnd);
		String firstIndexValue = p_errorInfo.substring(diNameEnd + 1);
		String secondIndexValue = "1";
		int firstIndexValueEnd = firstIndexValue.indexOf(':');
		if (firstIndexValueEnd > -1) {
			secondIndexValue = firstIndexValue.substring(firstIndexValueEnd + 1);
			firstIndexValue = firstIndexValue.substring(0, firstIndexValueEnd);
		}
		final StringBuilder sessDIName = new StringBuilder();
		sessDIName.append(p_targetDataGroupName);

		// If we have a category as the first attribute than it should be used to setup the message category
		String diHasThisCategory = "";
		String numberOfCategoryInstances = "1";
		// Form out the session dictionary name for the DI to set the error attributes on
		int diItemEnd = diFullName.indexOf('.');
		while (diItemEnd > -1) {
			String diItem = diFullName.substring(0, diItemEnd);
			// Segments prefixed with "<ODataName>_" are groups, with the prefix and any MvGroup or
			// SvGroup suffix removed. MvGroup takes the first index, SvGroup takes the second
			// (default "1"), and any other group takes the #INSTANCES placeholder.
			if (diItem.startsWith(p_oDataName + '_')) {
				String diField = diItem.substring(p_oDataName.length() + 1);
				sessDIName.append('.');
				if (diField.indexOf("MvGroup") > -1) {
					diField = diField.substring(0, diField.indexOf("MvGroup"));
					sessDIName.append(diField);
					sessDIName.append('[').append(firstIndexValue).append(']');
				} else if (diField.indexOf("SvGroup") > -1) {
					diField = diField.substring(0, diField.indexOf("SvGroup"));
					sessDIName.append(diField);
					sessDIName.append('[').append(secondIndexValue).append(']');
				} else {
					sessDIName.append(diField);
					sessDIName.append('[').append(TOKEN_INSTANCES).append(']');
				}
			} else {
				// If diItem has an non-empty  category as the first attribute (eg ALL in ALL-7) then it should be used to setup the message category
				if (diHasThisCategory.isEmpty()) {
					final int hyphenPos = diItem.indexOf('-');
					if (hyphenPos > -1) {
						numberOfCategoryInstances = diItem.substring(hyphenPos + 1);
						diItem = diItem.substring(0, hyphenPos);
					}
					diHasThisCategory = diItem;
				}
			}
			diFullName = diFullName.substring(diItemEnd + 1);
			diItemEnd = diFullName.indexOf('.');
		}
		// Whatever follows the last '.' is the data item name.
		final String diName = diFullName; // = Data Item name created from OData name
		sessDIName.append('.');
		sessDIName.append(diName);
		parseResult.m_diName = diName;
		// The value for #INSTANCES is a number that can be used as an index in the real session dictionary name.
		parseResult.m_sessDIName = sessDIName.toString().replace(TOKEN_INSTANCES, numberOfCategoryInstances);
		// The message category which can be used as the category for the error message
    	parseResult.m_messageCategoryValue = diHasThisCategory;

    	return parseResult;
    }


    /**
     * ERROR and NON_FATAL_ERROR set ErrorMessage, OVERRIDE sets WarningMessage and MESSAGE sets
     * InfoMessage. Any other type only logs a warning.
     */
    private static void setDIErrorAttributeByErrorType(final FormSession p_formSession, final String p_sessDIName, final String p_errorType, final String p_errorText) {
        // Error types other than ERROR, NON_FATAL_ERROR, OVERRIDE and MESSAGE are logged and ignored
        if ("ERROR".equals(p_errorType) || "NON_FATAL_ERROR".equals(p_errorType)) {
            try {
                p_formSession.getSessionDictionary().setDataItemAttributeValue(p_sessDIName, "ErrorMessage", p_errorText);
            } catch (Exception p_oex) {
                p_formSession.outputDebugMessage("Failed to set " + p_errorType.toLowerCase() + "-type error to DI attribute for data item " + p_sessDIName,
                                                 "WARNING", TRACE_ACTION_LOG_LEVEL);
            }
        } else if ("OVERRIDE".equals(p_errorType) || "OVERRIDE".equals(p_errorType)) {
            try {
                p_formSession.getSessionDictionary().setDataItemAttributeValue(p_sessDIName, "WarningMessage", p_errorText);
            } catch (Exception p_oex) {
                p_formSession.outputDebugMessage("Failed to set " + p_errorType.toLowerCase() + "-type error to DI attribute for data item " + p_sessDIName,
                                                 "WARNING", TRACE_ACTION_LOG_LEVEL);
            }
        } else if ("MESSAGE".equals(p_errorType)) {
            try {
                p_formSession.getSessionDictionary().setDataItemAttributeValue(p_sessDIName, "InfoMessage", p_errorText);
            } catch (Exception p_oex) {
                p_formSession.outputDebugMessage("Failed to set " + p_errorType.toLowerCase() + "-type error to DI attribute for data item " + p_sessDIName,
                                                 "WARNING", TRACE_ACTION_LOG_LEVEL);
            }
        } else {
            p_formSession.outputDebugMessage("Found a new error type and ignored it : " + p_errorType.toLowerCase() + " for data item " + p_sessDIName,
                    "WARNING", TRACE_ACTION_LOG_LEVEL);
        }
    }

    /**
     * Writes one field only if the errors group has a child with that ODataName. Failures are
     * ignored. For example, "Errors.Messages[2]." plus "Code" gives "Errors.Messages[2].Code".
     */
    private static void saveErrorValue(final FormSession p_formSession,
                                       final IRISSerialiser p_irisSerialiser,
                                       final PropertyGroup p_errorDG,
                                       final StringBuilder p_nameBuffer,
                                       final String p_name,
                                       final String p_value)
    {
        final int currentLen = p_nameBuffer.length();
        try {
            final Property child = p_irisSerialiser.getChildWithODataName(p_formSession.getSessionDictionary(), p_errorDG, p_name, Property.class);
            if (child != null)
            {
                p_irisSerialiser.setValue(p_formSession.getSessionDictionary(), p_nameBuffer.append(p_name).toString(), child, p_value, p_name, null);
            }
        }
        catch (Exception ex) {
            // ignore
        } finally {
            // Restoring the length keeps the "[n]." prefix for the next field of the same error.
            p_nameBuffer.setLength(currentLen);
        }
    }

    /**
     * Connection pool manager for IRIS connections
     */
    public static class IRISConnectionPoolManager
        extends DataConnection.DataConnectionPoolManager
    {
        //--------------------------Public type constants---------------------------

        /** Type name for identification */
        private static final String TYPE_NAME = "IRIS_CONN_POOL";

        //--------------------------Constructors---------------------------

        public IRISConnectionPoolManager(final FormContext p_context,
                                         final DataSource p_source,
                                         final MappingSet p_mappingSet,
                                         final boolean p_usedAcrossSessions)
        {
            super(p_context, p_source, p_mappingSet, p_usedAcrossSessions);
        }

        //--------------------------Override DataConnectionPoolManager methods---------------------------

        /** {@inheritDoc} **/
        public String getManagerTypeName()
        {
            return TYPE_NAME;
        }

        /** {@inheritDoc} **/
        public DataConnection createNewConnectionForPool(final DataSource p_source,
                                                         final MappingSet p_mappingSet, // ignored
                                                         final boolean p_usedAcrossSessions)
                throws Exception
        {
            // Only valid for an ODataSource
            if (p_source instanceof ODataSource) {
                // Pooled connections are created only for an ODataSource. The mapping set is
                // ignored.
                return new IRISConnection(p_usedAcrossSessions);
            } else {
                throw new Exception("Invalid source type: " + (p_source != null ? p_source.getClassDisplayName() : "null"));
            }
        }
    }

    public static class IRISReadDataHandler extends ErrorReadingDataConnection.ReadDataErrorHandler
    {
        @Override
        public boolean canReadGroup(final String p_elemName)
        {
            // Every group is read. Entering an error group turns on error collection until that
            // group ends.
            if (IRISErrorsMvGroup.isErrorGroup(p_elemName))
            {
                m_isErrorGroup = true;
            }
            return true;
        }

        @Override
        public void notifyEndGroup(final String p_elemName)
        {
            // Each "element" inside an error group with a non-blank Type becomes one error. The
            // collected details are cleared only when an error is created.
            if (m_isErrorGroup && "element".equals(p_elemName) && StringUtils.isNotBlank((String)m_errorDetails.get("Type"))) {
                m_errors.add(createIRISError());
                m_errorDetails.clear();

            }

            if (IRISErrorsMvGroup.isErrorGroup(p_elemName))
            {
                m_isErrorGroup = false;
            }
        }

        private IntegrationErrorsGroup createIRISError()
        {
            return new IRISErrorsMvGroup((String)m_errorDetails.get("Type"), (String)m_errorDetails.get("Code"),
                    (String)m_errorDetails.get("Text"), (String)m_errorDetails.get("Info"));
        }
    }

    // Parse the IRIS errorMessage 'info' field, locating data item name (translating from ODataName). Also locating message category and number of instances selected.
    // Data groups and data items are looked up by their ODataName below the target data group.
     public static DINameParseResult parseDINameByODataName(final FormSession p_formSession, final IRISSerialiser p_irisSerialiser, final String p_targetDataGroupName, final String p_oDataName, String p_errorInfo)
    {
        // Builds the session dictionary name by walking the target group's children by ODataName.
        // For example, take target group "Application" with ODataName "Application", where
        // _TRANSACTION maps to group Transaction and FIELD_1 maps to item Field1. Then
        // "Application._TRANSACTION.ALL-3.FIELD_1" gives "Application.Transaction[3].Field1" with
        // category "ALL-3".
        final DINameParseResult parseResult = new DINameParseResult();

        //   If no errorInfo to parse, exit immediatly.
        if (StringUtils.isBlank(p_errorInfo)) {
            parseResult.validErrorInfo = false;
            return parseResult;
         }

        // p_errorInfo is typically <oDataName>.<oDataName>...[:<nBegin>][:<nEnd>]
        //     Eg, Application._TRANSACTION.ID_COMP_1:001:002, Application._TRANSACTION.ID_COMP_1, Application._TRANSACTION.CUSTOMER_ID_COMP_1
        //     Therefore, we split on ':' (to separate select ids from the main name part) and then on '.' to fill up our <parts> list.

        final StringBuilder sessDIName = new StringBuilder(); // Will hold the result constructed dataItem name
        // Everything after the first ':' is an instance index. For example, "X.Y_MvGroup.Z:2:5"
        // gives name part "X.Y_MvGroup.Z" and indexes ["2", "5"].
        final List<String> indexesString = new ArrayList<String>(Arrays.asList(p_errorInfo.split(":"))); // Index values, e.g. 1:2 as a list.
        // First, extract index elements (<nBegin>:<nEnd>) from the error string
        if (!indexesString.isEmpty()) {
            p_errorInfo = indexesString.remove(0);
        }
        final List<String> nameBits = new ArrayList<String>(Arrays.asList(p_errorInfo.split("\\."))); // Split name elements up into list to iterate over
        LinkableNode currentNode = null;
        final SessionDictionary sessionDictionary = p_formSession.getSessionDictionary();

        // The first element must be the ODataName of the target data group
        try {
            currentNode = sessionDictionary.getDataDictionary().getPropertyGroup(p_targetDataGroupName, true);
        } catch (final NameNotFoundException p_oex) {
            // Passed-in target data group name did not exist so exit
            parseResult.validErrorInfo = false;
            return parseResult;
        }
        if (currentNode != null) {
            sessDIName.append(p_targetDataGroupName);
            
            final int index = nameBits.indexOf(currentNode.getAttribute("ODataName")); // -1 for no match, else position in list of elems
            
            // nameBits(index) should always matche oDataName of element at dataDictionary(sessDIName).
            if (index != 0) {
                parseResult.validErrorInfo = false;
                return parseResult;        
            }
            nameBits.remove(0);
            if (nameBits.isEmpty()) {
                parseResult.validErrorInfo = false;
                return parseResult;
            }
        }

        final Iterator<String> nameBitsIterator = nameBits.iterator();

        String categoryIndex = "1";   // cause for instance, we are getting application._TRANSACTION.ALL-3.FIELD_1 but need application._TRANSACTION[3].FIELD_1
        while (nameBitsIterator.hasNext()) { // Iterate through parts to build up name
            final String currentValue = nameBitsIterator.next();
            // Any ODataName made only of upper-case letters, digits and hyphens counts as a
            // category marker, never as a path segment. The pattern also matches an empty string.
            // So a segment such as "ALL-3" sets the category and instance index, and adds nothing
            // to the session name. The last category seen wins, and its full text, e.g. "ALL-3",
            // becomes the message category.
            if (!isCategoryString(currentValue)) { // Skip category strings
                // On last element in loop, of type DataItem, otherwise a PropertyGroup
                final Class<? extends LinkableNode> requiredClass = nameBitsIterator.hasNext() ? PropertyGroup.class : Property.class;
                currentNode = p_irisSerialiser.getChildWithODataName(sessionDictionary, (PropertyGroup)currentNode, currentValue, requiredClass);  // Finds direct child of currentNode by oDataName
                // A segment that cannot be found adds nothing to the session name.
                if (currentNode != null) {
                    // A multi-value group takes the first index after ':', and a single-value
                    // group takes the second. A missing index becomes 1.
                    if (currentValue.endsWith("MvGroup")) // Index1. <nBegin>
                    {
                        sessDIName.append(".").append(currentNode.getName()).append( buildIndexStringFromListItem(indexesString, 0) );
                        continue;
                    }
                    
                    if (currentValue.endsWith("SvGroup")) // Index2.  <nEnd>
                    {
                        sessDIName.append(".").append(currentNode.getName()).append( buildIndexStringFromListItem(indexesString, 1) );
                        continue;
                    }
                    
                    // Any other intermediate group gets the #INSTANCES placeholder, which is
                    // replaced after the loop with the count from the category. The data item
                    // itself gets no index.
                    sessDIName.append(".").append(currentNode.getName()).append(nameBitsIterator.hasNext() ? "[#INSTANCES]" : ""); // #INSTANCES is replaced after the loop
                }
            } else {
				categoryIndex = extractCategoryIndex( currentValue );
                parseResult.m_messageCategoryValue = currentValue;
            }
        }

         // The ODataName of the last segment, not the session dictionary name, is kept as the data
         // item name.
         parseResult.m_diName = nameBits.get( nameBits.size() - 1 ); // Last elem of processed name bits is a dataItem
         parseResult.m_sessDIName = sessDIName.toString().replace(TOKEN_INSTANCES, categoryIndex); // replace instances token with the category index

         return parseResult;
    }

    private static final Pattern CATEGORY_STRING_PATTERN = Pattern.compile("[A-Z\\-0-9]*");
    protected static boolean isCategoryString(final String p_odataName)
    {
        return CATEGORY_STRING_PATTERN.matcher( p_odataName ).matches();
    }

    protected static String extractCategoryIndex(final String p_categoryValue) 
    {
        // The text after the first '-' is returned without checking it is a number, e.g. "ALL-3"
        // gives "3". Without a hyphen the count is "1".
        final int indexOfHyphen = p_categoryValue.indexOf('-');
        if ( indexOfHyphen > -1 ) {
            return p_categoryValue.substring( indexOfHyphen+1 ); // Number of instances, e.g. '3' in 'ALL-3'
        } else {
            return "1";
        }
    }

    /**
     * Util to grab corresponding member of list, converting to int and wrapping it in brackets.
     * @param p_indexesString  List of index strings of ints
     * @param p_whichIndex The position in the list to use
     * @return  "[1]" for example
     */
    protected static String buildIndexStringFromListItem( final List<String> p_indexesString, final int p_whichIndex )
    {       
        // A missing position gives "[1]", and a value that does not convert also gives 1. For
        // example, ["2"] at position 1 gives "[1]".
        if (p_whichIndex >= p_indexesString.size()) {
            return "[1]";
        }
        return "[" + ConvertUtility.convertToInt(p_indexesString.get(p_whichIndex), 1) + "]";
    }
}
