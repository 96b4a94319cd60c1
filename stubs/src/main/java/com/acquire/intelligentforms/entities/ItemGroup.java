/* Plain stand-in for the platform class ItemGroup, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A group of questions on a page (attribute GroupName). */
public class ItemGroup extends GenericNode
{
	public ItemGroup(ContextObject p_context)
	{
		super(p_context);
	}
}
