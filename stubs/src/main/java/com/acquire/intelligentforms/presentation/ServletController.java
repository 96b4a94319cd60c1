/* Plain stand-in for the platform class ServletController, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.presentation.util.RTEUtility;
import com.acquire.intelligentforms.presentation.util.ServerUtility;
import com.acquire.intelligentforms.presentation.workers.ServletWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The platform's page servlet. Each HTTP session keeps its form session's worker under the
 * controller's session prefix + WORKER; a request's fields are kept in the HTTP session and the page
 * shows the session's values.
 */
public class ServletController extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public static final String
		CONTROLLER_NAME = "servletcontroller",
		WORKER = ":WORKER";

	/** Sets up the run-time environment before GenericServlet calls init(). */
	@Override
	public void init(ServletConfig p_config) throws ServletException
	{
		RTEUtility.initRTE(RTEUtility.getContextServletName(p_config.getServletContext()),
			p_config.getServletContext(), null);
		super.init(p_config);
	}

	public String getContextServletName()
	{
		return RTEUtility.getContextServletName(getServletContext());
	}

	public FormContext getMainContext(String p_contextID)
	{
		return RTEUtility.getMainContext(p_contextID, getServletContext());
	}

	@Override
	protected void doGet(HttpServletRequest p_request, HttpServletResponse p_response)
	throws ServletException, IOException
	{
		doGetImpl(p_request, p_response);
	}

	@Override
	protected void doPost(HttpServletRequest p_request, HttpServletResponse p_response)
	throws ServletException, IOException
	{
		doPostImpl(p_request, p_response);
	}

	public void doGetImpl(HttpServletRequest p_request, HttpServletResponse p_response)
	throws IOException, ServletException
	{
		doPostImpl(p_request, p_response);
	}

	public void doPostImpl(HttpServletRequest p_request, HttpServletResponse p_response)
	throws IOException, ServletException
	{
		HttpSession session = p_request.getSession(true);
		String workerKey = ServerUtility.getSessionPrefix(CONTROLLER_NAME, "",
			new ServletContainerRequest(p_request)) + WORKER;
		Worker worker = (Worker)session.getAttribute(workerKey);
		if (worker == null)
		{
			FormSession formSession = new FormSession(getMainContext(ServerUtility.getContextID(getContextServletName())));
			worker = new ServletWorker(formSession);
			formSession.setWorker(worker);
			formSession.setSessionID(session.getId());
			// a new session starts at the first phase of the project's first process
			for (Phase phase : formSession.getFormContext().getEntitiesListByLookupClass(Phase.class))
			{
				formSession.getPhases().add(new NextPhase(phase));
				break;
			}
			session.setAttribute(workerKey, worker);
		}
		for (Map.Entry<String, String[]> field : p_request.getParameterMap().entrySet())
		{
			if (!workerKey.equals(field.getKey()))
			{
				session.setAttribute(field.getKey(), field.getValue()[0]);
				worker.getFormSession().getSessionDictionary().setPropertyValue(field.getKey(), field.getValue()[0]);
			}
		}
		List<String> names = new ArrayList<String>(Collections.list(session.getAttributeNames()));
		Collections.sort(names);
		StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><body><h1>")
			.append(escape(getServletContext().getServletContextName())).append("</h1><dl>\n");
		for (String name : names)
		{
			Object value = session.getAttribute(name);
			if (value instanceof String)
			{
				page.append("<dt>").append(escape(name)).append("</dt><dd>").append(escape((String)value)).append("</dd>\n");
			}
		}
		page.append("</dl></body></html>");
		p_response.setContentType("text/html;charset=utf-8");
		writeServletResponse(p_request, p_response, page.toString());
	}

	protected void writeServletResponse(HttpServletRequest p_request, HttpServletResponse p_response, String p_html)
	throws IOException, ServletException
	{
		p_response.getWriter().print(p_html);
	}

	private static String escape(String p_text)
	{
		return String.valueOf(p_text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
