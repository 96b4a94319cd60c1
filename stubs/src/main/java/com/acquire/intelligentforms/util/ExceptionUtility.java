// Plain stand-in for the platform class ExceptionUtility, written from this project's calls.
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.FormSession;

import org.slf4j.LoggerFactory;

/** Reports errors. */
public class ExceptionUtility
{
    /** Prints the error with its stack trace on the error output. */
    public static void outputErrorToSysErr(FormSession p_formSession, Throwable p_exception)
    {
        System.err.println("Error: " + p_exception);
        p_exception.printStackTrace();
    }

    public static void outputErrorToSysErr(FormSession p_formSession, Throwable p_exception, String p_message)
    {
        System.err.println(p_message);
        outputErrorToSysErr(p_formSession, p_exception);
    }

    /** Logs the error with the message. */
    public static void outputErrorToLog(FormSession p_formSession, Throwable p_exception, String p_message)
    {
        LoggerFactory.getLogger(ExceptionUtility.class).error(p_message, p_exception);
    }
}
