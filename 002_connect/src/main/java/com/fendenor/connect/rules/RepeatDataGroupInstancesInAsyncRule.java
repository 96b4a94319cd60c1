package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleList;
import com.acquire.intelligentforms.rules.RuleResult;
import com.acquire.util.ConvertUtility;
import com.acquire.util.IntegerFactory;

import java.util.List;

/**
 * Rule to run its single true child rule in parallel, once for each instance of a data group.
 */
public class RepeatDataGroupInstancesInAsyncRule extends AdvancedAsyncContainerRule implements IAsyncRuleRunner, IRule,
		                                                                                       ICustomRule
{
	/**
	 * These attribute keys are used both when registering the attributes and when reading them
	 * back with getAttribute.
	 */
	public static final String ATTR_OPERATOR           = "Operator";
	public static final String ATTR_DATA_GROUP_NAME    = "DataGroupName";
	public static final String ATTR_START_INSTANCE     = "StartInstance";
	public static final String ATTR_END_INSTANCE       = "EndInstance";

	/**
	 * These strings are the combo-box choices and are compared with equals in validateRuleSettings
	 * and getRuleIterator, so the stored operator must match one of them exactly.
	 */
	private static final String LOOP_TYPE_INCREMENT    = "Increment";
	private static final String LOOP_TYPE_DECREMENT    = "Decrement";
     
    /**
     * Suffixed to getEID() so each rule has its own session variable holding the instance to
     * restore.
     */
    private static final String VAR_INSTANCE_TO_RESTORE = "InstanceToRestore";
    
	public static final String CLASSNAME               = "Repeat Data Group Instances in Async";

	public static final String DIALOG_HANDLER          = "com.fendenor.connect.ide.dialoghandlers.RepeatDataGroupInstancesInAsyncRuleDialogHandler";
	public static final String TAB_ADVANCED            = "Advanced";

	private static final String INFO_TEXT              = "<html><b>Repeat Data Group Instances in Async</b><br/><br/>"
															 + "This rule allows you to run a single true child rule whilst iterating over a data group.<br/>"
															 + "The single child rule will be run multiple times in parallel and each time running with a<br/>"
															 + "different data group instance.<br/><br/>"
															 + "You should be very careful with your choice of where the rules save their values to the data store.<br/>"
															 + "As your rules will be running at the same time one rule could be saving data and at the same time <br>"
															 + "another rule resetting that same area.<br/><br/></html>";
	private static final String WAIT_HELP_TEXT         = "Do you want to wait for the rule being run for each instance to finish "
															 + "before this rule returns";


	/**
	 * Shared result returned for every validation failure and also passed to runRulesInAsync.
	 */
	private static final RuleResult FALSE_RESULT = new RuleResult(0, true, null);


   
	/**
	 * Runs once when the class loads, registering the attribute definitions against CLASSNAME
	 * before any instance is built.
	 */
	static
	{
		addIteratorAttributes(getClassIdentifier(), "Details", DIALOG_HANDLER );
		
        //set the attribute tab names against the class
        setRequiredTabNames(getClassIdentifier(), new String[] { "Details", TAB_ADVANCED });
	}
    
    
    /**
     * get the identifer for this class.
     * 
     * @return the class identifier.
     */
    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }


	/**
	 * Public and static so another rule class can register the same four iterator attributes under
	 * its own identifier, tab and dialog handler.
	 */
	public static void addIteratorAttributes(String p_classIdentifier, String p_tabName, String p_dialogHandler)
	{
		// The choices are separated by '|', and Increment is the default.
		addRequiredAttribute(p_classIdentifier, ATTR_OPERATOR, "Operation", "Operation, Increment or Decrement the Data Group", "javax.swing.JComboBox",
				             LOOP_TYPE_INCREMENT+"|"+LOOP_TYPE_DECREMENT, true, null, p_tabName, false, p_dialogHandler, LOOP_TYPE_INCREMENT,
                             -1, 7);

		addRequiredAttribute(p_classIdentifier, ATTR_DATA_GROUP_NAME, "Data Group to Repeat Over", "Name of the Data Group to Increment/Decrement",
				"com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser|MULTI_RICH_VALUES",
				"Data Group Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup", true, new Class[] { PropertyGroup.class }, p_tabName, true,
                p_dialogHandler, "", -1, 7);

		// Defaults to 1, matching the fallback in getRepeatStartInstance.
		addRequiredAttribute(p_classIdentifier, ATTR_START_INSTANCE, "Start Instance", "The instance to start from",
				             "com.acquire.intelligentforms.ide.dialogs.RichTextField|RICH_VALUE", "NUMERIC", true, new Class[] { Property.class }, p_tabName,
                             false, p_dialogHandler, "1", -1, 7);

		// There is no default. An empty value is read as -1 by getRepeatEndInstance, which fails
		// validation for any increasing loop starting at 0 or above.
		addRequiredAttribute(p_classIdentifier, ATTR_END_INSTANCE, "End Instance", "The instance to iterate to - use $$DataGroup[1].lastInstance()$ or $$DataGroup[1].maxInstance()$",
				             "com.acquire.intelligentforms.ide.dialogs.RichTextField|RICH_VALUE", "NUMERIC", true, new Class[] { Property.class }, p_tabName,
			                 false, p_dialogHandler, "", -1, 7);
	}
	

	/**
	 * Constructor
	 * 
	 * @param p_context
	 *            ContextObject containing Form
	 */
	public RepeatDataGroupInstancesInAsyncRule(ContextObject p_context)
	{
		super(p_context);

		// The flag makes sure the attribute changes in modifyAttributes are applied only once.
		if (!super.getModifiedAttributes())
		{
			modifyAttributes();
			super.setModifiedAttributes(true);
		}
	}

	/**
	 *  Update the attributes required by the super classes for this class.
	 */
    protected void modifyAttributes()
    {
        // These names must match attributes defined by AdvancedAsyncContainerRule. The wait and
        // timeout settings are moved to the Advanced tab.
        super.changeRequiredAttributesLabelForAttribute("InfoLabel", INFO_TEXT);
        super.changeRequiredAttributesHelpTextForAttribute("WaitForRuleFinish", WAIT_HELP_TEXT);
        super.changeRequiredAttributesTabForAttribute("WaitForRuleFinish", TAB_ADVANCED);
        super.changeRequiredAttributesTabForAttribute("ThreadTimeout", TAB_ADVANCED);
    }

	
	/**
	 * This loops over the set of data group instances running the single true child rule in a new thread for each one,
	 * setting each one as the current instance.
	 * 
	 * @param p_formSession
	 *            the form session object.
	 * @param p_currentPhase
	 *            The current phase.
	 * @param p_ruleList
	 *            This is the ruleList that is calling this rule.
	 * @param p_ruleType
	 *            Is the type of rule being executed.
	 * @return the false result if validation fails, otherwise the result of running the rules
	 * @exception Exception
	 */
	public RuleResult evaluate(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, int p_ruleType)
			throws Exception
	{
		// Exactly one true child rule is required before any instance attribute is read.
		List<Rule> childTrueRules = getTrueRules();
    	RuleResult result         = validateChildRules(p_formSession, childTrueRules);
    	
    	if (result != null)
    	    return result;
		
    	// A non-numeric start falls back to 1 and a non-numeric end falls back to -1.
    	int startInstance = getRepeatStartInstance(p_formSession);
		int endInstance   = getRepeatEndInstance(p_formSession);
		String operator   = getOperator();
		
    	// Checks the direction so the iterator's != test can reach the end. A start equal to the
    	// end runs a single instance.
    	result = validateRuleSettings(p_formSession, operator, startInstance, endInstance);
    	
        if (result != null)
            return result;

        String dataGroupName  = getDataGroupToIterate(p_formSession);
        boolean waitForCompletion = getAttributeOrDefaultValueAsBoolean("WaitForRuleFinish");
        if (p_formSession.getDebugLevel() >= 4)
        {
            p_formSession.outputDebugMessage("Repeating over data group: " + dataGroupName + " from: " + startInstance + " to: "
                                             + endInstance + " processing each in a separate thread, " + (waitForCompletion ? " waiting for them all to finish." : "without waiting."), 
                                             4);
        }

        //before running, get the current data group value so that we can reset it at the end
        int currentInstanceCount = p_formSession.getSessionDictionary().getCurrentInstanceCount(dataGroupName, true);
        // Each task sets the data group's current instance before running, so the value from
        // before the loop is saved here and put back in threadsCompleted.
        p_formSession.setSystemVariable(getEID() + VAR_INSTANCE_TO_RESTORE, IntegerFactory.getInteger(currentInstanceCount));

        // This rule acts as the IAsyncRuleRunner, and getRuleIterator supplies one task per
        // instance.
        return runRulesInAsync(p_formSession, p_currentPhase, p_ruleList, this, waitForCompletion, FALSE_RESULT);
	}
	
	
	/**
	 * Get the data group structure which we want to iterate over from the attributes for this rule.
	 * 
	 * @param p_formSession                       this is the current session
	 * @return                                    the name of the data group to iterate.
	 */
    protected String getDataGroupToIterate(FormSession p_formSession)
    {
        // Substitutes any variables in the attribute, then returns the name as processed by the
        // session dictionary.
        String dgName                   = checkForSubstitution((String)getAttribute(ATTR_DATA_GROUP_NAME), p_formSession, false);
        return p_formSession.getSessionDictionary().getProcessedPropertyGroupName(dgName);
    }


    /**
     * Get the start instance value from the attributes for this rule.
     * 
     * @param p_formSession                       this is the current session
     * @return                                    the start instance for the loop.
     */
    protected int getRepeatStartInstance(FormSession p_formSession)
    {
        String startInstanceValue       = GenericAttributeNode.checkForSubstitution( (String) getAttribute(ATTR_START_INSTANCE), p_formSession, false);
        return ConvertUtility.convertToInt(startInstanceValue, 1);
    }
    

    /**
     * Get the end instance value from the attributes for this rule.
     * 
     * @param p_formSession                       this is the current session
     * @return                                    the end instance for the loop.
     */
    protected int getRepeatEndInstance(FormSession p_formSession)
    {
        String endInstanceValue         = GenericAttributeNode.checkForSubstitution( (String) getAttribute(ATTR_END_INSTANCE), p_formSession, false);
        return ConvertUtility.convertToInt(endInstanceValue, -1);
    }
    
    

    /**
     * Get the operator to perform each iterator to move the loop between the start and end values.
     * 
     * @return                                    the operator for the loop. 
     */
    protected String getOperator()
    {
        // Null when unset, and validateRuleSettings then treats it as an unknown operator.
        return (String) getAttribute(ATTR_OPERATOR);
    }
	
	
    /**
     * Validate the set of child true rules found.
     * 
     * @param p_formSession current session
     * @param p_childTrueRules list of true rules to validate
     * @return null if ok to continue processing, or the false result otherwise.
     */
    protected RuleResult validateChildRules(FormSession p_formSession, List<Rule> p_childTrueRules)
    {
        // A null or empty list fails, as does more than one rule. Only a single true rule passes.
        if (p_childTrueRules == null || p_childTrueRules.isEmpty())
        {
            if (p_formSession.getDebugLevel() >= 3)
            {
                p_formSession.outputDebugMessage("No child true rules found to run within " + CLASSNAME + ": '" + getName() + "'.",
                                                 3);
            }
    
    		return FALSE_RESULT;
    	}
    	else if (p_childTrueRules.size() > 1)
    	{
    		if (p_formSession.getDebugLevel() >= 3)
    		{
    			p_formSession.outputDebugMessage("You can only process a single child true rule within " + CLASSNAME + ": '" + getName() + "'.",
    						                     3);
    		}
    		
    		return FALSE_RESULT;
    	}
    	
    	return null;
    }


    /**
     * Validate the start and end instance sequence with the operator being used to decide 
     * whether there is anything to iterate or not.
     * 
     * @param p_formSession current session
     * @param p_operator    the current operator
     * @param p_startInstance starting iterator value
     * @param p_endInstance  ending iterator value
     * @return the result of validation if failure detected.
     */
    protected RuleResult validateRuleSettings(FormSession p_formSession, String p_operator, int p_startInstance,
    		                                  int p_endInstance)
    {
    	// Equal start and end passes and gives one run, e.g. start 2, end 2 runs instance 2 only.
    	if (LOOP_TYPE_INCREMENT.equals(p_operator))
    	{
    		if (p_startInstance > p_endInstance)
    		{
    			if (p_formSession.getDebugLevel() >= 3)
    			{
    				p_formSession.outputDebugMessage("Start instance is greater than end instance, rule " + CLASSNAME + ": '" + getName()
    						                         + "' will not be run.", 3);
    			}
    
    			return FALSE_RESULT;
    		}
    	}
    	else if (LOOP_TYPE_DECREMENT.equals(p_operator))
    	{
    		if (p_startInstance < p_endInstance)
    		{
    			if (p_formSession.getDebugLevel() >= 3)
    			{
    				p_formSession.outputDebugMessage("Start instance is less than end instance, rule " + CLASSNAME + ": '" + getName()
    						                         + "' will not be run.", 3);
    			}
    
    			return FALSE_RESULT;
    		}
    	}
    	else
    	{
    		// Any other value, including null, fails, so evaluate stops before the iterator is
    		// built.
    		if (p_formSession.getDebugLevel() >= 3)
    		{
    			p_formSession.outputDebugMessage("Unknown operator found: " + p_operator + ", rule " + CLASSNAME + ": '" + getName()
    					                           + "' will not be run.", 3);
    		}
    
    		return FALSE_RESULT;
    	}
    	
    	return null;
    }


	/**
     * @see com.fendenor.connect.rules.IAsyncRuleRunner#getRuleIterator(FormSession)
     */
    public IRuleIterator getRuleIterator(FormSession p_formSession)
    {
        // get(0) relies on evaluate having checked that there is exactly one true rule. The
        // attributes are evaluated again here rather than reused from evaluate. Any operator other
        // than Increment gives a decreasing loop.
        return new RepeatDataGroupInstanceIterator( (Rule)getTrueRules().get(0),
                                                    getDataGroupToIterate(p_formSession),
                                                    getRepeatStartInstance(p_formSession),
                                                    getRepeatEndInstance(p_formSession),
                                                    LOOP_TYPE_INCREMENT.equals(getOperator()) );
    }


    /**
     * Set the instance counter back to the original value at the end of running the rule.
     * 
     * @see AdvancedAsyncContainerRule#threadsCompleted(FormSession)
     */
    public void threadsCompleted(FormSession p_formSession)
    {
        // The superclass runs first, and the restore below follows it.
        super.threadsCompleted(p_formSession);
        
        //when the rule has finished running, reset the instance where we started with it
        Integer instance = (Integer) p_formSession.getSystemVariableFromSessionOnly(getEID() + VAR_INSTANCE_TO_RESTORE);
        // Null when evaluate stored no value under this rule's key in the session, in which case
        // nothing is restored.
        if (instance != null)
        {
            // The name is resolved again from the attribute, as evaluate did.
            String dataGroup = getDataGroupToIterate(p_formSession);
            if (p_formSession.getDebugLevel() >= 4)
                p_formSession.outputDebugMessage("Restoring data group instance: " + dataGroup + ", to: " + instance, 4);
            p_formSession.getSessionDictionary().setCurrentInstanceCount(dataGroup, instance);
        }
    }


    /**
     * Build the text describing this rule.
     */
    public String getDisplayString()
    {
        StringBuilder displayString = new StringBuilder();
        // Shows the attribute as entered, without substitution.
        displayString.append("Repeat the rule for each instance of the data group: '").append(getAttribute(ATTR_DATA_GROUP_NAME)).append("' ");
        if (getAttributeOrDefaultValueAsBoolean("WaitForRuleFinish"))
            displayString.append("waiting for them all to finish");
        else
            displayString.append("without waiting");
        return displayString.toString();
    }
	
	
}
