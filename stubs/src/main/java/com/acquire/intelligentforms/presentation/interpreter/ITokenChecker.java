/* Plain stand-in for the platform class ITokenChecker, written from this project's calls. */
package com.acquire.intelligentforms.presentation.interpreter;

import com.acquire.intelligentforms.FormSession;

/** Checks (and may change) a token's value after substitution has found it. */
public interface ITokenChecker
{
	String checkToken(FormSession p_formSession, String p_tokenName, String p_value, boolean p_escapeQuotes, boolean p_isASystemWord);
}
