// Plain stand-in for the platform class NextPhase, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;

import java.util.ArrayList;
import java.util.List;

/** One visit of a phase in a session's flow, with the workers of the components shown in it. */
public class NextPhase
{
    private final Phase m_phase;
    private final List<ComponentWorker> m_components = new ArrayList<ComponentWorker>();

    public NextPhase(Phase p_phase)
    {
        m_phase = p_phase;
    }

    public Phase getPhase()
    {
        return m_phase;
    }

    public Phase getPhase(FormSession p_formSession)
    {
        return m_phase;
    }

    public String getUniquePhaseName()
    {
        return m_phase.getFullName();
    }

    public List<ComponentWorker> getComponents()
    {
        return m_components;
    }

    public ComponentWorker getComponentWorkerByID(int p_id)
    {
        for (ComponentWorker worker : m_components)
        {
            if (worker.getComponentID() == p_id)
            {
                return worker;
            }
        }
        return null;
    }
}
