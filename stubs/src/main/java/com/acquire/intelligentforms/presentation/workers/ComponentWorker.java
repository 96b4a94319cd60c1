// Plain stand-in for the platform class ComponentWorker, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers;

import com.acquire.intelligentforms.FormSession;

/** The worker of a component shown in a phase; its settings say what it has done already. */
public class ComponentWorker extends Worker
{
    /** What a component worker has already done for the current request. */
    public static class Settings
    {
        private boolean m_performedAction;
        private boolean m_performedInitialAction;
        private boolean m_performedSetup;
        private boolean m_processedModeForAction;
        private boolean m_processedModeForSecurity;

        public boolean isPerformedAction()
        {
            return m_performedAction;
        }

        public void setPerformedAction(boolean p_value)
        {
            m_performedAction = p_value;
        }

        public void setPerformedInitialAction(boolean p_value)
        {
            m_performedInitialAction = p_value;
        }

        public void setPerformedSetup(boolean p_value)
        {
            m_performedSetup = p_value;
        }

        public void setProcessedModeForAction(boolean p_value)
        {
            m_processedModeForAction = p_value;
        }

        public void setProcessedModeForSecurity(boolean p_value)
        {
            m_processedModeForSecurity = p_value;
        }
    }

    private final int m_componentID;
    private final Settings m_settings = new Settings();

    public ComponentWorker(FormSession p_formSession, int p_componentID)
    {
        super(p_formSession);
        m_componentID = p_componentID;
    }

    public int getComponentID()
    {
        return m_componentID;
    }

    public Settings getSettings()
    {
        return m_settings;
    }
}
