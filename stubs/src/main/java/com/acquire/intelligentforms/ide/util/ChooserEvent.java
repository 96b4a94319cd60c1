// Plain stand-in for the platform class ChooserEvent, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

/** A chooser field of a dialog chose a value (for example a file path) for an attribute. */
public class ChooserEvent {
    private final String m_attributeName;
    private final String m_selectedText;

    public ChooserEvent(String p_attributeName, String p_selectedText) {
        m_attributeName = p_attributeName;
        m_selectedText = p_selectedText;
    }

    public String getAttributeName() {
        return m_attributeName;
    }

    public String getSelectedText() {
        return m_selectedText;
    }
}
