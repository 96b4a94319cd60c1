// Plain stand-in for the platform class Rule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.util.PhaseInfo;
import com.acquire.util.ConvertUtility;
import com.acquire.util.IDebuggable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A rule: a node whose settings are its attributes. The engine evaluates it, then its true rules
 * (its rule children) when the result is true, or its false rules when it is false. A rule with
 * attribute RuleDisabled = Y is skipped.
 */
public class Rule extends GenericNode implements IDebuggable
{
    public static final String ATTR_RULE_DISABLED = "RuleDisabled";

    private final List<Rule> m_falseRules = new ArrayList<Rule>();

    public Rule(ContextObject p_context)
    {
        super(p_context);
    }

    /** Evaluates the rule: 1 true, 0 false. The default rule is true. */
    public int evaluate(FormSession p_formSession) throws Exception
    {
        return 1;
    }

    /** Evaluates the rule in a phase; by default evaluate(FormSession), children by its result. */
    public RuleResult evaluate(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, int p_ruleType)
        throws Exception
    {
        return new RuleResult(evaluate(p_formSession), true, p_ruleList);
    }

    /** The rules run when this rule is true: its rule children. */
    public List<Rule> getTrueRules()
    {
        return getChildrenOfType(Rule.class);
    }

    /** The rules run when this rule is false. */
    public List<Rule> getFalseRules()
    {
        return m_falseRules;
    }

    public void addTrueRule(Rule p_rule, boolean p_flag)
    {
        addChild(p_rule);
    }

    public void addFalseRule(Rule p_rule, boolean p_flag)
    {
        m_falseRules.add(p_rule);
        p_rule.setParent(this);
    }

    public boolean getRuleDisabled()
    {
        Object value = getAttribute(ATTR_RULE_DISABLED);
        return value != null && ConvertUtility.convertToBoolean(value.toString(), false);
    }

    /** Adds the phases this rule can go to; the default rule adds those of its child rules. */
    public void addUsedPhasesInFlow(Collection<String> p_usedPhases, PhaseInfo p_phaseInfo)
    {
        for (GenericEntity child : getChildren())
        {
            if (child instanceof Rule)
            {
                ((Rule) child).addUsedPhasesInFlow(p_usedPhases, p_phaseInfo);
            }
        }
        for (Rule rule : m_falseRules)
        {
            rule.addUsedPhasesInFlow(p_usedPhases, p_phaseInfo);
        }
    }

    public void outputDebugMessage(FormSession p_formSession, String p_message, int p_level)
    {
        p_formSession.outputDebugMessage(getClass().getSimpleName() + " '" + getName() + "': " + p_message, p_level);
    }

    public String getDisplayString()
    {
        return getName();
    }

    public String getDetails()
    {
        return IDebuggable.Default.getDetails(this);
    }

    public String getDetails(IDebuggable.DebugLevel p_debugLevel)
    {
        return IDebuggable.Default.getDetails(this, p_debugLevel);
    }

    /** The rule's kind and name, e.g. "SetValueRule 'set total'". */
    public StringBuilder addDetails(StringBuilder p_stringBuilder, IDebuggable.DebugLevel p_debugLevel)
    {
        return p_stringBuilder.append(getClass().getSimpleName()).append(" '").append(getName()).append("'");
    }
}
