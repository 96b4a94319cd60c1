// Plain stand-in for the platform class UxpRuntimeException, written from this project's calls.
package com.acquire.exception;

/** An unchecked platform error. */
public class UxpRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UxpRuntimeException(String p_message)
    {
        super(p_message);
    }

    public UxpRuntimeException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }
}
