// Plain stand-in for the platform class DataStructure, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A data structure (a reusable group shape) under the types root. */
public class DataStructure extends PropertyGroup
{
    public DataStructure()
    {
    }

    public DataStructure(ContextObject p_context)
    {
        super(p_context);
    }
}
