// Plain stand-in for the platform class DataTypesRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;

/** The data types of a project. */
public class DataTypesRoot extends RootNode
{
    public DataTypesRoot()
    {
    }

    public DataTypesRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
