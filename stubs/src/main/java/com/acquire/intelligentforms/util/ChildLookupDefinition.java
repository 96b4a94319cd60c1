/* Plain stand-in for the platform class ChildLookupDefinition, written from this project's calls. */
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;

/**
 * Finds the direct child of a group, of one of the given classes, whose filter attributes and then
 * key attributes equal the values asked for. The lookup is made on the tree each time, so the
 * caches need no population.
 */
public class ChildLookupDefinition
{
	/** Reads an attribute of a node for the comparison (for example to shorten a name). */
	public interface IAttributeProcessor
	{
		String getAttribute(GenericLeafNode p_node, String p_attributeName);
	}

	public enum PopulationType
	{
		POPULATE, CLEAR
	}

	private final Class<?>[] m_classes;
	private final String[] m_attributes;
	private final IAttributeProcessor m_attributeProcessor;

	public ChildLookupDefinition(String p_name, Class<?>[] p_classes, String[] p_filterAttributes, String[] p_filterValues,
		String[] p_keyAttributes, IAttributeProcessor p_attributeProcessor)
	{
		m_classes = p_classes;
		m_attributes = new String[p_filterAttributes.length + p_keyAttributes.length];
		System.arraycopy(p_filterAttributes, 0, m_attributes, 0, p_filterAttributes.length);
		System.arraycopy(p_keyAttributes, 0, m_attributes, p_filterAttributes.length, p_keyAttributes.length);
		m_attributeProcessor = p_attributeProcessor;
	}

	/** p_values: the filter values, then the key values, in the order of the definition's attributes. */
	public static GenericLeafNode getChildWithAttributes(FormContext p_context, ChildLookupDefinition p_definition, GenericNode p_parent,
		String[] p_values, Class<?> p_requiredClass)
	{
		if (p_parent == null)
		{
			return null;
		}
		for (Object child : p_parent.getChildrenList())
		{
			if (p_requiredClass.isInstance(child) && p_definition.isOfClass(child) && p_definition.matches((GenericLeafNode) child, p_values))
			{
				return (GenericLeafNode) child;
			}
		}
		return null;
	}

	/** The direct children of the parent that are of the definition's classes, in order. */
	public static java.util.Collection<GenericLeafNode> getChildrenForParent(FormContext p_context, ChildLookupDefinition p_definition, GenericNode p_parent)
	{
		java.util.List<GenericLeafNode> children = new java.util.ArrayList<GenericLeafNode>();
		for (Object child : p_parent.getChildrenList())
		{
			if (p_definition.isOfClass(child))
			{
				children.add((GenericLeafNode) child);
			}
		}
		return children;
	}

	public static void populateChildLookupCaches(FormContext p_context, ChildLookupDefinition[] p_definitions, GenericNode p_root,
		PopulationType p_populationType)
	{
		// lookups are made on the tree each time
	}

	private boolean isOfClass(Object p_child)
	{
		for (Class<?> lookupClass : m_classes)
		{
			if (lookupClass.isInstance(p_child))
			{
				return true;
			}
		}
		return false;
	}

	private boolean matches(GenericLeafNode p_child, String[] p_values)
	{
		for (int i = 0; i < m_attributes.length; i++)
		{
			Object value = m_attributeProcessor != null ? m_attributeProcessor.getAttribute(p_child, m_attributes[i]) : p_child.getAttribute(m_attributes[i]);
			if (value == null || !value.equals(p_values[i]))
			{
				return false;
			}
		}
		return true;
	}
}
