/* Plain stand-in for the platform class FormTable, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IPresentationConfigurable;

/** A table shown in a phase; its title is the attribute TableTitle. */
public class FormTable extends GenericNode implements IPresentationConfigurable
{
	public FormTable()
	{
	}

	public FormTable(ContextObject p_context)
	{
		super(p_context);
	}

	/** The data group whose instances are the table's rows (attribute ControlDataGroupProperty). */
	public String getControlDataGroupProperty()
	{
		return (String)getAttribute("ControlDataGroupProperty");
	}

	public void setSelectorMandInd(boolean p_mandatory)
	{
		setAttribute("SelectorMandatory", p_mandatory ? "Y" : "N");
	}

	public void setAutoSelector(boolean p_autoSelector)
	{
		setAttribute("AutoSelector", p_autoSelector ? "Y" : "N");
	}

	public String getTableTitle()
	{
		return (String)getAttribute("TableTitle");
	}
}
