/* Plain stand-in for the platform class TypeGroup, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A category of lists or data types. */
public class TypeGroup extends GenericLeafNode
{
	public TypeGroup(ContextObject p_context)
	{
		super(p_context);
	}
}
