// Plain stand-in for the platform class TokenReplacer, written from this project's calls.
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** Replaces the $$tokens$ of a text with their values in the session. */
public class TokenReplacer
{
	public static String replace(String p_text, FormSession p_formSession, boolean p_flag)
	{
		return p_text == null ? null : GenericAttributeNode.checkForSubstitution(p_text, p_formSession, p_flag);
	}
}
