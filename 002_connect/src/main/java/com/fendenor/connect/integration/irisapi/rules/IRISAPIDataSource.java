package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.swagger.SwaggerDataSource;

import java.util.Map;

/**
 * This class is the data source definition that is used for connectivity to IRIS API
 */
public class IRISAPIDataSource extends SwaggerDataSource {
    /**
     * Key under which the attributes, display name and help file below are registered.
     * getClassIdentifier returns it, and the definition uses it as the source name.
     */
    public static final String CLASSNAME = "IRISAPISource";

    public static final String ATTR_API_HOST = "APIHost";

    public static final String ATTR_API_BASE_PATH = "APIBasePath";

    public static final String ENGINE_TYPE_VALUE_IRISAPI_ENGINE = "IRIS API Engine";

    static {
        // Attributes read from the UI
        addAPIAttrs(CLASSNAME, "Connection", null);

        setClassDisplayName(CLASSNAME, "IRIS API Source");

        setHelpFile(CLASSNAME, "16_integration/Swagger/Swagger_Data_Source.htm");
    }

    /**
     * Add the API host and base path attributes.
     * 
     * @param p_className
     * @param p_tabName
     * @param p_dialogHandler
     */
    public static void addAPIAttrs(String p_className, String p_tabName, String p_dialogHandler) {
        // Both connection attributes are required and accept substitution values. getTargetURL
        // resolves each one at runtime and rejects an empty result.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_API_HOST, "API Host",
                "The host part of the target endpoint to invoke the API, including the scheme and port if the default port is not being used. ",
                "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "", true,
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_API_BASE_PATH, "API Base Path",
                "This will be joined with host to resolve to the endpoint to invoke the API",
                "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES", "", true,
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    /**
     * Constructor.
     */
    public IRISAPIDataSource(ContextObject p_context) {
        super(p_context);
        setIntegrationDefinition(new IRISAPIDefinition());
        setClassType(getClass());

        // Apply the changes only once. A second pass would no longer find "Swagger Engine" and
        // would insert another "IRIS API Engine" entry before "Custom".
        if (!getModifiedAttributes()) {
            modifyAttributes();
            setModifiedAttributes(true);
        }
    }

    @Override
    public void modifyAttributes() {
        super.modifyAttributes();
        // The endpoint URL is resolved from the API Host and API Base Path
        super.changeRequiredAttributesUsageForAttribute("EndPointURL", 16);
        // Host is moved in front of Engine first and base path second, so the order becomes host,
        // base path, Engine.
        super.moveAttributeBefore(ATTR_API_HOST, "Engine");
        super.moveAttributeBefore(ATTR_API_BASE_PATH, "Engine");
        // The engine list is replaced before the default is set, so the default names an entry the
        // list contains.
        super.changeRequiredAttributesComponentValueForAttribute("Engine", getModifiedEngineList(this));
        super.changeRequiredAttributesDefaultValueForAttribute("Engine", ENGINE_TYPE_VALUE_IRISAPI_ENGINE);
    }

    /**
     * Create the new list of engines with the iris api engine in alphbetical order with the other values..
     * 
     * @param p_node
     */
    public static String getModifiedEngineList(IGenericDialogSpec p_node) {
        // The list is '|' separated. "A|Swagger Engine|Custom" becomes "A|IRIS API Engine|Custom",
        // and "A|Custom" becomes "A|IRIS API Engine|Custom". Only the first match is replaced. If
        // neither name is present, indexOf gives -1 and substring throws.
        int attrIndex = p_node.getAttributeIndex("Engine");
        String existingEngines = (String) p_node.getAttributeComponentValue(attrIndex);

        // If the swagger engine is listed, replace it with the IRIS API Engine
        int startIndex = existingEngines.indexOf("Swagger Engine");
        if (startIndex > -1) {

            return existingEngines.substring(0, startIndex) + ENGINE_TYPE_VALUE_IRISAPI_ENGINE
                    + existingEngines.substring(startIndex + "Swagger Engine".length());
        } else {
            // Swagger engine not found, add the IRIS API Engine before Custom
            startIndex = existingEngines.indexOf("Custom");
            return existingEngines.substring(0, startIndex) + ENGINE_TYPE_VALUE_IRISAPI_ENGINE + "|"
                    + existingEngines.substring(startIndex);
        }
    }

    @Override
    public JSONEngineInterface getJSONEngine() {
        String selectedEngineType = (String) getAttribute("Engine");

        // Any other or unset engine falls back to the parent's engine.
        if (ENGINE_TYPE_VALUE_IRISAPI_ENGINE.equals(selectedEngineType)) {
            return new IRISAPIParsingEngine();
        } else {
            return super.getJSONEngine();
        }
    }

    @Override
    public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode) {
        // The custom json is not applicable for the IRIS API engine

        if ("CustomJSON".equals(p_attrName) && ENGINE_TYPE_VALUE_IRISAPI_ENGINE.equals(getAttributeOrDefaultValue("Engine"))) {
            return false;
        }
        // Hide the engine endpoint URL, as the API Host and Base path resolves to this
        if ("EndPointURL".equals(p_attrName)) {
            // Hidden for every engine, not only the IRIS API one.
            return false;
        }

        return super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
    }

}
