/* Plain stand-in for the platform class LinkableNode, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A node of the data dictionary: a data item or a data group. */
public class LinkableNode extends GenericLeafNode
{
    public LinkableNode()
    {
    }

    public LinkableNode(ContextObject p_context)
    {
        super(p_context);
    }
}
