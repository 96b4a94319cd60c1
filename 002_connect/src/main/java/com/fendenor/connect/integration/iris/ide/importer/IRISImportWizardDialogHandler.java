/*
 * Controls which fields of the IRIS import wizard are visible, enabled and pre-filled.
 * Initialisation runs the base setup first. It then sets the ODataSource, engine and encoding
 * fields from their current values, hides the optional name fields, roots the ListParent and
 * TypeParent choosers at the project's lists and data types roots, and disables every summary
 * field. Afterwards, action events are routed by action command to toggle the dependent fields or
 * to select or unselect every entity set in the service table. Item events re-evaluate the engine
 * and encoding fields, and chooser events copy the EDMX file name and credentials from a chosen
 * ODataSource into the dialog.
 */
package com.fendenor.connect.integration.iris.ide.importer;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogHandler;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.root.DataTypesRoot;
import com.acquire.intelligentforms.entities.root.ListsRoot;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.util.ChooserEvent;
import com.acquire.intelligentforms.ide.util.ChooserEventListener;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.integration.iris.rules.ODataSource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Custom dialog handler implementation for the {@link IRISImportWizard} 
 */
public class IRISImportWizardDialogHandler extends BaseDialogHandler implements IGenericDialogHandler, ActionListener, ChooserEventListener, ItemListener
{
	/**
     * IRISImportWizardDialogHandler constructor.
     */
    public IRISImportWizardDialogHandler() {
        super(false, true);
    }

    /**
     * Initialises the dialog.
     * @param p_context 
     * @param p_dialog 
     * @param p_object 
     * @see com.acquire.intelligentforms.IGenericDialogHandler#initialiseGenericDialog(ContextObject, java.lang.Object, com.acquire.intelligentforms.IGenericDialogSpec)
     */
    public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
        // The base call must come first, because the lines below pass m_dialog, which this class
        // never assigns itself.
        super.initialiseGenericDialog(p_context, p_dialog, p_object);
        // An unset SourceType gives null, which hides the ODataSource chooser.
        showSourceTypeFields (m_dialog, p_object, (String)GenericDialogHelper.getFieldValue(p_object, "SourceType"));
        
        showEngineFields(p_context, p_dialog, p_object);
        
        //Hide non configured elements by default
        GenericDialogHelper.showField(m_dialog, p_object, "DataGroupName", false);
        GenericDialogHelper.showField(m_dialog, p_object, "DataStoreParent", false);
        // These fields start hidden whatever their checkbox values are. actionPerformed reveals
        // DataGroupName, ListCategoryName and TypeCategoryName when the matching checkbox is
        // toggled on.
        GenericDialogHelper.showField(m_dialog, p_object, "ListCategoryName", false);
        GenericDialogHelper.showField(m_dialog, p_object, "TypeCategoryName", false);

        // p_context must be a FormContext, otherwise the cast throws. A getAttributeIndex result
        // of -1 means the spec has no ListParent field, so neither a chooser root nor a default is
        // set.
        ListsRoot listsRoot = ((FormContext)p_context).getProject().getTypesRoot().getLists();
        if ((listsRoot != null) && (p_object.getAttributeIndex("ListParent") > -1)) {
        	GenericDialogHelper.setChooserRootForField(m_dialog, p_object, "ListParent", listsRoot);
			// The field is pre-filled with the root's own name, so it starts out pointing at the
			// lists root itself.
			GenericDialogHelper.setFieldValue(getContextObject(), p_object,"ListParent", listsRoot.getName());
        }

        DataTypesRoot dataTypesRoot = ((FormContext)p_context).getProject().getTypesRoot().getDataTypes();
        // Same guard as for ListParent: a null data types root or a missing TypeParent field skips
        // the setup.
        if ((dataTypesRoot != null) && (p_object.getAttributeIndex("TypeParent") > -1)) {
        	GenericDialogHelper.setChooserRootForField(m_dialog, p_object, "TypeParent", dataTypesRoot);
			GenericDialogHelper.setFieldValue(getContextObject(), p_object,"TypeParent", dataTypesRoot.getName());
        }
        
        //Set all summary fields to be non configurable by user
        GenericDialogHelper.enableField(m_dialog, p_object, "RequiredEntitySetsSmry", false);
        // Each summary field is disabled one by one, so the user can read it but not edit it. Any
        // new summary field in the spec needs its own line here.
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateListsSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateCustomTypesSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateStructuresSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateDataStoreSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateIntegrationSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateProcessSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenerateSeperateComponentsSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "ImportNameSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "GenNewDataGroupSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "DataGroupNameSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "DataStoreParentSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "UseAutoT24TypesSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "ListParentSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "UseListCategorySmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "ListCategoryNameSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "TypeParentSmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "UseTypeCategorySmry", false);
        GenericDialogHelper.enableField(m_dialog, p_object, "TypeCategoryNameSmry", false);
    }

	
    private void showSourceTypeFields (Object p_dialog, IGenericDialogSpec p_object, String p_sourceType) {
		// Only the exact value "Use Existing Source" shows the chooser; any other value, or null,
		// hides it.
		GenericDialogHelper.showField(p_dialog, p_object,"ODataSource", "Use Existing Source".equals(p_sourceType));
 	}

	/**
     * event listener.
     * @param p_evt -- ActionEvent
     */
    public void actionPerformed(ActionEvent p_evt) {
        // Each branch compares the action command with the name of the control that fired it. The
        // new value is then read back from the dialog spec, not from the event.
        if (p_evt.getActionCommand().equals("SourceType")) {
			showSourceTypeFields(m_dialog, m_object, (String)GenericDialogHelper.getFieldValue(m_object, "SourceType"));
        }
        else if (p_evt.getActionCommand().equals("UseCategoryName")) {
			// The false default means a missing or unconvertible checkbox value hides
			// ListCategoryName.
			boolean selected = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(m_object, "UseCategoryName"), false);
			GenericDialogHelper.showField(m_dialog, m_object, "ListCategoryName", selected);
        }
        else if (p_evt.getActionCommand().equals("UseTypeCategory")) {
			boolean selected = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(m_object, "UseTypeCategory"), false);
			GenericDialogHelper.showField(m_dialog, m_object, "TypeCategoryName", selected);
        }
        else if (p_evt.getActionCommand().equals("GenerateNewDataGroup")) {
			boolean selected = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(m_object, "GenerateNewDataGroup"), false);
			GenericDialogHelper.showField(m_dialog, m_object, "DataGroupName", selected);
        }
        else if (p_evt.getActionCommand().equals("SelectAllEntitySets")){
        	// The RequiredEntitySets display component must be an IRISServiceTable, otherwise this
        	// cast throws.
        	IRISServiceTable table =(IRISServiceTable)m_object.getDisplayComponent("RequiredEntitySets");
        	table.setSelectionForAll(true, false);
        }
        else if (p_evt.getActionCommand().equals("UnSelectAllEntitySets")){
        	IRISServiceTable table =(IRISServiceTable)m_object.getDisplayComponent("RequiredEntitySets");
        	table.setSelectionForAll(false, false);
        }
        else if (p_evt.getActionCommand().equals("StoreCountValue")) {
        	// The count fields are re-evaluated from the stored StoreCountValue rather than from
        	// the event.
        	showCountFields(m_dialog, m_object);
        }
    }
    
	/**
	 * Copies the EDMX file name and the authentication details from a chosen ODataSource into empty dialog fields.
	 * @see com.acquire.intelligentforms.ide.util.ChooserEventListener#chooserActionPerformed(com.acquire.intelligentforms.ide.util.ChooserEvent)
	 */
	public void chooserActionPerformed(ChooserEvent p_chooserEvent) {
		// A null event is ignored, as is a chooser for any attribute other than ODataSource.
		if (p_chooserEvent != null) {
			if ("ODataSource".equals(p_chooserEvent.getAttributeName())) {
			    Object chooserObject = p_chooserEvent.getChooserObject();
			    
			    // Only ODataSource selections are copied; any other chooser object is skipped.
			    if (chooserObject instanceof ODataSource) {
			        copyAttributeIfNotEmpty((ODataSource)chooserObject, "EDMXFileName", "EDMXFileName");
			        // Credentials go into dialog attributes with a GEN_ prefix, whereas the EDMX
			        // file name keeps the same attribute name on both sides.
			        copyAttributeIfNotEmpty((ODataSource)chooserObject, "AuthUserName", "GEN_AuthUserName");
			        copyAttributeIfNotEmpty((ODataSource)chooserObject, "AuthPassword",  "GEN_AuthPassword");
			    }
			}
		}
	}

	private void copyAttributeIfNotEmpty(GenericAttributeNode p_nodeToCopyFrom, String p_oriAttr, String p_destAttr) {
	    // The source attribute must hold a String or null, otherwise this cast throws.
	    String authPass = (String)p_nodeToCopyFrom.getAttribute(p_oriAttr);
	    // An empty or null source value copies nothing, so an existing dialog value is never
	    // replaced with a blank.
	    if (StringUtils.isNotEmpty(authPass)) {
	        if (p_destAttr == null) {
	            // A null destination name falls back to the source attribute name.
	            p_destAttr = p_oriAttr;
	        }
	        
	        GenericDialogHelper.setFieldValueIfEmpty(getContextObject(), m_object,p_destAttr, authPass);
	    }
	}
	

	/* (non-Javadoc)
	 * @see com.acquire.intelligentforms.ide.util.ChooserEventListener#chooserShowing(com.acquire.intelligentforms.ide.util.ChooserEvent)
	 */
	public boolean chooserShowing(ChooserEvent p_chooserEvent) {
		// Returning true lets every chooser open without extra checks.
		return true;
	}

	
	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent p_event) {
		// Item events that arrive before the dialog reports initialised are ignored;
		// initialisation has already set both fields.
		if (!GenericDialogHelper.isInitialised(m_dialog))
			return;
		
		// Only SELECTED events are handled; each combo change is evaluated using its newly
		// selected item.
		if (p_event.getStateChange() == ItemEvent.SELECTED) {
			if (p_event.getSource() == m_object.getDisplayComponent("ODataEngine")) {
				showEngineFields(getContextObject(), m_dialog, m_object);
			}
			if (p_event.getSource() == m_object.getDisplayComponent("CharacterEncoding")) {
				// The event's item decides visibility: "Custom Encoding" shows CustomEncoding, and
				// anything else hides it.
				boolean isCustomEncoding = "Custom Encoding".equals(p_event.getItem());
				GenericDialogHelper.showField(m_dialog, m_object, "CustomEncoding", isCustomEncoding);
			}
		}
	}

	private void showEngineFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
		String oDataEngine = (String)GenericDialogHelper.getFieldValue(p_object, "ODataEngine");
		// A null or non-"Custom" engine value hides ODataCustomEngineClass.
		boolean isCustomEngine = "Custom".equals(oDataEngine);
		GenericDialogHelper.showField(p_dialog, p_object, "ODataCustomEngineClass", isCustomEngine);
		
		String characterEncoding = (String)GenericDialogHelper.getFieldValue(p_object, "CharacterEncoding");
		boolean isCustomEncoding = "Custom Encoding".equals(characterEncoding);
		GenericDialogHelper.showField(p_dialog, p_object, "CustomEncoding", isCustomEncoding);
	}
	private void showCountFields(Object p_dialog, IGenericDialogSpec p_object) {
		// Only the exact string "Y" counts as storing; for example, "N" or null hides
		// CountLocation.
		boolean storingCountValue = "Y".equals(GenericDialogHelper.getFieldValue(p_object, "StoreCountValue"));
		GenericDialogHelper.showField(p_dialog, p_object,"CountLocation", storingCountValue);
		// After every toggle, CountLocation is left disabled, so while shown it can be seen but
		// not edited here.
		GenericDialogHelper.enableField(m_dialog, m_object, "CountLocation", false);
	}
}
