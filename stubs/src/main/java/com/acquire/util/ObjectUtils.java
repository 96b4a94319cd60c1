/* Plain stand-in for the platform class ObjectUtils, written from this project's calls. */
package com.acquire.util;

public class ObjectUtils
{
	public static <T> T defaultIfNull(T p_value, T p_default)
	{
		return p_value != null ? p_value : p_default;
	}
}
