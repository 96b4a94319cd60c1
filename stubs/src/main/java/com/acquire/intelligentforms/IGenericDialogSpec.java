// Plain stand-in for the platform class IGenericDialogSpec, written from this project's calls.
package com.acquire.intelligentforms;

/** An entity that the designer's generic dialog can show and edit. */
public interface IGenericDialogSpec {
    /** The position of the attribute in the entity's attribute table, or -1. */
    int getAttributeIndex(String p_attrName);

    /** The component value (e.g. a '|' separated list) of the attribute at that position. */
    Object getAttributeComponentValue(int p_index);

    /** The dialog's field (a Swing component) for the attribute, or null when none is shown. */
    Object getDisplayComponent(String p_attrName);

    /** The attribute table that the dialog shows. */
    com.acquire.intelligentforms.entities.RequiredAttributes getRequiredAttributes();

    Object getAttribute(String p_attrName);

    void setAttribute(String p_attrName, Object p_value);

    /** The name of the attribute at that position of the table. */
    String getAttributeName(int p_index);

    String getAttributeLabel(int p_index);
}
