// Plain stand-in for the platform class RootNode, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A root node of a project (dictionary, rules, products, types ...). */
public class RootNode extends GenericNode
{
    public RootNode()
    {
    }

    public RootNode(ContextObject p_context)
    {
        super(p_context);
    }
}
