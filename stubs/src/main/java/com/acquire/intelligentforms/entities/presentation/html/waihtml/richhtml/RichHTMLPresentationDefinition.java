/* Plain stand-in for the platform class RichHTMLPresentationDefinition, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation.html.waihtml.richhtml;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.presentation.PresentationDefinition;

/** The definition of rich HTML presentations. */
public class RichHTMLPresentationDefinition extends PresentationDefinition
{
	public RichHTMLPresentationDefinition(ContextObject p_context)
	{
		super(p_context);
	}
}
