// Plain stand-in for the platform class IconTabbedPane, written from this project's calls.
package com.acquire.util.ui.swing;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/** A tabbed pane whose tabs may carry an icon with its own tooltip; clicks on an icon can be told apart. */
public class IconTabbedPane extends JTabbedPane
{
    private static final long serialVersionUID = 1L;

    private String m_iconToolTipText;

    public String getIconToolTipText()
    {
        return m_iconToolTipText;
    }

    public void setIconToolTipText(String p_text)
    {
        m_iconToolTipText = p_text;
    }

    /** The icon's own tooltip over an icon, else the tab's. */
    @Override
    public String getToolTipText(MouseEvent p_event)
    {
        return isEventWithinIcon(p_event) && m_iconToolTipText != null ? m_iconToolTipText : super.getToolTipText(p_event);
    }

    /** Whether the mouse event lies on the icon at the left of a tab. */
    public boolean isEventWithinIcon(MouseEvent p_event)
    {
        int tab = indexAtLocation(p_event.getX(), p_event.getY());
        Icon icon = tab < 0 ? null : getIconAt(tab);
        if (icon == null)
        {
            return false;
        }
        Rectangle bounds = getBoundsAt(tab);
        return p_event.getX() < bounds.x + icon.getIconWidth() + 8;
    }
}
