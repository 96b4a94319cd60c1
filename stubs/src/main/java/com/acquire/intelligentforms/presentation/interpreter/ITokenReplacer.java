/* Plain stand-in for the platform class ITokenReplacer, written from this project's calls. */
package com.acquire.intelligentforms.presentation.interpreter;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.interpreter.util.LookUpResult;

/** Tells substitution, before a token is looked up, which session and key to look it up in. */
public interface ITokenReplacer
{
	TokenReplaceResult beforeReplaceValue(FormSession p_formSession, String p_valueToReplace, int p_startIndex, LookUpResult p_lookupResult);

	class TokenReplaceResult
	{
		private final FormSession m_formSession;
		private final String m_valueToReplace;

		public TokenReplaceResult(FormSession p_formSession, String p_valueToReplace, int p_startIndex, LookUpResult p_lookupResult)
		{
			m_formSession = p_formSession;
			m_valueToReplace = p_valueToReplace;
		}

		public FormSession getFormSession()
		{
			return m_formSession;
		}

		public String getValueToReplace()
		{
			return m_valueToReplace;
		}
	}
}
