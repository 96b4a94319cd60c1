/* Plain stand-in for the platform class IntegrationDefinition, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import java.io.Serializable;

/** Describes an integration: its name and what the designer allows for it. */
public abstract class IntegrationDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public abstract String getIntegrationName();

	public boolean isDeleteAllowed()
	{
		return true;
	}

	public boolean isRelationshipDataGroupIncrementAllowed()
	{
		return true;
	}
}
