/* Plain stand-in for the platform class PresentationRoot, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** The root of the presentation types of a project. */
public class PresentationRoot extends RootNode
{
	public PresentationRoot(ContextObject p_context)
	{
		super(p_context);
	}
}
