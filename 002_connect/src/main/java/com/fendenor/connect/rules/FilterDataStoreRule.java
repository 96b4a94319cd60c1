package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.data.util.DataUtility;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.util.AttributeUtility;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.util.ExceptionUtility;
import com.acquire.intelligentforms.util.ExpressionBuilder;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class is a rule that we can use to filter the entries to be written to a datastore data group based 
 * upon a condition.
 *  
 */
public class FilterDataStoreRule extends Rule implements IRule, IGenericDialogSpec, ICustomRule, IErrorHandlingRule {
    /** The start of the attributes relating to the input data store */
    public static final String ATTR_INPUT_DATA_STORE_PREFIX = "INPUT_";
    /** The start of the attributes relating to the output data store */
    public static final String ATTR_OUTPUT_DATA_STORE_PREFIX = "OUTPUT_";
    
    /** The data group for which the data should be read from */
    public static final String ATTR_INPUT_DATA_GROUP = "InputDataGroup";
    
    /** The data group for which the data should be written to */
    public static final String ATTR_OUTPUT_DATA_GROUP = "OutputDataGroup";
    /** The instance for which the data should the start written to in the output data group */
    public static final String ATTR_OUTPUT_START_INSTANCE = "OutputDataGroupInstance";
    /** The data items from the output data store to filter on */
    public static final String ATTR_CONDITION_OUTPUT_DATA_ITEMS = "OutputDataItems";
    /** Whether the output data group should be cleared before copying values into it */
    public static final String ATTR_RESET_OUTPUT = "ResetOutput";
    
    /** The condition to match to determine whether the instance should be used */
    public static final String ATTR_CONDITION_TO_MATCH = "ConditionToMatch";
    
    /** Whether recursive copying should be performed */
    public static final String ATTR_RECURSIVE_COPY = "RecursiveCopy";
    /** Whether a value should be copied if blank */
    public static final String ATTR_COPY_IF_BLANK = "CopyIfBlank";
    
    /** Input tab name */
    public static final String TAB_INPUT = "Input";
    /** Condition tab name */
    public static final String TAB_CONDITION = "Condition";
    /** Output tab name */
    public static final String TAB_OUTPUT = "Output";
	
    /** The name of the dialog handler for this rule */
    private static final String DIALOG_HANDLER = "com.fendenor.connect.ide.dialoghandlers.FilterDataStoreRuleDialogHandler";
    
    public static final String CLASSNAME = "Filter Data Store Rule";
    
    static {
    	// The output attributes and the copy options share the Output tab. Every tab name passed
    	// here must also be listed in setRequiredTabNames.
    	addInputAttributes(CLASSNAME, TAB_INPUT);
    	addOutputAttributes(CLASSNAME, TAB_OUTPUT);
        addCopyOptionsAttributes(CLASSNAME, TAB_OUTPUT);
        addConditionAttributes(CLASSNAME, TAB_CONDITION);
        setRequiredTabNames(CLASSNAME, new String[] { TAB_INPUT, TAB_OUTPUT, TAB_CONDITION });
    }
    
    /**
     * Convenience method for getting the reserved class identifier.
     * 
     * @return the class identifier.
     */
    public static String getClassIdentifier() {
        return CLASSNAME;
    }
    
    /**
     * Adds the input attributes that are generic for this rule
     * 
     * @param p_className
     *            the name of the class to add the attribute to
     * @param p_tabName
     *            The tab to display the attribute on     
     */
    private static void addInputAttributes(String p_className,
                                           String p_tabName) {        
        // Add the input data store information
        XMLMapperCacheRule.addDataStoreAttributes(p_className, ATTR_INPUT_DATA_STORE_PREFIX, "Input Data Store", "Where do you want to read the data from that will be filtered", p_tabName, DIALOG_HANDLER);
         
        // Add the input data group
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_INPUT_DATA_GROUP, "Input Data Group", "What is the name of the data group that you want to read the data to filter?", "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES", "Data Group Chooser|-1|true|true|" + PropertyGroup.class.getName(),
                                                  true, new Class[] {PropertyGroup.class}, p_tabName, false, null, "");
        
    }    
    
    /**
     * Adds the output attributes that are generic for this rule
     * 
     * @param p_className
     *            the name of the class to add the attribute to
     * @param p_tabName
     *            The tab to display the attribute on     
     */
    private static void addOutputAttributes(String p_className,
                                            String p_tabName) {  
        // Add the output data store fields
        XMLMapperCacheRule.addDataStoreAttributes(p_className, ATTR_OUTPUT_DATA_STORE_PREFIX, "Output Data Store", "Where do you want to write the result of the filtering to", "Output", DIALOG_HANDLER);
         
        // Add the output data group
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_OUTPUT_DATA_GROUP, "Output Data Group", "What is the name of the data group that you want to store the result of the filtering to?", "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES", "Data Group Chooser|-1|true|true|" + PropertyGroup.class.getName(),
                                                  true, new Class[] {PropertyGroup.class}, p_tabName, false, null, "");
        
        // Reset 
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_RESET_OUTPUT, "Reset Output Data Group", "Do you want to reset the output data group before copying the data?", "com.acquire.util.FocusCheckbox", "",
                false, null, p_tabName, true, DIALOG_HANDLER, "Y");
          
        // Output instance start
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_OUTPUT_START_INSTANCE, "Output Start Instance", "What is instance of the output data group that you want to begin writing the data to?", "com.acquire.intelligentforms.ide.dialogs.RichTextField", "NUMERIC|4",
                true, new Class[] {Property.class}, p_tabName, false, null, "1");
        
        // Output Data Items referenced in condition
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_CONDITION_OUTPUT_DATA_ITEMS, "Condition Output Data Items", "What are the names of the data items that you have used in the condition that are from the output data store?", 
                                                  "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|RICH_VALUES", "Data Item Chooser|-1|true|true|" + Property.class.getName(),
                false, new Class[] {Property.class}, p_tabName, false, null, "");
        
    }
    
    /**
     * Adds the copy options attributes that are generic for this rule
     * 
     * @param p_className
     *            the name of the class to add the attribute to
     * @param p_tabName
     *            The tab to display the attribute on     
     */
    private static void addCopyOptionsAttributes(String p_className,
                                                 String p_tabName) { 
        // Recursive Copy    
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_RECURSIVE_COPY, "Recursive Copy", "If there are any child data groups do you want to copy the values from those?", "com.acquire.util.FocusCheckbox", "",
                false, null, p_tabName, false, null, "Y");
    
        // Copy If Blank
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_COPY_IF_BLANK, "Copy if Value is Blank", "Do you want to copy the value of the data item if it is blank?", "com.acquire.util.FocusCheckbox", "",
                false, null, p_tabName, false, null, "Y");
    }
        
    /**
     * Adds the condition attributes that are generic for this rule
     * 
     * @param p_className
     *            the name of the class to add the attribute to
     * @param p_tabName
     *            The tab to display the attribute on     
     */
    private static void addConditionAttributes(String p_className,
                                               String p_tabName) { 
        // Add the condition to match
        GenericAttributeNode.addRequiredAttribute(p_className, ATTR_CONDITION_TO_MATCH, "Condition to Match", "Please specify a condition to match against to be used to choose which instances to copy. If no condition is specified all instances will be copied.",
                "com.acquire.intelligentforms.ide.dialogs.MultipleConditionPane", "",
                false, new Class[] {Property.class}, p_tabName, false, null, "");
    }
        
    /**
     * Constructor
     * 
     * @param p_context -
     *            parent context object          
     */
    public FilterDataStoreRule(ContextObject p_context) {
        super(p_context);
    }
    
    /**
     * Copies the matching instances from the input data store into the output data store
     */
    @Override
    public int evaluate(FormSession p_formSession) throws Exception {
        // This stays false on every early exit, such as no input store, blank group names or no
        // input instances, so the rule returns 0 whenever nothing was copied.
        boolean copyPerformed = false;
        // Get the input session to read the data from and the output session to write the data to
        XMLMapperCacheRule.FormSessionUse inputFormSessionUse = XMLMapperCacheRule.getFormSessionToUse(p_formSession, this, ATTR_INPUT_DATA_STORE_PREFIX, false);
        
        // Make sure that the input session exists
        if (inputFormSessionUse != null) {
            // Get the data group that we want to copy from
            String inputDataGroupName = AttributeUtility.getSubstAttrValue(this, ATTR_INPUT_DATA_GROUP, p_formSession);  
            
            // Nothing happens unless the input data group name is non-empty after substitution.
            if (StringUtils.isNotEmpty(inputDataGroupName)) {
                FormSession inputSession = inputFormSessionUse.getFormSession();
                
                // Make sure there are some instances to copy from
                int inputLastInstance = inputSession.getSessionDictionary().getLastInstance(inputDataGroupName);
                // A last instance of 0 or less means there is nothing to copy. In that case the
                // output is left untouched and no reset takes place.
                if (inputLastInstance > 0) {
                    PropertyGroup inputDataGroup = (PropertyGroup)inputSession.getFormContext().getEntity(inputDataGroupName, PropertyGroup.class);
                    // This keeps the name up to and including its last '[' so an instance number
                    // can be appended. For example, "Branch[1]" gives "Branch[", and instance 3 is
                    // later read as "Branch[3]". If there is no '[', the result is an empty
                    // string.
                    String inputDGNamePrefix = inputDataGroupName.substring(0, inputDataGroupName.lastIndexOf('[') + 1);
                    
                    // Get the output data group to copy to data to
                    String outputDataGroupName = AttributeUtility.getSubstAttrValue(this, ATTR_OUTPUT_DATA_GROUP, p_formSession); 
                    
                    if (StringUtils.isNotEmpty(outputDataGroupName)) {                
                        // Get a reference to the session that we want to write the outputs into
                        XMLMapperCacheRule.FormSessionUse outputSessionUse = XMLMapperCacheRule.getFormSessionToUse(p_formSession, this, ATTR_OUTPUT_DATA_STORE_PREFIX, true);
                        FormSession outputSession = outputSessionUse.getFormSession();
                        
                        // Get the maximum number of allowed instances
                        PropertyGroup outputDataGroup = (PropertyGroup)outputSession.getFormContext().getEntity(outputDataGroupName, PropertyGroup.class);
                        // The maximum instance count caps the output. processAction stops writing
                        // at this instance even if more input instances match.
                        int outputMaxInstance = outputDataGroup.getMaxInstances();
                        String outputDGNamePrefix = outputDataGroupName.substring(0, outputDataGroupName.lastIndexOf('[') + 1);
                        
                        // Check whether the output should be reset
                        boolean resetOutputDG = getAttributeOrDefaultValueAsBoolean(ATTR_RESET_OUTPUT);
                        // Resetting deletes outputDGNamePrefix + "A]", e.g. "Result[A]", from the
                        // output session. It also forces writing to begin at instance 1, whatever
                        // start instance is configured.
                        if (resetOutputDG) {
                            if (p_formSession.getDebugLevel() >= 4) {
                               super.outputDebugMessage(p_formSession, "Resetting Output Data Group " + outputSession.getSessionDictionary().processName(outputDataGroupName), 4);
                            }
                            outputSession.getSessionDictionary().deletePropertyGroup(outputDGNamePrefix + "A]");
                        }
                        
                        // Check whether there is a condition to match
                        String conditionToMatch = (String)getAttribute(ATTR_CONDITION_TO_MATCH);  
                        // Placeholders of the form "$$" + name + "$" are replaced once, before the
                        // copy loop, using the current values from the output session. Every input
                        // instance is then tested against the same substituted text. For example,
                        // with Region holding "North", "$$Region$" becomes "North".
                        if (StringUtils.isNotEmpty(conditionToMatch)) {
                            // Process the output data items
                            String outputDataItems = (String)getAttribute(ATTR_CONDITION_OUTPUT_DATA_ITEMS);
                            // Names are split on commas only and spaces are not trimmed, so "
                            // Region" would look for "$$ Region$" instead.
                            StringTokenizer dataItemTokenizer = new StringTokenizer(outputDataItems == null ? "" : outputDataItems, ",");
                            while (dataItemTokenizer.hasMoreTokens()) {
                                String dataItemName = dataItemTokenizer.nextToken();
                                if (StringUtils.isNotEmpty(dataItemName)) {
                                    Object value = outputSession.getSessionDictionary().getPropertyValue(dataItemName);
                                    // A blank value becomes an empty string, so the placeholder is
                                    // removed rather than left in the condition.
                                    if (StringUtils.isBlank(value)) {
                                        value = "";
                                    }  
                                    conditionToMatch = StringUtils.replaceAll(conditionToMatch, "$$" + dataItemName + "$", value.toString());
                                }
                            }
                        }
                        
                        // Get the instance of the output data group that we should start writing to
                        int outputStartInstance = (resetOutputDG ? 1 : ConvertUtility.convertToInt(getAttribute(ATTR_OUTPUT_START_INSTANCE), 1));
                        
                        // Get the copy options to be used
                        boolean recursiveCopy = getAttributeOrDefaultValueAsBoolean(ATTR_RECURSIVE_COPY);
                        boolean copyIfBlank = getAttributeOrDefaultValueAsBoolean(ATTR_COPY_IF_BLANK);
                        
                        // A global input session is prepared for this thread before it is read. It
                        // is cleared in the finally block, so the thread data is released even
                        // when the copy throws.
                        if (inputFormSessionUse.isGlobal()) {
                            inputSession.setupForThreadAccess();
                        }
                        try {
                            // processAction changes the input dictionary's current instance count.
                            // When syncRequired is true, the whole copy therefore holds the lock
                            // on the input session.
                            if (inputFormSessionUse.syncRequired()) {
                                synchronized(inputSession) {
                                    copyPerformed = processAction(inputSession, inputDataGroup, inputDataGroupName, inputDGNamePrefix, inputLastInstance, 
                                                                          outputSession, outputDGNamePrefix, outputStartInstance, outputMaxInstance, 
                                                                          conditionToMatch, recursiveCopy, copyIfBlank);
                                }
                            }
                            else {
                                copyPerformed = processAction(inputSession, inputDataGroup, inputDataGroupName, inputDGNamePrefix, inputLastInstance, 
                                                                      outputSession, outputDGNamePrefix, outputStartInstance, outputMaxInstance, 
                                                                      conditionToMatch, recursiveCopy, copyIfBlank);
                            }
                        }
                        finally {
                            // Clear the thread data if required
                            if (inputFormSessionUse.isGlobal()) {                                
                                inputSession.clearAfterThreadAccess();
                            }                            
                        }                        
                    }
                }
            }
        }
        
        // Return the status.
        return (copyPerformed ? 1 : 0);
    }         
    
    /**
     * Carries out the actual copy of the data instances that match the condition.
     * 
     * @param p_inputSession the session to copy the data from
     * @param p_inputDG the data group to copy the data from
     * @param p_inputDGName the data group name to copy the data from
     * @param p_inputDGNamePrefix the data group name up to and including its last "[", to copy the data from
     * @param p_inputDGLastInstance the last instance in the input to read from       
     * @param p_outputSession the session to copy the data to
     * @param p_outputDGNamePrefix the data group name up to and including its last "[", to copy the data to
     * @param p_outputStartInstance the instance to start writing from in the output data store
     * @param p_outputMaxInstance the maximum instance for the data group in the output data store
     * @param p_conditionToMatch the condition to match in order to determine whether the instance should be copied
     * @param p_recursiveCopy whether recursive copying should occur
     * @param p_copyIfBlank whether values should be copied if blank
     * @return true if the copy was performed; otherwise false.
     */
    private boolean processAction(FormSession p_inputSession, PropertyGroup p_inputDG, String p_inputDGName, String p_inputDGNamePrefix, int p_inputDGLastInstance,
                                      FormSession p_outputSession, String p_outputDGNamePrefix, int p_outputStartInstance, int p_outputMaxInstance,
                                      String p_conditionToMatch, boolean p_recursiveCopy, boolean p_copyIfBlank) {
        boolean copyPerformed = false;
        
        SessionDictionary inputSessionDictionary = p_inputSession.getSessionDictionary();
        String processedDGName = inputSessionDictionary.getProcessedPropertyGroupName(p_inputDGName);
        
        // Check whether all should be copied
        boolean copyAll = StringUtils.isEmpty(p_conditionToMatch);
        
        // Copy that instances that match
        int outInst = p_outputStartInstance;
        // The loop ends when the input runs out or the output reaches its maximum instance. For
        // example, with start 3, max 5 and ten matching inputs, only outputs 3, 4 and 5 are
        // written, and the remaining seven are dropped without error.
        for (int inst = 1; inst <= p_inputDGLastInstance && outInst <= p_outputMaxInstance; inst++) {
            // Set the current instance count
            inputSessionDictionary.setCurrentInstanceCountFromProcessedName(processedDGName, inst);
            boolean toCopy;
            
            if (copyAll) {
                toCopy = true;
            }
            else {
                toCopy = evaluateCondition(p_inputSession, p_conditionToMatch);
            }
            
            if (toCopy) {
                // Copy the instance
                DataUtility.copyDataGroupInstance(p_inputSession, p_outputSession, p_inputDG, p_inputDGNamePrefix + inst + "]", p_outputDGNamePrefix + outInst + "]", p_recursiveCopy, p_copyIfBlank);
                // outInst advances only when an instance is copied, so matches are packed
                // together. For example, with start 1 and matching inputs 2, 5 and 6, the copies
                // land in outputs 1, 2 and 3.
                outInst++;
                copyPerformed = true;
            }
        }
        return copyPerformed;
    }
    
    /**
     * Evaluates the rule condition
     * 
     * @param p_formSession the current form session
     * @param p_condition the condition to evaluate
     * @return true if the condition is met; otherwise false
     */
    private boolean evaluateCondition(FormSession p_formSession, String p_condition) {
        // Build the condition
        StringBuilder expBuffer = new StringBuilder();
        ExpressionBuilder.buildCondition(p_formSession, p_condition, expBuffer, 2);
        
        // Evaluate the expression
        String expression = expBuffer.toString();
        if (p_formSession.getDebugLevel() >= 4) {
            p_formSession.outputDebugMessage("Evaluating expression: " + expression, 4);
        }
        // An expression that fails to evaluate is logged and counts as no match. Only that
        // instance is skipped, and the loop carries on with the next one.
        try {
            return (ExpressionBuilder.evaluateExpression(p_formSession, expression));
        }
        catch (Exception ex) {
            if (p_formSession.getDebugLevel() >= 2) {
                p_formSession.outputDebugMessage(ex.toString(), "EvaluateRule evaluate(): " + expression, 2);
            }
            ExceptionUtility.outputErrorToSysErr(p_formSession, ex);
            return false;
        }
    }
    
    /**
     * Determines whether the attribute is applicable.
     *
     * @param p_attrName The name of the attribute that we are checking for
     * @param p_attrValues A map of values for all attributes in the dialog (saves on having to go back to the dialog)
     * @param p_parentNode The parent node for this generic attribute i.e. the object that we are editing
     * @return True if applicable; otherwise false
     */
    @Override
    public boolean isAttributeApplicable(String p_attrName, Map<String,Object> p_attrValues, GenericNode p_parentNode) {
        boolean isApplicable = true;
       
        // Check which field we are determining the applicability for
        if (ATTR_OUTPUT_START_INSTANCE.equals(p_attrName)) {
            // The start instance is hidden when reset is ticked, because evaluate then always
            // writes from instance 1. It reads p_attrValues, so it follows the checkbox as
            // currently set in the dialog.
            isApplicable = !getAttributeOrDefaultValueAsBoolean(p_attrValues, ATTR_RESET_OUTPUT);
        }
        else if (ATTR_CONDITION_OUTPUT_DATA_ITEMS.equals(p_attrName)) {
            // The condition output data items are offered only when the input store is unset or
            // differs from the output store. These values come from the stored attributes, not
            // from p_attrValues.
            Object inputLocation = getAttribute(ATTR_INPUT_DATA_STORE_PREFIX + "DataStore");
            Object outputLocation = getAttribute(ATTR_OUTPUT_DATA_STORE_PREFIX + "DataStore");
            isApplicable = (inputLocation == null || !inputLocation.equals(outputLocation));
        }
        else {
            isApplicable = super.isAttributeApplicable(p_attrName, p_attrValues, p_parentNode);
        }
    	
        return isApplicable;
    }
    
    /**
     * Performs the verification of the attribute specified.
     * 
     * @param p_context -
     *            the context object.
     * @param p_typeName -
     *            the name of the type to verify the data item in.
     * @param p_attrName -
     *            the name of the attribute to verify.
     * @param p_attributes -
     *            the set of attributes for the Rule.
     * @param p_errors -
     *            the list of errors encountered.
     * @param p_verifyVariables -
     *            the map of variables used when verifying this rule.
     */
    @Override
    protected void verifyAttribute(ContextObject p_context, String p_typeName,
                                   String p_attrName, Map<String,Object> p_attributes,
                                   List<String> p_errors,
                                   Map<Object,Object> p_verifyVariables) {
        // Check the type of verification that we are to perform
    	if (ATTR_INPUT_DATA_GROUP.equals(p_attrName) &&
    	    XMLMapperCacheRule.isDataStoreLocationMainSolution(getAttribute(ATTR_INPUT_DATA_STORE_PREFIX + "DataStore"))) {
    	    // Do nothing for now
    	    
    	}
        else if ((ATTR_OUTPUT_DATA_GROUP.equals(p_attrName) || ATTR_CONDITION_OUTPUT_DATA_ITEMS.equals(p_attrName)) &&
                 XMLMapperCacheRule.isDataStoreLocationMainSolution(getAttribute(ATTR_OUTPUT_DATA_STORE_PREFIX + "DataStore"))) {
            // Do nothing for now
            
        }
        else {
            // The input group is skipped when the input store is the main solution, and the output
            // group and condition items are skipped when the output store is. Everything else gets
            // the default verification.
            super.verifyAttribute(p_context, p_typeName, p_attrName, p_attributes, p_errors, p_verifyVariables);            
        }
    }
}
