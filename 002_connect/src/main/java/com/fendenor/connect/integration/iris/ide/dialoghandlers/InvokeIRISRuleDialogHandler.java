package com.fendenor.connect.integration.iris.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.dialoghandlers.GenericDialogHelper;
import com.acquire.intelligentforms.ide.ruleseditor.dialoghandlers.DataSetRuleDialogHandler;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;
import com.acquire.util.ui.swing.IconTabbedPane;
import com.fendenor.connect.integration.iris.rules.InvokeIRISRule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;

/**
 * Rule dialog handler to handle the Invoke IRIS rule dialog.
 */
public class InvokeIRISRuleDialogHandler extends DataSetRuleDialogHandler implements ActionListener, ItemListener {

  private static final String TOGGLE_INFO_TEXT = "<br>Click to toggle the showing/hiding of fields showing the options of the pre-built IRIS actions.";

  /**
   * When true, the preset fields of a pre-built IRIS action stay visible but disabled instead of
   * being hidden. Clicking the tab icon flips this value.
   */
  private boolean m_showDisabledIRISFields = false;

  private MouseAdapter m_showDisabledFieldsToggler = null;


  @SuppressWarnings({ "unused", "hiding" })
  @Override
  public void initialiseGenericDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    super.initialiseGenericDialog(p_context, p_dialog, p_object);

    final JTabbedPane tabbedPane = m_dialog.getTabbedPane();
    if (tabbedPane instanceof IconTabbedPane) {
      m_showDisabledFieldsToggler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent p_event) {
          // Only clicks on the tab's icon toggle the disabled-field view. Clicks anywhere else on
          // the tab pane are ignored.
          if (((IconTabbedPane) tabbedPane).isEventWithinIcon(p_event)) {
            m_showDisabledIRISFields = !m_showDisabledIRISFields;
            showActionFields(getContextObject(), m_dialog, m_object);
          }
        }
      };
      tabbedPane.addMouseListener(m_showDisabledFieldsToggler);

      String baseIconToolTip = ((IconTabbedPane) tabbedPane).getIconToolTipText();
      if (StringUtils.isNotEmpty(baseIconToolTip)) {
        int endIndex = baseIconToolTip.lastIndexOf("</html>");
        // The text is inserted before the last closing tag. For example, "<html>Info</html>"
        // becomes "<html>Info<br>Click to toggle...</html>".
        String iconToolTip = baseIconToolTip.substring(0, endIndex) + TOGGLE_INFO_TEXT + baseIconToolTip.substring(endIndex);
        ((IconTabbedPane) tabbedPane).setIconToolTipText(iconToolTip);
      }
    }

    showActionFields(p_context, p_dialog, p_object);
    showDIWarning();
  }


  @Override
  public void actionPerformed(ActionEvent p_event) {
    // With no spec object the event is dropped completely, including the superclass handling.
    if (m_object != null) {
      if (p_event.getSource() == m_object.getDisplayComponent("RunAsync")) {
        showAsyncFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("IncludeRequest")) {
        showIncludeRequestDataFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("SendETag")) {
        showETagRequestFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("StoreETag")) {
        showETagResponseFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("RemoveETag")) {
        showETagResponseFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("StoreCountValue")) {
        // This always passes true, so the click also re-shows StoreCountValue along with its
        // dependent fields.
        showCountFields(m_dialog, m_object, true);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("MapErrorsToDI")) {
        showDIWarning();
      }
      else {
        super.actionPerformed(p_event);
      }
    }
  }


  /**
   * Show the warning label depending on whether errors are mapped to Document Items.
   */
  protected void showDIWarning() {
    // A missing or unconvertible value counts as false, which hides the warning.
    boolean mapErrorToDI = ConvertUtility.convertToBoolean(GenericDialogHelper.getFieldValue(m_object, "MapErrorsToDI"), false);
    GenericDialogHelper.showField(m_dialog, m_object, "MapErrorsToDIWarning", mapErrorToDI);
  }


  /**
   * Fires when the selected item of a combo box is changed.
   *
   * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
   */
  @Override
  public void itemStateChanged(ItemEvent p_event) {
    // Selection events fired before initialisation are ignored. initialiseGenericDialog applies
    // the field visibility itself through showActionFields.
    if (!GenericDialogHelper.isInitialised(m_dialog)) {
      return;
    }

    // A combo change fires DESELECTED for the old item and SELECTED for the new one. Acting only
    // on SELECTED handles each change once.
    if (p_event.getStateChange() == ItemEvent.SELECTED) {
      if (p_event.getSource() == m_object.getDisplayComponent("IRISAction")) {
        showActionFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("HttpMethod")) {
        showRequestDataFields(getContextObject(), m_dialog, m_object);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("ETagLocationRequest")) {
        showETagLocationFields(getContextObject(), m_dialog, m_object, "ETagLocationRequest", true);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("ETagLocationResponse")) {
        showETagLocationFields(getContextObject(), m_dialog, m_object, "ETagLocationResponse", true);
      }
      else if (p_event.getSource() == m_object.getDisplayComponent("CountLocation")) {
        String countLocation = (String) GenericDialogHelper.getFieldValue(m_object, "CountLocation");
        GenericDialogHelper.showField(m_dialog, m_object, "CountDataItem", "DataStore".equals(countLocation));
      }
    }
  }


  /**
   * Get the IRIS action from the dialog.
   *
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @return the selected IRIS action, otherwise null if set to 'Custom'.
   */
  private InvokeIRISRule.IRISAction getIRISActionFromDialog(IGenericDialogSpec p_object) {
    String attrActionValue = (String) GenericDialogHelper.getFieldValue(p_object, "IRISAction");
    return getIRISActionFromValue(attrActionValue);
  }


  /**
   * Get the IRIS action from the specified value.
   *
   * @param p_actionValue - the action value (name).
   * @return the selected IRIS action, otherwise null if set to 'Custom'.
   */
  private InvokeIRISRule.IRISAction getIRISActionFromValue(String p_actionValue) {
    InvokeIRISRule.IRISAction irisAction = null;

    boolean isCustom = "Custom".equals(p_actionValue);

    if (!isCustom && StringUtils.isNotEmpty(p_actionValue)) {
      // "Custom" and empty values never reach this call. Any other value must be an exact constant
      // name, or valueOf throws IllegalArgumentException.
      irisAction = InvokeIRISRule.IRISAction.valueOf(p_actionValue);
    }

    return irisAction;
  }


  /**
   * Enable or disabled fields based on the current IRIS action selected.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showActionFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    String attrActionValue = (String) GenericDialogHelper.getFieldValue(p_object, "IRISAction");

    boolean isCustom = "Custom".equals(attrActionValue);
    boolean isDelete = (InvokeIRISRule.IRISAction.DELETE.name().equals(attrActionValue));

    InvokeIRISRule.IRISAction irisAction = getIRISActionFromValue(attrActionValue);

    // RunAsync is reset to "N" before it is hidden, so an action that cannot run async never keeps
    // a stale "Y". This must happen before showAsyncFields reads the field.
    if (irisAction == null || !irisAction.allowAsync()) {
      GenericDialogHelper.setFieldValue(p_context, p_object, "RunAsync", "N");
    }
    GenericDialogHelper.showField(p_dialog, p_object, "RunAsync", irisAction != null && irisAction.allowAsync());

    // This runs after the reset above, so SyncResponse and ThreadTimeout are hidden whenever async
    // is not allowed.
    showAsyncFields(p_context, p_dialog, p_object);

    // For a pre-built action each field is overwritten with that action's own setting. For Custom
    // or an empty selection, the user's values are left untouched.
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "ResourceName", irisAction != null ? irisAction.getResourceName() : null);
    // The remaining preset fields are shown, hidden and enabled in the dialog the same way.
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "HttpMethod", irisAction != null ? irisAction.getHttpMethod().name() : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "IncludeAsFunction", irisAction != null ? (irisAction.includeAsFunction() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "IncludeKeyAsParam", irisAction != null ? (irisAction.includePrimaryKeyAsParam() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "IncludeInURL", irisAction != null ? (irisAction.includeInURL() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "IncludeKeyAsQuery", irisAction != null ? (irisAction.includePrimaryKeyAsQuery() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "SendETag", irisAction != null ? (irisAction.sendETag() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "StoreETag", irisAction != null ? (irisAction.storeETag() ? "Y" : "N") : null);
    showIRISActionField(p_context, p_dialog, p_object, irisAction, "RemoveETag", irisAction != null ? (irisAction.removeETag() ? "Y" : "N") : null);

    boolean showETagRequest = showETagRequestFields(p_context, p_dialog, p_object);
    boolean showETagResponse = showETagResponseFields(p_context, p_dialog, p_object);

    // Legends stay visible for Custom or an empty action, and whenever the disabled-field toggle
    // is on.
    GenericDialogHelper.showField(p_dialog, p_object, "RequestURLLegend", m_showDisabledIRISFields || irisAction == null || irisAction.allowFilter());

    GenericDialogHelper.showField(p_dialog, p_object, "RequestDataLegend",
      m_showDisabledIRISFields || (irisAction == null || (irisAction.getHttpMethod().includeEntity() && irisAction.includeDataInRequest())));
    GenericDialogHelper.showField(p_dialog, p_object, "RequestETagLegend", m_showDisabledIRISFields || irisAction == null || showETagRequest);
    GenericDialogHelper.showField(p_dialog, p_object, "ResponseETagLegend", m_showDisabledIRISFields || irisAction == null || showETagResponse);

    // Count fields apply only to Custom, LIST and GET. Every other action hides them.
    boolean showCountFields = isCustom || InvokeIRISRule.IRISAction.LIST.equals(irisAction) || InvokeIRISRule.IRISAction.GET.equals(irisAction);
    showCountFields(p_dialog, p_object, showCountFields);

    GenericDialogHelper.showField(p_dialog, p_object, "Filter", isCustom || (irisAction != null && irisAction.allowFilter()));

    String httpMethodValue = isCustom ? ((String) GenericDialogHelper.getFieldValue(p_object, "HttpMethod")) : null;
    // "- Please Choose" is the empty placeholder entry and is treated the same as no method.
    if ("".equals(httpMethodValue) || "- Please Choose".equals(httpMethodValue)) {
      httpMethodValue = null;
    }
    // Custom takes the method from the HttpMethod field. A pre-built action uses its own method.
    // An empty action gives null, so no data can be sent.
    UxpHttpClient.EHttpMethod httpMethod = isCustom ? UxpHttpClient.EHttpMethod.getSupportedMethod(httpMethodValue) : (irisAction != null ? irisAction.getHttpMethod() : null);
    boolean canSendData = httpMethod != null && (httpMethod.includeEntity());

    GenericDialogHelper.showField(p_dialog, p_object, "IncludeRequest", m_showDisabledIRISFields || (isCustom || isDelete));

    // The checkbox is editable only for Custom or DELETE, and only when the method can carry a
    // body.
    GenericDialogHelper.enableField(p_dialog, p_object, "IncludeRequest", canSendData && (isCustom || isDelete));
    if (!isCustom) {
      if (canSendData) {
        // DELETE keeps whatever IncludeRequest the user stored. Other pre-built actions have it
        // forced to their own includeDataInRequest setting.
        String p_fieldValue = isDelete ? (String) p_object.getAttribute("IncludeRequest") : ConvertUtility.convertToStringYN(irisAction.includeDataInRequest());
        GenericDialogHelper.setFieldValue(p_context, p_object, "IncludeRequest", p_fieldValue);
      }
    }
    // This is false whenever the method carries no entity, whatever IncludeRequest is stored.
    // CategoryTerm is then hidden.
    boolean includeRequest = canSendData && GenericDialogHelper.getBooleanFieldValue(p_object, "IncludeRequest");

    GenericDialogHelper.showField(p_dialog, p_object, "CategoryTerm", includeRequest);

    // If-Match is listed only for pre-built actions that send an ETag. A ticked SendETag on a
    // Custom action does not add it.
    setupUsedHttpHeadersLabel(p_context, p_dialog, p_object, canSendData, irisAction != null && irisAction.sendETag());
  }


  /**
   * Show/hide the fields associated with the 'Store count value' options.
   *
   * @param p_dialog    - the dialog component.
   * @param p_object    - the GenericDialogSpec object configuring the dialog fields.
   * @param p_showCountFields - <code>true</code> if the count fields are to be shown, otherwise <code>false</code>.
   */
  private void showCountFields(Object p_dialog, IGenericDialogSpec p_object, boolean p_showCountFields) {
    GenericDialogHelper.showField(p_dialog, p_object, "StoreCountValue", p_showCountFields);

    boolean storingCountValue = "Y".equals(GenericDialogHelper.getFieldValue(p_object, "StoreCountValue"));
    GenericDialogHelper.showField(p_dialog, p_object, "CountLocation", p_showCountFields && storingCountValue);

    // CountDataItem needs all three conditions: the count section shown, storing on, and the
    // "DataStore" location.
    boolean storingCountValueInCustomDataItem = "DataStore".equals(GenericDialogHelper.getFieldValue(p_object, "CountLocation"));
    GenericDialogHelper.showField(p_dialog, p_object, "CountDataItem", p_showCountFields && storingCountValue && storingCountValueInCustomDataItem);
  }


  /**
   * Show/hide the fields using the IRIS action pre-determined settings.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @param p_irisAction - the IRIS action.
   * @param p_attrName - the field name.
   * @param p_fieldValue - the field value.
   */
  private void showIRISActionField(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, InvokeIRISRule.IRISAction p_irisAction, String p_attrName, String p_fieldValue) {
    // Field values are written only for a pre-built action. With no action the existing value
    // stays.
    if (p_irisAction != null) {
      GenericDialogHelper.setFieldValue(p_context, p_object, p_attrName, p_fieldValue);
    }

    // With the toggle on, every field is shown but editable only when no pre-built action is
    // selected. With it off, fields appear only when no action is selected.
    if (m_showDisabledIRISFields) {
      GenericDialogHelper.showField(p_dialog, p_object, p_attrName, true);
      GenericDialogHelper.enableField(p_dialog, p_object, p_attrName, p_irisAction == null);
    }
    else {
      GenericDialogHelper.showField(p_dialog, p_object, p_attrName, p_irisAction == null);
      // Editable again when the toggle was on before.
      GenericDialogHelper.enableField(p_dialog, p_object, p_attrName, true);
    }
  }


  /**
   * Show fields depending on the selected request method associated
   * with the custom action.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showRequestDataFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    String httpMethodValue = (String) GenericDialogHelper.getFieldValue(p_object, "HttpMethod");
    if ("".equals(httpMethodValue) || "- Please Choose".equals(httpMethodValue)) {
      httpMethodValue = null;
    }
    UxpHttpClient.EHttpMethod httpMethod = UxpHttpClient.EHttpMethod.getSupportedMethod(httpMethodValue);
    boolean canSendData = (httpMethod != null) && (httpMethod.includeEntity());

    // Choose to send request data or not?
    GenericDialogHelper.showField(p_dialog, p_object, "IncludeRequest", canSendData);
    GenericDialogHelper.enableField(p_dialog, p_object, "IncludeRequest", canSendData);
    boolean includeRequest = canSendData && GenericDialogHelper.getBooleanFieldValue(p_object, "IncludeRequest");

    // Show category term?
    GenericDialogHelper.showField(p_dialog, p_object, "CategoryTerm", includeRequest);

    setupUsedHttpHeadersLabel(p_context, p_dialog, p_object, canSendData, false);
  }


  /**
   * Set the label for the request headers
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @param p_sendingData - whether request data is being sent.
   * @param p_sendingETag - whether eTag data is being sent.
   */
  private void setupUsedHttpHeadersLabel(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, boolean p_sendingData, boolean p_sendingETag) {
    // Authorization is always listed. For example, sending data without an ETag gives
    // "Authorization, Content-Type."
    StringBuilder label = new StringBuilder("<html>The following headers are configured: ");
    label.append("<b>").append("Authorization").append("</b>");
    if (p_sendingData) {
      label.append(", <b>").append("Content-Type").append("</b>");
    }
    if (p_sendingETag) {
      label.append(", <b>").append("If-Match").append("</b>");
    }
    label.append(".<br/></html>");
    GenericDialogHelper.setFieldValue(p_context, p_object, "UsedHttpHeaders", label.toString());
  }


  /**
   * Show/hide the field regarding the synchronous/asynchronous execution.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showAsyncFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    boolean runAsync = GenericDialogHelper.getBooleanFieldValue(p_object, "RunAsync");
    GenericDialogHelper.showField(p_dialog, p_object, "SyncResponse", runAsync);
    GenericDialogHelper.showField(p_dialog, p_object, "ThreadTimeout", runAsync);
  }


  /**
   * Show/hide category term fields depending on the whether
   * request data should be included.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private void showIncludeRequestDataFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    boolean includeRequestData = GenericDialogHelper.getBooleanFieldValue(p_object, "IncludeRequest");
    GenericDialogHelper.showField(p_dialog, p_object, "CategoryTerm", includeRequestData);
  }


  /**
   * Show/hide fields associated with whether to send the ETag.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private boolean showETagRequestFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    InvokeIRISRule.IRISAction irisAction = getIRISActionFromDialog(p_object);

    // A pre-built action decides by its own setting. Only Custom or an empty selection reads the
    // SendETag checkbox.
    boolean sendETag = irisAction != null ? irisAction.sendETag() : GenericDialogHelper.getBooleanFieldValue(p_object, "SendETag");

    boolean showField = sendETag;
    GenericDialogHelper.showField(p_dialog, p_object, "ETagLocationRequest", showField);
    showETagLocationFields(p_context, p_dialog, p_object, "ETagLocationRequest", showField);

    return showField;
  }

  /**
   * Show/hide fields associated with whether to store or remove the ETag.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   */
  private boolean showETagResponseFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    InvokeIRISRule.IRISAction irisAction = getIRISActionFromDialog(p_object);

    boolean storeETag = irisAction != null ? irisAction.storeETag() : GenericDialogHelper.getBooleanFieldValue(p_object, "StoreETag");
    boolean removeETag = irisAction != null ? irisAction.removeETag() : GenericDialogHelper.getBooleanFieldValue(p_object, "RemoveETag");

    boolean showField = storeETag || removeETag;
    GenericDialogHelper.showField(p_dialog, p_object, "ETagLocationResponse", showField);
    showETagLocationFields(p_context, p_dialog, p_object, "ETagLocationResponse", showField);

    return showField;
  }

  /**
   * Show/hide fields associated with the ETag location.
   *
   * @param p_context - the context object.
   * @param p_dialog - the dialog component.
   * @param p_object - the GenericDialogSpec object configuring the dialog fields.
   * @param p_attrName - the field name representing the value whether to show the remaining values.
   * @param p_showField - <code>true</code> if the value is to be shown, otherwise hide the field.
   */
  private boolean showETagLocationFields(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, String p_attrName, boolean p_showField) {
    // p_attrName is assumed to begin with "ETagLocation". For example, "ETagLocationRequest" gives
    // "Request", which targets "ETagDataItemRequest".
    String postfix = p_attrName.substring("ETagLocation".length());

    boolean showField = p_showField;

    // The data item field is shown only when its section is visible and the chosen location is
    // "DataStore".
    if (showField) {
      String locationType = (String) GenericDialogHelper.getFieldValue(p_object, p_attrName);
      showField = "DataStore".equals(locationType);
    }

    GenericDialogHelper.showField(p_dialog, p_object, "ETagDataItem" + postfix, showField);

    return showField;
  }


  /**
   * This always returns true.
   */
  public boolean callOnCloseDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object) {
    return true;
  }


  @SuppressWarnings("hiding")
  @Override
  public void closeDialog(ContextObject p_context, Object p_dialog, IGenericDialogSpec p_object, int p_closeAction) {

    // The listener added in initialiseGenericDialog is detached here. Clearing the reference makes
    // a repeated close skip this step.
    if (m_showDisabledFieldsToggler != null) {
      JTabbedPane tabbedPane = m_dialog.getTabbedPane();
      if (tabbedPane instanceof IconTabbedPane) {
        tabbedPane.removeMouseListener(m_showDisabledFieldsToggler);
      }
      m_showDisabledFieldsToggler = null;
    }

    super.closeDialog(p_context, p_dialog, p_object, p_closeAction);
  }

}
