package com.fendenor.connect.integration.iris.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.BaseDialogHandler;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Data Type Dialog handler for the OData metadata form of T24 Type.
 */
public class ODataMetaDialogHandler extends BaseDialogHandler implements ActionListener, ItemListener
{

  public ODataMetaDialogHandler() {
    super(false, true);
  }


  /**
   * Initialise the data types OData tab.
   *
   * @param p_context - the context object
   * @param p_dialog - the Dialog (GUI) object.
   * @param p_object - the dialog specification object.
   */
  @Override
  public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    super.initialiseGenericDialog(p_context, p_dialog, p_object);

    showODataFields(p_context, p_dialog, p_object);
  }



  @Override
  public void actionPerformed(ActionEvent p_event) {
    if (p_event.getSource() == m_object.getDisplayComponent("ODataUsed")) {
      showODataFields(getContextObject(), m_dialog, m_object);
    }
    else if (p_event.getSource() == m_object.getDisplayComponent("IsT24Structured")) {
      showT24Fields(getContextObject(), m_dialog, m_object);
    }
  }



  /**
   * Show/hide the OData fields.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showODataFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    boolean oDataUsed = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(p_object, "ODataUsed"), false);
    GenericDialogHelper.showTabbedPane((GenericDialog) p_dialog, p_object, "Details", "OData", -1, oDataUsed);

    if (oDataUsed) {
      showT24Fields(p_context, p_dialog, p_object);
    }
    else {
      // The T24 Type tab is hidden whenever OData is off, whatever IsT24Structured holds. When
      // OData is on, showT24Fields decides.
      GenericDialogHelper.showTabbedPane((GenericDialog) p_dialog, p_object, "Details", "T24 Type", -1, false);
    }
  }


  /**
   * Show/hide the T24 Type tab and its value separator type fields.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showT24Fields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    boolean isT24Type = GenericDialogHelper.getBooleanFieldValue(p_object, "IsT24Structured");
    GenericDialogHelper.showTabbedPane((GenericDialog) p_dialog, p_object, "Details", "T24 Type", -1, isT24Type);

    // Separator fields are refreshed only while the T24 tab is shown. When the tab is hidden they
    // keep their last visibility.
    if (isT24Type) {
      showValueSepTypeFields(p_context, p_dialog, p_object);
    }
  }


  /**
   * Show/hide the value separator type fields.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showValueSepTypeFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    String sepType = (String) GenericDialogHelper.getFieldValue(p_object, "ValueSepType");

    // A null or unrecognised separator type leaves all three flags false and hides every separator
    // field.
    boolean usesNamedCharacter = false;
    boolean usesSpecificCharacter = false;
    boolean usesSize = false;
    if ("NAMED_CHAR".equals(sepType)) {
      usesNamedCharacter = true;
    }
    else if ("CHAR".equals(sepType)) {
      usesSpecificCharacter = true;
    }
    else if ("SIZE".equals(sepType)) {
      usesSize = true;
    }
    else if ("NAMED_CHAR_AND_SIZE".equals(sepType)) {
      // The combined types show both the character field and the size field.
      usesNamedCharacter = true;
      usesSize = true;
    }
    else if ("CHAR_AND_SIZE".equals(sepType)) {
      usesSpecificCharacter = true;
      usesSize = true;
    }

    GenericDialogHelper.showField(p_dialog, p_object, "ValueSepNamedChar", usesNamedCharacter);
    GenericDialogHelper.showField(p_dialog, p_object, "ValueSepChar", usesSpecificCharacter);
    GenericDialogHelper.showField(p_dialog, p_object, "ValueSepSize", usesSize);
  }


  /**
   * Fires when the selected item of a combo box is changed.
   *
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  @Override
  public void itemStateChanged(ItemEvent p_event) {
    if (!GenericDialogHelper.isInitialised(m_dialog)) {
      return;
    }

    // Only SELECTED is handled, so each combo change is processed once rather than again for the
    // DESELECTED event.
    if (p_event.getStateChange() == ItemEvent.SELECTED) {
      if (p_event.getSource() == m_object.getDisplayComponent("ValueSepType")) {
        showValueSepTypeFields(getContextObject(), m_dialog, m_object);
      }
    }
  }


  /**
   * Method that can be overridden to specify whether call the onValidateAttributeValue() method for the given fields
   * when the dialog fields are being validated.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @param p_attrName - the name of the attribute field.
   * @return <code>true</code> if onValidateAttributeValue() should be called, otherwise <code>false</code>.
   */
  @Override
  public boolean callOnValidateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName) {
    // ValueSepChar is always validated here. Every other field follows the superclass rule.
    if ("ValueSepChar".equals(p_attrName)) {
      return true;
    }
    else {
      return super.callOnValidateAttributeValue(p_context, p_dialog, p_object, p_attrName);
    }
  }


  /**
   * Method is called when the dialog fields are being validated.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @param p_attrName - the name of the attribute field.
   * @param p_attrField - the actual field.
   * @param p_attrValue - the value of the attribute field.
   * @return a list of validation error messages/descriptions.
   */
  @Override
  public List<String> validateAttributeValue(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName, Object p_attrField, Object p_attrValue) {
    List<String> errorList = super.validateAttributeValue(p_context, p_dialog, p_object, p_attrName, p_attrField, p_attrValue);

    // An empty value skips this check entirely.
    if ("ValueSepChar".equals(p_attrName) && StringUtils.isNotEmpty(p_attrValue)) {
      boolean addSeparator = false;
      String sepCharStr = p_attrValue.toString();
      int strLen = sepCharStr.length();

      // A single character is accepted as it is. Longer values must parse as an integer character
      // code, so "10" passes while "ab" or "1.5" are rejected.
      if (strLen == 1) {
        addSeparator = true;
      }
      else if (strLen > 1) {
        try {
          Integer.parseInt(sepCharStr);
          addSeparator = true;
        }
        catch (Exception e) {
          addSeparator = false;
        }
      }

      if (!addSeparator) {
        StringBuilder errorMsg = new StringBuilder();
        // The message starts with the field's label as defined in the dialog spec.
        errorMsg.append(p_object.getAttributeLabel(p_object.getAttributeIndex(p_attrName)));
        errorMsg.append(": This value should be either a single character or for special characters a numeric character code can be specified, e.g. 10.");

        // A null list from the superclass is kept as null unless an error has to be added.
        if (errorList == null) {
          errorList = new ArrayList<String>();
        }
        errorList.add(errorMsg.toString());
      }
    }

    return errorList;
  }
}
