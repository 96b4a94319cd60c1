/*
 * Shows or hides two dependent fields of the ODataSource dialog from the current combo selections:
 * ODataCustomEngineClass appears only when ODataEngine is "Custom", and CustomEncoding only when
 * CharacterEncoding is "Custom Encoding". Both visibilities are set once during initialisation and
 * then re-evaluated on later item events from those two combos.
 */
package com.fendenor.connect.integration.iris.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Generic dialog handler implementation for the ODataSource dialog.
 *
 */
public class ODataSourceDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ItemListener {
	
	public ODataSourceDialogHandler() {
		super(false,true);
	}

	/* (non-Javadoc)
	 * @see com.acquire.intelligentforms.IGenericDialogHandler#initialiseGenericDialog(com.acquire.intelligentforms.ContextObject, java.lang.Object, com.acquire.intelligentforms.IGenericDialogSpec)
	 */
	@Override
	public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
		// itemStateChanged reads m_dialog and m_object, which this class never assigns, so it
		// relies on the base initialisation having run.
		super.initialiseGenericDialog(p_context, p_dialog, p_object);
		showEngineFields(p_context, p_dialog, p_object);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent p_event) {
		// Events that arrive before the helper reports the dialog initialised are dropped;
		// initialisation already sets visibility from the stored values.
		if (!GenericDialogHelper.isInitialised(m_dialog))
			return;
		
		// Only the SELECTED half of a selection change is handled; DESELECTED events are ignored.
		if (p_event.getStateChange() == ItemEvent.SELECTED) {
			if (p_event.getSource() == m_object.getDisplayComponent("ODataEngine")) {
				showEngineFields(getContextObject(), m_dialog, m_object);
			}
			if (p_event.getSource() == m_object.getDisplayComponent("CharacterEncoding")) {
				// The newly selected item decides visibility, so selecting "Custom Encoding" shows
				// CustomEncoding and any other item hides it.
				boolean isCustomEncoding = "Custom Encoding".equals(p_event.getItem());
				GenericDialogHelper.showField(m_dialog, m_object, "CustomEncoding", isCustomEncoding);
			}
		}
	}

	private void showEngineFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
		String oDataEngine = (String)GenericDialogHelper.getFieldValue(p_object, "ODataEngine");
		// An unset ODataEngine gives null, which does not equal "Custom", so the class field stays
		// hidden.
		boolean isCustomEngine = "Custom".equals(oDataEngine);
		GenericDialogHelper.showField(p_dialog, p_object, "ODataCustomEngineClass", isCustomEngine);
		
		String characterEncoding = (String)GenericDialogHelper.getFieldValue(p_object, "CharacterEncoding");
		boolean isCustomEncoding = "Custom Encoding".equals(characterEncoding);
		GenericDialogHelper.showField(p_dialog, p_object, "CustomEncoding", isCustomEncoding);
	}

}
