/* Plain stand-in for the platform class Menu, written from this project's calls. */
package com.acquire.intelligentforms.entities.navigation;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.GenericEntity;

/** A navigation menu of a process (attribute NavigationDisplayName); its children are menu items. */
public class Menu extends GenericNode
{
	public Menu(ContextObject p_context)
	{
		super(p_context);
	}

	/** Adds a menu item (the callers add at the end: index -1). */
	public void addDisplayElement(GenericEntity p_element, int p_index, boolean p_flag)
	{
		addChild(p_element);
	}
}
