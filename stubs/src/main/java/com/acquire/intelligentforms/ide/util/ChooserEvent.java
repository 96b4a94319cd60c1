// Plain stand-in for the platform class ChooserEvent, written from this project's calls.
package com.acquire.intelligentforms.ide.util;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;

/** A chooser field of a dialog chose a value (for example a file path) for an attribute. */
public class ChooserEvent {
    private final String m_attributeName;
    private String m_selectedText;
    private int m_attributeNumber = -1;
    private Object m_chooserObject;

    public ChooserEvent(String p_attributeName, String p_selectedText) {
        m_attributeName = p_attributeName;
        m_selectedText = p_selectedText;
    }

    /** An event of the dialog's chooser for the attribute at that position of the spec's table. */
    public ChooserEvent(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, int p_attributeNumber,
                        String p_attributeName) {
        this(p_attributeName, null);
        m_attributeNumber = p_attributeNumber;
    }

    public String getAttributeName() {
        return m_attributeName;
    }

    public int getAttributeNumber() {
        return m_attributeNumber;
    }

    public String getSelectedText() {
        return m_selectedText;
    }

    public void setSelectedText(String p_selectedText) {
        m_selectedText = p_selectedText;
    }

    /** What was chosen: the entity, or the File of a file chooser. */
    public Object getChooserObject() {
        return m_chooserObject;
    }

    public void setChooserObject(Object p_chooserObject) {
        m_chooserObject = p_chooserObject;
    }
}
