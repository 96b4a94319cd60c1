// Plain stand-in host: the rules example, written from this project's calls (it does the host's part and no more).
package com.acquire.example;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.rules.GotoRule;
import com.acquire.intelligentforms.rules.RuleBreakoutException;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.RuleList;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.util.Map;

/**
 * Loads a project file, runs its startup rules in a new session and prints the session's data,
 * one "path = value" line each (then the phases gone through). Usage: RulesExample project.ifp [phase]:
 * with a phase, the session then enters that phase as a user's session does and its rules run.
 */
public class RulesExample
{
    public static void main(String[] p_args) throws Exception
    {
        if (p_args.length < 1)
        {
            System.err.println("Usage: RulesExample <project.ifp> [phase]");
            System.exit(2);
        }
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, p_args[0], null, null, false);
        FormSession session = new FormSession(context);
        boolean ok = RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1);
        if (ok && p_args.length > 1)
        {
            try
            {
                enterPhase(session, p_args[1]);
            }
            catch (RuleException e)
            {
                RulesEngine.handleException(session, e.getErrorRule(), e);
                ok = false;
            }
        }
        for (Map.Entry<String, Object> value : session.getSessionDictionary().getValues().entrySet())
        {
            System.out.println(value.getKey() + " = " + value.getValue());
        }
        for (Map.Entry<String, Map<String, Object>> item : session.getSessionDictionary().getItemAttributes().entrySet())
        {
            System.out.println(item.getKey() + " " + item.getValue());
        }
        if (session.getCurrentPhase() != null)
        {
            StringBuilder phases = new StringBuilder("Phases:");
            for (int i = 0; i < session.getPhases().size(); i++)
            {
                phases.append(' ').append(session.getPhases().get(i).getUniquePhaseName());
            }
            System.out.println(phases);
        }
        if (!ok)
        {
            System.exit(1);
        }
    }

    /**
     * As a user's session does after the startup rules: it enters the phase with a page worker (not the
     * startup rules' one; a worker already set is kept), and the phase's rules run.
     */
    public static void enterPhase(FormSession p_session, String p_phase) throws RuleBreakoutException, RuleException
    {
        if (p_session.getWorker() == null)
        {
            p_session.setWorker(new Worker(p_session));
        }
        GotoRule enterPhase = new GotoRule(p_session.getFormContext());
        enterPhase.setAttribute(GotoRule.ATTR_PHASE, p_phase);
        RulesEngine.evaluateRule(p_session, null, new RuleList(), enterPhase, 1);
    }
}
