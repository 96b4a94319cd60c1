package com.fendenor.connect.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.FormSessionThreadSettings;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleBreakoutException;
import com.acquire.intelligentforms.rules.RuleList;
import com.acquire.util.IDebuggable;

/**
 * Task which runs a rule with a given data group instance set as the current instance.
 */
public class RepeatDataGroupInstanceAsyncRuleInvokerTask extends AdvancedAsyncContainerRule.AsyncRuleInvokerTask implements IDebuggable
{
    /**
     * Kept alongside the superclass copy so addDetails can describe the rule. clear() sets it to
     * null, so addDetails must not be called after clear().
     */
    private Rule          m_rule;
    private String        m_dataGroupName;
    private int           m_instance;
    private Object        m_objectToWait;

    public RepeatDataGroupInstanceAsyncRuleInvokerTask(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList,
                                                       Rule p_rule, boolean p_processThreadLocals, FormSessionThreadSettings p_parentThreadSettings,
                                                       String p_dataGroupName, int p_instance)
             throws Exception
    {
        super(p_formSession, p_currentPhase, p_ruleList, p_rule, p_processThreadLocals, p_parentThreadSettings);
        m_rule          = p_rule;
        m_dataGroupName = p_dataGroupName;
        m_instance      = p_instance;

        // Every task gets its own object, so no two tasks return the same one from
        // getObjectToWait.
        m_objectToWait  = new Object();    
    }


    /**
     * @see AdvancedAsyncContainerRule.AsyncRuleInvokerTask#getObjectToWait()
     */
    public Object getObjectToWait()
    {
        return m_objectToWait;
    }


    /**
     * @see AdvancedAsyncContainerRule.AsyncRuleInvokerTask#evaluateRule(FormSession formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_rule)
     */
    protected int evaluateRule(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_rule) 
    							throws RuleBreakoutException, Exception
    {
        //before running the rule, set the data group instance count
        p_formSession.getSessionDictionary().setCurrentInstanceCount(m_dataGroupName, m_instance);
        
        //run the rule
        return super.evaluateRule(p_formSession, p_currentPhase, p_ruleList, p_rule);
    }


    /**
     * @see com.acquire.util.IDebuggable#addDetails(java.lang.StringBuilder, com.acquire.util.IDebuggable.DebugLevel)
     */
    public StringBuilder addDetails(StringBuilder p_stringBuilder, DebugLevel p_debugLevel)
    {
        // Appends text such as "Running <rule details> for Applicants, instance 3" to the
        // given builder and returns it.
        StringBuilder buf = p_stringBuilder.append("Running ").append(m_rule.getDetails(p_debugLevel));
        buf.append(" for ").append(m_dataGroupName).append(", instance ").append(m_instance);
        return buf;
    }


    /**
     * @see com.acquire.util.IDebuggable#getDetails(com.acquire.util.IDebuggable.DebugLevel)
     */
    public String getDetails(DebugLevel p_debugLevel)
    {
        return IDebuggable.Default.getDetails(this, p_debugLevel);
    }


    /**
     * Clear all references held by this object.
     * 
     * @see com.fendenor.connect.rules.AdvancedAsyncContainerRule.AsyncRuleInvokerTask#clear()
     */
    void clear()
    {
        // The superclass releases its references first. m_instance is an int and is left as it is.
        super.clear();
        m_rule = null;
        m_dataGroupName = null;
        m_objectToWait  = null;
    }


    
}
