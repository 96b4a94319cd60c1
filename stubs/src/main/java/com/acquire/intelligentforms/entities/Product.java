// Plain stand-in for the platform class Product, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A process: its children are its phases. */
public class Product extends GenericNode
{
    public Product()
    {
    }

    public Product(ContextObject p_context)
    {
        super(p_context);
    }

    /** The phase (full name) the process starts in. */
    public void setInitialPhaseName(String p_phaseName)
    {
        setAttribute("InitialPhase", p_phaseName);
    }

    /** Keeps the entity (such as the component this process is published as) as its one child of that class. */
    public void setEmbeddedEntity(GenericEntity p_entity)
    {
        GenericEntity old = getChildrenOfType(p_entity.getClass()).isEmpty() ? null : getChildrenOfType(p_entity.getClass()).get(0);
        if (old != null)
        {
            removeChild(old);
        }
        addChild(p_entity);
    }
}
