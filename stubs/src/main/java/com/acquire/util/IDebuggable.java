/* Plain stand-in for the platform class IDebuggable, written from this project's calls. */
package com.acquire.util;

/** An object that describes itself for debug output, in more or less detail. */
public interface IDebuggable
{
	enum DebugLevel
	{
		LOW, HIGH
	}

	String getDetails();

	String getDetails(DebugLevel p_debugLevel);

	StringBuilder addDetails(StringBuilder p_stringBuilder, DebugLevel p_debugLevel);

	/** The usual ways to describe an object. */
	class Default
	{
		public static String getDetails(IDebuggable p_object)
		{
			return getDetails(p_object, DebugLevel.LOW);
		}

		public static String getDetails(Object p_object, DebugLevel p_debugLevel)
		{
			if (p_object instanceof IDebuggable)
			{
				return ((IDebuggable) p_object).addDetails(new StringBuilder(), p_debugLevel).toString();
			}
			return DetailFormatter.toString(p_object, p_debugLevel, new StringBuilder()).toString();
		}
	}
}
