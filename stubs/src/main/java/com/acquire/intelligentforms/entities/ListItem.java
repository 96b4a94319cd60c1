/* Plain stand-in for the platform class ListItem, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** An item of a list: a key and the value shown. */
public class ListItem extends GenericNode
{
	public ListItem(ContextObject p_context)
	{
		super(p_context);
	}

	public void setKey(String p_key)
	{
		setAttribute("Key", p_key);
	}

	public void setValue(String p_value)
	{
		setAttribute("Value", p_value);
	}
}
