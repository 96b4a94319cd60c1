// Plain stand-in for the platform class ListsRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;

/** The lists of a project. */
public class ListsRoot extends RootNode
{
    public ListsRoot()
    {
    }

    public ListsRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
