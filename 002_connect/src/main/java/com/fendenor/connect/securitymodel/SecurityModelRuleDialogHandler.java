/*
 * Drives the IDE dialog for SecurityModelRule. After base initialisation, and whenever the Input
 * Type combo box raises an item event, it shows only the fields for the chosen input type. Paths
 * picked in the file chooser are rewritten into dynamic paths, which evaluate resolves again at
 * run time.
 */
package com.fendenor.connect.securitymodel;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SecurityModelRuleDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ItemListener, ChooserEventListener {

    public SecurityModelRuleDialogHandler() {
        super(false, true);
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        updateInputType();
    }

    @Override
    public boolean chooserShowing(ChooserEvent p_chooserEvent) {
        // Always lets the chooser open.
        return true;
    }

    @Override
    public void chooserActionPerformed(ChooserEvent p_chooserEvent) {
        // Rewrites the file chosen for the named attribute into a dynamic path, so evaluate's
        // resolveDynamicFilePath can turn it back into a real file.
        GenericDialogHelper.replaceFilePathWithDynamicPath((FormContext) getContextObject(), p_chooserEvent, p_chooserEvent.getAttributeName(), m_object, null);
    }

    @Override
    public void itemStateChanged(ItemEvent p_event) {
        // Item events from other components are ignored.
        if (p_event.getSource().equals(m_object.getDisplayComponent(SecurityModelRule.ATTR_INPUT_TYPE))) {
            updateInputType();
        }
    }

    /**
     * For any of the three labels, exactly its fields are visible: both data item fields for
     * specific data items, or one field for the others. With no matching value, all four fields
     * are hidden.
     */
    private void updateInputType() {
        String selectedInputType = (String) GenericDialogHelper.getFieldValue(m_object, SecurityModelRule.ATTR_INPUT_TYPE);
        GenericDialogHelper.showField(m_dialog, m_object, SecurityModelRule.ATTR_SERVICE_DATA_ITEM, SecurityModelRule.LABEL_SPECIFIC_DATA_ITEMS.equals(selectedInputType));
        GenericDialogHelper.showField(m_dialog, m_object, SecurityModelRule.ATTR_OPERATION_DATA_ITEM, SecurityModelRule.LABEL_SPECIFIC_DATA_ITEMS.equals(selectedInputType));
        GenericDialogHelper.showField(m_dialog, m_object, SecurityModelRule.ATTR_INPUT_DATA_GROUP, SecurityModelRule.LABEL_INPUT_DATA_GROUP.equals(selectedInputType));
        GenericDialogHelper.showField(m_dialog, m_object, SecurityModelRule.ATTR_INPUT_FILE, SecurityModelRule.LABEL_INPUT_FILE.equals(selectedInputType));
    }

}
