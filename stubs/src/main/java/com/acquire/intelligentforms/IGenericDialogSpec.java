// Plain stand-in for the platform class IGenericDialogSpec, written from this project's calls.
package com.acquire.intelligentforms;

/** An entity that the designer's generic dialog can show and edit. */
public interface IGenericDialogSpec {
    /** The position of the attribute in the entity's attribute table, or -1. */
    default int getAttributeIndex(String p_attrName) {
        return getRequiredAttributes().getAttributeIndex(p_attrName);
    }

    /** The component value (e.g. a '|' separated list) of the attribute at that position. */
    default Object getAttributeComponentValue(int p_index) {
        return getRequiredAttributes().getAttributes().get(p_index).m_componentValue;
    }

    /** The dialog's field (a Swing component) for the attribute, or null when none is shown. */
    Object getDisplayComponent(String p_attrName);

    /** The attribute table that the dialog shows. */
    com.acquire.intelligentforms.entities.RequiredAttributes getRequiredAttributes();

    Object getAttribute(String p_attrName);

    void setAttribute(String p_attrName, Object p_value);

    /** The name of the attribute at that position of the table. */
    default String getAttributeName(int p_index) {
        return p_index < 0 ? null : getRequiredAttributes().getAttributes().get(p_index).m_name;
    }

    default String getAttributeLabel(int p_index) {
        return p_index < 0 ? "" : getRequiredAttributes().getAttributes().get(p_index).m_label;
    }

    // ---- per-class changes to the table (a subclass's modifyAttributes, once per class) ---------

    default boolean getModifiedAttributes() {
        return com.acquire.intelligentforms.entities.RequiredAttributes.isModified(getClass());
    }

    default void setModifiedAttributes(boolean p_modified) {
        com.acquire.intelligentforms.entities.RequiredAttributes.setModified(getClass(), p_modified);
    }

    default void changeRequiredAttributesLabelForAttribute(String p_name, String p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_label = p_value;
    }

    default void changeRequiredAttributesHelpTextForAttribute(String p_name, String p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_helpText = p_value;
    }

    default void changeRequiredAttributesTabForAttribute(String p_name, String p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_tab = p_value;
    }

    default void changeRequiredAttributesGenericDialogHandlerForAttribute(String p_name, String p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_dialogHandler = p_value;
    }

    default void changeRequiredAttributesDefaultValueForAttribute(String p_name, Object p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_defaultValue = p_value;
    }

    default void changeRequiredAttributesComponentTypeForAttribute(String p_name, String p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_componentType = p_value;
    }

    default void changeRequiredAttributesComponentValueForAttribute(String p_name, Object p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_componentValue = p_value;
    }

    default void changeRequiredAttributesUsageForAttribute(String p_name, int p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_usage = p_value;
    }

    default void changeRequiredAttributesEntityDependenceForAttribute(String p_name, Class<?>[] p_value) {
        getRequiredAttributes().getAttributeToChange(p_name, getClass()).m_entityDependence = p_value;
    }

    default void moveAttributeBefore(String p_name, String p_beforeName) {
        getRequiredAttributes().moveBefore(p_name, p_beforeName);
    }
}
