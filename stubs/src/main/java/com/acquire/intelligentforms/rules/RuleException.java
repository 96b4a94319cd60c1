// Plain stand-in for the platform class RuleException, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.FormContext;

/** An error raised by a rule: the rule, a message, an optional cause and error code. */
public class RuleException extends com.acquire.intelligentforms.presentation.ExceptionWithCode
{
    private static final long serialVersionUID = 1L;

    private final transient Rule m_errorRule;
    private final String m_errorCode;

    public RuleException(Rule p_rule, String p_message)
    {
        this(p_rule, null, p_message, null);
    }

    public RuleException(Rule p_rule, Throwable p_cause, String p_message, String p_errorCode)
    {
        super(p_message, p_errorCode, p_cause);
        m_errorRule = p_rule;
        m_errorCode = p_errorCode;
    }

    public Rule getErrorRule()
    {
        return m_errorRule;
    }

    /** The rule whose error handling applies: the rule that raised the error. */
    public Rule getErrorRule(FormContext p_formContext)
    {
        return m_errorRule;
    }

    public String getErrorCode()
    {
        return m_errorCode;
    }
}
