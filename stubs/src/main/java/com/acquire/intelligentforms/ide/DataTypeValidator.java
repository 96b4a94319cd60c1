// Plain stand-in for the platform class DataTypeValidator, written from this project's calls.
package com.acquire.intelligentforms.ide;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Checks the names the designer gives to entities. */
public class DataTypeValidator
{
    /** A name must start with a letter or '_' and hold only letters, digits and '_'; else the user is told. */
    public static boolean validateName(String p_name, Component p_field)
    {
        if (p_name != null && p_name.matches("[A-Za-z_][A-Za-z0-9_]*"))
        {
            return true;
        }
        JOptionPane.showMessageDialog(p_field, "'" + p_name + "' is not a valid name: use letters, digits and '_', "
            + "starting with a letter or '_'.", "Error", JOptionPane.ERROR_MESSAGE);
        if (p_field != null)
        {
            p_field.requestFocusInWindow();
        }
        return false;
    }

    /** The text made into a valid name: other characters become '_', and a leading digit gets a '_' before it. */
    public static String convertToSafeName(String p_text)
    {
        String safe = p_text == null ? "" : p_text.replaceAll("[^A-Za-z0-9_]", "_");
        return safe.isEmpty() || Character.isDigit(safe.charAt(0)) ? "_" + safe : safe;
    }
}
