package com.fendenor.connect.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.example.RulesExample;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.presentation.RunTimeParameters;
import com.acquire.intelligentforms.presentation.workers.StartupRulesWorker;
import com.acquire.intelligentforms.presentation.workers.tools.StartupRulesTools;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The async rules run by the stand-in engine from the project files in src/test/resources/async. */
public class AsyncRulesTest
{
    /** A rule whose work takes Millis milliseconds and then fails with the message Fail, when given. */
    public static class Slow extends Rule
    {
        public Slow(ContextObject p_context)
        {
            super(p_context);
        }

        @Override
        public int evaluate(FormSession p_formSession) throws Exception
        {
            Thread.sleep(Long.parseLong((String) getAttribute("Millis")));
            if (getAttribute("Fail") != null)
            {
                throw new Exception((String) getAttribute("Fail"));
            }
            return 1;
        }
    }

    /** Loads the project and runs its startup rules in a new session, with the current Order given. */
    private static FormSession session(String p_file, int p_currentOrder, String... p_parameters) throws Exception
    {
        FormContext context = new FormContext();
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < p_parameters.length; i += 2)
        {
            parameters.put(p_parameters[i], p_parameters[i + 1]);
        }
        context.setRunTimeParameters(new RunTimeParameters(null, parameters));
        new XmlSerialiser().readProject(context, "src/test/resources/async/" + p_file, null, null, false);
        FormSession session = new FormSession(context);
        assertTrue(RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1));
        session.getSessionDictionary().setCurrentInstanceCount("Order", p_currentOrder);
        return session;
    }

    /** The session enters the phase as the rules example does, and its rules run. */
    private static FormSession enter(FormSession p_session, String p_phase) throws Exception
    {
        RulesExample.enterPhase(p_session, p_phase);
        return p_session;
    }

    private static FormSession run(String p_file, String p_phase, int p_currentOrder) throws Exception
    {
        return enter(session(p_file, p_currentOrder), p_phase);
    }

    private static RuleException runFailing(FormSession p_session, String p_phase) throws Exception
    {
        try
        {
            enter(p_session, p_phase);
        }
        catch (RuleException e)
        {
            return e;
        }
        fail("no error from phase " + p_phase);
        return null;
    }

    @Test
    public void containerWaitsForBothChildRules() throws Exception
    {
        SessionDictionary data = run("async-rules.ifp", "Wait", 1).getSessionDictionary();
        assertEquals("set by a thread", data.getPropertyValue("A"));
        assertEquals("set by another thread", data.getPropertyValue("B"));
    }

    @Test
    public void waitForAsyncRuleWaitsForTheRulesStartedWithoutWaiting() throws Exception
    {
        SessionDictionary data = run("async-rules.ifp", "NoWait", 1).getSessionDictionary();
        assertEquals("set in the background", data.getPropertyValue("C"));
        assertEquals("set in the background too", data.getPropertyValue("D"));
        assertEquals("Y", data.getPropertyValue("Finished"));
    }

    @Test
    public void timedWaitsForAllAndForOneSpecificRule() throws Exception
    {
        // four rules finishing within 1.2 s are in time for 1.7 s; one rule of 2 s is not for 0.1 s
        SessionDictionary data = run("async-timing.ifp", "TimedWait", 1).getSessionDictionary();
        assertEquals("in time", data.getPropertyValue("Timed"));
        assertEquals("still running", data.getPropertyValue("One"));
        // waiting for a repeat rule's child waits for its runs on every instance
        assertEquals("done done done", data.getPropertyValue("OrdersDone"));
    }

    @Test
    public void timeoutShorterThanTheWorkGivesTheTimeoutError() throws Exception
    {
        FormSession session = session("async-timing.ifp", 1);
        RuleException error = runFailing(session, "Timeout");
        // a container's timeout running out during a wait gives the wait's false result
        assertEquals("not finished", session.getSessionDictionary().getPropertyValue("Cancelled"));
        assertTrue(error.getMessage(), error.getMessage().startsWith("ASYNC RULE Timed out after 0 tasks and "));
        // the unfinished work was stopped
        Thread.sleep(300);
        assertNull(session.getSessionDictionary().getPropertyValue("Late"));
    }

    @Test
    public void containerRefusesToRunInStartupRules() throws Exception
    {
        FormSession session = session("async-rules.ifp", 1);
        StartupRulesWorker worker = new StartupRulesWorker(session);
        worker.setTools(new StartupRulesTools(null));
        session.setWorker(worker);
        assertEquals("This rule cannot be run within startup rules.", runFailing(session, "Wait").getMessage());
        assertNull(session.getSessionDictionary().getPropertyValue("A"));
    }

    @Test
    public void aPoolKeptOnTheContextServesLaterRuns() throws Exception
    {
        // one thread for three instances; the second session's run uses the same pool
        FormSession first = session("async-rules.ifp", 1, "RULE_THREAD_POOL_CONNECTIONS", "ON_CONTEXT", "RULE_THREAD_POOL_CORE_SIZE", "1");
        enter(first, "Repeat");
        Object pool = first.getFormContext().getInternalClosureVariable(AdvancedAsyncContainerRule.RULE_THREAD_POOL_VAR_NAME);
        assertEquals("y of 30", first.getSessionDictionary().getPropertyValue("Order[3].Down"));
        FormSession second = enter(new FormSession(first.getFormContext()), "Wait");
        assertEquals("set by another thread", second.getSessionDictionary().getPropertyValue("B"));
        assertTrue(pool != null && pool == first.getFormContext().getInternalClosureVariable(AdvancedAsyncContainerRule.RULE_THREAD_POOL_VAR_NAME));
    }

    @Test
    public void childErrorsArePassedOnByPriority() throws Exception
    {
        // "passUp" fails first, but the error of the rule that returns false on error comes first
        RuleException error = runFailing(session("async-timing.ifp", 1), "Errors");
        assertEquals("returnFalse", error.getErrorRule().getName());
    }

    @Test
    public void repeatRunsEachInstanceOnceUpAndDownAndRestoresTheCurrentInstance() throws Exception
    {
        FormSession session = run("async-rules.ifp", "Repeat", 2);
        SessionDictionary data = session.getSessionDictionary();
        for (int i = 1; i <= 3; i++)
        {
            assertEquals("x of " + (10 * i), data.getPropertyValue("Order[" + i + "].Up"));
            assertEquals("y of " + (10 * i), data.getPropertyValue("Order[" + i + "].Down"));
        }
        assertEquals(2, data.getCurrentInstanceCount("Order"));
        assertEquals("20", data.getPropertyValue("CurrentAmount"));
        // a repeat with no child rule gives the false result
        assertEquals("false result", data.getPropertyValue("NoChild"));
    }

    @Test
    public void aRuleRefusedByAFullPoolStopsTheOthersAndReleasesTheSession() throws Exception
    {
        // one thread and a queue of one: the third of the four rules started without waiting is refused
        FormSession session = session("async-timing.ifp", 1, "RULE_THREAD_POOL_CORE_SIZE", "1", "RULE_THREAD_POOL_MAX_SIZE", "1",
            "RULE_THREAD_POOL_QUEUE_SIZE", "1");
        runFailing(session, "TimedWait");
        assertFalse(session.getMainSession().hasMultiThreadAccessForSession(session));
    }
}
