// Plain stand-in for the platform class CustomAction, written from this project's calls.
package com.acquire.intelligentforms.ide.actions;

import javax.swing.AbstractAction;

/** A plug-in action of the designer, listed in its "Project" menu under its sub-menu. */
public abstract class CustomAction<T> extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private transient T m_ide;

    /** The title is the menu text; the icon names an image of the designer (not shown by this stand-in). */
    public CustomAction(String p_title, String p_iconName)
    {
        super(p_title);
    }

    public T getIDE()
    {
        return m_ide;
    }

    public void setIDE(T p_ide)
    {
        m_ide = p_ide;
    }

    /** The sub-menu the action is listed under; null for the menu itself. */
    public String getSubMenu()
    {
        return null;
    }
}
