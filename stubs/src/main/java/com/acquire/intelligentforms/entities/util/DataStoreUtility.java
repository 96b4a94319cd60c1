/* Plain stand-in for the platform class DataStoreUtility, written from this project's calls. */
package com.acquire.intelligentforms.entities.util;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.PropertyGroup;

/** Data store edits. */
public class DataStoreUtility
{
    /** Adds the group to the parent (the callers add at the end: index -1). */
    public static void addPropertyGroup(ContextObject p_context, PropertyGroup p_parent, int p_index, PropertyGroup p_group)
    {
        p_parent.addChild(p_group);
    }
}
