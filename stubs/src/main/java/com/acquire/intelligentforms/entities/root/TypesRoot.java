// Plain stand-in for the platform class TypesRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.root;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.RootNode;
import com.acquire.intelligentforms.entities.Project;

/** The types of a project: lists, data types and structures, each a child root. */
public class TypesRoot extends RootNode
{
    public TypesRoot()
    {
    }

    public TypesRoot(ContextObject p_context)
    {
        super(p_context);
    }

    /** Adds the lists, data types and structures roots where missing. */
    public void setupDefaults()
    {
        getLists();
        getDataTypes();
        getStructures();
    }

    public ListsRoot getLists()
    {
        return Project.getOrAddRoot(this, ListsRoot.class);
    }

    public DataTypesRoot getDataTypes()
    {
        return Project.getOrAddRoot(this, DataTypesRoot.class);
    }

    public StructuresRoot getStructures()
    {
        return Project.getOrAddRoot(this, StructuresRoot.class);
    }
}
