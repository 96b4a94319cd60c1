package com.fendenor.connect.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.util.PhaseInfo;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules run by the stand-in engine from the project files in src/test/resources/rules. */
public class ProjectRulesTest
{
    /** Loads the project file, with the named startup rule's attribute changed when given. */
    private static FormContext load(String p_file, String... p_ruleAttrValue) throws Exception
    {
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, "src/test/resources/rules/" + p_file, null, null, false);
        for (int i = 0; i < p_ruleAttrValue.length; i += 3)
        {
            ((Rule) context.getProject().getRules().getChildWithName(p_ruleAttrValue[i])).setAttribute(p_ruleAttrValue[i + 1],
                p_ruleAttrValue[i + 2]);
        }
        return context;
    }

    /** Runs the startup rules in a new session, as the rules example does. */
    private static FormSession run(FormContext p_context) throws Exception
    {
        FormSession session = new FormSession(p_context);
        assertTrue(RulesEngine.runProjectStartupRules(p_context, p_context.getProject(), session, false, false, -1));
        return session;
    }

    @Test
    public void calculatesTheSearchBoxAroundAPoint() throws Exception
    {
        SessionDictionary data = run(load("coordinates.ifp")).getSessionDictionary();
        // 25 km is 0.2248 degrees: the box runs from the north-west corner to the south-east one
        assertEquals(51.7248f, (Float) data.getPropertyValue("Search.StartLatitude"), 0.0001f);
        assertEquals(-0.3448f, (Float) data.getPropertyValue("Search.StartLongitude"), 0.0001f);
        assertEquals(51.2752f, (Float) data.getPropertyValue("Search.EndLatitude"), 0.0001f);
        assertEquals(0.1048f, (Float) data.getPropertyValue("Search.EndLongitude"), 0.0001f);
        assertEquals("N", data.getPropertyValue("Search.On180"));
    }

    @Test
    public void searchBoxAcrossThe180thMeridianInMilesWrapsAndIsFlagged() throws Exception
    {
        SessionDictionary data = run(load("coordinates.ifp", "Longitude", "FromValue", "179.9", "Search box",
            "DistanceUnit", "mile")).getSessionDictionary();
        assertEquals("Y", data.getPropertyValue("Search.On180"));
        // 25 miles is 0.3618 degrees: the east edge wraps to -179.74
        assertEquals(-179.7382f, (Float) data.getPropertyValue("Search.EndLongitude"), 0.001f);
    }

    @Test
    public void rollsTheSessionBackToTheNamedPhase() throws Exception
    {
        FormSession session = run(load("rollback.ifp"));
        assertEquals(2, session.getPhases().size());
        assertEquals("Loan.Details", session.getCurrentPhase().getUniquePhaseName());
        assertTrue(session.getGoForwardToPhase());
        // a component shown in the current phase is marked processed when the session rolls back again
        ComponentWorker component = new ComponentWorker(session, 1);
        session.getCurrentPhase().getComponents().add(component);
        session.setWorker(new Worker(session));
        RollbackRule rule = new RollbackRule(session.getFormContext());
        rule.setAttribute(RollbackRule.ATTR_PHASE, "Start");
        assertEquals(1, rule.evaluate(session));
        assertTrue(component.getSettings().isPerformedAction());
        assertEquals("Loan.Start", session.getCurrentPhase().getUniquePhaseName());
    }

    @Test
    public void usedPhasesReplaceProcessAndPhaseTokensAndSkipDisabledRules() throws Exception
    {
        RollbackRule rule = new RollbackRule(new FormContext());
        rule.setAttribute(RollbackRule.ATTR_PHASE, "$$PROCESS$_$$PHASE$");
        List<String> used = new ArrayList<String>();
        rule.addUsedPhasesInFlow(used, new PhaseInfo("Loan", "Start"));
        rule.addUsedPhasesInFlow(used, null);
        rule.setAttribute(Rule.ATTR_RULE_DISABLED, "Y");
        rule.addUsedPhasesInFlow(used, new PhaseInfo("Loan", "End"));
        assertEquals("[Loan_Start]", used.toString());
    }

    @Test
    public void copiesTheMatchingInstancesUpToTheOutputMaximum() throws Exception
    {
        SessionDictionary data = run(load("filter.ifp")).getSessionDictionary();
        assertEquals("Y", data.getPropertyValue("Matched"));
        assertEquals("Leeds", data.getPropertyValue("Result[1].Name"));
        assertEquals("York", data.getPropertyValue("Result[2].Name"));
        assertEquals(2, data.getLastInstance("Result"));
    }

    @Test
    public void noMatchCopiesNothingAndRunsTheFalseRules() throws Exception
    {
        SessionDictionary data = run(load("filter.ifp", "Wanted", "FromValue", "East")).getSessionDictionary();
        assertEquals("N", data.getPropertyValue("Matched"));
        assertEquals(0, data.getLastInstance("Result"));
    }

    @Test
    public void resetEmptiesAGlobalOutputStoreBeforeCopying() throws Exception
    {
        FormContext context = load("filter.ifp", "Filter", "OUTPUT_DataStore", "CurrentContext", "Filter", "OutputDataItems", "");
        run(context);
        ((Rule) context.getProject().getRules().getChildWithName("Wanted")).setAttribute("FromValue", "South");
        run(context);
        SessionDictionary global = ((FormSession) context.getSystemVariable("EC_GLOBAL_DS")).getSessionDictionary();
        assertEquals("Exeter", global.getPropertyValue("Result[1].Name"));
        assertEquals(1, global.getLastInstance("Result"));
    }

    @Test
    public void theOutputGroupsMaximumIsReadFromTheOutputStore() throws Exception
    {
        // the main solution keeps one Result; this project's own Result takes two
        FormContext mainContext = load("filter.ifp");
        ((PropertyGroup) mainContext.getEntity("Result", PropertyGroup.class)).setAttribute("MaxInstances", "1");
        FormContext context = load("filter.ifp", "Filter", "OUTPUT_DataStore", "MainSession", "Filter", "OutputDataItems", "");
        FormSession main = new FormSession(mainContext);
        FormSession session = new FormSession(context);
        session.setMainSession(main);
        assertTrue(RulesEngine.runProjectStartupRules(context, context.getProject(), session, false, false, -1));
        assertEquals("Leeds", main.getSessionDictionary().getPropertyValue("Result[1].Name"));
        assertEquals(1, main.getSessionDictionary().getLastInstance("Result"));
    }
}
