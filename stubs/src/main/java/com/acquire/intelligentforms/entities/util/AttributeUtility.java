// Plain stand-in for the platform class AttributeUtility, written from this project's calls.
package com.acquire.intelligentforms.entities.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.util.ConvertUtility;

/** Reads attributes with substitution. */
public class AttributeUtility
{
    /** The attribute's value (or default) with its $$tokens$ replaced; null when it has neither. */
    public static String getSubstAttrValue(GenericAttributeNode p_node, String p_attrName, FormSession p_formSession)
    {
        Object value = p_node.getAttributeOrDefaultValue(p_attrName);
        return value == null ? null : GenericAttributeNode.checkForSubstitution(value.toString(), p_formSession, false);
    }

    /** The value, as a float, of the data item that the attribute names (the default, or 0, when it has none). */
    public static float getSubstAttrDataItemValueAsFloat(GenericAttributeNode p_node, String p_attrName,
                                                         FormSession p_formSession, Float p_defaultValue)
    {
        String itemName = getSubstAttrValue(p_node, p_attrName, p_formSession);
        Object value = itemName == null ? null : p_formSession.getSessionDictionary().getPropertyValue(itemName);
        float defaultValue = p_defaultValue == null ? 0F : p_defaultValue;
        return value == null ? defaultValue : ConvertUtility.convertToFloat(value.toString(), defaultValue);
    }

    /** The attribute as an int: its number, else the value of the data item it names, else the default. */
    public static int getSubstAttrDataItemValueAsInt(GenericAttributeNode p_node, String p_attrName,
                                                     FormSession p_formSession, int p_defaultValue)
    {
        String value = getSubstAttrValue(p_node, p_attrName, p_formSession);
        if (value == null || value.trim().isEmpty())
        {
            return p_defaultValue;
        }
        Object itemValue = p_formSession.getSessionDictionary().getPropertyValue(value.trim());
        return ConvertUtility.convertToInt(value, ConvertUtility.convertToInt(itemValue, p_defaultValue));
    }
}
