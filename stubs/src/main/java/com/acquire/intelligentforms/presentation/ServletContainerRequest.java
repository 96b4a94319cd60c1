/* Plain stand-in for the platform class ServletContainerRequest, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

import javax.servlet.http.HttpServletRequest;

/** A servlet container's request. */
public class ServletContainerRequest implements IContainerRequest
{
	private final HttpServletRequest m_request;

	public ServletContainerRequest(HttpServletRequest p_request)
	{
		m_request = p_request;
	}

	public HttpServletRequest getRequest()
	{
		return m_request;
	}

	@Override
	public String getContextPath()
	{
		return m_request.getContextPath();
	}
}
