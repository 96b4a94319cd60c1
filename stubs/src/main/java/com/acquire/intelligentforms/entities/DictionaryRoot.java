// Plain stand-in for the platform class DictionaryRoot, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** The root of the data dictionary: data groups and data items. */
public class DictionaryRoot extends PropertyGroup
{
    public DictionaryRoot()
    {
    }

    public DictionaryRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
