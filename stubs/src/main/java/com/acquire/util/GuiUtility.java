// Plain stand-in for the platform class GuiUtility, written from this project's calls.
package com.acquire.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

/** Swing helpers of the designer. */
public class GuiUtility
{
    /** Centres the window over another component. */
    public static void showInTheMiddle(Window p_window, Component p_over)
    {
        p_window.pack();
        p_window.setLocationRelativeTo(p_over);
    }

    public static void focusOnComponent(Component p_component)
    {
        if (p_component != null)
        {
            p_component.requestFocusInWindow();
        }
    }

    /**
     * Calls the named method of the object with the arguments, with a wait cursor on the window
     * while it runs (the progress texts and timings are not shown by this stand-in); an exception
     * of the method is thrown on as it is.
     */
    public static Object invokeMethodWithProgress(Component p_parent, Object p_target, String p_methodName, Class<?>[] p_paramTypes,
                                                  Object[] p_args, String p_title, String p_progressText, int p_arg1, int p_arg2)
        throws Exception
    {
        Cursor cursor = p_parent == null ? null : p_parent.getCursor();
        if (p_parent != null)
        {
            p_parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try
        {
            return p_target.getClass().getMethod(p_methodName, p_paramTypes).invoke(p_target, p_args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        finally
        {
            if (p_parent != null)
            {
                p_parent.setCursor(cursor);
            }
        }
    }
}
