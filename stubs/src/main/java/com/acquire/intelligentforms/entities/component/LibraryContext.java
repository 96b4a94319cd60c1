// Plain stand-in for the platform class LibraryContext, written from this project's calls.
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.FormContext;

/** The context of a component library loaded for a main context; its startup rules run once. */
public class LibraryContext extends FormContext
{
    private final Deployment m_deployment = new Deployment(this);
    private volatile boolean m_startupRulesNeedToBeRun = true;
    private volatile FormContext m_invokingContext;

    public LibraryContext(FormContext p_mainContext)
    {
        setRunTimeParameters(p_mainContext.getRunTimeParameters());
    }

    public Deployment getDeployment()
    {
        return m_deployment;
    }

    public boolean doStartupRulesNeedToBeRun()
    {
        return m_startupRulesNeedToBeRun;
    }

    public void setStartupRulesNeedToBeRun(boolean p_value)
    {
        m_startupRulesNeedToBeRun = p_value;
    }

    public FormContext getInvokingContext()
    {
        return m_invokingContext;
    }

    public void setInvokingContext(FormContext p_context)
    {
        m_invokingContext = p_context;
    }
}
