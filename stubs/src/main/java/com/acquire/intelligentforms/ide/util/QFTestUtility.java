// Plain stand-in for the platform class QFTestUtility, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

import java.awt.Component;

/** Names components so that UI tests can find them. */
public class QFTestUtility
{
    public static void setQFTestName(Component p_component, String p_name)
    {
        p_component.setName(p_name);
    }
}
