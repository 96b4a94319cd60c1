/* Plain stand-in for the platform class RichHTMLPresentationType, written from this project's calls. */
package com.acquire.intelligentforms.entities.presentation.html.waihtml.richhtml;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.presentation.PresentationType;

/** A rich HTML presentation of the project. */
public class RichHTMLPresentationType extends PresentationType
{
	public RichHTMLPresentationType(ContextObject p_context)
	{
		super(p_context);
	}
}
