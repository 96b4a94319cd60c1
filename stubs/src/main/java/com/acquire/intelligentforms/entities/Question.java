/* Plain stand-in for the platform class Question, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A question on a page, asking for the data item named by PropertyKey. */
public class Question extends GenericNode
{
	public Question(ContextObject p_context)
	{
		super(p_context);
	}

	public void setMandatory(boolean p_mandatory)
	{
		setAttribute("Mandatory", p_mandatory ? "Y" : "N");
	}

	public void setReadOnly(boolean p_readOnly)
	{
		setAttribute("ReadOnly", p_readOnly ? "Y" : "N");
	}
}
