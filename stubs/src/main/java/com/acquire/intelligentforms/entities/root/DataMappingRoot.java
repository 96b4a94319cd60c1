/* Plain stand-in for the platform class DataMappingRoot, written from this project's calls. */
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;

/** The root of the data sources (integrations) of a project. */
public class DataMappingRoot extends RootNode
{
	public DataMappingRoot(ContextObject p_context)
	{
		super(p_context);
	}

	/** The data sources root has no default children. */
	public void setupDefaults()
	{
	}
}
