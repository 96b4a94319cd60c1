/* Plain stand-in for the platform class BaseType, written from this project's calls. */
package com.acquire.intelligentforms.entities.types;

/** The base type of a data item (text unless a subclass says). */
public class BaseType
{
	/** The functions a data group offers in substitution ($$Group.lastInstance()$). */
	public enum TypeFunction
	{
		DG_LAST_INSTANCE("lastInstance()");

		private final String m_functionName;

		TypeFunction(String p_functionName)
		{
			m_functionName = p_functionName;
		}

		public String functionName()
		{
			return m_functionName;
		}
	}
}
