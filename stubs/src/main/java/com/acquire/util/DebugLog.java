/* Plain stand-in for the platform class DebugLog, written from this project's calls. */
package com.acquire.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends lines to a log file; when the file would grow past the rotation size (in KB) it is
 * renamed to name.1 (older copies shift to .2 ... up to the number of files kept) and a new file
 * is started.
 */
public class DebugLog
{
	private boolean m_outputDateInLog = true;
	private File m_file;
	private long m_rotationBytes;
	private int m_filesKept;
	private String m_prefix = "";

	public void setOutputDateInLog(boolean p_outputDate)
	{
		m_outputDateInLog = p_outputDate;
	}

	/**
	 * @param p_fileName     the log file
	 * @param p_rotationSize the size in KB past which the file rotates
	 * @param p_prefix       text written before each line
	 * @param p_filesKept    rotated copies kept
	 * @param p_level        the debug level (unused here)
	 */
	public synchronized void setup(String p_fileName, String p_rotationSize, String p_prefix, int p_filesKept, int p_level) throws Exception
	{
		m_file = new File(p_fileName);
		m_rotationBytes = Long.parseLong(p_rotationSize.trim()) * 1024L;
		m_filesKept = Math.max(1, p_filesKept);
		m_prefix = p_prefix == null ? "" : p_prefix;
	}

	public synchronized void println(String p_text)
	{
		StringBuilder line = new StringBuilder(m_prefix);
		if (m_outputDateInLog)
		{
			line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ").format(new Date()));
		}
		line.append(p_text).append(System.lineSeparator());
		byte[] bytes = line.toString().getBytes(StandardCharsets.UTF_8);
		if (m_rotationBytes > 0 && m_file.length() > 0 && m_file.length() + bytes.length > m_rotationBytes)
		{
			rotate();
		}
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_file, true), StandardCharsets.UTF_8)))
		{
			out.print(line);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void rotate()
	{
		for (int i = m_filesKept; i >= 1; i--)
		{
			File from = i == 1 ? m_file : new File(m_file.getPath() + "." + (i - 1));
			File to = new File(m_file.getPath() + "." + i);
			if (from.exists())
			{
				to.delete();
				from.renameTo(to);
			}
		}
	}
}
