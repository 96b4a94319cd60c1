/*
 * Keeps the IRIS API rule dialog's tabs and one field in step with three checkboxes:
 * MapErrorsToDI, CheckConditionForError and OnErrorCopyInputToOutput. The same visibility is
 * worked out on initialisation and again each time the action listener sees one of these
 * checkboxes fire. Tab placement depends on that state. The System Error Condition tab follows
 * Business Errors when error mapping also applies, and otherwise follows Advanced Response.
 */
package com.fendenor.connect.integration.irisapi.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Dialog handler for the IRIS API rule dialog, showing or hiding fields and tabs
 * depending on the chosen options.
 *
 */
public class IRISAPIIntegrationRuleDialogHandler extends BaseDialogHandler implements IGenericDialogHandler,ActionListener {

    public IRISAPIIntegrationRuleDialogHandler() {
        super(false, true);
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);

        // hide the ... button of the SourceName field in the generic dialog
        GenericDialogHelper.removeDotButton(p_object, "SourceName");

        showErrorMappingFields(p_dialog, p_object);
        showErrorConditionFields(p_dialog, p_object);
    }

    private void showErrorMappingFields( Object p_dialog, IGenericDialogSpec p_object ) {
        boolean mapErrors = GenericDialogHelper.getBooleanFieldValue(p_object, "MapErrorsToDI");
        // Business Errors is placed after Advanced Response and shown only while MapErrorsToDI is
        // ticked.
        GenericDialogHelper.showTabbedPaneAfter( (GenericDialog)p_dialog, p_object, "Business Errors", "Advanced Response", mapErrors );
        // The input data group to copy is hidden unless errors are mapped to data items.
        showOnErrorCopyDataFields(p_dialog, p_object, !mapErrors);
    }

    private void showErrorConditionFields( Object p_dialog, IGenericDialogSpec p_object ) {
        boolean useErrorCondition = GenericDialogHelper.getBooleanFieldValue(p_object, "CheckConditionForError");
        // Business Errors counts as the anchor only when both boxes are ticked. For example, with
        // the condition on and mapping off, the condition tab goes after Advanced Response.
        boolean mapErrors = useErrorCondition && GenericDialogHelper.getBooleanFieldValue(p_object, "MapErrorsToDI" );
        String tabPaneToShowAfter = mapErrors ? "Business Errors" : "Advanced Response";
        GenericDialogHelper.showTabbedPaneAfter( (GenericDialog)p_dialog, p_object, "System Error Condition", tabPaneToShowAfter, useErrorCondition );
    }

    private void showOnErrorCopyDataFields(
        Object               p_dialog,
        IGenericDialogSpec   p_object,
        boolean              p_alwaysHide
    ) {
        // When p_alwaysHide is true the field stays hidden whatever OnErrorCopyInputToOutput
        // holds.
        boolean copyInputToOutput = !p_alwaysHide && GenericDialogHelper.getBooleanFieldValue(p_object, "OnErrorCopyInputToOutput");
        GenericDialogHelper.showField(p_dialog, p_object, "InputBodyDataGroup", copyInputToOutput);
    }

    @Override
    public void actionPerformed( ActionEvent p_event ) {
        // The event source is compared by identity with each checkbox's display component. A
        // source that matches none of them is ignored.
        if (p_event.getSource() == m_object.getDisplayComponent("MapErrorsToDI")) {
            showErrorMappingFields(m_dialog, m_object);
        } else if (p_event.getSource() == m_object.getDisplayComponent("OnErrorCopyInputToOutput")) {
            showOnErrorCopyDataFields(m_dialog, m_object, false);
        } else if (p_event.getSource() == m_object.getDisplayComponent("CheckConditionForError")) {
            showErrorConditionFields(m_dialog, m_object);
        }
    }

}
