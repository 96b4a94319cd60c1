/* Plain stand-in for the platform class ComponentContext, written from this project's calls. */
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.FormContext;

/** The context a component runs in inside another project; its project is its library's. */
public class ComponentContext extends FormContext
{
	private final FormContext m_libraryContext;

	public ComponentContext(FormContext p_libraryContext)
	{
		m_libraryContext = p_libraryContext;
	}

	public FormContext getLibraryContext()
	{
		return m_libraryContext;
	}
}
