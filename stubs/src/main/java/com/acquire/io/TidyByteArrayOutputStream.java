// Plain stand-in for the platform class TidyByteArrayOutputStream, written from this project's calls.
package com.acquire.io;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/** A byte array stream whose text, when asked to be tidy, has no leading or trailing white space. */
public class TidyByteArrayOutputStream extends ByteArrayOutputStream
{
	private final boolean m_tidy;

	public TidyByteArrayOutputStream(boolean p_tidy)
	{
		m_tidy = p_tidy;
	}

	@Override
	public synchronized String toString(String p_charsetName) throws UnsupportedEncodingException
	{
		String text = super.toString(p_charsetName);
		return m_tidy ? text.trim() : text;
	}
}
