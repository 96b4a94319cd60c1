/* Plain stand-in for the platform class MenuItem, written from this project's calls. */
package com.acquire.intelligentforms.entities.navigation;

import com.acquire.intelligentforms.ContextObject;

/** A menu entry (attribute NavigationText): its rule children run when it is chosen, its menu item children are a sub-menu. */
public class MenuItem extends Menu
{
	public MenuItem(ContextObject p_context)
	{
		super(p_context);
	}
}
