// Plain stand-in for the platform class GenericDialogHelper, written from this project's calls.
package com.acquire.intelligentforms.ide.dialoghandlers;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.IGenericDialogSpec;
import com.acquire.intelligentforms.ide.util.ChooserEvent;

import java.awt.Component;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/** Helpers for the designer's generic dialogs: field access by attribute name. */
public class GenericDialogHelper {
    /** The value shown in the attribute's field: a combo's selected item, a text field's text; null without a field. */
    public static Object getFieldValue(IGenericDialogSpec p_object, String p_attrName) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof JComboBox) {
            return ((JComboBox<?>) field).getSelectedItem();
        }
        return field instanceof JTextComponent ? ((JTextComponent) field).getText() : null;
    }

    public static void showField(Object p_dialog, IGenericDialogSpec p_object, String p_attrName, boolean p_show) {
        Object field = p_object.getDisplayComponent(p_attrName);
        if (field instanceof Component) {
            ((Component) field).setVisible(p_show);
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
