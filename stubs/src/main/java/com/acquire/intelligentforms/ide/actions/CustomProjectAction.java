// Plain stand-in for the platform class CustomProjectAction, written from this project's calls.
package com.acquire.intelligentforms.ide.actions;

import com.acquire.intelligentforms.ide.IProjectBasedIDE;

/** A plug-in action that works on the designer's open project. */
public abstract class CustomProjectAction extends CustomAction<IProjectBasedIDE>
{
    private static final long serialVersionUID = 1L;

    public CustomProjectAction(String p_title, String p_iconName)
    {
        super(p_title, p_iconName);
    }
}
