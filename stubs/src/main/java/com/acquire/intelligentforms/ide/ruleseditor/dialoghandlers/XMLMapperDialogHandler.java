// Plain stand-in for the platform class XMLMapperDialogHandler, written from this project's calls.
package com.acquire.intelligentforms.ide.ruleseditor.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Dialog handler of the XML integration rule: when the dialog opens, the Operation changes or a
 * data source is chosen, it shows the fields for the operation and the chosen data source's
 * connection type.
 */
public class XMLMapperDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ItemListener, ChooserEventListener
{
    public XMLMapperDialogHandler()
    {
        super(false, true);
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object)
    {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        showOperationFields();
    }

    @Override
    public void itemStateChanged(ItemEvent p_event)
    {
        if (GenericDialogHelper.isInitialised(m_dialog) && p_event.getStateChange() == ItemEvent.SELECTED
            && p_event.getSource() == m_object.getDisplayComponent("Operation"))
        {
            showOperationFields();
        }
    }

    @Override
    public boolean chooserShowing(ChooserEvent p_chooserEvent)
    {
        return true;
    }

    @Override
    public void chooserActionPerformed(ChooserEvent p_chooserEvent)
    {
        if ("DataSourceName".equals(p_chooserEvent.getAttributeName()))
        {
            showOperationFields();
        }
    }

    private void showOperationFields()
    {
        Object sourceName = GenericDialogHelper.getFieldValue(m_object, "DataSourceName");
        XMLDataSource source = sourceName == null || getContextObject() == null ? null
            : (XMLDataSource) getContextObject().getEntity(sourceName.toString(), XMLDataSource.class);
        showOperationFieldsForConnectionType(m_dialog, m_object, (String) GenericDialogHelper.getFieldValue(m_object, "Operation"),
            source == null ? null : source.getConnectionType());
    }

    /** The XML integration rule's own fields apply to every operation and connection type. */
    protected void showOperationFieldsForConnectionType(Object p_dialog, IGenericDialogSpec p_object, String p_operation, String p_connectionType)
    {
    }
}
