package com.fendenor.connect.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IObjectRequiresClosure;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RulesEngine;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** src/test/resources/xml/xmlcache.ifp (copied with its branches.xml) run by the stand-in engine. */
public class XMLMapperCacheRuleTest
{
    @org.junit.Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private File m_xmlFile;

    /** Loads the copied project with the cache rule's attributes changed as given (name, value ...). */
    private FormContext load(String... p_attrValues) throws Exception
    {
        for (String name : new String[] { "xmlcache.ifp", "branches.xml" })
            Files.copy(new File("src/test/resources/xml", name).toPath(), new File(m_folder.getRoot(), name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        m_xmlFile = new File(m_folder.getRoot(), "branches.xml");
        FormContext context = new FormContext();
        new XmlSerialiser().readProject(context, new File(m_folder.getRoot(), "xmlcache.ifp").getPath(), null, null, false);
        Rule rule = (Rule) context.getProject().getRules().getChildWithName("load branches");
        for (int i = 0; i < p_attrValues.length; i += 2)
            rule.setAttribute(p_attrValues[i], p_attrValues[i + 1]);
        return context;
    }

    private static FormSession run(FormContext p_context, FormSession p_session)
    {
        assertTrue(RulesEngine.runProjectStartupRules(p_context, p_context.getProject(), p_session, false, false, -1));
        return p_session;
    }

    @Test
    public void readsTheFileAfterAResetAndAgainWhenItChanges() throws Exception
    {
        FormContext context = load();
        SessionDictionary data = run(context, new FormSession(context)).getSessionDictionary();
        try
        {
            assertEquals("LDS", data.getPropertyValue("Branches.Branch[1].Code"));
            assertEquals("York", data.getPropertyValue("Branches.Branch[2].Name"));
            assertNull(data.getPropertyValue("Branches.Branch[3].Code"));
            File copy = new File(m_folder.getRoot(), "branches-copy.xml");
            assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("York"));

            Files.write(m_xmlFile.toPath(), "<Branches><Branch><Code>HUL</Code><Name>Hull</Name></Branch></Branches>".getBytes(StandardCharsets.UTF_8));
            m_xmlFile.setLastModified(System.currentTimeMillis() + 2000);
            for (int i = 0; i < 100 && !"Hull".equals(data.getPropertyValue("Branches.Branch[1].Name")); i++)
                Thread.sleep(100);
            // read again, the old branches reset, and the child rule run again
            assertEquals("HUL", data.getPropertyValue("Branches.Branch[1].Code"));
            assertNull(data.getPropertyValue("Branches.Branch[2].Code"));
            for (int i = 0; i < 50 && !new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("Hull"); i++)
                Thread.sleep(100);
            assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("Hull"));
        }
        finally
        {
            ((IObjectRequiresClosure) context.getInternalClosureVariable(XMLMapperCacheRule.KEY_FILE_MONITOR)).close(context);
        }
    }

    @Test
    public void aSecondEvaluationAddsNoSecondListenerAndResult4RunsTheTrueRules() throws Exception
    {
        FormContext context = load();
        FormSession session = run(context, new FormSession(context));
        Object monitor = context.getInternalClosureVariable(XMLMapperCacheRule.KEY_FILE_MONITOR);
        try
        {
            XMLMapperCacheRule rule = (XMLMapperCacheRule) context.getProject().getRules().getChildWithName("load branches");
            RulesEngine.evaluateRule(session, null, null, rule, 3);
            Field field = monitor.getClass().getDeclaredField("m_fileAlterationMonitor");
            field.setAccessible(true);
            int listeners = 0;
            for (FileAlterationObserver observer : ((FileAlterationMonitor) field.get(monitor)).getObservers())
                for (FileAlterationListener listener : observer.getListeners())
                    listeners++;
            assertEquals(1, listeners);

            File copy = new File(m_folder.getRoot(), "branches-copy.xml");
            assertTrue(copy.delete());
            rule.runChildRules(session, 4);
            assertTrue(copy.exists());
        }
        finally
        {
            ((IObjectRequiresClosure) monitor).close(context);
        }
    }

    @Test
    public void readsIntoTheMainSessionOrTheGlobalStore() throws Exception
    {
        FormContext context = load("DataStore", "MainSession", "MonitorXMLFile", "N");
        FormSession main = new FormSession(context);
        FormSession session = new FormSession(context);
        session.setMainSession(main);
        run(context, session);
        assertEquals("LDS", main.getSessionDictionary().getPropertyValue("Branches.Branch[1].Code"));
        assertNull(session.getSessionDictionary().getPropertyValue("Branches.Branch[1].Code"));

        context = load("DataStore", "MainContext", "MonitorXMLFile", "N");
        SessionDictionary data = run(context, new FormSession(context)).getSessionDictionary();
        FormSession global = (FormSession) context.getSystemVariable("EC_GLOBAL_DS");
        assertEquals("York", global.getSessionDictionary().getPropertyValue("Branches.Branch[2].Name"));
        assertNull(data.getPropertyValue("Branches.Branch[1].Code"));
        assertNull(global.getSystemVariableFromSessionOnly("LOADING_DATA"));
        // a later user's run reuses the global store, and resets it before reading
        global.getSessionDictionary().setPropertyValue("Branches.Branch[3].Code", "OLD");
        run(context, new FormSession(context));
        assertSame(global, context.getSystemVariable("EC_GLOBAL_DS"));
        assertNull(global.getSessionDictionary().getPropertyValue("Branches.Branch[3].Code"));
    }
}
