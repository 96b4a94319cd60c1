/* Plain stand-in for the platform class PresentationType, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** A presentation of the project; its presentation objects configure the project's entities. */
public class PresentationType extends GenericNode
{
	public PresentationType()
	{
	}

	public PresentationType(ContextObject p_context)
	{
		super(p_context);
	}

	private PresentationDefinition m_presentationDefinition;

	public PresentationDefinition getPresentationDefinition()
	{
		return m_presentationDefinition;
	}

	public void setPresentationDefinition(PresentationDefinition p_presentationDefinition)
	{
		m_presentationDefinition = p_presentationDefinition;
	}
}
