/* Plain stand-in for the platform class FormButton, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A button of a page; ButtonType says what it does, its rule children run when it is pressed. */
public class FormButton extends GenericNode
{
	public FormButton(ContextObject p_context)
	{
		super(p_context);
	}

	public void setButtonType(String p_buttonType)
	{
		setAttribute("ButtonType", p_buttonType);
	}
}
