/* Plain stand-in for the platform class FormSessionThreadSettings, written from this project's calls. */
package com.acquire.intelligentforms;

import java.util.Map;

/** What a thread that works on a session hands on to the threads it starts: its current instances. */
public class FormSessionThreadSettings
{
	private final Map<String, Integer> m_currentInstances;

	public FormSessionThreadSettings(Map<String, Integer> p_currentInstances)
	{
		m_currentInstances = p_currentInstances;
	}

	public Map<String, Integer> getCurrentInstances()
	{
		return m_currentInstances;
	}
}
