// Plain stand-in for the platform class RulesEngine, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.presentation.workers.StartupRulesWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.tools.StartupRulesTools;
import com.acquire.intelligentforms.util.ExceptionUtility;

import java.util.List;

/**
 * Runs rules: a rule is evaluated, then its true rules (result 1 or 4) or its false rules (result
 * 0), depth first, in order. A rule's error becomes a RuleException that goes up to the caller.
 */
public class RulesEngine
{
    /** Evaluates the rule and then its true or false rules by the result; returns the result. */
    public static int evaluateRule(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, Rule p_rule,
                                   int p_ruleType) throws RuleBreakoutException, RuleException
    {
        if (p_rule.getRuleDisabled())
        {
            return 1;
        }
        if (p_ruleList != null)
        {
            p_ruleList.push(p_rule);
        }
        try
        {
            p_formSession.outputDebugMessage("Evaluating rule: " + p_rule.getName(), 3);
            RuleResult result;
            try
            {
                p_formSession.setCurrentRule(p_rule);
                result = p_rule.evaluate(p_formSession, p_currentPhase, p_ruleList, p_ruleType);
            }
            catch (RuleBreakoutException | RuleException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new RuleException(p_rule, e, p_rule.getName() + ": " + e, "-1");
            }
            int value = result.getResult();
            if (result.getEvaluateChildRules())
            {
                List<Rule> children = (value == 1 || value == 4) ? p_rule.getTrueRules()
                    : (value == 0 ? p_rule.getFalseRules() : null);
                if (children != null)
                {
                    for (Rule child : children)
                    {
                        evaluateRule(p_formSession, p_currentPhase, p_ruleList, child, p_ruleType);
                    }
                }
            }
            return value;
        }
        finally
        {
            if (p_ruleList != null)
            {
                p_ruleList.pop();
            }
        }
    }

    /** Reports a rule's error on the session's error output. */
    public static void handleException(FormSession p_formSession, Rule p_rule, Throwable p_exception)
    {
        ExceptionUtility.outputErrorToSysErr(p_formSession, p_exception);
    }

    /**
     * Runs the project's startup rules (the rules directly under its rules root) in the session
     * given, or else in the context's application session, with a startup-rules worker; returns
     * false when a rule raised an error (which is reported).
     */
    public static boolean runProjectStartupRules(ContextObject p_context, Project p_project, FormSession p_formSession,
                                                 boolean p_flag1, boolean p_flag2, int p_debugLevel)
    {
        FormSession session = p_formSession != null ? p_formSession : ((FormContext) p_context).getApplicationSession();
        Worker previousWorker = session.getWorker();
        StartupRulesWorker worker = new StartupRulesWorker(session);
        worker.setTools(new StartupRulesTools(null));
        session.setWorker(worker);
        Rule current = null;
        try
        {
            RuleList ruleList = new RuleList();
            for (Rule rule : p_project.getRules().getChildrenOfType(Rule.class))
            {
                current = rule;
                evaluateRule(session, session.getCurrentPhase(), ruleList, rule, 1);
            }
            return true;
        }
        catch (RuleBreakoutException e)
        {
            return true;
        }
        catch (RuleException e)
        {
            handleException(session, current, e);
            return false;
        }
        finally
        {
            session.setWorker(previousWorker);
        }
    }

    /**
     * Goes back to the last visit of the named phase (by name or full name): the phases after it are
     * dropped, with their component workers. Throws when the session never reached it.
     */
    public static void returnToNamedPhase(FormSession p_formSession, String p_phaseName, boolean p_flag)
        throws RuleException
    {
        List<NextPhase> phases = p_formSession.getPhases();
        for (int i = phases.size() - 1; i >= 0; i--)
        {
            NextPhase phase = phases.get(i);
            if (phase.getPhase().getName().equals(p_phaseName) || phase.getPhase().getFullName().equals(p_phaseName))
            {
                phases.subList(i + 1, phases.size()).clear();
                return;
            }
        }
        throw new RuleException(null, "Cannot return to phase " + p_phaseName + ": the session has not been there");
    }
}
