// Plain stand-in for the platform class ChooserObject, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.editor.GenericChooser;

import java.awt.Window;

/**
 * The entity chooser of a dialog field: its title, the classes that may be chosen, the root of
 * the tree it shows (the project unless set) and an optional configurator.
 */
public class ChooserObject
{
    private final ContextObject m_context;
    private final String m_title;
    private final Class<?>[] m_classes;
    private GenericNode m_root;
    private INodeChooserConfigurator m_configurator;

    public ChooserObject(ContextObject p_context, String p_title, Class<?>[] p_classes)
    {
        m_context = p_context;
        m_title = p_title;
        m_classes = p_classes;
    }

    public ContextObject getContextObject()
    {
        return m_context;
    }

    public String getTitle()
    {
        return m_title;
    }

    public GenericNode getRoot()
    {
        return m_root != null ? m_root : m_context.getProject();
    }

    public void setRoot(GenericNode p_root)
    {
        m_root = p_root;
    }

    public INodeChooserConfigurator getChooserConfigurator()
    {
        return m_configurator;
    }

    public void setChooserConfigurator(INodeChooserConfigurator p_configurator)
    {
        m_configurator = p_configurator;
    }

    /** Whether the entity may be chosen: it is of one of the classes (any entity when none are given). */
    public boolean isSelectable(Object p_entity)
    {
        if (m_classes == null || m_classes.length == 0)
        {
            return p_entity instanceof GenericEntity;
        }
        for (Class<?> selectable : m_classes)
        {
            if (selectable.isInstance(p_entity))
            {
                return true;
            }
        }
        return false;
    }

    /** Opens the chooser over the window; the chosen entity, or null when cancelled. */
    public GenericEntity choose(Window p_owner)
    {
        GenericChooser chooser = new GenericChooser(p_owner, this);
        Object restoreData = m_configurator == null ? null : m_configurator.configureChooser(chooser, this);
        try
        {
            return chooser.choose();
        }
        finally
        {
            if (m_configurator != null)
            {
                m_configurator.restoreChooser(chooser, this, restoreData);
            }
        }
    }
}
