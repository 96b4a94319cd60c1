/* Plain stand-in for the platform class FormList, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A list of the project: its children are the list items. */
public class FormList extends GenericNode
{
	public FormList(ContextObject p_context)
	{
		super(p_context);
	}
}
