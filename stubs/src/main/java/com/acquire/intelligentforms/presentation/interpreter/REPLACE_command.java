/* Plain stand-in for the platform class REPLACE_command, written from this project's calls. */
package com.acquire.intelligentforms.presentation.interpreter;

import com.acquire.intelligentforms.FormSession;

public class REPLACE_command
{
	/** The default check of a substituted value: quotes escaped when asked, else unchanged. */
	public static String performDefaultTokenCheckAfterReplace(FormSession p_formSession, String p_tokenName, String p_value,
		boolean p_escapeQuotes, boolean p_escapeHtml, boolean p_isASystemWord)
	{
		return (p_escapeQuotes && p_value != null) ? p_value.replace("\"", "\\\"") : p_value;
	}
}
