/* Plain stand-in for the platform class DetailFormatter, written from this project's calls. */
package com.acquire.util;

/** Writes an object's class name for debug output. */
public class DetailFormatter
{
	public static StringBuilder toString(Object p_object, IDebuggable.DebugLevel p_debugLevel, StringBuilder p_stringBuilder)
	{
		return p_stringBuilder.append(p_object == null ? "null" : p_object.getClass().getSimpleName());
	}
}
