/* Plain stand-in for the platform class ComponentMapping, written from this project's calls. */
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericLeafNode;

/**
 * How a component publishes one entity of its project (a data item or group, a data source, a
 * presentation): attributes Published, PubIn, PubOut, Mandatory and the exported name. Its
 * children are the mappings of the entity's children.
 */
public class ComponentMapping extends GenericLeafNode
{
	private GenericEntity m_originalEntity;

	public ComponentMapping(ContextObject p_context)
	{
		super(p_context);
	}

	public GenericEntity getOriginalEntity()
	{
		return m_originalEntity;
	}

	public void setOriginalEntity(GenericEntity p_originalEntity)
	{
		m_originalEntity = p_originalEntity;
		setName(p_originalEntity.getName());
	}
}
