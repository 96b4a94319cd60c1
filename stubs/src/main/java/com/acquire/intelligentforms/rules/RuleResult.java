// Plain stand-in for the platform class RuleResult, written from this project's calls.
package com.acquire.intelligentforms.rules;

/**
 * The outcome of a rule: 0 false, 1 true, 2 break out, 3 break out and run on return, 4 treated
 * as true; and whether the engine goes on with the true/false child rules.
 */
public class RuleResult
{
    private final int m_result;
    private final boolean m_evaluateChildRules;

    public RuleResult(int p_result, boolean p_evaluateChildRules, RuleList p_ruleList)
    {
        m_result = p_result;
        m_evaluateChildRules = p_evaluateChildRules;
    }

    public int getResult()
    {
        return m_result;
    }

    public boolean getEvaluateChildRules()
    {
        return m_evaluateChildRules;
    }
}
