// Plain stand-in for the platform class IDisplayObject, written from this project's calls.
package com.acquire.intelligentforms.ide.dialogs;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.IGenericDialogSpec;

import javax.swing.JFrame;

/** A dialog field of its own class: made by name, set up by the dialog, holding its value. */
public interface IDisplayObject
{
    void initialiseDialog(JFrame p_parentFrame, ContextObject p_context);

    Object getValue();

    void setValue(Object p_value);

    void removeAllListeners();

    boolean validateValue(IGenericDialogSpec p_genericDialogSpec, String p_attrName) throws Exception;
}
