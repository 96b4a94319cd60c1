/* Plain stand-in for the platform class PresentationDefinition, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** What kind of presentation a presentation type is. */
public class PresentationDefinition extends GenericNode
{
	public PresentationDefinition(ContextObject p_context)
	{
		super(p_context);
	}
}
