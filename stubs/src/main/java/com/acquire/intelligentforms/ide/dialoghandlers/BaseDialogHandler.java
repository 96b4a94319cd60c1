// Plain stand-in for the platform class BaseDialogHandler, written from this project's calls.
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;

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
}
