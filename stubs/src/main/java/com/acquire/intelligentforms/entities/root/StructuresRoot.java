// Plain stand-in for the platform class StructuresRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;

/** The data structures of a project. */
public class StructuresRoot extends RootNode
{
    public StructuresRoot()
    {
    }

    public StructuresRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
