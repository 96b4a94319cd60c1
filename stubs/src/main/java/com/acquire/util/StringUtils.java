// Plain stand-in for the platform class StringUtils, written from this project's calls.
package com.acquire.util;

import java.util.ArrayList;
import java.util.List;

/** String helpers. A value passed as Object is taken by its toString(). */
public class StringUtils
{
    public static boolean isEmpty(Object p_value)
    {
        return p_value == null || p_value.toString().length() == 0;
    }

    public static boolean isNotEmpty(Object p_value)
    {
        return !isEmpty(p_value);
    }

    public static boolean isNullOrEmpty(Object p_value)
    {
        return isEmpty(p_value);
    }

    public static boolean isBlank(Object p_value)
    {
        return p_value == null || p_value.toString().trim().length() == 0;
    }

    public static boolean isNotBlank(Object p_value)
    {
        return !isBlank(p_value);
    }

    public static String defaultIfEmpty(String p_value, String p_default)
    {
        return isEmpty(p_value) ? p_default : p_value;
    }

    public static String concat(String... p_parts)
    {
        StringBuilder result = new StringBuilder();
        for (String part : p_parts)
        {
            result.append(part);
        }
        return result.toString();
    }

    /** Replaces every occurrence of the literal text. */
    public static String replaceAll(String p_text, String p_find, String p_replacement)
    {
        return p_text == null ? null : p_text.replace(p_find, p_replacement);
    }

    /** Splits on the literal separator, optionally trimming each part, into a new (mutable) list; null gives null. */
    public static List<String> splitList(String p_text, String p_separator, boolean p_trim)
    {
        if (p_text == null)
        {
            return null;
        }
        List<String> result = new ArrayList<String>();
        splitInto(p_text, p_separator, p_trim, result);
        return result;
    }

    /** As splitList, adding the parts to the list given. */
    public static void splitInto(String p_text, String p_separator, boolean p_trim, List<String> p_result)
    {
        if (p_text == null)
        {
            return;
        }
        int start = 0;
        int end;
        while ((end = p_text.indexOf(p_separator, start)) >= 0)
        {
            p_result.add(p_trim ? p_text.substring(start, end).trim() : p_text.substring(start, end));
            start = end + p_separator.length();
        }
        p_result.add(p_trim ? p_text.substring(start).trim() : p_text.substring(start));
    }

    public static String[] split(String p_text, String p_separator, boolean p_trim)
    {
        return splitList(p_text, p_separator, p_trim).toArray(new String[0]);
    }

    /** The text without any occurrence of the character (the flag is not used by this stand-in). */
    public static String removeChar(String p_text, char p_char, boolean p_flag)
    {
        return p_text == null ? null : p_text.replace(String.valueOf(p_char), "");
    }

    /** Splits on any of the characters given; empty parts are dropped. */
    public static String[] splitOnChars(String p_text, String p_chars)
    {
        List<String> parts = new ArrayList<String>();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(p_text, p_chars);
        while (tokens.hasMoreTokens())
        {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    /** Each word starts with a capital letter. */
    public static String capitaliseWords(String p_text)
    {
        StringBuilder result = new StringBuilder(p_text);
        for (int i = 0; i < result.length(); i++)
        {
            if (i == 0 || Character.isWhitespace(result.charAt(i - 1)))
            {
                result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
            }
        }
        return result.toString();
    }

    /** Upper case of the ASCII letters only, whatever the locale. */
    public static String toASCIIUpperCase(String p_text)
    {
        StringBuilder result = new StringBuilder(p_text);
        for (int i = 0; i < result.length(); i++)
        {
            char c = result.charAt(i);
            if (c >= 'a' && c <= 'z')
            {
                result.setCharAt(i, (char) (c - 'a' + 'A'));
            }
        }
        return result.toString();
    }

    /** The text without its spaces ("My Group" gives "MyGroup"); null stays null. */
    public static String removeSpaces(String p_text)
    {
        return p_text == null ? null : p_text.replace(" ", "");
    }
}
