/* Plain stand-in for the platform class RunTimeParameters, written from this project's calls. */
package com.acquire.intelligentforms.presentation;

import java.util.HashMap;
import java.util.Map;

/**
 * The run-time settings of a deployment: its project home and its named parameters (in the web
 * application, the context-params).
 */
public class RunTimeParameters
{
	public static final String
		PARAM_DEBUG_LEVEL = "DEBUG_LEVEL";

	private final String m_projectHome;
	private final Map<String, String> m_parameters;

	public RunTimeParameters(String p_projectHome, Map<String, String> p_parameters)
	{
		m_projectHome = p_projectHome;
		m_parameters = (p_parameters == null ? new HashMap<String, String>() : p_parameters);
	}

	public String getProjectHome()
	{
		return m_projectHome;
	}

	public String getParameter(String p_name)
	{
		return m_parameters.get(p_name);
	}

	public int getDebugLevel()
	{
		String level = getParameter(PARAM_DEBUG_LEVEL);
		return (level == null ? 0 : Integer.parseInt(level.trim()));
	}
}
