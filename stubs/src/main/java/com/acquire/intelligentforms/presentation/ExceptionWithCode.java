/* Plain stand-in for the platform class ExceptionWithCode, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

/** An exception that carries an error code. */
public class ExceptionWithCode extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_errorCode;

	public ExceptionWithCode(String p_message, String p_errorCode, Throwable p_cause)
	{
		super(p_message, p_cause);
		m_errorCode = p_errorCode;
	}

	public String getErrorCode()
	{
		return m_errorCode;
	}
}
