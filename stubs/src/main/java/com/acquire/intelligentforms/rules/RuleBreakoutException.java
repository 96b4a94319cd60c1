// Plain stand-in for the platform class RuleBreakoutException, written from this project's calls.
package com.acquire.intelligentforms.rules;

/** Thrown to stop the evaluation of the current rules (optionally to run them again on return). */
public class RuleBreakoutException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final boolean m_runOnReturn;

    public RuleBreakoutException(boolean p_runOnReturn)
    {
        m_runOnReturn = p_runOnReturn;
    }

    public boolean isRunOnReturn()
    {
        return m_runOnReturn;
    }
}
