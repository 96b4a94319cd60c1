/* Plain stand-in for the platform class ServerUtility, written from this project's calls. */
package com.acquire.intelligentforms.presentation.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.IContainerRequest;
import com.acquire.intelligentforms.presentation.RunTimeParameters;
import com.acquire.intelligentforms.presentation.ServletContainerRequest;

public class ServerUtility
{
	/** The id under which a controller's main context is kept. */
	public static String getContextID(String p_servletName)
	{
		return "context:" + p_servletName;
	}

	/**
	 * The prefix of a controller's entries in the HTTP session: the namespace, ":", the context
	 * path and ":" when there is one, then the controller's name.
	 */
	public static String getSessionPrefix(String p_controllerName, String p_namespace, IContainerRequest p_request)
	{
		String contextPath = p_request.getContextPath();
		return (contextPath == null || contextPath.length() == 0) ? p_namespace + ":" + p_controllerName
			: p_namespace + ":" + contextPath + ":" + p_controllerName;
	}

	/** The request parameter that carries a page request's mode (the button, menu or table action). */
	public static final String MODE_PARAM = "mode";

	/** The request's mode, or the default when it carries none. */
	public static String getMode(ServletContainerRequest p_request, RunTimeParameters p_parameters, boolean p_checkRequest,
		FormSession p_formSession, String p_defaultMode)
	{
		String mode = p_request.getRequest().getParameter(MODE_PARAM);
		return (mode == null || mode.length() == 0) ? p_defaultMode : mode;
	}
}
