// Plain stand-in for the platform class StartupRulesTools, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers.tools;

import com.acquire.intelligentforms.presentation.IController;

/** The tools of a session that runs a project's startup rules. */
public class StartupRulesTools extends Tools
{
    private final IController m_controller;

    public StartupRulesTools(IController p_controller)
    {
        m_controller = p_controller;
    }

    public IController getController()
    {
        return m_controller;
    }
}
