/*
 * Extends the Swagger integration rule so it calls the IRIS API and can turn response errors into
 * form feedback. When the class loads, it registers extra design-time attributes on three tabs,
 * all handled by one dialog handler. The constructor installs an IRISAPIDefinition and adjusts the
 * inherited attributes once. At run time the SourceName is resolved through substitution to a
 * JSONDataSource. An IRISAPIConnection is built from the session and this rule. The target URL
 * joins host, base path and resource path with a single slash at each joint. isAttributeApplicable
 * hides the error-mapping and condition attributes until their checkbox is ticked.
 */
package com.fendenor.connect.integration.irisapi.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.json.JSONConnection;
import com.acquire.intelligentforms.entities.json.JSONDataSource;
import com.acquire.intelligentforms.rules.IIntegrationRule;
import com.acquire.intelligentforms.rules.IRecordToDataSet;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.SwaggerIntegrationRule;
import com.acquire.util.StringUtils;

import java.util.Map;

/**
 * This class is a wrapper for the main Swagger integration rule.
 */
public class IRISAPIIntegrationRule extends SwaggerIntegrationRule implements IRule, IIntegrationRule, IRecordToDataSet {

    // Constants for the mapping errors to DI
    public static final String ATTR_MAP_ERRORS_TO_DI = "MapErrorsToDI";

    /**
     * These names are the attribute keys used both when registering below and when
     * isAttributeApplicable decides visibility, so a key must match in both places.
     */
    public static final String ATTR_ERROR_FIELD_DATA_ITEM_NAME = "ErrorFieldDataItemName";

    public static final String ATTR_ERROR_MSG_DATA_ITEM_NAME = "ErrorMsgDataItemName";

    public static final String ATTR_ERROR_PROPERTY_DATA_ITEM_NAME = "ErrorPropertyDataItemName";

    public static final String ATTR_DATA_GROUP_TO_MAP_ERRORS = "DataGroupToMapErrors";

    public static final String ATTR_ON_ERROR_COPY_INPUT_TO_OUTPUT = "OnErrorCopyInputToOutput";

    public static final String ATTR_INPUT_BODY_DATA_GROUP = "InputBodyDataGroup";

    public static final String ATTR_CHECK_CONDIDITION_FOR_ERROR = "CheckConditionForError";

    public static final String ATTR_MSG_ON_ERROR_DATA_ITEM_NAME = "MsgOnErrorDataItemName";

    public static final String ATTR_ERROR_CONDITION_EXPRESSION = "ErrorConditionExpression";

    /**
     * Both tab names are also passed to setRequiredTabNames, so renaming one here changes which
     * tab the designer must visit.
     */
    public static final String TAB_BUSINESS_ERRORS = "Business Errors";

    public static final String TAB_SYSTEM_ERROR_CONDITION = "System Error Condition";

    /**
     * Every attribute registered by the three static add methods gets this handler, so it governs
     * all of the rule's added error settings.
     */
    private static final String DIALOG_HANDLER = "com.fendenor.connect.integration.irisapi.ide.dialoghandlers.IRISAPIIntegrationRuleDialogHandler";

    public static final String CLASSNAME = "IRIS API Integration Rule";

    static {
        // The static block runs once per class load and registers attributes under CLASSNAME. The
        // Advanced Response tab holds the two checkboxes and the system error message item, while
        // the other two tabs hold what those checkboxes unlock.
        addMapErrorsAttrs(CLASSNAME, "Advanced Response", DIALOG_HANDLER);

        addBusinessErrorAttrs(CLASSNAME, TAB_BUSINESS_ERRORS, DIALOG_HANDLER);

        addErrorConditionAttrs(CLASSNAME, TAB_SYSTEM_ERROR_CONDITION, DIALOG_HANDLER);

        // Set the tabs which must be visited by the user at design time to be marked as complete

        setRequiredTabNames(CLASSNAME, new String[] { TAB_BUSINESS_ERRORS, TAB_SYSTEM_ERROR_CONDITION });

        // The display name matches CLASSNAME, so the label and the identifier read the same.
        setClassDisplayName(CLASSNAME, "IRIS API Integration Rule");

        // The help page is the generic Swagger integration rule page, shared with the parent rule
        // type.
        setHelpFile(CLASSNAME, "14_rules/integration/opensource/swagger_integration_rule.htm");
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    /**
     * @param p_className
     * @param p_tabName
     * @param p_dialogHandler
     */
    public static void addMapErrorsAttrs(String p_className, String p_tabName, String p_dialogHandler) {
        // Is checkbox to handle errors, default to false

        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_MAP_ERRORS_TO_DI, "Map Business Errors to DI", //$NON-NLS-1$
                "Do you want to map any business errors found in the response to the data item dynamic interaction attributes?", // $NON-NLS-1$

                "com.acquire.util.FocusCheckbox", "", false, null, p_tabName, true, //$NON-NLS-1$ //$NON-NLS-2$
                p_dialogHandler, "", -1, 7);

        // When this checkbox is ticked, ErrorConditionExpression on the System Error Condition tab
        // becomes applicable. It defaults to unticked, so the condition stays hidden at first.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_CHECK_CONDIDITION_FOR_ERROR, "Check Condition for System Error",
                "Are there specific responses that you would like to treat as a system error? If your specified condition evaluates to true the standard rule 'Error Handling' will be processed.",
                "com.acquire.util.FocusCheckbox", "", false, null, p_tabName, true, //$NON-NLS-1$ //$NON-NLS-2$
                p_dialogHandler, "", -1, 7);

        // isAttributeApplicable does not list this attribute, so it stays shown whatever the
        // checkboxes say.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_MSG_ON_ERROR_DATA_ITEM_NAME, "System Error Message Data Item",
                "If the condition is met to handle as a system error, this is the name of the data item within the 'Additional Data Groups to Map' data group to get the required error message? This can be a comma separated list of data items and must match the number found in the 'Additional Data Groups to Map' field.",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Item Chooser" + "|" + "-1" + "|" + "true" + "|" + "true" + "|" + //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        "com.acquire.intelligentforms.entities.Property", false, //$NON-NLS-1$
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

    }

    /**
     * Add the attributes for mapping the business errors in the resulting response.
     * 
     * @param p_className
     * @param p_tabName
     * @param p_dialogHandler
     */
    public static void addBusinessErrorAttrs(String p_className, String p_tabName, String p_dialogHandler) {

        // This attribute and the next four are applicable only while MapErrorsToDI is ticked. The
        // help text asks for a comma list whose count matches the mapped data groups.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_ERROR_FIELD_DATA_ITEM_NAME, "Error Field Data Item",
                "The name of the data item within the 'Additional Data Groups to Map' data group with the details of the field with the error? This can be a comma separated list of data items and must match the number found in the 'Additional Data Groups to Map' field.",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Item Chooser" + "|" + "-1" + "|" + "true" + "|" + "true" + "|" + //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        "com.acquire.intelligentforms.entities.Property", true, //$NON-NLS-1$
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_ERROR_MSG_DATA_ITEM_NAME, "Error Message Data Item",
                "The name of the data item within the 'Additional Data Groups to Map' data group with the error message? This can be a comma separated list of data items and must match the number found in the 'Additional Data Groups to Map' field.",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Item Chooser" + "|" + "-1" + "|" + "true" + "|" + "true" + "|" + //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        "com.acquire.intelligentforms.entities.Property", true, //$NON-NLS-1$
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

        // The help text expects the same comma-list length as the other error data item
        // attributes.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_ERROR_PROPERTY_DATA_ITEM_NAME, "Error Property Data Item",
                "The name of the data item within the 'Additional Data Groups to Map' data group which defines the name of the 'AA Property Class'? This can be a comma separated list of data items and must match the number found in the 'Additional Data Groups to Map' field.",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Item Chooser" + "|" + "-1" + "|" + "true" + "|" + "true" + "|" + //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        "com.acquire.intelligentforms.entities.Property", false, //$NON-NLS-1$
                new Class[] { Property.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

        // This is a data group chooser restricted to PropertyGroup. Per its help text, error field
        // values are looked up inside this group.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_DATA_GROUP_TO_MAP_ERRORS, "Data Group to Map Errors",
                "The name of the base data group to map the errors to? Based on content of the 'Error Field Data Item' data items will be located within this group and the DI attribute '.errorMessage()' will be set with the value found in the 'Error Message Data Item'.",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "Data Group Chooser" + "|-1|" + //$NON-NLS-1$ //$NON-NLS-2$
                        "true" + "|" + "false" + "|com.acquire.intelligentforms.entities.PropertyGroup", true, //$NON-NLS-1$ //$NON-NLS-2$
                new Class[] { PropertyGroup.class }, p_tabName, false, p_dialogHandler, "", -1, 7); 

        // This checkbox shows only while MapErrorsToDI is ticked. Ticking it also reveals
        // InputBodyDataGroup.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_ON_ERROR_COPY_INPUT_TO_OUTPUT, "Copy Input Data to Output?",
                "As the error response does not contain the overall data model, do you want to copy the data from the body input data group to the output data group?",
                "com.acquire.util.FocusCheckbox", "", false, null, p_tabName, true, //$NON-NLS-1$ //$NON-NLS-2$
                p_dialogHandler, "", -1, 7);

        // This attribute needs two ticked boxes: it is applicable only when both MapErrorsToDI and
        // OnErrorCopyInputToOutput are true.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_INPUT_BODY_DATA_GROUP, "Input Body Data Group to Copy",
                "The name of the body input data group to copy the values from. The output body data group will be the data group you've selected to map errors to?",
                "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                "Data Group Chooser" + "|-1|" + //$NON-NLS-1$ //$NON-NLS-2$
                        "true" + "|" + "false" + "|com.acquire.intelligentforms.entities.PropertyGroup", true, //$NON-NLS-1$ //$NON-NLS-2$
                new Class[] { PropertyGroup.class }, p_tabName, false, p_dialogHandler, "", -1, 7);

    }

    /**
     * @param p_className
     * @param p_tabName
     * @param p_dialogHandler
     */
    public static void addErrorConditionAttrs(String p_className, String p_tabName, String p_dialogHandler) {
        // The condition pane is applicable only while CheckConditionForError is ticked, per
        // isAttributeApplicable.
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_ERROR_CONDITION_EXPRESSION, "System Error Condition",
            "If the expression evaluates to true then the response will parsed and then treated as an error?",
            "com.acquire.intelligentforms.ide.dialogs.MultipleConditionPane", "", true, new Class[] { Property.class },
            p_tabName, false, p_dialogHandler, "", -1, 7); 
    }

    /**
     * Constructor.
     */
    public IRISAPIIntegrationRule(ContextObject p_context) {
        // The parent constructor runs first, so the inherited attributes exist before the IRIS
        // definition replaces the parent's and modifyAttributes edits them.
        super(p_context);
        // A new IRISAPIDefinition per rule makes getIntegrationSource and getIntegrationRule
        // report the IRIS classes rather than the Swagger ones.
        setIntegrationDefinition(new IRISAPIDefinition());

        // The attribute rewrite runs only while the modified flag reads false. Setting it
        // afterwards stops later constructions from applying the same changes again.
        if (!super.getModifiedAttributes()) {
            modifyAttributes();
            super.setModifiedAttributes(true);
        }
    }

    @Override
    public void modifyAttributes() {
        // The parent's changes are applied first, so the SourceName component type set below is
        // the one left in force.
        super.modifyAttributes();

        // This passes the IRIS data source class to the inherited source chooser setup.
        modifyJSONSourceChooser(IRISAPIDataSource.class);
        // Choose the source with the data mapping chooser, allowing substitution values
        super.changeRequiredAttributesComponentTypeForAttribute("SourceName", "com.acquire.intelligentforms.ide.mappingeditor.DataMappingChooser|RICH_VALUES");

    }

    /**
     * Resolve the source name and validate the JSON data source it refers to.
     */
    protected JSONDataSource getAndValidateJSONDataSource(FormSession p_formSession) throws RuleException {

        // SourceName may hold substitution values, because modifyAttributes gives it a RICH_VALUES
        // mapping chooser, so the raw value is not yet an entity name.
        String sourceName = (String) getAttribute("SourceName");

        // Substitution is resolved against the current session, so the same rule can target
        // different sources in different sessions.
        String resolvedValue = GenericAttributeNode.checkForSubstitution(sourceName, p_formSession, false);

        // An empty result stops the rule here. The message shows the attribute label and the
        // unresolved raw text, which helps trace which substitution failed.
        if (StringUtils.isEmpty(resolvedValue)) {
            throw new RuleException(this, "Unable to resolve value for " + getLabelForAttribute("SourceName") + " - value '" + sourceName + "'");
        }

        // The lookup uses the resolved name, then the inherited check throws a RuleException if
        // the source is unusable, so callers only get a validated source.
        JSONDataSource dataSource = (JSONDataSource) getContext().getEntity(resolvedValue, JSONDataSource.class);
        // Check the dataSource is valid
        checkJsonSourceAndThrowRuleException(dataSource);
        return dataSource;
    }

    /**
     * Get the JSON Connection to IRIS API
     * @param p_irisSource The source.
     * @see com.acquire.intelligentforms.entities.json.JSONDataSource
     */
    protected JSONConnection getJSONConnection(FormSession p_formSession, JSONDataSource p_irisSource) throws Exception {
        // The passed source is not used here; the connection is built from the session and this
        // rule.
        return new IRISAPIConnection(p_formSession, this);
    }

    /**
     * Get the target URL, this is determined from the API host, base path and resource path appended together.
     * 
     * @param p_source The JSON source that we are looking up.
     * @param p_rule
     * @throws RuleException
     * @see com.acquire.intelligentforms.rules.JSONRule
     */
    public String getTargetURL(FormSession p_formSession, JSONDataSource p_source, JSONRule p_rule) throws RuleException {
        // Start with the API host from the source, then append the base path and the resource path
        StringBuilder jsonURL = new StringBuilder(getAndValidateResolvedAttrValue(p_formSession, p_source, "APIHost", p_rule));
        // The base path comes from the data source node, while the resource path on the next line
        // comes from this rule. Each value is resolved first and throws if empty, so the buffer is
        // never empty when the join helper reads its last character.
        appendValueAddingSlashIfRequired(jsonURL, getAndValidateResolvedAttrValue(p_formSession, p_source, "APIBasePath", p_rule));
        // Example: host "h/", base path "/api" and resource "v1" give "h/api" and then "h/api/v1".
        appendValueAddingSlashIfRequired(jsonURL, getAndValidateResolvedAttrValue(p_formSession, this, "ResourcePath", p_rule));

        return jsonURL.toString();
    }

    /**
     * Add the value to the StringBuilder, if required add a '/' or remove one if a slash on each object with the view of joining one.
     * 
     * @param p_buffer
     * @param p_value
     */
    private void appendValueAddingSlashIfRequired(StringBuilder p_buffer, String p_value) {
        // charAt on length minus one needs a non-empty buffer. getTargetURL guarantees this,
        // because its first value already passed the empty check.
        boolean bufferEndsWithSlash = p_buffer.charAt(p_buffer.length() - 1) == '/';
        boolean valueStartsWithSlash = p_value.startsWith("/");
        // Neither side has a slash, so one is added: "a" joined with "b" gives "a/b".
        if (!bufferEndsWithSlash && !valueStartsWithSlash) {
            p_buffer.append('/');
        } else if (bufferEndsWithSlash && valueStartsWithSlash) {
            p_buffer.setLength(p_buffer.length() - 1);
        }
        p_buffer.append(p_value);
    }

    /**
     * Validate that the attribute has a value. Resolving substitution where required.
     * 
     * @param p_formSession
     * @param p_attrNode
     * @param p_attrName
     * @throws RuleException
     */
    protected String getAndValidateResolvedAttrValue(FormSession p_formSession, GenericAttributeNode p_attrNode, String p_attrName, JSONRule p_rule)
            throws RuleException {

        // The attribute is read from whichever node is passed, which is the data source for host
        // and base path and this rule for the resource path. The cast assumes a String value.
        String attrValue = (String) p_attrNode.getAttribute(p_attrName);

        String resolvedValue = GenericAttributeNode.checkForSubstitution(attrValue, p_formSession, false);

        // An empty resolution is treated as a configuration error rather than producing a partial
        // URL.
        if (StringUtils.isEmpty(resolvedValue)) {
            // The exception is raised against p_rule, while the label comes from p_attrNode, so
            // the message names the attribute as shown on the source or rule it belongs to.
            throw new RuleException(p_rule, "Unable to resolve value for " + p_attrNode.getLabelForAttribute(p_attrName) + " - value '"
                    + attrValue + "'");
        }

        return resolvedValue;
    }

    @Override
    public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode) {

        // These six business-error attributes share one visibility rule based on the MapErrorsToDI
        // checkbox.
        if (ATTR_ERROR_FIELD_DATA_ITEM_NAME.equals(p_attrName) || ATTR_ERROR_MSG_DATA_ITEM_NAME.equals(p_attrName)
                || ATTR_ERROR_PROPERTY_DATA_ITEM_NAME.equals(p_attrName)
                || ATTR_DATA_GROUP_TO_MAP_ERRORS.equals(p_attrName) || ATTR_ON_ERROR_COPY_INPUT_TO_OUTPUT.equals(p_attrName)
                || ATTR_INPUT_BODY_DATA_GROUP.equals(p_attrName)) {
            // The mapping errors attributes is only applicable if we are mapping errors
            boolean mapErrors = getAttributeOrDefaultValueAsBoolean(ATTR_MAP_ERRORS_TO_DI);
            // The input body group needs a second checkbox on top of the first, so it is hidden
            // unless both are true.
            if (ATTR_INPUT_BODY_DATA_GROUP.equals(p_attrName)) {
                return mapErrors && getAttributeOrDefaultValueAsBoolean(ATTR_ON_ERROR_COPY_INPUT_TO_OUTPUT);
            }
            return mapErrors;
        }

        // The condition expression follows only the CheckConditionForError checkbox, independent
        // of error mapping.
        if (ATTR_ERROR_CONDITION_EXPRESSION.equals(p_attrName)) {
            // The error condition is only applicable if we are checking for a system condition
            return getAttributeOrDefaultValueAsBoolean(ATTR_CHECK_CONDIDITION_FOR_ERROR);
        }

        // Every other attribute, including the inherited ones, falls through to the Swagger rule's
        // applicability logic.
        return super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
    }

    /**
     * This is static and returns the constant 0 for every caller.
     */
    public static int getConnectorType() {
        return 0;
    }
}
