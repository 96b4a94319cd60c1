/*
 * A form rule that builds a SecurityModel when run and stores it in global storage through its
 * GlobalStorageRule base. The static block registers the attributes, the two tabs, the dialog
 * handler and the help file under "Security Model Rule". evaluate checks the access-all-areas
 * condition first. If the condition is true it stores an unrestricted model; otherwise the Input
 * Type attribute picks one of three SecurityModel constructors. isAttributeApplicable here and
 * SecurityModelRuleDialogHandler compare the same Input Type labels to decide which source
 * attributes apply and are shown.
 */
package com.fendenor.connect.securitymodel;

import com.acquire.exception.UxpRuntimeException;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.systemword.impl.globalstorage.GlobalStorageRule;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.ExpressionBuilder;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.FileUtility;
import com.acquire.util.StringUtils;

import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;

public class SecurityModelRule extends GlobalStorageRule implements IRule, IGenericDialogSpec, ICustomRule {
    private final static Logger LOG = UxpLoggerFactory.getLogger(SecurityModelRule.class);

    public static final String ATTR_INPUT_TYPE = "InputType";
    public static final String ATTR_INPUT_DATA_GROUP = "InputDataGroup";
    public static final String ATTR_INPUT_FILE = "InputFile";
    public static final String ATTR_SERVICE_DATA_ITEM = "ServiceDataItem";
    public static final String ATTR_OPERATION_DATA_ITEM = "OperationDataItem";
    public static final String ATTR_ACCESS_ALL_AREAS_CONDITION = "AccessAllAreasCondition";

    /**
     * These labels are the choices in the Input Type combo box and also the values that evaluate,
     * isAttributeApplicable and the dialog handler compare against.
     */
    public static final String LABEL_SPECIFIC_DATA_ITEMS = "Specific Data Items";
    public static final String LABEL_INPUT_DATA_GROUP = "Input Data Group";
    public static final String LABEL_INPUT_FILE = "Input File";
    public static final String TAB_ACCESS_ALL_AREAS = "Access All Areas";

    public static final String CLASSNAME = "Security Model Rule";

    static {
        // The combo box choices are the three input labels joined with '|'.
        addRequiredAttribute(CLASSNAME, ATTR_INPUT_TYPE, "Input Type", "Input Type", "javax.swing.JComboBox", LABEL_SPECIFIC_DATA_ITEMS + '|' + LABEL_INPUT_DATA_GROUP + '|' +
                             LABEL_INPUT_FILE, true, null, "Details", true, null, "");

        // The service and operation attributes must use the [A] notation; SecurityModel's
        // constructor rejects a value without it.
        addRequiredAttribute(CLASSNAME, ATTR_SERVICE_DATA_ITEM, "Service Data Item", "The name of the data item within a multi-instance group to read the service from. To indicate " +
                             "the data group to iterate you should use [A] notation.", "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "Data Item Chooser|-1|true|" +
                             "false|com.acquire.intelligentforms.entities.Property", true, null, "Details", false, null, "");

        addRequiredAttribute(CLASSNAME, ATTR_OPERATION_DATA_ITEM, "Operation Data Item", "The name of the data item within a multi-instance group to read the operation from. This " +
                             "data group should be a child of the group the service data item is being read from. To indicate the data group to iterate you should use [A] notation.", "com" +
                             ".acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser", "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property", true, null,
                "Details", false, null, "");

        addRequiredAttribute(CLASSNAME, ATTR_INPUT_DATA_GROUP, "Input Data Group", "The name of the data group to read from to populate the security model", "com.acquire" +
                             ".intelligentforms.ide.dictionaryeditor.PropertyChooser", "Data Group Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup", true, null,
                "Details", false, null, "");

        addRequiredAttribute(CLASSNAME, ATTR_INPUT_FILE, "Input File", "The XML file to read to populate the security model", "javax.swing.JFileChooser|MULTI_RICH_VALUES", "Select input " +
                             "file|FILES_ONLY|*|All Files|Select|Project dir", true, null, "Details", true, null, "");

        // The condition has its own tab and is read in evaluate before any input source is read.
        GenericAttributeNode.addRequiredAttribute(CLASSNAME, ATTR_ACCESS_ALL_AREAS_CONDITION, "Access All Areas Condition", "If the expression evaluates to true then the user will have access to all areas of" +
                " the application irrespective of their specific access. This condition will be evaluated at the time of the running of the rule.",
                "com.acquire.intelligentforms.ide.dialogs.MultipleConditionPane", "", false, new Class[]{Property.class}, TAB_ACCESS_ALL_AREAS, false, null, "");

        setRequiredTabNames(CLASSNAME, new String[] {"Details", TAB_ACCESS_ALL_AREAS});

        // Registers the handler that shows only the fields belonging to the chosen input type.
        setGenericDialogHandler(getClassIdentifier(), SecurityModelRuleDialogHandler.class.getName());
        setHelpFile(CLASSNAME, "unknown.htm");
    }

    /**
     * The inherited modified-attributes flag guards modifyAttributes so it does not run again
     * while the flag stays set.
     */
    public SecurityModelRule(ContextObject p_context) {
        super(p_context);

        if (!super.getModifiedAttributes()) {
            modifyAttributes();
            super.setModifiedAttributes(true);
        }
    }

    /**
     * Changes the default of the inherited GlobalStorageKey attribute to "SecurityModel".
     */
    protected void modifyAttributes() {
        super.changeRequiredAttributesDefaultValueForAttribute("GlobalStorageKey", "SecurityModel");
    }

    @Override
    public String getDisplayString() {
        return CLASSNAME;
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    @Override
    public int evaluate(FormSession p_formSession) {
        String accessAllAreasCondition = (String) getAttribute(ATTR_ACCESS_ALL_AREAS_CONDITION);
        if (StringUtils.isNotEmpty(accessAllAreasCondition) && evaluateExpression(p_formSession, accessAllAreasCondition)) {
            putIntoGlobalStorage(p_formSession, new SecurityModel());
            return 1;
        }

        SecurityModel securityModel = null;
        try {
            String selectedInputType = (String) getAttribute(ATTR_INPUT_TYPE);
            // A null input type makes the String switch throw a NullPointerException, which the
            // catch below turns into a logged 0.
            switch (selectedInputType) {
                case LABEL_SPECIFIC_DATA_ITEMS:
                    securityModel = new SecurityModel(p_formSession, getResolvedMandatoryAttr(p_formSession, ATTR_SERVICE_DATA_ITEM), getResolvedMandatoryAttr(p_formSession, ATTR_OPERATION_DATA_ITEM));
                break;
                case LABEL_INPUT_DATA_GROUP:
                    securityModel = new SecurityModel(p_formSession, getResolvedMandatoryAttr(p_formSession, ATTR_INPUT_DATA_GROUP));
                break;
                case LABEL_INPUT_FILE:
                    // The file path is resolved as a dynamic file path against the rule's context,
                    // not by session substitution like the other attributes. try-with-resources
                    // closes the stream once parsing is done.
                    String fileName = (String) getAttribute(ATTR_INPUT_FILE);
                    fileName = GenericDialogHelper.resolveDynamicFilePath(getContext(), fileName);

                    try (InputStream is = FileUtility.newFileInputStream(fileName)) {
                        securityModel = new SecurityModel(is);
                    }
                break;
                default:
                    return 0;
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return 0;
        }

        putIntoGlobalStorage(p_formSession, securityModel);

        return 1;
    }

    /**
     * Applies session substitution to the attribute value. An empty result throws
     * UxpRuntimeException, which evaluate catches, logs and turns into 0.
     */
    protected String getResolvedMandatoryAttr(FormSession p_formSession, String p_attrName) {
        String attrValue = (String) getAttribute(p_attrName);
        String resolvedValue = GenericAttributeNode.checkForSubstitution(attrValue, p_formSession, false);
        if (StringUtils.isEmpty(resolvedValue)) {
            throw new UxpRuntimeException("Unable to resolve value for " + getLabelForAttribute(p_attrName) + " - value '" + attrValue + "'");
        }
        return resolvedValue;
    }

    /**
     * The condition text is first built into an expression string, which is logged at debug level
     * 4 or higher. Any evaluation failure is reported and counts as false, so a broken condition
     * falls through to the configured source instead of granting access to all areas.
     */
    protected boolean evaluateExpression(FormSession p_formSession, String p_expression) {
        StringBuilder expBuffer = new StringBuilder();
        ExpressionBuilder.buildCondition(p_formSession, p_expression, expBuffer, 2);
        String expression = expBuffer.toString();

        if (p_formSession.getDebugLevel() >= 4) {
            p_formSession.outputDebugMessage("Evaluating expression for security model rule: " + expression, 4);
        }

        try {
            return ExpressionBuilder.evaluateExpression(p_formSession, expression);
        } catch (Exception ex) {
            if (p_formSession.getDebugLevel() >= 2) {
                p_formSession.outputDebugMessage(ex.toString(), "SecurityModelRule evaluateExpression(): " + expression, 2);
            }

            ExceptionUtility.outputErrorToSysErr(p_formSession, ex);

            return false;
        }
    }

    @Override
    public boolean isAttributeApplicable(String p_attrName, Map<String, Object> p_attrValues, GenericNode p_parentNode) {
        switch (p_attrName) {
            case ATTR_INPUT_TYPE:
            case ATTR_ACCESS_ALL_AREAS_CONDITION:
                return true;
            case ATTR_SERVICE_DATA_ITEM:
            case ATTR_OPERATION_DATA_ITEM:
                return LABEL_SPECIFIC_DATA_ITEMS.equals(getAttribute(ATTR_INPUT_TYPE));
            case ATTR_INPUT_DATA_GROUP:
                return LABEL_INPUT_DATA_GROUP.equals(getAttribute(ATTR_INPUT_TYPE));
            case ATTR_INPUT_FILE:
                return LABEL_INPUT_FILE.equals(getAttribute(ATTR_INPUT_TYPE));
        }

        return super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
    }
}
