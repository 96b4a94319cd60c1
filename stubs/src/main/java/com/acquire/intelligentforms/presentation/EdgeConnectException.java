// Plain stand-in for the platform class EdgeConnectException, written from this project's calls.
package com.acquire.intelligentforms.presentation;

/** A platform error while setting up or connecting a project (for example a library that cannot be read). */
public class EdgeConnectException extends Exception
{
    private static final long serialVersionUID = 1L;

    public EdgeConnectException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }
}
