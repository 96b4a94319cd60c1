// Plain stand-in for the platform class BaseConnectProject, written from this project's calls.
package com.acquire.intelligentforms.ide.mappingeditor.util;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Project;

/** The project that an import generates into: its context, and nodes found or made by an attribute. */
public class BaseConnectProject
{
	private final FormContext m_context;

	public BaseConnectProject(FormContext p_context)
	{
		m_context = p_context;
	}

	public FormContext getFormContext()
	{
		return m_context;
	}

	public Project getProject()
	{
		return m_context.getProject();
	}

	/**
	 * The child of the parent of that class whose attribute (or name, for "Name") has the value;
	 * made (with the context), named and added at the end when there is none.
	 */
	public GenericNode getOrCreateNode(GenericNode p_parent, String p_attrName, String p_value, boolean p_flag, Class<?> p_class)
	{
		for (GenericEntity child : p_parent.getChildren())
		{
			Object value = "Name".equals(p_attrName) ? child.getName() : ((GenericNode) child).getAttribute(p_attrName);
			if (p_class.isInstance(child) && p_value.equals(value))
				return (GenericNode) child;
		}
		try
		{
			GenericNode node = (GenericNode) p_class.getConstructor(ContextObject.class).newInstance(m_context);
			node.setName(p_value);
			if (!"Name".equals(p_attrName))
				node.setAttribute(p_attrName, p_value);
			p_parent.addChild(node);
			return node;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot make a " + p_class.getName(), e);
		}
	}
}
