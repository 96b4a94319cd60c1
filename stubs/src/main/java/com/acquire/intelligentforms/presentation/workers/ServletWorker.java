/* Plain stand-in for the platform class ServletWorker, written from this project's calls. */
package com.acquire.intelligentforms.presentation.workers;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.tools.ServletTools;

/** The worker of a form session run by the servlet controller. */
public class ServletWorker extends Worker
{
	public ServletWorker(FormSession p_formSession)
	{
		super(p_formSession);
	}

	public void setTools(ServletTools p_tools)
	{
		m_tools = p_tools;
	}
}
