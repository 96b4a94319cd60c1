// Plain stand-in for the platform class DataSetRuleDialogHandler, written from this project's calls.
package com.acquire.intelligentforms.ide.ruleseditor.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Dialog handler base of the data set (integration) rules: keeps the dialog as a GenericDialog. */
public class DataSetRuleDialogHandler extends BaseDialogHandler implements ActionListener
{
    @SuppressWarnings("hiding")
    protected GenericDialog m_dialog;

    public DataSetRuleDialogHandler()
    {
        super(false, true);
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
    {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        m_dialog = (GenericDialog) p_dialog;
    }

    /** The data set rule's own check boxes need nothing here. */
    @Override
    public void actionPerformed(ActionEvent p_event)
    {
    }
}
