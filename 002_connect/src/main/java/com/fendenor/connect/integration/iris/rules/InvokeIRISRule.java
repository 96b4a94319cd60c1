/*
 * Calls an OData-style IRIS service once for each target data group and writes the outcome back
 * into the form session. The static initialiser at the end registers every configurable attribute
 * under tabs and creates the shared formatter and XML serialiser. isAttributeApplicable hides the
 * attributes that the chosen action does not use. At run time evaluate resolves the source,
 * action, resource paths, filters, ETag data items and headers into per-call lists of equal
 * length, then makes the calls either one after another on one connection or as
 * AsyncIRISInvokerTask jobs on an executor kept on the form context. Each call's 0/1 result is
 * ANDed into an overall result, and errors are mapped onto result data groups.
 */
package com.fendenor.connect.integration.iris.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.IObjectRequiresClosure;
import com.acquire.intelligentforms.data.DataDictionary;
import com.acquire.intelligentforms.data.IDataGroupProcessor;
import com.acquire.intelligentforms.data.util.DataUtility;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.RequiredAttributes;
import com.acquire.intelligentforms.entities.util.EntityUtility;
import com.acquire.intelligentforms.rules.DataSetRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IIntegrationRule;
import com.acquire.intelligentforms.rules.IRecordToDataSet;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.ConvertUtility;
import com.acquire.util.CustomDefaultThreadFactory;
import com.acquire.util.DetailFormatter;
import com.acquire.util.IDebuggable;
import com.acquire.util.IDisplayableEnum;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.serialiser.IRISFormatter;
import com.fendenor.connect.integration.iris.serialiser.IRISSerialiser;
import com.fendenor.connect.integration.iris.serialiser.JSONIRISSerialiser;
import com.fendenor.connect.integration.iris.serialiser.XMLIRISSerialiser;
import com.fendenor.connect.integration.iris.utils.IRISErrorsMvGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Has no per-invocation instance fields. evaluate reads all configuration from the rule's
 * attributes each time and hands the resolved values to connections and tasks as arguments.
 * Connections and pools live on the session or the form context, under names built from the source
 * name.
 */
public class InvokeIRISRule extends DataSetRule
    implements IRule, IGenericDialogSpec, IErrorHandlingRule, IIntegrationRule, IRecordToDataSet
{
    /**
    * IRIS POOL CONNECTIONS Constants
    */
    public static final String INIT_PARAM_IRIS_POOL_CONNECTIONS = "IRIS_POOL_CONNECTIONS";
    /**
     * getIRISConnection reads these values from the IRIS_POOL_CONNECTIONS runtime parameter. The
     * ASYNC_ values use a pool only when the call runs asynchronously, and the ALL_ values use one
     * for every call. ON_CONTEXT keeps the pool on the form context and ON_SESSION keeps it on the
     * session. Plain true and false strings are also accepted, and any other value leaves the
     * defaults.
     */
    public static final String IRIS_POOL_CONNECTIONS_ASYNC_ON_SESSION = "ASYNC_ON_SESSION";
    public static final String IRIS_POOL_CONNECTIONS_ASYNC_ON_CONTEXT = "ASYNC_ON_CONTEXT";
    public static final String IRIS_POOL_CONNECTIONS_ALL_ON_SESSION = "ALL_ON_SESSION";
    public static final String IRIS_POOL_CONNECTIONS_ALL_ON_CONTEXT = "ALL_ON_CONTEXT";
    /**
     * Initialisation Parameters
     */
    public static final String IRIS_THREAD_POOL_VAR_NAME = "IRIS_THREAD_POOL"; 
    /**
     * getIRISThreadPoolExecutor reads these runtime parameter names only when it first builds the
     * executor for a form context. Once the pool is stored, later parameter values have no effect
     * on it.
     */
    public static final String INIT_PARAM_IRIS_THREAD_POOL_CORE_SIZE = "IRIS_THREAD_POOL_CORE_SIZE";
    public static final String INIT_PARAM_IRIS_THREAD_POOL_MAX_SIZE = "IRIS_THREAD_POOL_MAX_SIZE";
    public static final String INIT_PARAM_IRIS_THREAD_POOL_KEEP_ALIVE = "IRIS_THREAD_POOL_KEEP_ALIVE";

    /**
     * Defaults
     */
    public static final int DEFAULT_IRIS_THREAD_POOL_CORE_SIZE = 10;
    /**
     * Used when the runtime parameter is absent or cannot be converted. The work queue is an
     * unbounded LinkedBlockingQueue, so ThreadPoolExecutor queues further tasks instead of adding
     * threads beyond the core size.
     */
    public static final int DEFAULT_IRIS_THREAD_POOL_MAX_SIZE= 50;
    /**
     * Passed with TimeUnit.MILLISECONDS, so 5 * 60 * 1000 gives 300000 ms of idle time before a
     * surplus thread ends.
     */
    public static final long DEFAULT_IRIS_THREAD_POOL_KEEP_ALIVE = 5 * 60 * 1000; // 5 minutes
               
    /**The data item for overall result (0 - failure/1 - success)
     */
    public static final String OVERALL_RESULT_DI_NAME = "OverallResult";

    /**
     * These are the names under which the rule's configuration is saved. evaluate,
     * isAttributeApplicable and the static registration all look attributes up by these strings,
     * so renaming one changes which saved value is read.
     */
    public static final String ATTR_IRIS_SOURCE = "IRISSource";
    public static final String ATTR_ACTION = "IRISAction";
    public static final String ATTR_RESOURCE_PATH = "ResourcePath";
    public static final String ATTR_CATEGORY_TERM = "CategoryTerm";
    public static final String ATTR_FILTER = "Filter";
    public static final String ATTR_TOP = "Top";
    public static final String ATTR_ORDER_BY = "OrderBy";
    public static final String ATTR_SKIP = "Skip";
    public static final String ATTR_PROCESS_METADATA = "ProcessMetadata";
    public static final String ATTR_TARGET_DATA_GROUP = "TargetDataGroup";
    public static final String ATTR_RESULT_DATA_GROUP = "ResultsDataGroup";
    public static final String ATTR_MAP_ERRORS_TO_DI = "MapErrorsToDI";
    /**
     * Names a label row with no stored value. It is shown under the Map Errors to DI checkbox.
     */
    public static final String ATTR_MAP_ERRORS_TO_DI_WARNING = "MapErrorsToDIWarning";
    public static final String ATTR_STORE_COUNT_VALUE = "StoreCountValue";
    public static final String ATTR_COUNT_LOCATION = "CountLocation";
    public static final String ATTR_COUNT_DATA_ITEM = "CountDataItem";
    /**
     * Run Async takes effect only when the resolved action allows async. Thread Timeout is the
     * wait, in milliseconds, for each future.
     */
    public static final String ATTR_RUN_ASYNC = "RunAsync";
    public static final String ATTR_SYNC_RESP = "SyncResponse";
    public static final String ATTR_THREAD_TIMEOUT = "ThreadTimeout";
    public static final String ATTR_USED_HTTP_HEADERS = "UsedHttpHeaders";
    /**
     * These two strings wrap the header list shown in the UsedHttpHeaders label.
     * addHttpHeaderAttributes registers the label's starting value as the two strings joined with
     * nothing between them.
     */
    public static final String LBL_USED_HEADERS_PRE = "<html>The following headers are configured: ";
    public static final String LBL_USED_HEADERS_POST = ".<br/></html>";
    public static final String ATTR_HTTP_HEADER_NAMES = "HttpHeaderNames";
    public static final String ATTR_HTTP_HEADER_VALUES = "HttpHeaderValues";

    /**
     * The rule-level socket timeout overrides the source's value of the same attribute name
     * whenever it resolves to non-empty text.
     */
    public static final String ATTR_SOCKET_TIMEOUT = "SocketTimeout";
    /**
     * This stored action value makes getIRISAction build an action from the custom attributes
     * instead of looking up a pre-built one.
     */
    public static final String IRIS_ACTION_CUSTOM = "Custom";
    public static final String ATTR_RESOURCE_NAME = "ResourceName";
    public static final String ATTR_HTTP_METHOD = "HttpMethod";
    public static final String ATTR_REQUEST_URL_LEGEND = "RequestURLLegend";
    public static final String ATTR_INCLUDE_IN_URL = "IncludeInURL";
    public static final String ATTR_INCLUDE_AS_FUNC = "IncludeAsFunction";
    public static final String ATTR_INCLUDE_KEY_AS_PARAM = "IncludeKeyAsParam";
    public static final String ATTR_INCLUDE_KEY_AS_QUERY = "IncludeKeyAsQuery";
    public static final String ATTR_REQUEST_DATA_LEGEND = "RequestDataLegend";
    public static final String ATTR_INCLUDE_REQUEST = "IncludeRequest";
    public static final String ATTR_REQUEST_ETAG_LEGEND = "RequestETagLegend";
    public static final String ATTR_SEND_ETAG = "SendETag";

    /**
     * Prefix and postfix together make the attribute names that addETagLocationAttributes
     * registers. The composed constants below must match those names exactly.
     */
    public static final String ATTR_ETAG_LOCATION_PREFIX = "ETagLocation";
    public static final String ATTR_ETAG_DATA_ITEM_PREFIX = "ETagDataItem";
    public static final String ETAG_REQUEST_POSTFIX = "Request";
    /**
     * These compose to ETagLocationRequest and ETagDataItemRequest. evaluate reads them when the
     * action sends an ETag.
     */
    public static final String ATTR_ETAG_LOCATION_REQUEST = ATTR_ETAG_LOCATION_PREFIX + ETAG_REQUEST_POSTFIX;
    public static final String ATTR_ETAG_DATA_ITEM_REQUEST = ATTR_ETAG_DATA_ITEM_PREFIX + ETAG_REQUEST_POSTFIX;

    public static final String ATTR_RESPONSE_ETAG_LEGEND = "ResponseETagLegend";
    public static final String ATTR_STORE_ETAG = "StoreETag";
    public static final String ATTR_REMOVE_ETAG = "RemoveETag";
    public static final String ETAG_RESPONSE_POSTFIX = "Response";
    /**
     * These compose to ETagLocationResponse and ETagDataItemResponse. evaluate reads them when the
     * action stores or removes an ETag.
     */
    public static final String ATTR_ETAG_LOCATION_RESPONSE = ATTR_ETAG_LOCATION_PREFIX + ETAG_RESPONSE_POSTFIX;
    public static final String ATTR_ETAG_DATA_ITEM_RESPONSE = ATTR_ETAG_DATA_ITEM_PREFIX + ETAG_RESPONSE_POSTFIX;
    
    /**
     * The tab strings must equal those passed to setRequiredTabNames in the static initialiser, or
     * the attributes registered under them have no matching tab.
     */
    public static final String TAB_REQUEST = "Request";
    public static final String TAB_RESPONSE = "Response";
    public static final String TAB_CUSTOM_ACTION = "Custom Action";
    public static final String TAB_HTTP_HEADERS = "Http Headers";

    /**
     * These are the two stored choices of the ETag and count location combo boxes. evaluate reads
     * ETag data item names only when the location equals DATA_STORE. getCountLocation derives a
     * count path only for AUTO.
     */
    public static final String AUTO = "Auto";
    public static final String DATA_STORE = "DataStore";

    /**
     * Every attribute registered by this class names this dialog handler.
     */
    private static final String DIALOG_HANDLER = "com.fendenor.connect.integration.iris.ide.dialoghandlers.InvokeIRISRuleDialogHandler";

    /**
     * This is the class identifier
     */
    public static final String CLASSNAME = "Invoke IRIS Rule";

    /**
     * Formatter and Serialiser
     */
    private static final IRISFormatter IRIS_DATA_FORMATTER;
    /**
     * Both are assigned once, at the end of the static initialiser. getIRISSerialiser sets the
     * same formatter on every serialiser it returns. Every call whose source selects neither JSON
     * nor a custom engine reuses the one XML serialiser instance.
     */
    private static final IRISSerialiser IRIS_SERIALISER;

    /**
     * Returns the key under which the static initialiser registers all attributes and tab names
     * for this rule.
     */
    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    /**
     * Describes how one request is formed: the HTTP method, whether a body is sent, whether async
     * is allowed, how the resource name and key appear in the URL, filter support, and ETag
     * send/store/remove. The boolean arguments come in this order: includeDataInRequest,
     * allowAsync, includeInURL, includeAsFunction, key-as-param, key-as-query, allowFilter,
     * storeETag, sendETag, removeETag. There are ten pre-built constants, and getIRISAction
     * creates further instances for custom actions.
     */
    public static class IRISAction implements IDisplayableEnum
    {
        /**
         * NEW posts without request data. It puts the resource in the URL as a function, sends no
         * key, and removes any stored ETag.
         */
        public static final IRISAction NEW              = new IRISAction("new", UxpHttpClient.EHttpMethod.POST, false, false,
            true, true, false, false, true, false, false, true);

        /**
         * INPUT posts its data with the key as a parameter and without the resource name in the
         * URL. It both sends the stored ETag and removes it.
         */
        public static final IRISAction INPUT            = new IRISAction("input", UxpHttpClient.EHttpMethod.POST, true,  false,
            false, false, true,  false, true,  false, true,  true);

        /**
         * VALIDATE posts data, puts the resource name in the URL, passes the key as a parameter
         * and sends the ETag without removing it. HOLD below has identical flags.
         */
        public static final IRISAction VALIDATE         = new IRISAction("validate", UxpHttpClient.EHttpMethod.POST, true,  false,
            true,  false, true,  false, true,  false, true,  false);

        /**
         * POPULATE posts without data. It puts the resource in the URL as a function and passes
         * the key in the query string. It has no ETag handling.
         */
        public static final IRISAction POPULATE         = new IRISAction("populate", UxpHttpClient.EHttpMethod.POST, false, false,
            true,  true,  false, true,  true,  false, false, false);

        /**
         * GET is the only pre-built action that stores the response ETag. It passes the key as a
         * parameter and sends no body.
         */
        public static final IRISAction GET              = new IRISAction("get", UxpHttpClient.EHttpMethod.GET,  false, false,
            false, false, true,  false, true,  true,  false, false);

        /**
         * HOLD uses the same flags as VALIDATE and differs only in its resource name.
         */
        public static final IRISAction HOLD             = new IRISAction("hold", UxpHttpClient.EHttpMethod.POST, true,  false,
            true,  false, true,  false, true,  false, true,  false);

        /**
         * REVERSE uses PUT without request data. It puts the resource name in the URL, passes the
         * key as a parameter, and sends and then removes the ETag.
         */
        public static final IRISAction REVERSE          = new IRISAction("reverse", UxpHttpClient.EHttpMethod.PUT,  false, false,
            true,  false, true,  false, true,  false, true,  true);

        /**
         * DELETE asks for request data, but evaluate sends a body only when the DELETE method
         * reports that it can carry an entity. It sends and removes the ETag.
         */
        public static final IRISAction DELETE           = new IRISAction("delete", UxpHttpClient.EHttpMethod.DELETE, true,  false,
            true,  false, true,  false, true,  false, true,  true);

        /**
         * AAPOPULATE posts data, puts the resource name in the URL and passes the key as a
         * parameter. It has no ETag handling.
         */
        public static final IRISAction AAPOPULATE       = new IRISAction("aapopulate", UxpHttpClient.EHttpMethod.POST, true,  false,
            true,  false, true,  false, true,  false, false, false);

        /**
         * LIST is the only pre-built action with allowAsync set. It sends no key, and the resource
         * name is not placed in the URL.
         */
        public static final IRISAction LIST             = new IRISAction("list", UxpHttpClient.EHttpMethod.GET, false, true,
            false, false, false, false, true, false, false, false);

        /**
         * values() returns this array in this order. The static initialiser therefore lists the
         * actions in this order in the IRIS Action combo box, with the Custom entry after them.
         */
        private static final IRISAction[] IRIS_ACTIONS = new IRISAction[] 
                { NEW, INPUT, VALIDATE, POPULATE, GET, HOLD, REVERSE, DELETE, AAPOPULATE, LIST };
        
        private boolean m_includeDataInRequest;
        /**
         * m_name is the upper-case key returned by name(). m_resourceName is the path segment
         * returned by displayText(). For example, the INPUT constant has the name "INPUT" and the
         * resource name "input".
         */
        private final String m_name;
        private final String m_resourceName;
        private final UxpHttpClient.EHttpMethod m_httpMethod;
        /**
         * allowAsync gates runAsync in evaluate and the Run Async attribute in
         * isAttributeApplicable. allowFilter decides whether evaluate builds filter strings at
         * all.
         */
        private final boolean m_allowAsync;
        private final boolean m_includeInURL;
        private final boolean m_includeAsFunction;
        private final boolean m_includePrimaryKeyAsParam;
        private final boolean m_includePrimaryKeyAsQuery;
        private final boolean m_allowFilter;
        /**
         * The three ETag flags decide whether evaluate reads ETag data item names and which ETag
         * attributes the dialog shows.
         */
        private final boolean m_storeETag;
        private final boolean m_sendETag;
        private final boolean m_removeETag;

        /**
         * Derives the name by upper-casing the resource name with Locale.ROOT, so the key does not
         * depend on the default locale. A null resource name gives the name "NULL" and keeps the
         * null resource name, so displayText returns null for such an action.
         */
        public IRISAction(String p_resourceName, UxpHttpClient.EHttpMethod p_httpMethod, boolean p_includeDataInRequest, boolean p_allowAsync,
            boolean p_includeInURL,  boolean p_includeAsFunction, boolean p_includePrimaryKeyAsParam, boolean p_includePrimaryKeyAsQuery,
            boolean p_allowFilter, boolean p_storeETag, boolean p_sendETag, boolean p_removeETag) 
        {
            this(p_resourceName == null ? "NULL" : p_resourceName.toUpperCase(Locale.ROOT), p_resourceName, p_httpMethod, p_includeDataInRequest,
                p_allowAsync, p_includeInURL, p_includeAsFunction, p_includePrimaryKeyAsParam, p_includePrimaryKeyAsQuery, p_allowFilter,
                p_storeETag, p_sendETag, p_removeETag);
        }

        public IRISAction(String p_name, String p_resourceName, UxpHttpClient.EHttpMethod p_httpMethod, boolean p_includeDataInRequest, boolean p_allowAsync,
            boolean p_includeInURL, boolean p_includeAsFunction, boolean p_includePrimaryKeyAsParam, boolean p_includePrimaryKeyAsQuery,
            boolean p_allowFilter, boolean p_storeETag, boolean p_sendETag, boolean p_removeETag)
        {
            // Stores each flag exactly as given, with no checks.
            m_name = p_name;
            m_resourceName = p_resourceName;
            m_httpMethod = p_httpMethod;
            m_includeDataInRequest = p_includeDataInRequest;
            m_allowAsync = p_allowAsync;
            m_includeInURL = p_includeInURL;
            m_includeAsFunction = p_includeAsFunction;
            m_includePrimaryKeyAsParam = p_includePrimaryKeyAsParam;
            m_includePrimaryKeyAsQuery = p_includePrimaryKeyAsQuery;
            m_allowFilter = p_allowFilter;
            m_storeETag = p_storeETag;
            m_sendETag = p_sendETag;
            m_removeETag = p_removeETag;
        }

        public String getResourceName()
        {
            return m_resourceName;
        }

        public UxpHttpClient.EHttpMethod getHttpMethod()
        {
            return m_httpMethod;
        }

        public boolean includeDataInRequest()
        {
            return m_includeDataInRequest;
        }

        public boolean allowAsync()
        {
            return m_allowAsync;
        }

        public boolean includeInURL()
        {
            return m_includeInURL;
        }

        public boolean includeAsFunction()
        {
            return m_includeAsFunction;
        }

        public boolean includePrimaryKeyAsParam()
        {
            return m_includePrimaryKeyAsParam;
        }

        public boolean includePrimaryKeyAsQuery()
        {
            return m_includePrimaryKeyAsQuery;
        }

        public boolean allowFilter()
        {
            return m_allowFilter;
        }

        public boolean storeETag()
        {
            return m_storeETag;
        }

        public boolean sendETag()
        {
            return m_sendETag;
        }

        public boolean removeETag()
        {
            return m_removeETag;
        }

        // Implementation for IDisplayableEnum

        public String name()
        {
            return m_name;
        }

        /**
         * Shows the lower-case resource name. getDisplayString and the async task details use it
         * to describe the call.
         */
        public String displayText()
        {
            return getResourceName();
        }

        /**
         * Hands back the internal array rather than a copy. Callers must treat it as read-only,
         * because valueOf scans the same array.
         */
        public static IRISAction[] values()
        {
            return IRIS_ACTIONS;
        }

        /**
         * Scans the pre-built actions in order and compares case-sensitively against both the
         * upper-case name and the resource name. "LIST" and "list" both return LIST, while "List",
         * null and "Custom" all return null. getIRISAction handles "Custom" before it reaches this
         * method.
         */
        public static IRISAction valueOf(String p_name) 
        {
            for (IRISAction action : IRIS_ACTIONS)
            {
                if (action.name().equals(p_name) || action.getResourceName().equals(p_name))
                {
                    return action;
                }
            }
            // Unrecognised provided action
            return null;
        }
    }
    
    /**
     * This creates an entry for one of the supported attributes with a sensible set of defaults
     */
    public static void addRequiredAttribute(String p_classIdentifier, String p_attrName, String p_attrLabel, String p_attrHelpText,
        String p_attrComponentType, String p_attrComponentValue, boolean p_attrMandatory, Class<?>[] p_attrEntityDependence, String p_attrTab, boolean p_attrListener,
        String p_attrDialogHandlerClassName, String p_attrDefaultValue)
    {
        // Passes the same fixed trailing values for every attribute registered this way, including
        // -1 and a final 7. That 7 matches the usage value the array-based helpers give to most
        // attributes.
        RequiredAttributes.addRequiredAttribute(p_classIdentifier, null, p_attrName, p_attrLabel, "", "", p_attrHelpText, p_attrComponentType,
            p_attrComponentValue, p_attrMandatory, p_attrEntityDependence, p_attrTab, p_attrListener, p_attrDefaultValue, -1, false, p_attrDialogHandlerClassName,
                false, false, 7);
    }
    
    /**
     * Registers three attributes through parallel arrays, where entry i of each
     * setRequiredAttributes call describes the i-th name. Every array must therefore have exactly
     * three entries in the same order. Run async defaults to "N" and synchronise to "Y". The
     * mandatory thread timeout defaults to "0", which evaluate treats as waiting without limit on
     * each future.
     */
    public static void addAsyncAttributes(String p_className, String p_tabName, int p_usage)
    {
        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_RUN_ASYNC, ATTR_SYNC_RESP, ATTR_THREAD_TIMEOUT
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Run Operations Asynchronously", "Synchronise Response Messages", "Thread Timeout"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Do you want to run these services asynchronously, each service will be sent aysnchronously and responses "
                + "depending on your choice will be processed synchronously", 
            "Do you want to synchronise the response messages to ensure data is processed safely between service calls", 
            "The timeout period in milliseconds to wait for the async thread to return. "
                + "If 0 is used the thread will wait until the service has returned"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.util.FocusCheckbox", 
            "com.acquire.util.FocusCheckbox",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|RICH_VALUE"
        });
        setRequiredAttributesComponentValue(p_className, new Object[] { "", "", "NUMERIC|9" });
        setRequiredAttributesDefaultValues(p_className, new String[] { "N", "Y", "0" });
        setRequiredAttributesManadatory(p_className, new boolean[] { false, false, true });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null, null, Property.class });
        // Only the run async checkbox is flagged as a listener. isAttributeApplicable reads its
        // current dialog value to decide whether Synchronise Response and Thread Timeout are
        // shown.
        setRequiredAttributesListener(p_className, new boolean[] { true, false, false });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, 1, -1 });
        setRequiredGenericDialogHandler(p_className, new String[]
        {
            DIALOG_HANDLER, DIALOG_HANDLER, DIALOG_HANDLER
        });
        setRequiredAttributesUsage(p_className, new int[] { p_usage, p_usage, p_usage });
    }

    /**
     * Registers three label rows followed by the header names and values fields, using five-entry
     * arrays that must stay aligned. evaluate splits names and values on commas and pairs them by
     * position. The source's headers come first and the rule's follow, so a rule header is added
     * after a source header with the same name.
     */
    public static void addHttpHeaderAttributes(String p_className, String p_tabName)
    {
        setRequiredAttributesNames(p_className, new String[]
        {
            "HttpHeaderInfo1", ATTR_USED_HTTP_HEADERS, "HttpHeaderInfo2",
            ATTR_HTTP_HEADER_NAMES, ATTR_HTTP_HEADER_VALUES            
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "", "", "", "Http Header Names", "Http Header Values"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "", "", "",
            "A comma separated list of the names of any extra Http Headers to add", 
            "A comma separated list of the values of any extra Http Headers to add"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "javax.swing.JLabel", "javax.swing.JLabel", "javax.swing.JLabel",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", 
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES"
        });
        // The second label starts as the prefix and suffix joined with no header list between
        // them. The two header fields accept ALL_CHARS.
        setRequiredAttributesComponentValue(p_className, new Object[]
        {
            "<html>If you want to add any extra Http Headers that are not configured internally, "
                + "then please add them here.<br/></html>",
            LBL_USED_HEADERS_PRE + LBL_USED_HEADERS_POST,
            "<html>You must specify the same number of header names and values, "
                + "these will be configured after the standard<br/>ones so this can be used to override those.<br/> <br/></html>",
            "ALL_CHARS", 
            "ALL_CHARS"
        });
        setRequiredAttributesDefaultValues(p_className, new String[]
        {
            "", "", "", "", ""
        });
        setRequiredAttributesManadatory(p_className, new boolean[] { false, false, false, false, false });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null, null, null, Property.class, Property.class });
        setRequiredAttributesListener(p_className, new boolean[] { false, false, false, false, false });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName, p_tabName, p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[]
        {
            -1, -1, -1, -1, -1
        });
        setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, DIALOG_HANDLER, DIALOG_HANDLER, DIALOG_HANDLER, DIALOG_HANDLER });
        setRequiredAttributesUsage(p_className, new int[]
        {
            17,
            17,
            17,
            7, 7
        });
    }

    private static void addCustomActionAttributes(String p_className, String p_tabName)
    {
        // Builds the Http Method combo values from every UxpHttpClient.EHttpMethod constant, in
        // enum order. getIRISAction later converts the saved value with EHttpMethod.valueOf, so
        // the stored text must be an exact constant name.
        StringBuilder httpMethodValues = new StringBuilder();
        for (UxpHttpClient.EHttpMethod method : UxpHttpClient.EHttpMethod.values())
        {
            EntityUtility.addEnumToListValue(httpMethodValues, method);
        }

        // Both custom-action fields are mandatory. isAttributeApplicable shows them only when the
        // action is Custom. The method combo is a listener.
        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_RESOURCE_NAME, ATTR_HTTP_METHOD
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Resource Name", "Http Method"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "The resource name for the custom action, e.g.: 'new'. This will be added to the resource path depending on the options specified.", 
            "The HTTP method to send the message with"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
            "javax.swing.JComboBox"
        });
        setRequiredAttributesComponentValue(p_className, new Object[]
        {
            "ALL_CHARS",
            httpMethodValues.toString()
        });
        setRequiredAttributesDefaultValues(p_className, new String[] { "", "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { true, true });
        setRequiredAttributesEntityDependence(p_className, new Class[] { Property.class, null });
        setRequiredAttributesListener(p_className, new boolean[] { false, true });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, -1  });
        setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, DIALOG_HANDLER });
        setRequiredAttributesUsage(p_className, new int[] { 7, 7 });
    }

    /**
     * Adds a Request URL legend, then the four URL-shaping checkboxes and the Filter, Top, Order
     * By and Skip fields. Each of the eight-entry arrays below must keep this order.
     * getFilterToApply appends Top, Order By and Skip to the filter text as $top, $orderby and
     * $skip clauses.
     */
    private static void addRequestURLAttributes(String p_className, String p_tabName)
    {
        GenericAttributeNode.addAttributeLegend(p_className, ATTR_REQUEST_URL_LEGEND, "Request URL", p_tabName,
            5);

        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_INCLUDE_AS_FUNC, ATTR_INCLUDE_KEY_AS_PARAM, ATTR_INCLUDE_IN_URL, ATTR_INCLUDE_KEY_AS_QUERY,
            ATTR_FILTER, ATTR_TOP, ATTR_ORDER_BY, ATTR_SKIP
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Include as Function", "Include Key as Parameter", "Include Resource Name In URL", "Include Key as Query",
            "Filter String", "Top", "Order By", "Skip"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Do you want to include the resource as a function? e.g. .../verAccount()/new",
            "Do you want to include the key as a parameter in the function? e.g. .../verAccount('1234')",
            "Do you want to include the resource name in the URL? e.g. .../verAccount/new",
            "Do you want to include the key as part of a query string? e.g. .../verAccount?$key=1234",
            "An optional filter string to apply to the request URL",
            "The $top System Query Option identifies a subset of the Entries in the Collection of Entries. This subset is formed by selecting only the first N items of the set, where N is a positive integer specified by this query option.",
            "The $orderby System Query Option specifies an expression for determining what values are used to order the collection of Entries identified by the Resource Path section of the URI.",
            "The $skip System Query Option identifies a subset of the Entries in the Collection of Entries. That subset is defined by seeking N Entries into the Collection and selecting only the remaining Entries (starting with Entry N+1)."
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.util.FocusCheckbox",
            "com.acquire.util.FocusCheckbox",
            "com.acquire.util.FocusCheckbox",
            "com.acquire.util.FocusCheckbox",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES"
        });
        setRequiredAttributesComponentValue(p_className, new Object[]
        {
            "",
            "",
            "",
            "",
            "ALL_CHARS",
            "0123456789",
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789",
            "0123456789"
        });
        setRequiredAttributesDefaultValues(p_className, new String[] { "", "", "", "", "", "", "", "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { false, false, false, false, false, false, false, false });
        setRequiredAttributesEntityDependence(p_className, new Class[]
        {
            null, null, null, null, Property.class, null, null, null
        });
        setRequiredAttributesListener(p_className, new boolean[] { false, false, false, false, false, false, false, false });
        setRequiredAttributesTab(p_className, new String[]
        {
            p_tabName, p_tabName, p_tabName, p_tabName, p_tabName, p_tabName, p_tabName, p_tabName
        });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[]
        {
            -1,
            1,
            -1,
            1,
            -1,
            -1,
            -1,
            -1
        });
        setRequiredGenericDialogHandler(p_className, new String[]
        {
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER,
            DIALOG_HANDLER
        });
        setRequiredAttributesUsage(p_className, new int[] { 7, 7, 7, 
            7, 7, 7, 7, 7 });
    }

    private static void addRequestDataAttributes(String p_className, String p_tabName)
    {
        // Include Request Data is a listener checkbox. It feeds only custom actions, through
        // getIRISAction, and hasRequestBody. Pre-built actions decide from their own
        // includeDataInRequest flag.
        GenericAttributeNode.addAttributeLegend(p_className, ATTR_REQUEST_DATA_LEGEND, "Request Data", p_tabName,
            2);

        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_INCLUDE_REQUEST, ATTR_CATEGORY_TERM
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Include Request Data", "Category Term"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Do you want to send data in your request?",
            "The term to send in the category meta details - this represents the type of the entity you are changing"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.util.FocusCheckbox",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES"
        });
        setRequiredAttributesComponentValue(p_className, new Object[] { "", "" });
        setRequiredAttributesDefaultValues(p_className, new String[] { "", "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { false, false });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null, Property.class });
        setRequiredAttributesListener(p_className, new boolean[] { true, false });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, -1 });   
        setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, DIALOG_HANDLER });
        setRequiredAttributesUsage(p_className, new int[] { 7, 7 });
    }

    private static void addETagRequestAttributes(String p_className, String p_tabName)
    {
        // Registers the Send ETag checkbox. It then calls addETagLocationAttributes to add the
        // location and data item pair with the Request postfix.
        GenericAttributeNode.addAttributeLegend(p_className, ATTR_REQUEST_ETAG_LEGEND, "ETag Request", p_tabName, 3);

        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_SEND_ETAG
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Send ETag Value"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Do you want to send the value of the saved ETag (if ones is found) as an If-Match header in the request?"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.util.FocusCheckbox",
        });
        setRequiredAttributesComponentValue(p_className, new Object[] { "" });
        setRequiredAttributesDefaultValues(p_className, new String[] { "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { false });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null });
        setRequiredAttributesListener(p_className, new boolean[] { true });
        setRequiredAttributesTab(p_className, new String[] { p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1 });
        setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER });
        setRequiredAttributesUsage(p_className, new int[] { 7 });

        addETagLocationAttributes(true, p_className, p_tabName);
    }

    /**
     * Shared by the request and response sides. The postfix turns the same two fields into
     * ETagLocationRequest/ETagDataItemRequest or ETagLocationResponse/ETagDataItemResponse, and
     * only the help wording differs. The location defaults to Auto, which uses the user's session.
     * evaluate reads the data item only when DataStore is chosen.
     */
    private static void addETagLocationAttributes(boolean p_isRequest, String p_className, String p_tabName)
    {
        String postfix = p_isRequest ? ETAG_REQUEST_POSTFIX : ETAG_RESPONSE_POSTFIX;
        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_ETAG_LOCATION_PREFIX + postfix,
            ATTR_ETAG_DATA_ITEM_PREFIX + postfix
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "ETag Location",
            "ETag Data Item"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Where do you want to " + (p_isRequest ? "read the value of the saved ETag from?" : 
                "save the value of the ETag to?"), 
            "The name of the data item " + (p_isRequest ? "the ETag has been saved to" : 
                "to save the ETag to")
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "javax.swing.JComboBox",
            "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser"
        });
        // Combo entries are written as value^label and separated by '|', so the stored values are
        // exactly AUTO and DATA_STORE. evaluate and isAttributeApplicable compare against those
        // values.
        setRequiredAttributesComponentValue(p_className, new Object[]
        {
            AUTO + "^Automatically use the Users Session" + "|" + DATA_STORE + "^Use a Specific Data Item",
            "Data Item|-1|true|false|com.acquire.intelligentforms.entities.Property$Text"
        });
        setRequiredAttributesDefaultValues(p_className, new String[] { AUTO, "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { true, true });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null, Property.class });
        setRequiredAttributesListener(p_className, new boolean[] { true, false });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, -1 });
        setRequiredGenericDialogHandler(p_className, new String[] { DIALOG_HANDLER, DIALOG_HANDLER });
        setRequiredAttributesUsage(p_className, new int[] { 7, 7 });
    }

    private static void addETagResponseAttributes(String p_className, String p_tabName) 
    {
        // Follows the request-side pattern with Store and Remove checkboxes. The location fields
        // appear when the action either stores or removes an ETag.
        GenericAttributeNode.addAttributeLegend(p_className, ATTR_RESPONSE_ETAG_LEGEND, "ETag Response", p_tabName,
            4);

        setRequiredAttributesNames(p_className, new String[]
        {
            ATTR_STORE_ETAG,
            ATTR_REMOVE_ETAG
        });
        setRequiredAttributesLabel(p_className, new String[]
        {
            "Store ETag Value",
            "Remove ETag Value"
        });
        setRequiredAttributesHelpText(p_className, new String[]
        {
            "Do you want to save the value of the ETag http header in the session? This is saved against the resource path.",
            "Do you want to remove the ETag value from the session?"
        });
        setRequiredAttributesComponentType(p_className, new String[]
        {
            "com.acquire.util.FocusCheckbox",
            "com.acquire.util.FocusCheckbox",
        });
        setRequiredAttributesComponentValue(p_className, new Object[] { "", "" });
        setRequiredAttributesDefaultValues(p_className, new String[] { "", "" });
        setRequiredAttributesManadatory(p_className, new boolean[] { false, false });
        setRequiredAttributesEntityDependence(p_className, new Class[] { null, null });
        setRequiredAttributesListener(p_className, new boolean[] { true, true });
        setRequiredAttributesTab(p_className, new String[] { p_tabName, p_tabName });
        setRequiredAttributesDisplayOnNewLine(p_className, new int[] { -1, 1 });
        setRequiredGenericDialogHandler(p_className, new String[]
        {
            DIALOG_HANDLER,
            DIALOG_HANDLER
        });
        setRequiredAttributesUsage(p_className, new int[] { 7, 7 });

        addETagLocationAttributes(false, p_className, p_tabName);
    }

    /**
     * Adds the attributes that control how the response is processed
     */
    public static void addResponseAttributes(String p_className, String p_tabName, String p_dialogHandler)
    {
        // The Result Data Group receives error instances and the OverallResult item. evaluate
        // accepts a comma-separated list with one group per call, or a single group that collects
        // the errors of every call.
        addRequiredAttribute(p_className, ATTR_RESULT_DATA_GROUP, "Result Data Group",
            "The data group to populate with an overall result and any errors returned from IRIS",
            "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
            "Data Group|-1|true|true|com.acquire.intelligentforms.entities.PropertyGroup", false,
                new Class<?>[] { PropertyGroup.class }, p_tabName, false, p_dialogHandler, "");

        addRequiredAttribute(p_className, ATTR_PROCESS_METADATA, "Process Metadata", "Do you want to process the metadata that has been received?",
            "com.acquire.util.FocusCheckbox", "", false, null, p_tabName, true, p_dialogHandler, "");

        /**
         * Add some attributes to control how and if we should map errors to DI
         */
        addRequiredAttribute(p_className, ATTR_MAP_ERRORS_TO_DI, "Map Errors to DI",
                "Do you want to map any errors onto the associated data item ErrorMessage() attribute value",
                "com.acquire.util.FocusCheckbox", "", false,
                null, p_tabName, true, p_dialogHandler, "");
        addRequiredAttribute(p_className, ATTR_MAP_ERRORS_TO_DI_WARNING,
                "<html><b>Please note that if you map errors to DI you will be required to reset their value explicitly between two consecutive calls.</b></html>",
                "", "javax.swing.JLabel", "", false,
                null, p_tabName, false, p_dialogHandler, "");

        addRequiredAttribute(p_className, ATTR_STORE_COUNT_VALUE, "Store Count Value",
                "Should the inline count value be stored when processing the response",
                "com.acquire.util.FocusCheckbox", "", false, null, p_tabName, true,
                p_dialogHandler, "");
        // Count Location follows the Auto/DataStore pattern. getCountLocation returns the Count
        // Data Item only when the location is not Auto.
        addRequiredAttribute(p_className, ATTR_COUNT_LOCATION, "Count Location",
                "Where do you want to save the value of Count?",
                "javax.swing.JComboBox", AUTO + "^Automatically use the generated count data item" + "|" + DATA_STORE + "^Use a Specific Data Item", false,
                null, p_tabName, true, p_dialogHandler, AUTO);
        // Registered as mandatory, but isAttributeApplicable shows it only when Store Count Value
        // is a true string.
        addRequiredAttribute(p_className, ATTR_COUNT_DATA_ITEM, "Count Data Item",
                "The data item where the number of returned entries in a feed should be stored",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Item|" + (-1) + "|true|true|com.acquire.intelligentforms.entities.Property", true,
                new Class<?>[] { Property.class }, p_tabName, false, p_dialogHandler, "");
    }

    /**
     * This will setup the rule with its required attributes
     */
    public InvokeIRISRule(ContextObject p_context)
    {
        // After the DataSetRule setup, hands the context to ODataMetaAttributes, which adds its
        // meta attributes when it judges them needed.
        super(p_context);

        //add the odata meta attributes
        ODataMetaAttributes.addODataMetaAttributesIfRequired(p_context);
    }

    /**
     * Returns the global/shared formatter for IRIS
     */
    protected IRISFormatter getIRISFormatter()
    {
        // Returns the class-wide formatter that getIRISSerialiser applies to every serialiser.
        // Subclasses can override this to supply a different formatter.
        return IRIS_DATA_FORMATTER;
    }

    /**
     * Returns the configured serialiser for IRIS
     */
    protected IRISSerialiser getIRISSerialiser(FormSession p_formSession, ODataSource p_oDataSource) throws RuleException
    {
        // Chooses by the source's ODataEngine attribute. "IRIS with JSON" creates a new JSON
        // serialiser for each call. "Custom" loads the class named by ODataCustomEngineClass after
        // substitution. Any other value, including null, falls back to the shared XML instance.
        IRISSerialiser serialiser = null;
        Object oDataEngineName = p_oDataSource.getAttribute("ODataEngine");

        if ("IRIS with JSON".equals(oDataEngineName))
        {
            serialiser = new JSONIRISSerialiser();
        }
        else if ("Custom".equals(oDataEngineName))
        {
            String customClassName = checkForSubstitution((String) p_oDataSource.getAttribute("ODataCustomEngineClass"), p_formSession, false);
            String loadError = "";

            // loadClass may return null, and a class that does not implement IRISSerialiser is
            // skipped. Both cases reach the null check below with an empty loadError.
            Class<?> customEngineClass = EntityUtility.loadClass(getContext(), customClassName);
            if (customEngineClass != null && IRISSerialiser.class.isAssignableFrom(customEngineClass))
            {
                try
                {
                    // Needs an accessible no-argument constructor. Instantiation and access
                    // failures are recorded as the message rather than thrown, so one
                    // RuleException reports them.
                    serialiser = (IRISSerialiser) customEngineClass.newInstance();
                }
                catch (InstantiationException | IllegalAccessException ex)
                {
                    loadError = ex.getMessage();
                }
            }

            if (serialiser == null)
            {
                // The message uses the source's own label for the custom class attribute, the
                // resolved class name and any load message. A class that was not found ends in "-
                // " with nothing after it.
                String logMessage = "Unable to load " + p_oDataSource.getAttributeLabel(p_oDataSource.getAttributeIndex("ODataCustomEngineClass")) + ": '" + customClassName + "' - " + loadError;
                throw new RuleException(this, logMessage);
            }
        }
        else
        {
            // default to XML
            serialiser = IRIS_SERIALISER;
        }

        // Runs in every branch, so each call sets the formatter again on the shared XML serialiser
        // as well.
        serialiser.setDataFormatter(getIRISFormatter());

        return serialiser;
    }

    /**
     * Carries one call's arguments onto a pool thread. The constructor takes a connection on the
     * submitting thread by calling getIRISConnection with runningAsync true. call() runs
     * invokeIRIS, releases thread access and the connection lease in finally, and packs the
     * outcome into an IRISInvokeTaskResult before dropping all its references.
     */
    static class AsyncIRISInvokerTask implements Callable<IRISInvokeTaskResult>, IDebuggable
    {
        private FormSession m_formSession;
        private boolean m_hasRunToSuccessfulCompletion = false;
        private Throwable m_lastException = null;
        private ODataSource m_source;
        private InvokeIRISRule m_rule;
        private IndexList m_httpRequestHeaders;
        private IRISSerialiser m_irisSerialiser;
        private IRISAction m_irisAction;
        private String m_categoryTerm;
        private String m_resourcePath;
        private String m_filterString;
        private String m_targetDataGroupName;
        private String m_eTagRequestDataItem;
        private String m_eTagResponseDataItem; 
        private String m_resultDataGroupName;
        private boolean m_mapErrorsToDI;
        private int m_socketTimeout;
        private IRISConnection m_irisConnection;
        
        /**
         * Propagates whatever getIRISConnection throws, such as the RuleException for a pool that
         * returns no connection. evaluate then leaves its loop, and any tasks already submitted in
         * earlier iterations keep running.
         */
        AsyncIRISInvokerTask(FormSession p_formSession, ODataSource p_source, InvokeIRISRule p_rule,
            IndexList p_httpRequestHeaders, IRISSerialiser p_irisSerialiser, IRISAction p_irisAction, String p_categoryTerm, String p_resourcePath, 
            String p_filterString, String p_targetDataGroupName, String p_eTagRequestDataItem, String p_eTagResponseDataItem, 
            String p_resultDataGroupName, boolean p_mapErrorsToDI, int p_socketTimeout) throws Exception
        {
            m_formSession = p_formSession;
            m_source = p_source;
            m_rule = p_rule;
            m_httpRequestHeaders = p_httpRequestHeaders;
            m_irisSerialiser = p_irisSerialiser;
            m_irisAction = p_irisAction;
            m_categoryTerm = p_categoryTerm;
            m_resourcePath = p_resourcePath;
            m_filterString = p_filterString;
            m_targetDataGroupName = p_targetDataGroupName;
            m_eTagRequestDataItem = p_eTagRequestDataItem;
            m_eTagResponseDataItem = p_eTagResponseDataItem;
            m_resultDataGroupName = p_resultDataGroupName;
            m_mapErrorsToDI = p_mapErrorsToDI;
            m_socketTimeout = p_socketTimeout;
            m_irisConnection = p_rule.getIRISConnection(m_formSession, m_source, true);
        }

        /** Returns the connection used by this task */
        IRISConnection getIRISConnection() { return m_irisConnection; }

        @Override
        public IRISInvokeTaskResult call()
        {
            m_hasRunToSuccessfulCompletion = false;
            // evaluate switches the session to multi-thread access before submitting tasks. This
            // per-thread setup must be paired with clearAfterThreadAccess, which the finally block
            // guarantees.
            m_formSession.setupForThreadAccess();
            IRISConnection.IRISResult result = null;
            try
            {
                // Reads the Synchronise Response attribute on the pool thread and applies it to
                // this task's connection before the call.
                m_irisConnection.setSyncOnResponse(m_rule.getAttributeOrDefaultValueAsBoolean(ATTR_SYNC_RESP));
                result = m_irisConnection.invokeIRIS(m_formSession, m_source, m_rule,
                        m_httpRequestHeaders, m_irisSerialiser, m_irisAction, m_categoryTerm,
                        m_resourcePath, m_filterString, m_targetDataGroupName,
                        m_eTagRequestDataItem, m_eTagResponseDataItem, m_resultDataGroupName, m_mapErrorsToDI, m_socketTimeout);
                // Set only when invokeIRIS returns normally. Any Throwable is kept instead of
                // propagating, so the future completes normally and evaluate learns of failures
                // from the result object.
                m_hasRunToSuccessfulCompletion = true;
            }
            catch (Throwable ex)
            {
                // Keep the problem so that it can be reported
                m_lastException = ex;
            }
            finally
            {
                m_formSession.clearAfterThreadAccess();
                // expireLease runs whether the call succeeded or failed, so a pooled connection is
                // always handed back.
                if (m_irisConnection != null) { m_irisConnection.expireLease(); }
            }

            // A missing IRISResult, as after an exception, reports result 0 and null errors, which
            // drives evaluate's ANDed overall result to 0. The description is built before clear()
            // because addDetails needs the action and resource path.
            IRISInvokeTaskResult invokeResult = new IRISInvokeTaskResult(getDetails(DebugLevel.LOW), m_targetDataGroupName,
                    result != null ? result.getResult() : 0, result != null ? result.getErrors() : null,
                            m_hasRunToSuccessfulCompletion, m_lastException);

            // Clear up our resources so that they can be garbage collected if needed
            clear();

            return invokeResult;
        }

        public boolean ranToSuccessfulCompletion()
        {
            return m_hasRunToSuccessfulCompletion;
        }

        public Throwable getLastException()
        {
            return m_lastException;
        }

        public String getDetails()
        {
            return IDebuggable.Default.getDetails(this);
        }

        public String getDetails(DebugLevel p_debugLevel)
        {
            return IDebuggable.Default.getDetails(this, p_debugLevel);
        }

        /**
         * Appends the action text and resource path only while m_source is still set. After
         * clear(), the details contain only what DetailFormatter writes.
         */
        public StringBuilder addDetails(StringBuilder p_stringBuilder, DebugLevel p_debugLevel)
        {
            DetailFormatter.toString(this, p_debugLevel, p_stringBuilder);
            if (m_source != null)
            {
                p_stringBuilder.append(" - Invoking IRIS ").append(m_irisAction.displayText()).append(" for ").append(m_resourcePath);
            }
            return p_stringBuilder;
        }

        /**
         * Drops the session, rule, connection and every argument so that a finished task holds
         * none of them. The success flag and timeout are kept. call() must not run again
         * afterwards, because it dereferences m_formSession.
         */
        void clear()
        {
            m_formSession = null;
            m_source = null;
            m_rule = null;
            m_irisConnection = null;
            m_lastException = null;
            m_httpRequestHeaders = null;
            m_irisSerialiser = null;
            m_irisAction = null;
            m_categoryTerm = null;
            m_resourcePath = null;
            m_filterString = null;
            m_targetDataGroupName = null;
            m_eTagRequestDataItem = null;
            m_eTagResponseDataItem = null;
            m_resultDataGroupName = null;
        }
    }

    /**
     * Immutable outcome passed from a pool thread back to evaluate. It holds a description for
     * logging, the target group name that tags its errors, the 0/1 result, the errors list, a
     * success flag and the caught Throwable.
     */
    static class IRISInvokeTaskResult
    {
        private final String m_description;
        private final String m_targetDataGroupName;
        private final int m_result;
        private final List<IRISErrorsMvGroup> m_errors;
        private final boolean m_hasRunToSuccessfulCompletion;
        private final Throwable m_lastException;

        public IRISInvokeTaskResult(String p_description, String p_targetDataGroupName, int p_result, List<IRISErrorsMvGroup> p_errors,
            boolean p_hasRunToSuccessfulCompletion, Throwable p_lastException)
        {
            m_description = p_description;
            m_targetDataGroupName = p_targetDataGroupName;
            m_result = p_result;
            m_errors = p_errors;
            m_hasRunToSuccessfulCompletion = p_hasRunToSuccessfulCompletion;
            m_lastException = p_lastException;
        }

        /**
         * @return the description
         */
        public String getDescription() {return m_description;}
        /**
         * @return the targetDataGroupName
         */
        public String getTargetDataGroupName() {return m_targetDataGroupName;}
        /**
         * @return the result
         */
        public int getResult() {return m_result;}
        /**
         * @return the errors
         */
        public List<IRISErrorsMvGroup> getErrors() {return m_errors;}

        public boolean ranToSuccessfulCompletion()
        {
            return m_hasRunToSuccessfulCompletion;
        }

        public Throwable getLastException()
        {
            return m_lastException;
        }
    }

    /**
     * A FutureTask that also carries its task's connection and description. evaluate attaches both
     * after submission, so the result loop can still reach the connection when get() throws, for
     * example on a timeout, and switch off response parsing.
     */
    static class IRISFutureTask<T> extends FutureTask<T> implements RunnableFuture<T>
    {
        private IRISConnection m_irisConnection;
        private String m_description;

        public IRISFutureTask(Callable<T> p_callable)
        {
            super(p_callable);
        }

        public IRISFutureTask(Runnable p_runnable, T p_result)
        {
            super(p_runnable, p_result);
        }

        IRISConnection getIRISConnection()
        {
            return m_irisConnection;
        }

        void setIRISConnection(IRISConnection p_irisConnection)
        {
            m_irisConnection = p_irisConnection;
        }

        /**
         * @return the description
         */
        String getDescription() {return m_description;}

        /**
         * @param p_description the description to set
         */
        void setDescription(String p_description) {m_description = p_description;}

        /**
         * Called from the result loop's finally for every future, whether or not get() succeeded,
         * so the future no longer references the connection.
         */
        void clear()
        {
            m_irisConnection = null;
            m_description = null;
        }
    }

    static class IRISThreadPoolService extends ExecutorCompletionService<IRISInvokeTaskResult> implements 
        CompletionService<IRISInvokeTaskResult>, IObjectRequiresClosure
    {
        final ThreadPoolExecutor m_threadPoolExecutor;

        /**
         * Takes an IRISThreadPoolExecutor, whose newTaskFor override makes every submit through
         * this service return an IRISFutureTask. evaluate creates a new service for each
         * evaluation but reads results from the returned futures directly.
         */
        public IRISThreadPoolService(IRISThreadPoolExecutor p_executor)
        {
            super(p_executor);
            m_threadPoolExecutor = p_executor;
        }

        public void close(ContextObject p_context)
        {
            // Closing the service shuts down the shared executor itself with shutdownNow, not just
            // this service's tasks.
            m_threadPoolExecutor.shutdownNow();
        }
    }

    /**
     * Overrides newTaskFor so that every submit, including those routed through
     * ExecutorCompletionService, produces an IRISFutureTask. evaluate relies on this to attach a
     * connection to each future. Its close interrupts running workers through shutdownNow.
     */
    static class IRISThreadPoolExecutor extends ThreadPoolExecutor implements IObjectRequiresClosure
    {
        public IRISThreadPoolExecutor(int p_corePoolSize, int p_maximumPoolSize, long p_keepAliveTime, TimeUnit p_unit, 
            BlockingQueue<Runnable> p_workQueue, ThreadFactory p_threadFactory)
        {
            super(p_corePoolSize, p_maximumPoolSize, p_keepAliveTime, p_unit, p_workQueue, p_threadFactory);
        }

        @Override
        protected <T> RunnableFuture<T> newTaskFor(Callable<T> p_callable)
        {
            return new IRISFutureTask<T>(p_callable);
        }
        
        @Override
        protected <T> RunnableFuture<T> newTaskFor(Runnable p_runnable, T p_value)
        {
            return new IRISFutureTask<T>(p_runnable, p_value);
        }

        public void close(ContextObject p_context)
        {
            super.shutdownNow();
        }
    }

    protected IRISThreadPoolExecutor getIRISThreadPoolExecutor(FormSession p_formSession)
    {
        // Creates the executor lazily, once per form context, and stores it as an internal closure
        // variable, so every session of that context submits to the same pool. Sizes and
        // keep-alive come from runtime parameters and fall back to 10, 50 and 300000 ms. Worker
        // threads come from a CustomDefaultThreadFactory.
        FormContext formContext = p_formSession.getFormContext();
        IRISThreadPoolExecutor pool = (IRISThreadPoolExecutor) formContext.getInternalClosureVariable(IRIS_THREAD_POOL_VAR_NAME);
        if (pool == null)
        {
            pool = new IRISThreadPoolExecutor(
                ConvertUtility.convertToInt(formContext.getRunTimeParameters().getParameter(INIT_PARAM_IRIS_THREAD_POOL_CORE_SIZE), DEFAULT_IRIS_THREAD_POOL_CORE_SIZE), 
                ConvertUtility.convertToInt(formContext.getRunTimeParameters().getParameter(INIT_PARAM_IRIS_THREAD_POOL_MAX_SIZE), DEFAULT_IRIS_THREAD_POOL_MAX_SIZE), 
                ConvertUtility.convertToLong(formContext.getRunTimeParameters().getParameter(INIT_PARAM_IRIS_THREAD_POOL_KEEP_ALIVE), DEFAULT_IRIS_THREAD_POOL_KEEP_ALIVE), 
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new CustomDefaultThreadFactory("eCIRISRule"));
            formContext.setInternalClosureVariable(IRIS_THREAD_POOL_VAR_NAME, pool);
        }

        return pool;
    }

    /**
     * Decides from IRIS_POOL_CONNECTIONS whether to pool and where to keep the pool, then returns
     * a connection initialised for this rule and source. With no parameter, async calls use a pool
     * kept on the session and synchronous calls reuse one session variable. For example, with
     * source "Acc" and ALL_ON_CONTEXT, every call draws from "IRISConnectionPoolAcc" on the form
     * context.
     */
    protected IRISConnection getIRISConnection(FormSession p_formSession, ODataSource p_irisSource, boolean p_runningAsync) throws Exception
    {
        IRISConnection dataConnection = null;

        //do we use pool connection
        boolean useConnectionPool = p_runningAsync; //default value, use pool if running async
        boolean storeConnectionPoolOnContext = false; //default -> session
        String poolConnections = p_formSession.getFormContext().getRunTimeParameters().getParameter(INIT_PARAM_IRIS_POOL_CONNECTIONS);
        // An empty value, or one matching none of the branches below, leaves the defaults in
        // place.
        if (StringUtils.isNotEmpty(poolConnections))
        {
            if (ConvertUtility.isTrueString(poolConnections))
            {
                useConnectionPool= true;
            }
            else if (ConvertUtility.isFalseString(poolConnections))
            {
                useConnectionPool= false;
            }
            else if (IRIS_POOL_CONNECTIONS_ASYNC_ON_CONTEXT.equals(poolConnections))
            {
                useConnectionPool= p_runningAsync;
                storeConnectionPoolOnContext = true;
            }
            else if (IRIS_POOL_CONNECTIONS_ASYNC_ON_SESSION.equals(poolConnections))
            {
                useConnectionPool= p_runningAsync;
                storeConnectionPoolOnContext = false;
            }
            else if (IRIS_POOL_CONNECTIONS_ALL_ON_CONTEXT.equals(poolConnections))
            {
                useConnectionPool = true;
                storeConnectionPoolOnContext = true;
            }
            else if (IRIS_POOL_CONNECTIONS_ALL_ON_SESSION.equals(poolConnections))
            {
                useConnectionPool = true;
                storeConnectionPoolOnContext = false;
            }
        }

        // Pooled and plain connections are stored under different names. For source "Acc" these
        // are "IRISConnectionPoolAcc" and "IRISConnectionAcc", so a lookup never finds a pool
        // manager where a connection is expected.
        String connectionName = "IRISConnection" + (useConnectionPool ? "Pool" : "") + p_irisSource.getName();
        
        // Only a pool kept on the form context is flagged as used across sessions. Pool managers
        // and new connections alike receive this flag.
        boolean usedAcrossSessions = storeConnectionPoolOnContext; 
        if (useConnectionPool)
        {
            IRISConnection.IRISConnectionPoolManager connPool = null;
            if (storeConnectionPoolOnContext)
            {
                //we need to try to get the connection pool from the closure variable first
                connPool = (IRISConnection.IRISConnectionPoolManager) p_formSession.getFormContext().getInternalClosureVariable(connectionName);
                if (connPool == null)
                {
                    //create
                    connPool = new IRISConnection.IRISConnectionPoolManager(p_formSession.getFormContext(), p_irisSource, null, usedAcrossSessions);
                    p_formSession.getFormContext().setInternalClosureVariable(connectionName, connPool);
                }
            }
            else
            {
                // A session-scoped pool manager is kept as a non-serialisable system variable. A
                // plain connection is kept in an ordinary session variable instead.
                connPool = (IRISConnection.IRISConnectionPoolManager) p_formSession.getSystemVariable(connectionName);
                if (connPool == null)
                {
                    // Create a new connection pool manager
                    connPool = new IRISConnection.IRISConnectionPoolManager(p_formSession.getFormContext(), p_irisSource, null, usedAcrossSessions);
                    p_formSession.setNonSerializableSystemVariable(connectionName, connPool);
                }
            }
            // A null from the pool stops the rule with a RuleException rather than continuing
            // without a connection.
            dataConnection = (IRISConnection)connPool.getConnectionFromPool();
            if (dataConnection == null)
            {
                // Whoops we should have got the connection but we didn't, might have timed out, bomb out
                // with a general exception to close down the transaction
                throw new RuleException(this, "Could not retrieve a connection from pool, you should reconfigure pool parameters - you can try increasing the number of connection, or the default time out");
            }
        }
        else if (p_runningAsync)
        {
            //whereas we should run with an async thread we need to create a new connection
            dataConnection = new IRISConnection(usedAcrossSessions);
        }
        else
        {
            // Get the data connection from the session, put it in the session if it does not already exit!
            dataConnection = (IRISConnection)p_formSession.getVariable(connectionName);
            // A plain synchronous connection is created once per session and source, then reused
            // by later evaluations.
            if (dataConnection == null)
            {
                dataConnection = new IRISConnection(usedAcrossSessions);
                p_formSession.setVariable(connectionName, dataConnection);
            }
        }

        // Check that the dataConnection is initialised correctly
        dataConnection.initialise(this, p_irisSource);

        return dataConnection;
    }

    // <editor-fold defaultstate="collapsed" desc="List ToDataItemValue Processor">
    public static class ListToDataItemValueProcessor implements IDataGroupProcessor
    {
        /**
         * Expands an iterable data store name into the full name of each instance and appends the
         * names to the caller's list in iteration order. With the flag set, each name is wrapped
         * in "$$" and "$", the form that getFilterToApply recognises.
         */
        public static void getListOfProcessedDataGroups(FormSession p_formSession, String p_dataItemName, 
            List<String> p_dataGroups, boolean p_addDollarDollar) throws Exception
        {
            DataUtility.iterateOverAllInstancesDataGroup(p_formSession, p_dataItemName, 
                new Object[] { p_dataGroups, p_addDollarDollar }, new ListToDataItemValueProcessor(), true, null, null, false);
        }

        public boolean processDataGroupInstance(FormSession p_formSession, String p_fullName, Object[] p_paramValues) throws Exception
        {
            // p_paramValues must be the two-element array built above: the target list first, then
            // the Boolean flag.
            List<String> allValues = (List<String>) p_paramValues[0];
            boolean addDollarDollar = (Boolean) p_paramValues[1];

            if (addDollarDollar)
            {
                // A full name N becomes "$$" + N + "$".
                p_fullName = "$$" + p_fullName + "$";
            }

            allValues.add(p_fullName);

            return true;
        }
    }
    // </editor-fold>

    /**
     * Entry point - will call the HttpClient and use it to invoke the Web Service we are
     * calling. Will handle the processing of the data and the response
     */
    public int evaluate(FormSession p_formSession)
        throws Exception
    {
        // Get the configured iris source
        String irisSourceName = (String) getAttribute(ATTR_IRIS_SOURCE);
        // The source attribute names an ODataSource entity in the context. A missing or mistyped
        // name stops the rule before anything else is read.
        ODataSource irisSource = (ODataSource) getContext().getEntity(irisSourceName, ODataSource.class);
        if (irisSource == null)
        {
            throw new RuleException(this,
                "Unable to find " + getLabelForAttribute(ATTR_IRIS_SOURCE) + " - value '" + irisSourceName + "'");
        }

        // Get the service endpoint
        String irisURIAttrValue = (String) irisSource.getAttribute("ServiceRootUri");
        // The root URI is resolved here only so the rule fails early when it substitutes to empty.
        // This method makes no further use of it.
        String baseURI = GenericAttributeNode.checkForSubstitution(irisURIAttrValue, p_formSession, false);
        if (StringUtils.isEmpty(baseURI))
        {
            throw new RuleException(this,
                "Unable to resolve value for " + irisSource.getLabelForAttribute("ServiceRootUri") + " - value '" + irisURIAttrValue + "'");
        }

        String resourceName = GenericAttributeNode.checkForSubstitution((String) getAttribute(ATTR_RESOURCE_NAME), p_formSession, false);
        // A Custom action is built on the fly from the attributes, using this substituted resource
        // name. Any other stored value goes through valueOf, and an unknown value gives null and
        // the RuleException below.
        IRISAction irisAction = getIRISAction(resourceName);
        if (irisAction == null)
        {
            throw new RuleException(this, "Unable to resolve the IRIS action to invoke.");
        }
        // A body is sent only when the HTTP method can carry an entity and the action asks for
        // data. Among the pre-built actions only LIST allows async, and custom actions are built
        // with allowAsync false. runAsync is therefore true only for LIST with Run Async ticked.
        boolean sendRequestData = irisAction.getHttpMethod().includeEntity() && irisAction.includeDataInRequest();
        boolean runAsync = irisAction.allowAsync() && getAttributeOrDefaultValueAsBoolean(null, ATTR_RUN_ASYNC);

        // Get the data groups where necessary an array should be returned (it is likely that
        // we will invoke the Web service once
        List<String> targetDataGroupList = StringUtils.splitList((String)getAttribute(ATTR_TARGET_DATA_GROUP), ",", true);
        // A single iterable name is replaced by the full name of each instance, so the instance
        // count sets the number of calls. A group with three instances, for example, gives three
        // calls. Several comma-separated names are used as they stand.
        if (targetDataGroupList != null && targetDataGroupList.size() == 1)
        {
            // We might have only one data group name and it is for an index that can be iterated...
            String targetDGName = targetDataGroupList.get(0);
            if (DataUtility.canDataStoreNameBeIterated(targetDGName))
            {
                // Re-initialise the list so that we can build a list of all the DGs that
                // should be iterated over - this will define our number of services calls we need to do
                targetDataGroupList.clear();
                ListToDataItemValueProcessor.getListOfProcessedDataGroups(p_formSession, targetDGName, targetDataGroupList, false);
            }
        }
        // Every other per-call list must reach this size. Single entries are repeated below, and
        // the resource path count is checked against it before any call is made.
        int numberOfServiceCalls = targetDataGroupList.size();

        // Get the data group we should return any response information in
        List<String> resultDataGroupList = StringUtils.splitList((String)getAttribute(ATTR_RESULT_DATA_GROUP), ",", true);
        // An empty result group list is treated the same as having none.
        if (resultDataGroupList != null && resultDataGroupList.isEmpty())
        {
            resultDataGroupList = null;
        }

        boolean mapErrorsToDI = getAttributeOrDefaultValueAsBoolean(ATTR_MAP_ERRORS_TO_DI);
        
        // Get the resource path to the service to invoke this might need pre-processing if it is
        // part of an array!
        String resourcePathAttrs = (String) getAttribute(ATTR_RESOURCE_PATH);
        String resourcePaths = GenericAttributeNode.checkForSubstitution(resourcePathAttrs, p_formSession, false);
        if (StringUtils.isEmpty(resourcePaths))
        {
            throw new RuleException(this,
                "Unable to resolve value for " + getLabelForAttribute(ATTR_RESOURCE_PATH) + " - value '" + resourcePathAttrs + "'");
        }
        // For example, three target groups with the single path "verAccount" give the path three
        // times. Two paths for three groups are left as they are and fail the size check further
        // down.
        List<String> resourcePathList = StringUtils.splitList(resourcePaths, ",", true);
        if (numberOfServiceCalls > 1 && (resourcePathList != null && resourcePathList.size() == 1))
        {
            // We might need to repeat the task against the same resource path several times, so diplicate the path
            String resourcePath = resourcePathList.get(0);
            for (int i = 1; i < numberOfServiceCalls; i++)
            {
                resourcePathList.add(resourcePath);
            }
        }

        List<String> eTagRequestDataItemList = null;
        List<String> categoryTermList = null;
        if (sendRequestData)
        {
            // If we need to send the request data we need a category term (because we will probably send some data)
            String categoryTerms = GenericAttributeNode.checkForSubstitution((String)getAttribute(ATTR_CATEGORY_TERM), p_formSession, false);
            // Category terms are read only when data is sent. Otherwise the list stays null and
            // each call receives a null term.
            categoryTermList = StringUtils.splitList(categoryTerms, ",", true);
            if (numberOfServiceCalls > 1 && categoryTermList != null && categoryTermList.size() == 1)
            {
                // We might need to repeat the task against the same category term several times, so diplicate the term
                String categoryTerm = categoryTermList.get(0);
                for (int i = 1; i < numberOfServiceCalls; i++)
                {
                    categoryTermList.add(categoryTerm);
                }
            }
        }

        // Read the data items holding the ETag when it is kept in a specific data item
        if (irisAction.sendETag() && DATA_STORE.equals(getAttributeOrDefaultValue(ATTR_ETAG_LOCATION_REQUEST)))
        {
            // With any location other than DataStore the list stays null, and every call receives
            // a null request ETag data item.
            String eTagRequestDataItems = GenericAttributeNode.checkForSubstitution((String)getAttribute(ATTR_ETAG_DATA_ITEM_REQUEST), p_formSession, false);
            eTagRequestDataItemList = StringUtils.splitList(eTagRequestDataItems, ",", true);
            if (numberOfServiceCalls > 1 && eTagRequestDataItemList != null && eTagRequestDataItemList.size() == 1)
            {
                // We might need to repeat the task against the same ETag data item several times, so diplicate the data item
                String eTagDataItem = eTagRequestDataItemList.get(0);
                for (int i = 1; i < numberOfServiceCalls; i++)
                {
                    eTagRequestDataItemList.add(eTagDataItem);
                }
            }
        }

        boolean useFilter = irisAction.allowFilter();
        List<String> filterStringList = null;
        if (useFilter)
        {
            // getFilterToApply already expands or repeats the filter strings to the call count. An
            // empty or null result turns filtering off, so every call receives a null filter.
            filterStringList = getFilterToApply(p_formSession, numberOfServiceCalls);
            if (filterStringList == null || filterStringList.isEmpty())
            {
                useFilter = false;
            }
        }

        String ruleSocketTimeout = GenericAttributeNode.checkForSubstitution((String)getAttribute(ATTR_SOCKET_TIMEOUT), p_formSession, false);
        // The rule's value wins when it resolves to non-empty text; otherwise the source's
        // SocketTimeout is used. If the chosen text does not convert to an int, 60000 ms applies.
        // For example, a blank rule value and a source value of "30000" give 30000.
        int socketTimeout = ConvertUtility.convertToInt(
            StringUtils.isNotEmpty(ruleSocketTimeout) ? ruleSocketTimeout : GenericAttributeNode.checkForSubstitution((String)irisSource.getAttribute(ATTR_SOCKET_TIMEOUT), p_formSession, false), 60000); // default 1 min

        // now we need to get the http headers to apply
        IndexList httpRequestHeaders = null;
        List<String> httpHeaderNames = new ArrayList<>();
        List<String> httpHeaderValues = new ArrayList<>();

        // The source's headers are collected first and the rule's after them, into the same two
        // lists. Names and values are paired by position across the combined lists.
        addHttpHeadersToList(irisSource, httpHeaderNames, httpHeaderValues);
        addHttpHeadersToList(this, httpHeaderNames, httpHeaderValues);

        if (httpHeaderNames != null && httpHeaderValues != null)
        {
            // We need to check that the number of names matches the number of values...
            if (httpHeaderNames.size() == httpHeaderValues.size())
            {
                for (int i = 0; i < httpHeaderNames.size(); i++)
                {
                    String headerName = GenericAttributeNode.checkForSubstitution(httpHeaderNames.get(i), p_formSession, false);
                    if (StringUtils.isNotEmpty(headerName))
                    {
                        // Only add this header if it has a name!
                        String headerValue = GenericAttributeNode.checkForSubstitution(httpHeaderValues.get(i), p_formSession, false);
                        if (httpRequestHeaders == null)
                        {
                            // This use-case is quite rare but we need to make sure that we don't add something if there is nothing to add!
                            httpRequestHeaders = new IndexList();
                        }
                        httpRequestHeaders.add(headerName, headerValue);
                    }
                }
            }
            else if (p_formSession.getDebugLevel() >= 2)
            {
                p_formSession.outputDebugMessage("Unable to process extra Http Headers, please specify the same number of names and values",
                    2);
            }
        }

        List<String> eTagResponseDataItemList = null;
        // Follows the request ETag pattern: the data item list is read only for a DataStore
        // location, and a single item is repeated to the call count.
        if ((irisAction.storeETag() || irisAction.removeETag()) && DATA_STORE.equals(getAttributeOrDefaultValue(ATTR_ETAG_LOCATION_RESPONSE)))
        {
            String eTagResponseDataItems = GenericAttributeNode.checkForSubstitution((String)getAttribute(ATTR_ETAG_DATA_ITEM_RESPONSE), p_formSession, false);
            eTagResponseDataItemList = StringUtils.splitList(eTagResponseDataItems, ",", true);
            if (numberOfServiceCalls > 1 && eTagResponseDataItemList != null && eTagResponseDataItemList.size() == 1)
            {
                // We might need to repeat the task against the same ETag data item several times, so diplicate the data item
                String eTagDataItem = eTagResponseDataItemList.get(0);
                for (int i = 1; i < numberOfServiceCalls; i++)
                {
                    eTagResponseDataItemList.add(eTagDataItem);
                }
            }
        }

        // Starts at 1 and is ANDed with each call's 0/1 result, so a single call returning 0 makes
        // the overall result 0.
        int overallResult = 1;

        // Attempt to ensure that we are not trying to execute the rule with a mix of configured arrays
        // that we can be used to decipher how many iterations there should be
        if (numberOfServiceCalls == resourcePathList.size())
        {
            // One serialiser is chosen per evaluation and shared by every call, synchronous or
            // async. The enclosing size check covers only the resource paths, and the other lists
            // depend on being repeated to the call count.
            IRISSerialiser irisSerialiser = getIRISSerialiser(p_formSession, irisSource);

            // If we are asking for a filter make sure that we actually have it...
            if (!useFilter || (useFilter && numberOfServiceCalls == filterStringList.size()))
            {
                // Make a decision on whether or not we should be handling errors in the response as
                // part of the call. If we only have one service call we could set the data group directly.
                // If it is an array we need to make sure the size of the result data group is the same
                // as the number of calls we are going to make!
                boolean mapResultsInResponse =
                    (numberOfServiceCalls == 1 || (resultDataGroupList != null && resultDataGroupList.size() == numberOfServiceCalls));

                // mapResultsInResponse is true for a single call, or when there is one result
                // group per call so each call i writes to result group i. Otherwise, for example 3
                // calls and 1 result group, the errors from all calls are written together into
                // that group after the loop. Keys compare by list content, so two calls with equal
                // error lists share one entry and the later target group name replaces the earlier
                // one.
                Map<List<IRISErrorsMvGroup>, String> responseErrorsToSave = new LinkedHashMap<List<IRISErrorsMvGroup>, String>();

                if (runAsync)
                {
                    // Set before any task is created and reset in the finally below, even when
                    // building or awaiting tasks throws. Each task also calls setupForThreadAccess
                    // on its own thread.
                    p_formSession.setMultiThreadAccess(true, this, false);
                }
                try
                {
                    if (runAsync)
                    {
                        // Now we may be trying to call the service asynchronously, create a thread service
                        // to handle running this
                        IRISThreadPoolService threadPoolService = new IRISThreadPoolService(getIRISThreadPoolExecutor(p_formSession));
                        // The thread timeout is the wait in milliseconds for each future, and 0 or
                        // an unconvertible value means get() waits without limit. The futures are
                        // awaited one by one, so three calls with a 5000 ms timeout can wait up to
                        // 15000 ms in total.
                        long threadTimeout = ConvertUtility.convertToLong(getAttributeOrDefaultValue(ATTR_THREAD_TIMEOUT), 0L);

                        List<IRISFutureTask<IRISInvokeTaskResult>> threadResults = new ArrayList<IRISFutureTask<IRISInvokeTaskResult>>();

                        // Now create some executable tasks for helping us run the ASYNC IRIS web services
                        for (int i = 0; i < numberOfServiceCalls; i++)
                        {
                            // Each task takes element i of every per-call list. Result group i is
                            // passed only when every call has its own result group. Otherwise null
                            // is passed, so errors come back in the result and are written after
                            // the loop.
                            AsyncIRISInvokerTask task = new AsyncIRISInvokerTask(p_formSession, irisSource, this,
                                httpRequestHeaders, irisSerialiser, irisAction, 
                                categoryTermList != null ? categoryTermList.get(i) : null, resourcePathList.get(i),
                                useFilter ? filterStringList.get(i) : null, targetDataGroupList.get(i),
                                eTagRequestDataItemList != null ? eTagRequestDataItemList.get(i) : null, 
                                eTagResponseDataItemList != null ? eTagResponseDataItemList.get(i) : null,
                                (resultDataGroupList != null && mapResultsInResponse) ? resultDataGroupList.get(i) : null,
                                mapErrorsToDI, socketTimeout);

                            // Pick off the connection as we will need it to set some parameters
                            IRISConnection irisConnection =  task.getIRISConnection();
                            // The description is captured now, before the task can run and clear
                            // itself, so it stays available for logging after the task has
                            // finished.
                            String taskDescription = task.getDetails(IDebuggable.DebugLevel.LOW);

                            if (p_formSession.getDebugLevel() >= 4)
                            {
                                StringBuilder errorMsg = new StringBuilder("IRIS Thread: '");
                                errorMsg.append(taskDescription);
                                errorMsg.append("' started");
                                outputDebugMessage(p_formSession, errorMsg.toString(), 4);
                            }

                            // Let the connection know if it should try to process errors or not...
                            irisConnection.setProcessErrorsInResponse(mapResultsInResponse);

                            // Create task
                            Future<IRISInvokeTaskResult> taskResult = threadPoolService.submit(task);
                            // ExecutorCompletionService builds its tasks through the executor's
                            // newTaskFor, so submit hands back IRISFutureTask instances.
                            // Only those are tracked, and the result loop reads each of them.
                            if (taskResult instanceof IRISFutureTask)
                            {
                                 // In this class we don't know that it is the right IRISFutureTask so we will check
                                ((IRISFutureTask<IRISInvokeTaskResult>)taskResult).setIRISConnection(irisConnection);
                                ((IRISFutureTask<IRISInvokeTaskResult>)taskResult).setDescription(taskDescription);
                                threadResults.add((IRISFutureTask<IRISInvokeTaskResult>)taskResult);
                            }
                        }

                        // Now see how many threads have returned successfully
                        int numThreadsCompletedSuccessfully = 0;
                        // Only the first failure is kept for rethrowing. Later failures are only
                        // written to the debug output.
                        Throwable exceptionFromThread = null;
                        IRISInvokeTaskResult invokeResult = null;
                        // Futures are read in the order they were submitted, each waiting at most
                        // the thread timeout, so errors are collected in submission order. The
                        // connection and description were attached on this thread before the
                        // loop, so they are visible here.
                        for (int i = 0; i < threadResults.size(); i++)
                        {
                            Future<IRISInvokeTaskResult> result = null;
                            try
                            {
                                result = threadResults.get(i);
                                invokeResult = null;
                                if (threadTimeout > 0)
                                {
                                    invokeResult = result.get(threadTimeout, TimeUnit.MILLISECONDS);
                                }
                                else
                                {
                                    invokeResult = result.get();
                                }
                                if (invokeResult != null)
                                {
                                    // Would have thought it worth combining the results by ANDing them as we need
                                    // all services to have been invoked successfully to be overall successful!
                                    overallResult &= invokeResult.getResult();
                                    if (invokeResult.getErrors() != null)
                                    {
                                        responseErrorsToSave.put(invokeResult.getErrors(), invokeResult.getTargetDataGroupName());
                                    }

                                    if (invokeResult.ranToSuccessfulCompletion())
                                    {
                                        numThreadsCompletedSuccessfully++;
                                    }
                                    else
                                    {
                                        // A task that caught its own exception still returns
                                        // normally. Its failure is therefore recorded here from
                                        // the result object, not in the catch below.
                                        Throwable lastException = invokeResult.getLastException();
                                        if (exceptionFromThread == null && lastException != null)
                                        {
                                            // We do not want to obliterate previous exceptions
                                            exceptionFromThread = lastException;
                                        }
                                        if (p_formSession.getDebugLevel() >= 2)
                                        {
                                            StringBuilder errorMsg = new StringBuilder("Invoke IRIS Thread: '");
                                            errorMsg.append(invokeResult.getDescription()).append("' failed to complete!");
                                            if (lastException != null)
                                            {
                                                errorMsg.append(" Error: ");
                                                errorMsg.append(lastException.getMessage());
                                            }
                                            outputDebugMessage(p_formSession, errorMsg.toString(), 2);
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // Reached when get() throws, for example on a timeout or an
                                // interruption. The task may still be running, so its connection
                                // is told not to parse the response rather than being released
                                // here; the task's own finally expires the lease. Such a call does
                                // not change overallResult.
                                String taskDescription = "";
                                if (result instanceof IRISFutureTask)
                                {
                                    IRISConnection irisConnection = ((IRISFutureTask<IRISInvokeTaskResult>)result).getIRISConnection();
                                    if (irisConnection != null)
                                    {
                                        // Wow, don't expect to return the results, even though we may want to get hold
                                        // of any header information etc...
                                        irisConnection.setParseResponse(false);
                                    }
                                    taskDescription = ((IRISFutureTask<IRISInvokeTaskResult>)result).getDescription();
                                }
                                if (p_formSession.getDebugLevel() >= 2)
                                {
                                    StringBuilder errorMsg = new StringBuilder("Web Service Thread");
                                    if (StringUtils.isNotEmpty(taskDescription))
                                    {
                                        errorMsg.append(": '").append(taskDescription).append("'");
                                    }
                                    errorMsg.append(" failed to complete! ");
                                    String exMsg = ex.getMessage();
                                    if (exMsg != null)
                                    {
                                        errorMsg.append(exMsg);
                                    }
                                    else
                                    {
                                        errorMsg.append(ex.getClass().getName());
                                    }
                                    // Got a problem with this thread
                                    outputDebugMessage(p_formSession, errorMsg.toString(), 2);
                                }
                                if (exceptionFromThread == null)
                                {
                                    // A timeout is wrapped with the wait used and the task
                                    // description, for example "Timeout after: 5000 millis, for
                                    // <description>". Other exceptions are kept unchanged here and
                                    // are wrapped later by handleException.
                                    if (ex instanceof TimeoutException)
                                    {
                                        exceptionFromThread = 
                                            new RuleException(this, ex, "Timeout after: " + threadTimeout + " millis, for " + taskDescription, "-1");
                                    }
                                    else
                                    {
                                        exceptionFromThread = ex;
                                    }
                                }
                            }
                            finally
                            {
                                // Runs for every future, whether or not get() succeeded, so none
                                // keeps its connection after the loop.
                                if (result instanceof IRISFutureTask)
                                {
                                    ((IRISFutureTask<IRISInvokeTaskResult>)result).clear();
                                }
                            }
                        }
                        if (p_formSession.getDebugLevel() >= 4)
                        {
                            // We have finished processing the results
                            p_formSession.outputDebugMessage(numThreadsCompletedSuccessfully + " threads returned successfully.", 4);
                        }

                        // Thrown only after every future has been read, so all results are
                        // collected first. Because the throw leaves the method, errors gathered
                        // for the shared result data group are not written in that case.
                        if (exceptionFromThread != null)
                        {
                            Exception exToThrow = handleException(this, exceptionFromThread);
                            if (exToThrow != null)
                            {
                                // An exception has been thrown in the thread so now we need to handle it
                                throw exToThrow;
                            }
                        }
                    }
                    else
                    {
                        // Simply iterate over the list of data groups and process them sequentially...
                        // Pick off the connection to invoke the IRIS web service
                        IRISConnection irisConn = getIRISConnection(p_formSession, irisSource, false);
                        // The sequential path uses one connection for every call, taken from the
                        // session or a pool according to IRIS_POOL_CONNECTIONS, and the finally
                        // always expires its lease. A call that throws stops the remaining calls
                        // and skips the result-group mapping below.
                        try
                        {
                            for (int i = 0; i < numberOfServiceCalls; i++)
                            {
                                // Each call's errors are keyed by their list and tagged with this
                                // call's target group. They are written after the loop when
                                // results are not mapped per call.
                                String targetDGName = targetDataGroupList.get(i);
                                IRISConnection.IRISResult result = irisConn.invokeIRIS(p_formSession, irisSource, this,
                                    httpRequestHeaders, irisSerialiser, irisAction,
                                    categoryTermList != null ? categoryTermList.get(i) : null,
                                    resourcePathList.get(i), useFilter ? filterStringList.get(i) : null,
                                    targetDGName, 
                                    eTagRequestDataItemList != null ? eTagRequestDataItemList.get(i) : null, 
                                    eTagResponseDataItemList != null ? eTagResponseDataItemList.get(i) : null,
                                    (resultDataGroupList != null && mapResultsInResponse) ? resultDataGroupList.get(i) : null,
                                    mapErrorsToDI, socketTimeout);

                                // Would have thought it worth combining the results by ANDing them as we need
                                // all services to have been invoked successfully to be overall successful!
                                overallResult &= result.getResult();
                                if (result.getErrors() != null)
                                {
                                    responseErrorsToSave.put(result.getErrors(), targetDGName);
                                }
                            }
                        }
                        finally
                        {
                            if (irisConn != null)
                            {
                                irisConn.expireLease();
                            }
                        }
                    }

                    // Runs for both paths when results were not mapped per call. The first result
                    // group name then receives every collected error list and the overall result.
                    if (!mapResultsInResponse && resultDataGroupList != null)
                    {
                        // Of we need to save the result against a particular data group!
                        String resultDGName = resultDataGroupList.get(0);
                        if (StringUtils.isNotEmpty(resultDGName))
                        {
                            // The name must resolve to a PropertyGroup entity in the form context.
                            // If it does not, nothing is written and no error is raised.
                            PropertyGroup resultDG = (PropertyGroup)p_formSession.getFormContext().getEntity(resultDGName, PropertyGroup.class);
                            if (resultDG != null)
                            {
                                // Again there would have only been one call in this case so there is only
                                // one result to save (hence above ANDing of boolean values)
                                if (!responseErrorsToSave.isEmpty())
                                {
                                    // mapErrorsToDataStore returns the next instance number to
                                    // use. Successive error lists therefore fill consecutive
                                    // instances of the result group, starting at 1, in the map's
                                    // insertion order.
                                    int errorsDGInstance = 1;
                                    Iterator<Map.Entry<List<IRISErrorsMvGroup>, String>> errorIter = responseErrorsToSave.entrySet().iterator();
                                    while (errorIter.hasNext())
                                    {
                                        Map.Entry<List<IRISErrorsMvGroup>, String> entry = errorIter.next();
                                        errorsDGInstance =
                                            IRISConnection.mapErrorsToDataStore(p_formSession, irisSerialiser, entry.getKey(), resultDGName, 
                                                resultDG, errorsDGInstance, entry.getValue(), null, mapErrorsToDI);
                                    }
                                }

                                // Also try and set the overall result data item on the result data group
                                Property resultDI = (Property) resultDG.getChildWithName(OVERALL_RESULT_DI_NAME, Property.class);
                                // OverallResult is set only when the result group declares such a
                                // child item. The value written is String.valueOf(overallResult),
                                // for example "1" when every call returned 1.
                                if (resultDI != null)
                                {
                                    p_formSession.getSessionDictionary().setPropertyValue(resultDGName + "." + OVERALL_RESULT_DI_NAME,
                                        String.valueOf(overallResult));
                                }
                            }
                        }
                    }
                }
                finally
                {
                    if (runAsync)
                    {
                        p_formSession.setMultiThreadAccess(false, this, false);
                    }
                }
            }
        }
        else
        {
            // Raised when the resource path list, after any single-entry repetition, does not hold
            // one entry per target group. Two target groups with three resource paths is one such
            // case.
            throw new RuleException(this, "The number of " + getLabelForAttribute(ATTR_TARGET_DATA_GROUP) + " does not match the number of " +
                getLabelForAttribute(ATTR_RESOURCE_PATH));
        }

        return overallResult;
    }

    /**
     * Appends the node's comma-split header names and values to the shared lists. Values are read
     * only when names are non-empty, so a node with values but no names adds nothing. Substitution
     * is left to evaluate, which applies it to each header separately.
     */
    protected void addHttpHeadersToList(GenericAttributeNode p_nodeWithAttrs, List<String> p_httpHeaderNames, List<String> p_httpHeaderValues)
    {
        String headerNames = (String)p_nodeWithAttrs.getAttribute(ATTR_HTTP_HEADER_NAMES);
        if (StringUtils.isNotEmpty(headerNames))
        {
            String headerValues = (String)p_nodeWithAttrs.getAttribute(ATTR_HTTP_HEADER_VALUES);

            StringUtils.splitInto(headerNames, ",", true, p_httpHeaderNames);
            StringUtils.splitInto(headerValues, ",", true, p_httpHeaderValues);
        }
    }

    /**
     * Joins the Filter attribute with the $top, $orderby and $skip clauses, splits the text on
     * commas outside quotes and parentheses, and sizes the list to the call count. For example,
     * Filter "Name eq 'a,b'" with Top "10" gives "Name eq 'a,b'&$top=10" as one entry. For three
     * calls that entry is repeated three times.
     */
    public List<String> getFilterToApply(FormSession p_formSession, int p_numberOfServiceCalls) throws Exception
    {
        StringBuilder filterAttrBuilder = new StringBuilder();

        String filter = (String) getAttribute(ATTR_FILTER);

        // The Filter text is used without substitution here. The top, orderby and skip values are
        // substituted in addFilterClauseForAttribute.
        if (filter != null)
        {
            filterAttrBuilder.append(filter);
        }

        filterAttrBuilder = addFilterClauseForAttribute(ATTR_TOP, "top", filterAttrBuilder, p_formSession);
        filterAttrBuilder = addFilterClauseForAttribute(ATTR_ORDER_BY, "orderby", filterAttrBuilder, p_formSession);
        filterAttrBuilder = addFilterClauseForAttribute(ATTR_SKIP, "skip", filterAttrBuilder, p_formSession);

        String filterAttrValue = filterAttrBuilder.toString();

        String filterValueReplaced = replaceCommaWithToken(filterAttrValue);
        List<String> filterStringList = StringUtils.splitList(filterValueReplaced, ",", true);
        filterStringList = replaceTokenWithComma(filterStringList);

        if (p_numberOfServiceCalls > 1 && (filterStringList != null && filterStringList.size() == 1))
        {
            // Can probably be part of an array from which we can iterate over
            String filterString = filterStringList.get(0);
            // A single entry of the form $$name$ that names an iterable store is expanded to one
            // $$instance$ entry per instance, in the same way as target groups. The expanded count
            // is not matched to the call count here; evaluate compares the two.
            if (filterString.startsWith("$$") && filterString.endsWith("$") && DataUtility.canDataStoreNameBeIterated(filterString))
            {
                // This works in the same way as TargetDataGroups do - i.e. an array to be iterated over resolving against each instance!
                filterStringList.clear();
                // Strips the leading "$$" and the trailing "$", so "$$Accounts$" becomes
                // "Accounts" before iteration.
                filterString = filterString.substring(2, filterString.length() - 1);
                ListToDataItemValueProcessor.getListOfProcessedDataGroups(p_formSession, filterString, filterStringList, true);
            }
            else
            {
                // We might need to repeat the task with the same filter value several times, so diplicate the filter value
                String filterStringValue = filterStringList.get(0);
                for (int i = 1; i < p_numberOfServiceCalls; i++)
                {
                    filterStringList.add(filterStringValue);
                }
            }
        }

        return filterStringList;
    }

    /**
     * Appends "$name=value" when the substituted attribute is not blank, with "&" in front if the
     * builder already holds non-blank text. It returns the same builder it was given. For example,
     * an empty builder with Top "10" gives "$top=10", and Order By "Name" then makes it
     * "$top=10&$orderby=Name".
     */
    public StringBuilder addFilterClauseForAttribute(String p_attributeName, String p_attributeFilterName,
            StringBuilder p_filterAttrValue, FormSession p_formSession)
    {
        String attribute = (String) getAttribute(p_attributeName);
        String attributeValue = GenericAttributeNode.checkForSubstitution(attribute, p_formSession, true);

        if (StringUtils.isNotBlank(attributeValue))
        {
            if (StringUtils.isNotBlank(p_filterAttrValue))
            {
                p_filterAttrValue.append("&");
            }

            p_filterAttrValue.append('$').append(p_attributeFilterName).append('=').append(attributeValue);
        }
        return p_filterAttrValue;
    }

    public IRISAction getIRISAction(String p_resourceName)
    {
        // For Custom, builds a new IRISAction on every call from the dialog attributes. The method
        // comes from HttpMethod, allowAsync is always false, allowFilter is always true, and the
        // upper-case name is derived from the given resource name. Any other stored value returns
        // the matching pre-built action or null.
        String irisAction = (String)getAttribute(ATTR_ACTION);
        if (IRIS_ACTION_CUSTOM.equals(irisAction))
        {
            return new IRISAction(p_resourceName, UxpHttpClient.EHttpMethod.valueOf((String)getAttribute(ATTR_HTTP_METHOD)),
                getAttributeOrDefaultValueAsBoolean(ATTR_INCLUDE_REQUEST), false,
                getAttributeOrDefaultValueAsBoolean(ATTR_INCLUDE_IN_URL),
                getAttributeOrDefaultValueAsBoolean(ATTR_INCLUDE_AS_FUNC),
                getAttributeOrDefaultValueAsBoolean(ATTR_INCLUDE_KEY_AS_PARAM),
                getAttributeOrDefaultValueAsBoolean(ATTR_INCLUDE_KEY_AS_QUERY), true,
                getAttributeOrDefaultValueAsBoolean(ATTR_STORE_ETAG), getAttributeOrDefaultValueAsBoolean(ATTR_SEND_ETAG),
                getAttributeOrDefaultValueAsBoolean(ATTR_REMOVE_ETAG));
        }
        return IRISAction.valueOf(irisAction);
    }

    /**
     * Returns the exception to throw rather than throwing it. A RuleException is returned as it
     * is, anything else is wrapped with its message and "-1", and a null input gives null, which
     * callers treat as nothing to throw.
     */
    public static Exception handleException(Rule p_rule, Throwable p_exception)
    {
        if (p_exception instanceof RuleException)
        {
            // Can just throw this
            return (RuleException)p_exception;
        }

        // Wrap any other exception in a RuleException
        if (p_exception != null)
        {
            return new RuleException(p_rule, p_exception, p_exception.getMessage(), "-1");
        }

        return null;
    }

    /**
     * Decides whether an attribute applies to the configured IRIS action
     * 
     * @param p_parentNode The node that is the parent of this class. This could be null
     */
    @Override
    public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode)
    {
        // Retrieve the action value, this is usually from the existing values in the dialog or the GUI itself
        String attrActionValue = (String)getAttribute(p_attrValues, ATTR_ACTION);
        // isCustom is read from the dialog values in p_attrValues. irisAction, whose flags drive
        // most branches below, is resolved by getIRISAction from the rule's stored attributes.
        String resourceName = (String)getAttribute(ATTR_RESOURCE_NAME);
        IRISAction irisAction = getIRISAction(resourceName);
        boolean isCustom = IRIS_ACTION_CUSTOM.equals(attrActionValue);
        boolean allowAsync = irisAction != null && irisAction.allowAsync();

        if (ATTR_RESOURCE_NAME.equals(p_attrName))
        {
            return isCustom;
        }
        else if (ATTR_RUN_ASYNC.equals(p_attrName))
        {
            // Only allow this to be asynchronous if the IRIS Action allows this
            return allowAsync;
        }
        else if ( ATTR_SYNC_RESP.equals(p_attrName) || ATTR_THREAD_TIMEOUT.equals(p_attrName))
        {
            // If we can't disable allow an asychronous call we need to disable this section
            if (!allowAsync)
            {
                return false;
            }
            // If we can and we want to run the service asynchronously, show this!
            boolean runAsync = ConvertUtility.convertToBoolean(getAttribute(p_attrValues, ATTR_RUN_ASYNC), false);
            if (!runAsync)
            {
                return false;
            }
        }
        else if (ATTR_FILTER.equals(p_attrName))
        {
            return irisAction != null && irisAction.allowFilter();
        }
        else if (ATTR_HTTP_METHOD.equals(p_attrName))
        {
            return isCustom;
        }
        else if (ATTR_INCLUDE_REQUEST.equals(p_attrName) || ATTR_CATEGORY_TERM.equals(p_attrName))
        {
            // We can send data in the request if the HTTP method it can have an entity
            UxpHttpClient.EHttpMethod httpMethod = irisAction != null ? irisAction.getHttpMethod() : null;
            // Include Request Data is offered when the action's method can carry an entity.
            // Category Term is offered when the action includes data in the request.
            boolean canSendData = httpMethod != null && httpMethod.includeEntity();
            if (ATTR_INCLUDE_REQUEST.equals(p_attrName))
            {
                return canSendData;
            }
            else if (ATTR_CATEGORY_TERM.equals(p_attrName))
            {
                // Check if we need to ask for this
                return irisAction != null && irisAction.includeDataInRequest();
            }
        }
        else if (ATTR_INCLUDE_IN_URL.equals(p_attrName) ||
            ATTR_INCLUDE_AS_FUNC.equals(p_attrName) ||
            ATTR_INCLUDE_KEY_AS_PARAM.equals(p_attrName) ||
            ATTR_INCLUDE_KEY_AS_QUERY.equals(p_attrName) ||
            ATTR_SEND_ETAG.equals(p_attrName) ||
            ATTR_STORE_ETAG.equals(p_attrName) ||
            ATTR_REMOVE_ETAG.equals(p_attrName))
        {
            // These URL and ETag flags are editable only for custom actions, because the pre-built
            // actions fix them in their constants.
            return isCustom;
        }
        else if (ATTR_ETAG_LOCATION_REQUEST.equals(p_attrName))
        {
            // Only show where we want to read the eTag from if we are sending it
            return irisAction != null && irisAction.sendETag();
        }
        else if (ATTR_ETAG_DATA_ITEM_REQUEST.equals(p_attrName))
        {
            // Only get the data item name if we are asking for it...
            return irisAction != null && irisAction.sendETag() && DATA_STORE.equals(getAttribute(p_attrValues, ATTR_ETAG_LOCATION_REQUEST));
        }
        else if (ATTR_ETAG_LOCATION_RESPONSE.equals(p_attrName))
        {
            return irisAction != null && (irisAction.storeETag() || irisAction.removeETag());
        }
        else if (ATTR_ETAG_DATA_ITEM_RESPONSE.equals(p_attrName))
        {
            // Only get the data item name if we are asking for it...
            return irisAction != null && (irisAction.storeETag() || irisAction.removeETag()) && 
                DATA_STORE.equals(getAttribute(p_attrValues, ATTR_ETAG_LOCATION_RESPONSE));
        }
        else if (ATTR_COUNT_DATA_ITEM.equals(p_attrName))
        {
            // Shown only when Store Count Value is a true string, read from the stored attributes
            // rather than the dialog values.
            return ConvertUtility.isTrueString((String)getAttribute(ATTR_STORE_COUNT_VALUE));
        }
        return super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
    }

    /**
     * Returns a description of the rule's action, resource path and source
     */
    public String getDisplayString()
    {
        // For example, action GET with path "verAccount" and source "Main" gives "Invoking IRIS
        // action get for verAccount from source Main". For a custom action, displayText is the
        // custom resource name.
        StringBuilder detail = new StringBuilder("Invoking IRIS");
        String irisActionAttr = (String)getAttribute(ATTR_ACTION);
        boolean isCustom = IRIS_ACTION_CUSTOM.equals(irisActionAttr);
        String resourceName = (String)getAttribute(ATTR_RESOURCE_NAME);
        IRISAction irisAction = getIRISAction(resourceName);
        if (irisAction != null)
        {
            detail.append(" action ").append(irisAction.displayText()).append(" for ");
        }
        else if (isCustom)
        {
            detail.append(" with custom action ");
        }
        detail.append(getAttribute(ATTR_RESOURCE_PATH));
        detail.append(" from source ").append(getAttribute(ATTR_IRIS_SOURCE));
        return detail.toString();
    }

    /**
     * This overridden as we have responses that can return errors
     */
    @Override
    public boolean supportsErrorCode()
    {
        return true;
    }

    public boolean hasRequestBody()
    {
        // True only when Include Request Data is exactly "Y", whatever action is configured.
        return "Y".equals(getAttribute(ATTR_INCLUDE_REQUEST));
    }

    public boolean isDeleteOrCustomAction()
    {
        String irisAction = (String)getAttribute(ATTR_ACTION);
        // Compares the stored action case-insensitively with DELETE's resource name "delete", so
        // "DELETE" and "delete" both match. Custom must match exactly.
        return IRISAction.DELETE.displayText().equalsIgnoreCase(irisAction) || IRIS_ACTION_CUSTOM.equals(irisAction);
    }

    /**
     * This method replaces the commas inside parentheses or quotes with a token so that the filter is not split there
     */
    protected String replaceCommaWithToken(String p_inputString)
    {
        // Walks the text once, tracking single quotes, double quotes and parenthesis depth. A
        // comma inside any of them is written as the token *%COMMA%*, so the later split on ','
        // leaves it alone. For example, "f('a,b',X),Id eq 1" becomes
        // "f('a*%COMMA%*b'*%COMMA%*X),Id eq 1", which splits into two entries.
        if(p_inputString == null)
        {
            return p_inputString;
        }
        StringBuffer result = new StringBuffer();
        int parenthesisDepth = 0;
        boolean inQuote = false;
        boolean inDoubleQuote = false;
        for(int i = 0; i < p_inputString.length(); i++)
        {
            char current = p_inputString.charAt(i);
            if(current == ',')
            {
                if(parenthesisDepth > 0 || inQuote || inDoubleQuote)
                {
                    result.append("*%COMMA%*");
                }
                else
                {
                    result.append(current);
                }
            }
            else
            {
                // Each quote character toggles its state even inside the other kind of quote.
                // Parentheses are counted only outside quotes, and a stray ')' never takes the
                // depth below zero.
                if(current == '\'')
                {
                    inQuote = !inQuote;
                }
                if(current == '"')
                {
                    inDoubleQuote = !inDoubleQuote;
                }
                if(current == '(' && !inQuote && !inDoubleQuote)
                {
                    parenthesisDepth++;
                }
                if(current == ')' && !inQuote && !inDoubleQuote && parenthesisDepth > 0)
                {
                    parenthesisDepth--;
                }
                result.append(current);
            }
        }
        return result.toString();
    }

    List<String> replaceTokenWithComma(List<String> p_inputString)
    {
        // A null list comes back as null, so getFilterToApply's later null checks still apply.
        if(p_inputString == null)
        {
            return p_inputString;
        }
        List<String> result = new ArrayList<String>();
        for(String currentString: p_inputString)
        {
            // replaceAll takes a regular expression, hence the escaped asterisks. The result is a
            // new list, which getFilterToApply may then extend.
            result.add(currentString.replaceAll("\\*%COMMA%\\*", ","));
        }
        return result;
    }

    /**
     * Returns "" unless Store Count Value is set. For any location other than Auto, including an
     * unset one, it returns the chosen data item. For Auto it places "count" beside the last
     * segment of the target group attribute: "Form.Accounts" gives "Form.count", and "Accounts"
     * gives "count".
     */
    public String getCountLocation()
    {
        if (ConvertUtility.convertToBoolean(getAttribute(ATTR_STORE_COUNT_VALUE), false))
        {
            if (!AUTO.equals(getAttribute(ATTR_COUNT_LOCATION)))
            {
                return (String)getAttribute(ATTR_COUNT_DATA_ITEM);
            }

            String resultDataGroup = (String)getAttribute(ATTR_TARGET_DATA_GROUP);
            if (StringUtils.isNotEmpty(resultDataGroup))
            {
                final int lastDotIndex = resultDataGroup.lastIndexOf('.');
                if (lastDotIndex > 0)
                {
                    return resultDataGroup.substring(0, lastDotIndex + 1) + "count";
                }
                else
                {
                    return "count";
                }
            }
        }
        return "";
    }

    @Override
    public void verifyAttributes(ContextObject p_context, List<String> p_errors, Map<Object, Object> p_verifyVariables)
    {
        // Only with Store Count Value and an Auto location does it look up the derived count path
        // in the project dictionary, adding an error when that path is missing. The superclass
        // checks always run afterwards.
        if (ConvertUtility.isTrueString((String)getAttribute(ATTR_STORE_COUNT_VALUE)) &&
            AUTO.equals(getAttribute(ATTR_COUNT_LOCATION)))
        {
            DataDictionary dictionary = ((FormContext)p_context).getProject().getDictionary();

            if (dictionary != null)
            {
                Object property = dictionary.getProperty(getCountLocation(), true);
                if (property == null)
                {
                    p_errors.add(getBaseErrorMessage(this, ATTR_COUNT_LOCATION) + " = '" + getAttribute(ATTR_COUNT_LOCATION) + 
                        "'. When using an automatic location for storing the IRIS count value, please ensure that the rule's " +
                            "Result Data Group has a 'count' data item sibling.");
                }
            }
        }

        super.verifyAttributes(p_context, p_errors, p_verifyVariables);
    }

    static
    {
        // Runs once when the class loads. It builds the IRIS Action combo list from the pre-built
        // actions plus the Custom entry, registers every attribute group for this class
        // identifier, sets the tab names, and finally creates the shared formatter and XML
        // serialiser.
        StringBuilder actionListValues = new StringBuilder();
        for (IRISAction action : IRISAction.values())
        {
            EntityUtility.addEnumToListValue(actionListValues, action);
        }
        // The separator is added only when at least one action was listed, so the Custom entry
        // joins the list with a single '|'.
        if (actionListValues.length() > 0)
        {
            actionListValues.append("|");
        }
        actionListValues.append(IRIS_ACTION_CUSTOM).append("^Custom Action");

        addRequiredAttribute(getClassIdentifier(), ATTR_IRIS_SOURCE, "OData Source", "The name of the OData Source to connect with",
            "com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser",
            "IRIS Source Chooser|2|true|false|com.fendenor.connect.integration.iris.rules.ODataSource",
            true,
            new Class[] { ODataSource.class }, "Details", false, DIALOG_HANDLER, "");
        addRequiredAttribute(getClassIdentifier(), ATTR_ACTION, "IRIS Action", "The action to perform, " +
            "to see the detail of what the pre-built actions do you can click on the rule icon to display " +
                "further fields",
            "javax.swing.JComboBox", actionListValues.toString(), true, null, "Details", true,
            DIALOG_HANDLER, "");
        // The async attributes are registered on the Details tab with usage 7, the same value most
        // other attributes in this class use.
        addAsyncAttributes(getClassIdentifier(), "Details", 7);
        addRequiredAttribute(getClassIdentifier(), ATTR_RESOURCE_PATH, "Resource Path",
            "The resource path, for example: 'verAccount'",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "ALL_CHARS", 
                true,
                new Class[] { Property.class }, "Details", false, DIALOG_HANDLER, "");
        addCustomActionAttributes(getClassIdentifier(), "Details");
        addRequiredAttribute(getClassIdentifier(), ATTR_TARGET_DATA_GROUP, "OData Model Data Group",
            "The data group to read data from for creating request data and then to populate with any response data from IRIS",
            "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
            "Data Group|-1|true|true|com.acquire.intelligentforms.entities.PropertyGroup",
                true,
            new Class[] { PropertyGroup.class }, "Details", false, DIALOG_HANDLER, "");
        addRequestURLAttributes(getClassIdentifier(), TAB_REQUEST);
        addRequestDataAttributes(getClassIdentifier(), TAB_REQUEST);
        addETagRequestAttributes(getClassIdentifier(), TAB_REQUEST);
        addETagResponseAttributes(getClassIdentifier(), TAB_RESPONSE);
        addResponseAttributes(getClassIdentifier(), TAB_RESPONSE, DIALOG_HANDLER);

        addRequiredAttribute(getClassIdentifier(), ATTR_SOCKET_TIMEOUT, "Specific Socket Timeout",
            "<html>If you need to specify a specific socket timeout to override the one on the OData Source you can do so here.<br>"
            + "This is the timeout in milliseconds for waiting for data to be returned from the source. "
            + "A timeout value of zero is interpreted as an infinite timeout.</html>",
            "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", 
            "NUMERIC", false, null, "Details", false, DIALOG_HANDLER, "");

        addHttpHeaderAttributes(getClassIdentifier(), TAB_HTTP_HEADERS);
        // These tab names must match the tab strings passed in the registrations above.
        setRequiredTabNames(getClassIdentifier(), new String[] { "Details", TAB_REQUEST, TAB_HTTP_HEADERS, TAB_RESPONSE, "Data Set", "Data Set Condition" });

        // Setup the IRIS Data Formatter
        IRIS_DATA_FORMATTER = new IRISFormatter(true);
        // Assigned after all attribute registration. getIRISSerialiser and getIRISFormatter read
        // these fields, so they are set only once class initialisation has finished.
        IRIS_SERIALISER = new XMLIRISSerialiser();
    }

    public static int getConnectorType(){
        return 0;
    } 
}
