// Plain stand-in for the platform class GenericNode, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** An entity with ordered children and attributes by name. */
public class GenericNode extends GenericAttributeNode
{
    public GenericNode()
    {
    }

    public GenericNode(ContextObject p_context)
    {
        super(p_context);
    }
}
