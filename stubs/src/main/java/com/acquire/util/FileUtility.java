// Plain stand-in for the platform class FileUtility, written from this project's calls.
package com.acquire.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** File helpers. */
public class FileUtility
{
    public static File newFile(String p_path)
    {
        return new File(p_path);
    }

    public static File newFile(java.net.URI p_uri)
    {
        return new File(p_uri);
    }

    public static boolean exists(File p_file)
    {
        return p_file.exists();
    }

    public static InputStream newFileInputStream(File p_file) throws IOException
    {
        return new FileInputStream(p_file);
    }

    public static InputStream newFileInputStream(String p_path) throws IOException
    {
        return new FileInputStream(p_path);
    }

    /** The folder part of a path: the path itself when it ends with a separator, else its parent. */
    public static String getDirectory(String p_path)
    {
        if (p_path.endsWith("/") || p_path.endsWith(File.separator))
        {
            return p_path;
        }
        String parent = new File(p_path).getParent();
        return parent == null ? "." : parent;
    }
}
