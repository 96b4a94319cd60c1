// Plain stand-in for the platform class BaseDialogHandler, written from this project's calls.
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;

import java.util.List;

/** Base of a dialog handler: keeps the dialog, the entity it shows and the context. */
public class BaseDialogHandler implements IGenericDialogHandler {
    protected Object m_dialog;
    protected IGenericDialogSpec m_object;
    private ContextObject m_context;

    public BaseDialogHandler(boolean p_flag1, boolean p_flag2) {
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        m_context = p_context;
        m_dialog = p_dialog;
        m_object = p_object;
    }

    public ContextObject getContextObject() {
        return m_context;
    }

    /** The dialog the handler works for. */
    public GenericDialog getGenericDialog() {
        return m_dialog instanceof GenericDialog ? (GenericDialog) m_dialog : null;
    }

    /** Whether the dialog validates the field (through validateAttributeValue); true unless a handler says. */
    public boolean callOnValidateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName) {
        return true;
    }

    /** The errors of the field's value: the dialog's standard mandatory and format checks; null when none. */
    public List<String> validateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName,
                                               Object p_attrField, Object p_attrValue) {
        return GenericDialogHelper.performFormatValidationForAttribute(p_context, (GenericDialog) p_dialog, p_object, p_attrName,
            p_attrField, p_attrValue, null);
    }

    /** Told when the dialog closes (GenericDialog.CLOSE_OK or CLOSE_CANCEL). */
    public void closeDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, int p_closeAction) {
    }
}
