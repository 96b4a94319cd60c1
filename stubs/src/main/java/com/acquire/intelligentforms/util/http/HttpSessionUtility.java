/* Plain stand-in for the platform class HttpSessionUtility, written from this project's calls. */
package com.acquire.intelligentforms.util.http;

import javax.servlet.http.HttpSession;

public class HttpSessionUtility
{
	/** The container's own session is the session the platform uses here. */
	public static HttpSession getCustomSession(HttpSession p_session)
	{
		return p_session;
	}
}
