/* Plain stand-in for the platform class Worker, written from this project's calls. */
package com.acquire.intelligentforms.presentation.workers;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.tools.Tools;

/** Works one form session's pages; kept in the HTTP session by the controller. */
public class Worker
{
	private final FormSession m_formSession;

	public Worker(FormSession p_formSession)
	{
		m_formSession = p_formSession;
	}

	public FormSession getFormSession()
	{
		return m_formSession;
	}

	public com.acquire.intelligentforms.FormContext getFormContext()
	{
		return m_formSession.getFormContext();
	}

	public String getDetails(com.acquire.util.IDebuggable.DebugLevel p_debugLevel)
	{
		return com.acquire.util.IDebuggable.Default.getDetails(this, p_debugLevel);
	}

	/** The request and response of the worker's current request, when a servlet worker has them. */
	protected Tools m_tools;

	public Tools getTools()
	{
		return m_tools;
	}

	private Worker m_nextWorker;

	public void setNextWorker(Worker p_nextWorker)
	{
		m_nextWorker = p_nextWorker;
	}
}
