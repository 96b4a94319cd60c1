/*
 * Yields the same rule once for each data group instance from the start to the end instance, both
 * included, stepping up or down. After each next(), getAsyncRuleTask builds a task carrying the
 * instance just reached, and that task sets the instance as current before running the rule, so
 * the two calls must alternate in that order.
 */
package com.fendenor.connect.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.FormSessionThreadSettings;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleList;

import java.util.NoSuchElementException;

/**
 * Iterates over the data group instances, returning the same rule for each instance.
 */
public class RepeatDataGroupInstanceIterator implements com.fendenor.connect.rules.IAsyncRuleRunner.IRuleIterator
{
    private final Rule    m_rule;
    private final String  m_dataGroupName;
    private final boolean m_incrementInstance;
    private final int m_startInstance;
    private final int m_endInstance;
    /**
     * Instance most recently reached by next(); read by getAsyncRuleTask.
     */
    private int m_instance;
    
    
    public RepeatDataGroupInstanceIterator(Rule p_rule, String p_dataGroupName, int p_startInstance, int p_endInstance, boolean p_incrementInstance)
    {
        m_rule             = p_rule;
        m_dataGroupName    = p_dataGroupName;
        m_startInstance    = p_startInstance;
        m_endInstance      = p_endInstance;
        m_incrementInstance = p_incrementInstance;
        // position one step before the start instance, next() moves onto it
        m_instance         = p_incrementInstance ? p_startInstance - 1 : p_startInstance + 1;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        // Equality test, so the end must lie in the stepping direction, which validateRuleSettings
        // checks before the iterator is built. For example, start 1 and end 3 while incrementing
        // give instances 1, 2 and 3, then false.
        return (m_instance != m_endInstance);
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Rule next()
    {
        if (!hasNext())
            throw new NoSuchElementException();

        if (m_incrementInstance)
            m_instance ++;
        else
            m_instance --;
        
        // Always the same rule; only the instance differs between steps.
        return m_rule;
    }

    /**
     * @see com.fendenor.connect.rules.IAsyncRuleRunner.IRuleIterator#getAsyncRuleTask(FormSession, NextPhase, RuleList, Rule, boolean, FormSessionThreadSettings)
     */
    public AdvancedAsyncContainerRule.AsyncRuleInvokerTask getAsyncRuleTask(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_ruleToRun, 
                                                 boolean p_processThreadLocals, FormSessionThreadSettings p_parentThreadSettings) 
             throws Exception
    {
        // Copies the current instance into the task, so each task keeps its own instance after the
        // iterator moves on.
        return new RepeatDataGroupInstanceAsyncRuleInvokerTask(p_formSession, p_currentPhase, p_ruleList, p_ruleToRun, p_processThreadLocals, 
                                                               p_parentThreadSettings, m_dataGroupName, m_instance);
    }


    
}
