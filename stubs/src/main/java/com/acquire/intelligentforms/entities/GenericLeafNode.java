// Plain stand-in for the platform class GenericLeafNode, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A node of the data dictionary: a data item or a data group. */
public class GenericLeafNode extends GenericNode
{
    public GenericLeafNode()
    {
    }

    public GenericLeafNode(ContextObject p_context)
    {
        super(p_context);
    }
}
