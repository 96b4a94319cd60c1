// Plain stand-in for the platform class PhaseInfo, written from this project's calls.
package com.acquire.intelligentforms.entities.util;

/** The process and phase that a flow check is looking at. */
public class PhaseInfo
{
    private final String m_processName;
    private final String m_phaseName;

    public PhaseInfo(String p_processName, String p_phaseName)
    {
        m_processName = p_processName;
        m_phaseName = p_phaseName;
    }

    public String getPhaseProcessName()
    {
        return m_processName;
    }

    public String getPhaseName()
    {
        return m_phaseName;
    }
}
