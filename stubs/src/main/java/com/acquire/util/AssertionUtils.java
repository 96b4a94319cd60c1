/* Plain stand-in for the platform class AssertionUtils, written from this project's calls. */
package com.acquire.util;

/** Argument checks that throw NullPointerException naming the argument. */
public class AssertionUtils
{
    public static void requireNonNull(Object p_value, String p_name)
    {
        if (p_value == null)
        {
            throw new NullPointerException(p_name + " must not be null");
        }
    }

    public static void requireNonNullAndNonEmpty(String p_value, String p_name)
    {
        if (p_value == null || p_value.isEmpty())
        {
            throw new NullPointerException(p_name + " must not be null or empty");
        }
    }
}
