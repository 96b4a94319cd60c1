package com.fendenor.connect.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.ruleseditor.dialoghandlers.XMLMapperDialogHandler;
import com.fendenor.connect.rules.XMLMapperCacheRule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class for customising the XMLMapperCacheRule dialog in the solution editor.
 */
public class XMLMapperCacheRuleDialogHandler extends XMLMapperDialogHandler
                                             implements
                                               IGenericDialogHandler,
                                               ActionListener
{
    /** {@inheritDoc} */
    @Override
    protected void showOperationFieldsForConnectionType(Object p_dialog, IGenericDialogSpec p_object, String p_operation, String p_connectionType)
    {
        // The base handler sets its own fields first; the cache-specific fields are decided on top
        // of that.
        super.showOperationFieldsForConnectionType(p_dialog, p_object, p_operation, p_connectionType);

        // Monitoring and resetting apply only when reading from a file.
        boolean fileAndReading = "File".equals(p_connectionType) && "Read".equals(p_operation);

        GenericDialogHelper.showField(p_dialog, p_object, "MonitorXMLFile", fileAndReading);
        GenericDialogHelper.showField(p_dialog, p_object, "ResetDataBeforeRead", fileAndReading);

        // When the checkboxes are hidden, their dependent fields are forced hidden too, so a tick
        // left on a hidden checkbox cannot keep MonitorInterval or DataGroupToReset visible.
        showMonitorFields(p_dialog, p_object, !fileAndReading);
        showResetFields(p_dialog, p_object, !fileAndReading);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent p_event)
    {
        // Without a bound object there are no display components to compare against.
        if (m_object == null)
        {
            return;
        }

        // A click re-evaluates only the field that depends on the clicked checkbox, using its tick
        // alone.
        if (p_event.getSource() == m_object.getDisplayComponent("MonitorXMLFile"))
        {
            showMonitorFields(m_dialog, m_object, false);
        }
        else if (p_event.getSource() == m_object.getDisplayComponent("ResetDataBeforeRead"))
        {
            showResetFields(m_dialog, m_object, false);
        }
    }

    /**
     * Shows/hides the "MonitorInterval" field depending on whether the "MonitorXMLFile" field is present on the dialog and has been ticked.
     *
     * @param p_dialog A Swing component.
     * @param p_object The object.
     * @param p_alwaysHide Whether to always hide the field regardless of any other criteria.
     */
    private void showMonitorFields(Object p_dialog, IGenericDialogSpec p_object, boolean p_alwaysHide)
    {
        boolean monitorXMLFile = !p_alwaysHide && GenericDialogHelper.getBooleanFieldValue(p_object, "MonitorXMLFile");

        GenericDialogHelper.showField(p_dialog, p_object, "MonitorInterval", monitorXMLFile);
    }

    /**
     * Shows/hides the "DataGroupToReset" field depending on whether the "ResetDataBeforeRead" field is present on the dialog and has been ticked.
     *
     * @param p_dialog A Swing component.
     * @param p_object The object.
     * @param p_alwaysHide Whether to always hide the field regardless of any other criteria.
     */
    private void showResetFields(Object p_dialog, IGenericDialogSpec p_object, boolean p_alwaysHide)
    {
        boolean resetData = !p_alwaysHide && GenericDialogHelper.getBooleanFieldValue(p_object, "ResetDataBeforeRead");

        GenericDialogHelper.showField(p_dialog, p_object, "DataGroupToReset", resetData);
    }

    /** {@inheritDoc} */
    @Override
    public boolean callOnValidateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName)
    {
        if ("DataGroupToReset".equals(p_attrName))
        {
            Object targetLocation = GenericDialogHelper.getFieldValue(p_object, "DataStore");

            // DataGroupToReset is not validated when DataStore is the main solution location;
            // otherwise the base handler decides.
            if (XMLMapperCacheRule.isDataStoreLocationMainSolution(targetLocation))
            {
                return false;
            }
        }

        return super.callOnValidateAttributeValue(p_context, p_dialog, p_object, p_attrName);
    }
}
