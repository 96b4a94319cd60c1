/* Plain stand-in for the platform class ComponentSession, written from this project's calls. */
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;

/** The session of a component; its keys are qualified by its component ID prefix. */
public class ComponentSession extends FormSession
{
	private final String m_componentIDPrefix;

	public ComponentSession(FormContext p_formContext, String p_componentIDPrefix)
	{
		super(p_formContext);
		m_componentIDPrefix = p_componentIDPrefix;
	}

	public String getComponentIDPrefix()
	{
		return m_componentIDPrefix;
	}
}
