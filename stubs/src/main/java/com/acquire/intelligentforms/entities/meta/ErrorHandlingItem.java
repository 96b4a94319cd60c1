/* Plain stand-in for the platform class ErrorHandlingItem, written from this project's calls. */
package com.acquire.intelligentforms.entities.meta;

import com.acquire.intelligentforms.rules.Rule;

/**
 * What a rule does on an error, from its ErrorHandling attribute: pass the error up (the default),
 * return false, run its error rules, or go to the error phase.
 */
public class ErrorHandlingItem
{
	public static final String ATTR_ERROR_HANDLING = "ErrorHandling";

	public static final String PASS_UP = "PASS_UP";
	public static final String RETURN_FALSE = "RETURN_FALSE";
	public static final String RUN_RULES = "RUN_RULES";
	public static final String GOTO_ERROR_PHASE = "GOTO_ERROR_PHASE";

	private static String getErrorHandling(Rule p_rule)
	{
		Object value = p_rule.getAttribute(ATTR_ERROR_HANDLING);
		return (value == null || value.toString().trim().isEmpty()) ? PASS_UP : value.toString().trim();
	}

	public static boolean passUpOnError(Rule p_rule)
	{
		return PASS_UP.equals(getErrorHandling(p_rule));
	}

	public static boolean returnFalseOnError(Rule p_rule)
	{
		return RETURN_FALSE.equals(getErrorHandling(p_rule));
	}

	public static boolean runRulesOnError(Rule p_rule)
	{
		return RUN_RULES.equals(getErrorHandling(p_rule));
	}

	public static boolean gotoErrorPhaseOnError(Rule p_rule)
	{
		return GOTO_ERROR_PHASE.equals(getErrorHandling(p_rule));
	}
}
