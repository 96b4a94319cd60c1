// Plain stand-in for the platform class Tools, written from this project's calls.
package com.acquire.intelligentforms.presentation.workers.tools;

import com.acquire.intelligentforms.presentation.IController;

/** What a worker works with (the servlet request and response, or the startup rules' host). */
public class Tools
{
    private final String m_sessionID = java.util.UUID.randomUUID().toString();

    /** The controller that made the worker (none here; StartupRulesTools keeps one). */
    public IController getController()
    {
        return null;
    }

    /** The ID of the session these tools serve. */
    public String getSessionID()
    {
        return m_sessionID;
    }
}
