// Plain stand-in for the platform class FormSession, written from this project's calls.
package com.acquire.intelligentforms;

import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.presentation.PresentationType;
import com.acquire.intelligentforms.presentation.interpreter.ITokenChecker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.tools.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One user's (or one context's) run of a project: its data (SessionDictionary), its variables and
 * system variables, its worker and the phases it has gone through (the last is the current one).
 */
public class FormSession
{
    private final FormContext m_formContext;
    private final SessionDictionary m_sessionDictionary = new SessionDictionary(this);
    private final Map<String, Object> m_variables = new ConcurrentHashMap<String, Object>();
    private final Map<String, Object> m_systemVariables = new ConcurrentHashMap<String, Object>();
    private final List<NextPhase> m_phases = new ArrayList<NextPhase>();
    private FormSession m_mainSession;
    private Worker m_worker;
    private String m_sessionID;
    private boolean m_goForwardToPhase;

    public FormSession(FormContext p_formContext)
    {
        m_formContext = p_formContext;
    }

    public FormContext getFormContext()
    {
        return m_formContext;
    }

    public SessionDictionary getSessionDictionary()
    {
        return m_sessionDictionary;
    }

    public com.acquire.intelligentforms.data.DataDictionary getDataDictionary()
    {
        return m_sessionDictionary.getDataDictionary();
    }

    private volatile com.acquire.intelligentforms.rules.Rule m_currentRule;

    /** The rule the engine is evaluating. */
    public com.acquire.intelligentforms.rules.Rule getCurrentRule()
    {
        return m_currentRule;
    }

    public void setCurrentRule(com.acquire.intelligentforms.rules.Rule p_rule)
    {
        m_currentRule = p_rule;
    }

    /** The session of the main project (this one unless it runs a library for another session). */
    public FormSession getMainSession()
    {
        return m_mainSession == null ? this : m_mainSession;
    }

    public void setMainSession(FormSession p_mainSession)
    {
        m_mainSession = p_mainSession;
    }

    public Worker getWorker()
    {
        return m_worker;
    }

    public void setWorker(Worker p_worker)
    {
        m_worker = p_worker;
    }

    public Tools getTools()
    {
        return m_worker == null ? null : m_worker.getTools();
    }

    public String getSessionID()
    {
        return m_sessionID;
    }

    public void setSessionID(String p_sessionID)
    {
        m_sessionID = p_sessionID;
    }

    // ---- debug output ---------------------------------------------------------------------------

    /** The context's DEBUG_LEVEL run-time parameter (0 when unset). */
    public int getDebugLevel()
    {
        return m_formContext == null ? 0 : m_formContext.getRunTimeParameters().getDebugLevel();
    }

    /** Prints the message when the debug level reaches the message's level. */
    public void outputDebugMessage(String p_message, int p_level)
    {
        if (getDebugLevel() >= p_level)
        {
            System.out.println("[debug " + p_level + "] " + p_message);
        }
    }

    public void outputDebugMessage(StringBuilder p_message, int p_level)
    {
        outputDebugMessage(p_message.toString(), p_level);
    }

    public void outputDebugMessage(String p_message, String p_where, int p_level)
    {
        outputDebugMessage(p_where + ": " + p_message, p_level);
    }

    // ---- variables ------------------------------------------------------------------------------

    public Object getVariable(String p_name)
    {
        return p_name == null ? null : m_variables.get(p_name);
    }

    public void setVariable(String p_name, Object p_value)
    {
        put(m_variables, p_name, p_value);
    }

    public void setNonSerializableVariable(String p_name, Object p_value)
    {
        setVariable(p_name, p_value);
    }

    /** The session's system variable, else the context's. */
    public Object getSystemVariable(String p_name)
    {
        Object value = getSystemVariableFromSessionOnly(p_name);
        return (value == null && m_formContext != null) ? m_formContext.getSystemVariable(p_name) : value;
    }

    public Object getSystemVariableFromSessionOnly(String p_name)
    {
        return p_name == null ? null : m_systemVariables.get(p_name);
    }

    public void setSystemVariable(String p_name, Object p_value)
    {
        put(m_systemVariables, p_name, p_value);
    }

    public void setNonSerializableSystemVariable(String p_name, Object p_value)
    {
        setSystemVariable(p_name, p_value);
    }

    private static void put(Map<String, Object> p_map, String p_name, Object p_value)
    {
        if (p_value == null)
        {
            p_map.remove(p_name);
        }
        else
        {
            p_map.put(p_name, p_value);
        }
    }

    // ---- phases ---------------------------------------------------------------------------------

    /** The phases gone through, the current one last. */
    public List<NextPhase> getPhases()
    {
        return m_phases;
    }

    public NextPhase getCurrentPhase()
    {
        return m_phases.isEmpty() ? null : m_phases.get(m_phases.size() - 1);
    }

    /** The process (product) of the current phase, or null. */
    public String getCurrentProductName()
    {
        NextPhase phase = getCurrentPhase();
        GenericEntity parent = (phase == null || phase.getPhase() == null) ? null : phase.getPhase().getParent();
        return parent instanceof Product ? parent.getName() : null;
    }

    /** The presentation type the session is shown in: the project's first one, or null. */
    public PresentationType getCurrentPresentationType()
    {
        if (m_formContext == null)
        {
            return null;
        }
        Iterator<PresentationType> types = m_formContext.getEntitiesListByLookupClass(PresentationType.class).iterator();
        return types.hasNext() ? types.next() : null;
    }

    public String getCurrentPresentationTypeName()
    {
        PresentationType type = getCurrentPresentationType();
        return type == null ? null : type.getName();
    }

    /** The theme the pages are shown with; this stand-in draws plain pages, with no theme. */
    public String getCurrentThemeName()
    {
        return null;
    }

    public boolean getGoForwardToPhase()
    {
        return m_goForwardToPhase;
    }

    public void setGoForwardToPhase(boolean p_goForwardToPhase)
    {
        m_goForwardToPhase = p_goForwardToPhase;
    }

    // ---- substitution ---------------------------------------------------------------------------

    private ITokenChecker m_defaultTokenChecker;

    /** Checks each token that substitution replaces in this session (null: none). */
    public ITokenChecker getDefaultTokenChecker()
    {
        return m_defaultTokenChecker;
    }

    public void setDefaultTokenChecker(ITokenChecker p_tokenChecker)
    {
        m_defaultTokenChecker = p_tokenChecker;
    }

    // ---- access from other threads --------------------------------------------------------------

    /** The calling thread gets its own current instances until clearAfterThreadAccess. */
    public void setupForThreadAccess()
    {
        m_sessionDictionary.setupForThreadAccess();
    }

    public void clearAfterThreadAccess()
    {
        m_sessionDictionary.clearAfterThreadAccess();
    }

    /** The calling thread gets the current instances of the thread that started it (else the session's). */
    public void setupForThreadAccess(FormSessionThreadSettings p_parentThreadSettings)
    {
        if (p_parentThreadSettings == null)
        {
            setupForThreadAccess();
        }
        else
        {
            m_sessionDictionary.setupForThreadAccess(p_parentThreadSettings.getCurrentInstances());
        }
    }

    /** The calling thread's own settings, to hand on to threads it starts; null when it has none. */
    public FormSessionThreadSettings getThreadSettingsForCurrentThread()
    {
        Map<String, Integer> instances = m_sessionDictionary.getThreadCurrentInstances();
        return instances == null ? null : new FormSessionThreadSettings(instances);
    }

    private final AtomicInteger m_multiThreadAccess = new AtomicInteger();

    /** Marks (true) or unmarks (false) the session as used by other threads, once per user (a rule). */
    public void setMultiThreadAccess(boolean p_multiThreadAccess, GenericAttributeNode p_user, boolean p_noWait)
    {
        if (p_multiThreadAccess)
        {
            m_multiThreadAccess.incrementAndGet();
        }
        else
        {
            m_multiThreadAccess.updateAndGet(count -> Math.max(0, count - 1));
        }
    }

    public boolean hasMultiThreadAccessForSession(FormSession p_formSession)
    {
        return p_formSession.m_multiThreadAccess.get() > 0;
    }

    /** Starts timing a piece of work; endTimer prints its time at debug level 4. */
    public Object startTimer(String p_type, String p_details, Object p_owner)
    {
        return new Object[] { p_type + " '" + p_details + "'", System.nanoTime() };
    }

    public void endTimer(Object p_timer)
    {
        if (p_timer != null)
        {
            Object[] timer = (Object[]) p_timer;
            outputDebugMessage(timer[0] + " took " + (System.nanoTime() - (Long) timer[1]) / 1000000 + " ms", 4);
        }
    }
}
