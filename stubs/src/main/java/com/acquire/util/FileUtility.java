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

    /** The file's absolute path, with '/' separators. */
    public static String getProcessedPath(File p_file)
    {
        return p_file.getAbsolutePath().replace(File.separatorChar, '/');
    }

    /** The file's text in the encoding given (UTF-8 when null); the flags are not used by this stand-in. */
    public static String readFile(String p_path, String p_encoding, boolean p_flag1, boolean p_flag2) throws IOException
    {
        return new String(java.nio.file.Files.readAllBytes(new File(p_path).toPath()), p_encoding == null ? "UTF-8" : p_encoding);
    }

    public static InputStream newFileInputStream(String p_path) throws java.io.FileNotFoundException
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

    /** The path with a '/' at its end. */
    public static String addEndSlash(String p_path)
    {
        return p_path.endsWith("/") || p_path.endsWith(File.separator) ? p_path : p_path + "/";
    }

    /** Makes the folder and its parents; true when it exists afterwards. */
    public static boolean mkdirs(String p_path, Object p_arg)
    {
        File dir = new File(p_path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Moves the new file onto the target, keeping up to p_backups earlier versions of the target
     * as target.1 (the latest) ... target.N. Fails when the new file is missing.
     */
    public static void backupAndRenameFile(String p_newFile, String p_target, int p_backups, int p_arg) throws IOException
    {
        File newFile = new File(p_newFile);
        if (!newFile.isFile())
        {
            throw new IOException("No file " + p_newFile + " to rename to " + p_target);
        }
        File target = new File(p_target);
        if (target.exists() && p_backups > 0)
        {
            for (int i = p_backups - 1; i >= 1; i--)
            {
                File older = new File(p_target + "." + i);
                if (older.exists())
                {
                    java.nio.file.Files.move(older.toPath(), new File(p_target + "." + (i + 1)).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            java.nio.file.Files.move(target.toPath(), new File(p_target + ".1").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        java.nio.file.Files.move(newFile.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
