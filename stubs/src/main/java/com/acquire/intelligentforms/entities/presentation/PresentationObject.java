/* Plain stand-in for the platform class PresentationObject, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** How a presentation type shows the entity of the same name (attributes such as RuntimeId). */
public class PresentationObject extends GenericNode
{
	public PresentationObject()
	{
	}

	public PresentationObject(ContextObject p_context)
	{
		super(p_context);
	}
}
