// Plain stand-in for the platform class ConvertUtility, written from this project's calls.
package com.acquire.util;

import java.math.BigDecimal;

/** Conversions with a default for values that do not convert. */
public class ConvertUtility
{
    /** Y, YES, TRUE and 1 (any case) are true; N, NO, FALSE and 0 false; anything else the default. */
    public static boolean convertToBoolean(String p_value, boolean p_default)
    {
        if (p_value == null)
        {
            return p_default;
        }
        String value = p_value.trim().toUpperCase();
        if (value.equals("Y") || value.equals("YES") || value.equals("TRUE") || value.equals("1"))
        {
            return true;
        }
        if (value.equals("N") || value.equals("NO") || value.equals("FALSE") || value.equals("0"))
        {
            return false;
        }
        return p_default;
    }

    public static boolean convertToBoolean(Object p_value, boolean p_default)
    {
        return convertToBoolean(p_value == null ? null : p_value.toString(), p_default);
    }

    public static boolean convertToBoolean(Object p_value)
    {
        return convertToBoolean(p_value, false);
    }

    public static boolean convertToBoolean(String p_value)
    {
        return convertToBoolean(p_value, false);
    }

    public static boolean isTrueString(String p_value)
    {
        return convertToBoolean(p_value, false);
    }

    public static boolean isFalseString(String p_value)
    {
        return !convertToBoolean(p_value, true);
    }

    /** "Y" or "N". */
    public static String convertToString(boolean p_value)
    {
        return convertToStringYN(p_value);
    }

    public static int convertToInt(Object p_value)
    {
        return convertToInt(p_value, 0);
    }

    public static int convertToInt(Object p_value, int p_default)
    {
        try
        {
            return p_value == null ? p_default : Integer.parseInt(p_value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return p_default;
        }
    }

    public static long convertToLong(Object p_value, long p_default)
    {
        try
        {
            return p_value == null ? p_default : Long.parseLong(p_value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return p_default;
        }
    }

    public static float convertToFloat(String p_value, float p_default)
    {
        try
        {
            return p_value == null ? p_default : Float.parseFloat(p_value.trim());
        }
        catch (NumberFormatException e)
        {
            return p_default;
        }
    }

    /** "Y" or "N". */
    public static String convertToStringYN(boolean p_value)
    {
        return p_value ? "Y" : "N";
    }

    /** Nanoseconds as seconds (up to nine decimals). */
    public static BigDecimal convertNanoToSeconds(BigDecimal p_nanos)
    {
        return p_nanos.movePointLeft(9);
    }
}
