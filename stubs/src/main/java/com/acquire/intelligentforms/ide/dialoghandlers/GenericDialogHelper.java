// Plain stand-in for the platform class GenericDialogHelper, written from this project's calls.
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.util.ChooserEvent;

import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.ide.ConnectIDE;
import com.acquire.intelligentforms.ide.dialogs.GenericDialog;
import com.acquire.intelligentforms.ide.dialogs.IDisplayObject;
import com.acquire.intelligentforms.ide.util.ChooserObject;
import com.acquire.util.ConvertUtility;
import com.acquire.util.StringUtils;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/** Helpers for the designer's generic dialogs: field access by attribute name. */
public class GenericDialogHelper {
    /** The value shown in the attribute's field: a combo's selected value, a text field's text; null without a field. */
    public static Object getFieldValue(IGenericDialogSpec p_object, String p_attrName) {
        return getFieldValue(p_object, p_attrName, p_object.getDisplayComponent(p_attrName));
    }

    public static Object getFieldValue(IGenericDialogSpec p_object, String p_attrName, Object p_field) {
        return getComponentValue(p_field);
    }

    /**
     * The value a field holds: "Y"/"N" for a check box, the chosen option's value for a combo
     * (the item itself when it is not an option), the chosen radio text, the text of a text field
     * or label, the value of an IDisplayObject; null for other fields.
     */
    public static Object getComponentValue(Object p_field) {
        if (p_field instanceof JCheckBox) {
            return ((JCheckBox) p_field).isSelected() ? "Y" : "N";
        }
        if (p_field instanceof JComboBox) {
            Object item = ((JComboBox<?>) p_field).getSelectedItem();
            return item instanceof GenericDialog.ComboOption ? ((GenericDialog.ComboOption) item).m_value : item;
        }
        if (p_field instanceof GenericDialog.ButtonGroupPanel) {
            return ((GenericDialog.ButtonGroupPanel) p_field).getSelectedValue();
        }
        if (p_field instanceof JLabel) {
            return ((JLabel) p_field).getText();
        }
        if (p_field instanceof IDisplayObject) {
            return ((IDisplayObject) p_field).getValue();
        }
        return p_field instanceof JTextComponent ? ((JTextComponent) p_field).getText() : null;
    }

    /** Puts a value into a field, the reverse of getComponentValue (a combo selects the option of that value). */
    public static void setComponentValue(Object p_field, Object p_value) {
        String text = p_value == null ? "" : p_value.toString();
        if (p_field instanceof JCheckBox) {
            ((JCheckBox) p_field).setSelected(ConvertUtility.convertToBoolean(text, false));
        }
        else if (p_field instanceof JComboBox) {
            @SuppressWarnings("unchecked")
            JComboBox<Object> combo = (JComboBox<Object>) p_field;
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                Object value = item instanceof GenericDialog.ComboOption ? ((GenericDialog.ComboOption) item).m_value : item;
                if (value == p_value || value != null && value.toString().equals(text)) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
        else if (p_field instanceof GenericDialog.ButtonGroupPanel) {
            ((GenericDialog.ButtonGroupPanel) p_field).setSelectedValue(text);
        }
        else if (p_field instanceof JLabel) {
            ((JLabel) p_field).setText(text);
        }
        else if (p_field instanceof IDisplayObject) {
            ((IDisplayObject) p_field).setValue(p_value);
        }
        else if (p_field instanceof JTextComponent) {
            ((JTextComponent) p_field).setText(text);
        }
    }

    public static boolean getBooleanFieldValue(IGenericDialogSpec p_object, String p_attrName) {
        return ConvertUtility.convertToBoolean(getFieldValue(p_object, p_attrName), false);
    }

    /** Sets the attribute's field (the attribute itself when the dialog shows no field for it). */
    public static void setFieldValue(ContextObject p_context, IGenericDialogSpec p_object, String p_attrName, Object p_value) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field == null) {
            p_object.setAttribute(p_attrName, p_value);
        }
        else {
            setComponentValue(field, p_value);
        }
    }

    public static void setFieldValueIfEmpty(ContextObject p_context, IGenericDialogSpec p_object, String p_attrName, Object p_value) {
        if (StringUtils.isEmpty(getFieldValue(p_object, p_attrName))) {
            setFieldValue(p_context, p_object, p_attrName, p_value);
        }
    }

    /** Replaces a combo's items. */
    public static void populateComboBox(ContextObject p_context, IGenericDialogSpec p_object, String p_attrName, Object[] p_items) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComboBox) {
            @SuppressWarnings("unchecked")
            JComboBox<Object> combo = (JComboBox<Object>) field;
            combo.setModel(new DefaultComboBoxModel<Object>(p_items));
        }
    }

    /** Whether the dialog has filled its fields and initialised its handlers. */
    public static boolean isInitialised(Object p_dialog) {
        return p_dialog instanceof GenericDialog && ((GenericDialog) p_dialog).isInitialised();
    }

    public static void enableField(Object p_dialog, IGenericDialogSpec p_object, String p_attrName, boolean p_enable) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComponent) {
            ((JComponent) field).setEnabled(p_enable);
            Object button = ((JComponent) field).getClientProperty(GenericDialog.BUTTON);
            if (button instanceof JComponent) {
                ((JComponent) button).setEnabled(p_enable);
            }
        }
    }

    /** Takes away the "..." button of a chooser field. */
    public static void removeDotButton(IGenericDialogSpec p_object, String p_attrName) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComponent && ((JComponent) field).getClientProperty(GenericDialog.BUTTON) instanceof JComponent) {
            ((JComponent) ((JComponent) field).getClientProperty(GenericDialog.BUTTON)).setVisible(false);
        }
    }

    /** Marks the field's label as mandatory (" *") or not; validation follows the mark. */
    public static void setFieldMandatoryLabel(IGenericDialogSpec p_object, String p_attrName, boolean p_mandatory) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComponent) {
            JComponent component = (JComponent) field;
            component.putClientProperty(GenericDialog.MANDATORY, p_mandatory);
            Object label = component.getClientProperty(GenericDialog.LABEL);
            if (label instanceof JLabel) {
                String text = ((JLabel) label).getText().replaceAll(" \\*$", "");
                ((JLabel) label).setText(p_mandatory ? text + " *" : text);
            }
        }
    }

    /**
     * The standard checks of a field: a mandatory field needs a value; a NUMERIC field takes
     * only digits. The errors start with the field's label; null when there are none.
     */
    public static List<String> performFormatValidationForAttribute(ContextObject p_context, GenericDialog p_dialog,
                                                                   IGenericDialogSpec p_object, String p_attrName,
                                                                   Object p_attrField, Object p_attrValue, Object p_arg) {
        List<String> errors = new ArrayList<String>();
        String label = p_object.getAttributeLabel(p_object.getAttributeIndex(p_attrName));
        boolean mandatory = p_attrField instanceof JComponent
            && Boolean.TRUE.equals(((JComponent) p_attrField).getClientProperty(GenericDialog.MANDATORY));
        if (mandatory && StringUtils.isEmpty(p_attrValue)) {
            errors.add("Please supply a value for " + label);
        }
        int index = p_object.getAttributeIndex(p_attrName);
        Object format = index < 0 ? null : p_object.getAttributeComponentValue(index);
        if ("NUMERIC".equals(format) && StringUtils.isNotEmpty(p_attrValue) && !p_attrValue.toString().matches("-?[0-9]+")) {
            errors.add(label + ": please enter a number");
        }
        return errors.isEmpty() ? null : errors;
    }

    /** The entity chooser of the attribute's field, or null. */
    public static ChooserObject getChooserObject(GenericDialog p_dialog, IGenericDialogSpec p_object, String p_attrName) {
        return p_dialog == null ? null : p_dialog.getChooserObject(p_attrName);
    }

    /** The tree the attribute's chooser shows starts at this node. */
    public static void setChooserRootForField(Object p_dialog, IGenericDialogSpec p_object, String p_attrName, GenericNode p_root) {
        ChooserObject chooser = p_dialog instanceof GenericDialog ? ((GenericDialog) p_dialog).getChooserObject(p_attrName) : null;
        if (chooser != null) {
            chooser.setRoot(p_root);
        }
    }

    /** Hides or shows a tab of the dialog (the parent tab and index are not needed by this stand-in). */
    public static void showTabbedPane(GenericDialog p_dialog, IGenericDialogSpec p_object, String p_parentTab, String p_tab,
                                      int p_index, boolean p_show) {
        p_dialog.showTab(p_tab, p_show, null);
    }

    /** Hides a tab, or shows it just after another tab. */
    public static void showTabbedPaneAfter(GenericDialog p_dialog, IGenericDialogSpec p_object, String p_tab, String p_afterTab,
                                           boolean p_show) {
        p_dialog.showTab(p_tab, p_show, p_afterTab);
    }

    /** The folder kept in the designer's state under the key, else the project's folder (null when neither is known). */
    public static File getDirectoryLocation(ContextObject p_context, ConnectIDE.IDEState p_ideState, String p_key) {
        String dir = p_ideState == null ? null : p_ideState.getProperty(p_key);
        if (dir == null && p_context instanceof FormContext) {
            dir = ((FormContext) p_context).getProjectDir();
        }
        return dir == null ? null : new File(dir);
    }

    /** Hides or shows the attribute's row (its label and field); the dialog is found from the field. */
    public static void showField(Object p_dialog, IGenericDialogSpec p_object, String p_attrName, boolean p_show) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComponent) {
            Object row = ((JComponent) field).getClientProperty(GenericDialog.ROW);
            Component shown = row instanceof Component ? (Component) row : (Component) field;
            shown.setVisible(p_show);
            if (shown.getParent() != null) {
                shown.getParent().revalidate();
            }
        }
    }

    /** Puts the chosen file into the attribute's field, relative to the project folder when it lies under it. */
    public static void replaceFilePathWithDynamicPath(FormContext p_context, ChooserEvent p_event, String p_attrName,
                                                      IGenericDialogSpec p_object, Object p_arg) {
        String path = p_event.getSelectedText();
        if (path != null && p_context.getProjectDir() != null) {
            String projectDir = new File(p_context.getProjectDir()).getAbsolutePath() + File.separator;
            path = path.startsWith(projectDir) ? path.substring(projectDir.length()) : path;
        }
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JTextComponent) {
            ((JTextComponent) field).setText(path);
        }
    }

    /**
     * A file path as stored by a dialog: a relative path is relative to the project folder, so it
     * is turned into one under that folder; an absolute path stays as it is.
     */
    public static String resolveDynamicFilePath(ContextObject p_context, String p_path) {
        if (p_path == null || new File(p_path).isAbsolute() || !(p_context instanceof FormContext)
            || ((FormContext) p_context).getProjectDir() == null) {
            return p_path;
        }
        return new File(((FormContext) p_context).getProjectDir(), p_path).getPath();
    }
}
