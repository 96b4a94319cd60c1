// Plain stand-in for the platform class EVANotesRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;

/** The root of a project's notes; it has no default children. */
public class EVANotesRoot extends RootNode
{
    public EVANotesRoot(ContextObject p_context)
    {
        super(p_context);
    }

    public void setupDefaults()
    {
    }
}
