// Plain stand-in for the platform class GenericEntity, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

import java.util.concurrent.atomic.AtomicLong;

/** Base of every entity of a project: a name, a parent and a unique entity id (EID). */
public class GenericEntity
{
    private static final AtomicLong s_nextEID = new AtomicLong();

    protected ContextObject m_context;
    protected String m_name;
    protected GenericNode m_parent;
    private String m_eid = "E" + s_nextEID.incrementAndGet();

    public GenericEntity()
    {
    }

    public GenericEntity(ContextObject p_context)
    {
        m_context = p_context;
    }

    public ContextObject getContext()
    {
        return m_context;
    }

    public void setContext(ContextObject p_context)
    {
        m_context = p_context;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String p_name)
    {
        m_name = p_name;
    }

    public GenericNode getParent()
    {
        return m_parent;
    }

    public void setParent(GenericNode p_parent)
    {
        m_parent = p_parent;
    }

    public String getEID()
    {
        return m_eid;
    }

    /** The names from below the project's root node down to this entity, joined with '.'. */
    public String getFullName()
    {
        if (m_parent == null || m_parent instanceof RootNode || m_parent instanceof DictionaryRoot || m_parent instanceof Project)
        {
            return m_name;
        }
        return m_parent.getFullName() + "." + m_name;
    }

    public String getDisplayString()
    {
        return m_name;
    }

    public String getShortDisplayString()
    {
        return getDisplayString();
    }

    public String toString()
    {
        return getDisplayString();
    }

    private static final ThreadLocal<Boolean> s_generationMode = new ThreadLocal<Boolean>();

    /** Marks that this thread generates entities (an import), until switched off again. */
    public static void setGenerationModeWithinThread(boolean p_generationMode)
    {
        s_generationMode.set(p_generationMode);
    }

    /**
     * The child of the parent (other than the entity itself) that already has the name, which a
     * new entity of that name would clash with; null when the name is free.
     */
    public static GenericLeafNode isNewProcessedNameForChildValidInParent(GenericNode p_parent, GenericEntity p_entity, String p_name)
    {
        for (GenericEntity child : p_parent.getChildren())
        {
            if (child != p_entity && child instanceof GenericLeafNode && child.getName() != null && child.getName().equals(p_name))
            {
                return (GenericLeafNode) child;
            }
        }
        return null;
    }
}
