/* Plain stand-in for the platform class ComponentUtility, written from this project's calls. */
package com.acquire.intelligentforms.entities.component.util;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.entities.component.ComponentMapping;

/** Component mapping helpers. */
public class ComponentUtility
{
	/** Marks the mapping and the mappings above it as input, output or published, as asked. */
	public static void propagateComponentMappingUp(ComponentMapping p_mapping, boolean p_input, boolean p_output, boolean p_published)
	{
		for (GenericNode node = p_mapping; node instanceof ComponentMapping; node = node.getParent())
		{
			if (p_input)
			{
				node.setAttribute("PubIn", "Y");
			}
			if (p_output)
			{
				node.setAttribute("PubOut", "Y");
			}
			if (p_published)
			{
				node.setAttribute("Published", "Y");
			}
		}
	}

	public static void propagateComponentMappingUp(ComponentMapping p_mapping, boolean p_input, boolean p_output, boolean p_published,
		PropertyGroup.InstanceIndex p_instanceIndex)
	{
		propagateComponentMappingUp(p_mapping, p_input, p_output, p_published);
	}
}
