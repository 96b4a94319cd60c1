/* Plain stand-in for the platform class IntegerFactory, written from this project's calls. */
package com.acquire.util;

public class IntegerFactory
{
	public static Integer getInteger(int p_value)
	{
		return Integer.valueOf(p_value);
	}
}
