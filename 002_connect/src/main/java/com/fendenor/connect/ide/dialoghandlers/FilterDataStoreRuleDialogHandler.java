/*
 * Controls which fields a filter data-store rule dialog shows and how some of its attributes are
 * validated. initialiseGenericDialog sets the starting visibility of both field groups.
 * Afterwards, actions on the ResetOutput control and selections in either data-store combo re-run
 * the matching visibility method on the stored m_dialog and m_object. Validation answers false for
 * data-group attributes whose chosen location is the main solution, and otherwise defers to the
 * base handler.
 */
package com.fendenor.connect.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.fendenor.connect.rules.XMLMapperCacheRule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class FilterDataStoreRuleDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ActionListener, ItemListener {
    public FilterDataStoreRuleDialogHandler() {
        super(false, true);
    }

    @Override
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        // Base initialisation runs before the visibility methods read field values from the spec.
        super.initialiseGenericDialog(p_context, p_dialog, p_object);

        showResetFields(p_dialog, p_object);

        showOutputFields(p_dialog, p_object);
    }

    @Override
    public void actionPerformed(ActionEvent p_event) {
        if (null != m_object) {
            if (p_event.getSource() == m_object.getDisplayComponent("ResetOutput")) {
                showResetFields(m_dialog, m_object);
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent p_event) {
        // Item events fired before the dialog finishes initialising are ignored, since
        // initialiseGenericDialog sets the starting visibility itself.
        if (!GenericDialogHelper.isInitialised(m_dialog)) {
            return;
        }

        // A combo change fires DESELECTED for the old item and SELECTED for the new one, so
        // filtering on SELECTED recomputes once per change.
        if ((null != m_object) && (p_event.getStateChange() == ItemEvent.SELECTED)) {
            if ((p_event.getSource() == m_object.getDisplayComponent("INPUT_DataStore")) || (p_event.getSource() == m_object.getDisplayComponent("OUTPUT_DataStore"))) {
                showOutputFields(m_dialog, m_object);
            }        
        }
    }
    
    private void showResetFields(Object p_dialog, IGenericDialogSpec p_object) {
        boolean resetOutput = GenericDialogHelper.getBooleanFieldValue(p_object, "ResetOutput");
        
        // OutputDataGroupInstance is shown only while ResetOutput is false.
        GenericDialogHelper.showField(p_dialog, p_object, "OutputDataGroupInstance", !resetOutput);
    }

    private void showOutputFields(Object p_dialog, IGenericDialogSpec p_object) {
        Object outputLocation = GenericDialogHelper.getFieldValue(p_object, "OUTPUT_DataStore");
        
        // Example: input "A" with output "A" hides OutputDataItems, and output "- Please Choose"
        // hides it too, but input "A" with output "B" shows it.
        boolean showOutputCondition = !"- Please Choose".equals(outputLocation) && !compareInputAndOutputLocation(p_object);

        GenericDialogHelper.showField(p_dialog, p_object, "OutputDataItems", showOutputCondition);
    }

    private boolean compareInputAndOutputLocation(IGenericDialogSpec p_object) {

        Object inputLocation = GenericDialogHelper.getFieldValue(p_object, "INPUT_DataStore");
        Object outputLocation = GenericDialogHelper.getFieldValue(p_object, "OUTPUT_DataStore");
        
        // Checking the input for the placeholder first stops two unset combos from counting as the
        // same location.
        return !"- Please Choose".equals(inputLocation) && inputLocation.equals(outputLocation);           
    }

    @Override
    public boolean callOnValidateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName) {
        if ("InputDataGroup".equals(p_attrName)) {
            Object inputLocation = GenericDialogHelper.getFieldValue(p_object, "INPUT_DataStore");

            // For a main-solution input location this returns false without consulting the base
            // handler.
            if (XMLMapperCacheRule.isDataStoreLocationMainSolution(inputLocation)) {
                return false;
            }
        }
        else if ("OutputDataGroup".equals(p_attrName) || "OutputDataItems".equals(p_attrName)) {
            Object outputLocation = GenericDialogHelper.getFieldValue(p_object, "OUTPUT_DataStore");
            if (XMLMapperCacheRule.isDataStoreLocationMainSolution(outputLocation)) {
                return false;                
            }
        }
        
        // Other attributes, and locations that are not the main solution, get the base validation.
        return super.callOnValidateAttributeValue(p_context, p_dialog, p_object, p_attrName);
    }
}
