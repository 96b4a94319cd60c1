/* Plain stand-in for the platform class ServletTools, written from this project's calls. */
package com.acquire.intelligentforms.presentation.workers.tools;

import com.acquire.intelligentforms.presentation.ServletContainerRequest;

import javax.servlet.http.HttpServletResponse;

/** The request and response a servlet worker works with. */
public class ServletTools extends Tools
{
	private final Object m_owner;
	private final ServletContainerRequest m_request;
	private final HttpServletResponse m_response;

	public ServletTools(Object p_owner, ServletContainerRequest p_request, HttpServletResponse p_response)
	{
		m_owner = p_owner;
		m_request = p_request;
		m_response = p_response;
	}
}
