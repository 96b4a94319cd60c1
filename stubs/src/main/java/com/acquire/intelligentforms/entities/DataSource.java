/* Plain stand-in for the platform class DataSource, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** Where an integration connects to; its class type and integration definition say which integration. */
public class DataSource extends GenericNode
{
	private IntegrationDefinition m_integrationDefinition;
	private Class<?> m_classType;

	public DataSource(ContextObject p_context)
	{
		super(p_context);
	}

	public void setIntegrationDefinition(IntegrationDefinition p_integrationDefinition)
	{
		m_integrationDefinition = p_integrationDefinition;
	}

	public Class<?> getClassType()
	{
		return m_classType != null ? m_classType : getClass();
	}

	public void setClassType(Class<?> p_classType)
	{
		m_classType = p_classType;
	}

	/** The class identifier of the source's class, or its simple name. */
	public String getClassDisplayName()
	{
		String identifier = getDeclaredClassIdentifier(getClassType());
		return identifier != null ? identifier : getClassType().getSimpleName();
	}
}
