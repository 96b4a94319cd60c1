// Plain stand-in for the platform class StartupRulesWorker, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.tools.Tools;

/** The worker of a session that runs a project's startup rules. */
public class StartupRulesWorker extends Worker
{
    public StartupRulesWorker(FormSession p_formSession)
    {
        super(p_formSession);
    }

    public void setTools(Tools p_tools)
    {
        m_tools = p_tools;
    }
}
