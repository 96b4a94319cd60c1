package com.fendenor.connect.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;

/**
 * Waits for the child rules that an Advanced Async Container Rule (or a rule built on it) started
 * without waiting: for all of them, or for one specific rule, until they finish or for a given time.
 * The rule is true when they finished in time (or nothing of the async rule is running), false when
 * the time ran out.
 */
public class WaitForAsyncRule extends Rule implements IRule, ICustomRule
{
	public static final String ATTR_WAIT_FOR = "WaitFor";
	public static final String ATTR_CHOOSER_TYPE = "ChooserType";
	public static final String ATTR_ASYNC_RULE = "AsyncRule";
	public static final String ATTR_RULE_TO_WAIT_FOR = "RuleToWaitFor";
	public static final String ATTR_WAIT_TYPE = "WaitType";
	public static final String ATTR_TIME_TO_WAIT = "TimeToWait";

	public static final String WAIT_FOR_ALL = "ALL";
	public static final String WAIT_FOR_SPECIFIC = "SPECIFIC";
	public static final String WAIT_TYPE_UNTIL_FINISHED = "UNTIL_FINISHED";
	public static final String WAIT_TYPE_TIME = "TIME";

	/** Wait without limit, as ThreadExcutorHelper.waitForRule takes it. */
	private static final long WAIT_FOREVER = -1L;

	public static final String CLASSNAME = "Wait For Async Rule";

	public static final String DIALOG_HANDLER = "com.fendenor.connect.ide.dialoghandlers.WaitForAsyncRuleDialogHandler";

	private static final String TAB_DETAILS = "Details";
	private static final String RULE_CHOOSER = "com.acquire.intelligentforms.ide.editor.GenericChooser";
	private static final String RULE_CHOOSER_VALUE = "Rule Chooser|-1|true|false|" + Rule.class.getName();

	static
	{
		// WaitFor and WaitType have listeners: the dialog handler shows the fields that follow them.
		// AsyncRule is not mandatory here, the dialog handler requires it unless a specific rule is
		// waited for (the specific rule's parent is then the async rule).
		addRequiredAttribute(CLASSNAME, ATTR_WAIT_FOR, "Wait For", "Wait for all the rules the async rule started, or for one specific rule",
				"javax.swing.JComboBox", "- Please Choose|" + WAIT_FOR_ALL + "|" + WAIT_FOR_SPECIFIC, true, null, TAB_DETAILS, true, DIALOG_HANDLER, "- Please Choose");
		addRequiredAttribute(CLASSNAME, ATTR_CHOOSER_TYPE, "Choose Rules From", "Choose the rules from the process editor or from the rules editor",
				"javax.swing.JComboBox", "PROCESS_EDITOR|RULES_EDITOR", true, null, TAB_DETAILS, false, DIALOG_HANDLER, "PROCESS_EDITOR");
		addRequiredAttribute(CLASSNAME, ATTR_ASYNC_RULE, "Async Rule", "The async rule whose rules are waited for",
				RULE_CHOOSER, RULE_CHOOSER_VALUE, false, new Class[] { Rule.class }, TAB_DETAILS, false, DIALOG_HANDLER, "");
		addRequiredAttribute(CLASSNAME, ATTR_RULE_TO_WAIT_FOR, "Rule to Wait For", "The child rule of the async rule to wait for",
				RULE_CHOOSER, RULE_CHOOSER_VALUE, false, new Class[] { Rule.class }, TAB_DETAILS, false, DIALOG_HANDLER, "");
		addRequiredAttribute(CLASSNAME, ATTR_WAIT_TYPE, "Wait", "Wait until the rules finish, or for a time at most",
				"javax.swing.JComboBox", WAIT_TYPE_UNTIL_FINISHED + "|" + WAIT_TYPE_TIME, true, null, TAB_DETAILS, true, DIALOG_HANDLER, WAIT_TYPE_UNTIL_FINISHED);
		addRequiredAttribute(CLASSNAME, ATTR_TIME_TO_WAIT, "Time to Wait", "The longest time to wait, in milliseconds",
				"com.acquire.intelligentforms.ide.dialogs.RichTextField|RICH_VALUE", "NUMERIC|9", false, new Class[] { Property.class }, TAB_DETAILS, false, DIALOG_HANDLER, "");
	}

	/**
	 * @return the class identifier for this class
	 */
	public static String getClassIdentifier()
	{
		return CLASSNAME;
	}

	/**
	 * Construct a new rule with a given context object
	 * @param p_context ContextObject
	 */
	public WaitForAsyncRule(ContextObject p_context)
	{
		super(p_context);
	}

	/**
	 * Waits for the async rule's running threads.
	 * @param p_formSession The form session to operate on
	 * @return 1 when the rules finished in time, 0 when the time ran out
	 * @throws Exception when the rules to wait for are not found
	 */
	@Override
	public int evaluate(FormSession p_formSession) throws Exception
	{
		boolean specific = WAIT_FOR_SPECIFIC.equals(getAttribute(ATTR_WAIT_FOR));
		Rule ruleToWaitFor = specific ? findRule(ATTR_RULE_TO_WAIT_FOR) : null;
		Rule asyncRule = findRule(ATTR_ASYNC_RULE);
		if (asyncRule == null && ruleToWaitFor != null && ruleToWaitFor.getParent() instanceof Rule)
		{
			asyncRule = (Rule) ruleToWaitFor.getParent();
		}
		if (asyncRule == null || (specific && ruleToWaitFor == null))
		{
			throw new RuleException(this, "No async rule or rule to wait for found.");
		}
		if (asyncRule instanceof RepeatDataGroupInstancesInAsyncRule)
		{
			// its one child runs in every task, each keyed by its own object: wait for them all
			ruleToWaitFor = null;
		}

		long timeToWait = WAIT_FOREVER;
		if (WAIT_TYPE_TIME.equals(getAttributeOrDefaultValue(ATTR_WAIT_TYPE)))
		{
			timeToWait = ConvertUtility.convertToLong(checkForSubstitution((String) getAttribute(ATTR_TIME_TO_WAIT), p_formSession, false), 0L);
		}

		AdvancedAsyncContainerRule.ThreadExcutorHelper helper = AdvancedAsyncContainerRule.ThreadExcutorHelper.getRunningInstance(p_formSession, asyncRule.getEID());
		if (helper == null)
		{
			if (p_formSession.getDebugLevel() >= 4)
			{
				outputDebugMessage(p_formSession, "Async rule '" + asyncRule.getName() + "' is not running.", 4);
			}
			return 1;
		}

		if (p_formSession.getDebugLevel() >= 4)
		{
			outputDebugMessage(p_formSession, getDisplayString(), 4);
		}
		return helper.waitForRule(ruleToWaitFor, timeToWait) ? 1 : 0;
	}

	/**
	 * The rule named by the attribute, looked up in the project.
	 */
	private Rule findRule(String p_attrName)
	{
		String ruleName = (String) getAttribute(p_attrName);
		return StringUtils.isNotEmpty(ruleName) ? (Rule) getContext().getEntity(ruleName, Rule.class) : null;
	}

	/**
	 * @return The display string.
	 */
	@Override
	public String getDisplayString()
	{
		StringBuilder displayString = new StringBuilder("Wait for ");
		if (WAIT_FOR_SPECIFIC.equals(getAttribute(ATTR_WAIT_FOR)))
		{
			displayString.append("rule '").append(getAttribute(ATTR_RULE_TO_WAIT_FOR)).append("'");
		}
		else
		{
			displayString.append("all rules of '").append(getAttribute(ATTR_ASYNC_RULE)).append("'");
		}
		if (WAIT_TYPE_TIME.equals(getAttributeOrDefaultValue(ATTR_WAIT_TYPE)))
		{
			displayString.append(" for at most ").append(getAttribute(ATTR_TIME_TO_WAIT)).append(" ms");
		}
		return displayString.toString();
	}
}
