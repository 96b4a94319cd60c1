/* Plain stand-in for the platform class Heading, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A heading shown on a page (attribute HeaderText). */
public class Heading extends GenericNode
{
	public Heading(ContextObject p_context)
	{
		super(p_context);
	}

	public void setHeadingText(String p_text)
	{
		setAttribute("HeaderText", p_text);
	}
}
