/* Plain stand-in for the platform class Component, written from this project's calls. */
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** A process published as a component: its children are the component mappings. */
public class Component extends GenericNode
{
	public Component(ContextObject p_context)
	{
		super(p_context);
	}
}
