// Plain stand-in for the platform class ComponentSource, written from this project's calls.
package com.acquire.intelligentforms.entities.component;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericAttributeNode;

/** Where a component library comes from: attributes ProjectName and ProjectLocation (its folder). */
public class ComponentSource extends GenericNode
{
    public ComponentSource(ContextObject p_context)
    {
        super(p_context);
    }
}
