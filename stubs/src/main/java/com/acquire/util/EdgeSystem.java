// Plain stand-in for the platform class EdgeSystem, written from this project's calls.
package com.acquire.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** System access. */
public class EdgeSystem
{
    /** The system property. */
    public static String getProperty(String p_name)
    {
        return System.getProperty(p_name);
    }

    /** A UTF-8 reader of the stream. */
    public static BufferedReader getMultiLingualBufferedReader(InputStream p_stream)
    {
        return new BufferedReader(new InputStreamReader(p_stream, StandardCharsets.UTF_8));
    }
}
