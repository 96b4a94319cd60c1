/* Plain stand-in for the platform class ComponentDialogHelper, written from this project's calls. */
package com.acquire.intelligentforms.ide.componenteditor.dialoghandlers;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.Product;
import com.acquire.intelligentforms.entities.Project;
import com.acquire.intelligentforms.entities.component.Component;
import com.acquire.intelligentforms.entities.component.ComponentMapping;
import com.acquire.util.IndexList;

import java.util.ArrayList;

/** Builds the component a process is published as, and prunes it for export. */
public class ComponentDialogHelper
{
	/**
	 * A new component named after the product, with a mapping for the data dictionary, the data
	 * sources and the presentation types of the project, and below them one for each of their
	 * children (nothing published yet).
	 */
	public static Component initTreeTableModelsAndCloneComponentForExport(FormContext p_context, Product p_product, Object p_arg1,
		boolean p_flag1, Object p_arg2, Object p_arg3, boolean p_flag2)
	{
		Component component = new Component(p_context);
		component.setName(p_product.getName());
		Project project = p_context.getProject();
		for (GenericNode root : new GenericNode[] { project.getDictionaryRoot(), project.getDataMapping(), project.getPresentationTypes() })
		{
			component.addChild(mapping(p_context, root));
		}
		return component;
	}

	private static ComponentMapping mapping(FormContext p_context, GenericEntity p_entity)
	{
		ComponentMapping mapping = new ComponentMapping(p_context);
		mapping.setOriginalEntity(p_entity);
		if (p_entity instanceof GenericNode)
		{
			IndexList children = ((GenericNode) p_entity).getChildrenIndexList();
			for (int i = 0; i < children.size(); i++)
			{
				mapping.addChild(mapping(p_context, (GenericEntity) children.getKey(i)));
			}
		}
		return mapping;
	}

	/** Drops the mappings that publish nothing (neither Published, PubIn nor PubOut). */
	public static void prepareComponentForExport(Component p_component, FormContext p_context)
	{
		prune(p_component);
	}

	private static void prune(GenericNode p_node)
	{
		for (ComponentMapping mapping : new ArrayList<ComponentMapping>(p_node.getChildrenOfType(ComponentMapping.class)))
		{
			if ("Y".equals(mapping.getAttribute("Published")) || "Y".equals(mapping.getAttribute("PubIn")) || "Y".equals(mapping.getAttribute("PubOut")))
			{
				prune(mapping);
			}
			else
			{
				p_node.removeChild(mapping);
			}
		}
	}
}
