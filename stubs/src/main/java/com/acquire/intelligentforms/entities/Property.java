// Plain stand-in for the platform class Property, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A data item of the data dictionary; its nested subclasses are the typed data items. */
public class Property extends LinkableNode
{
    public static final String CLASSNAME = "Data Item";

    public Property()
    {
    }

    public Property(ContextObject p_context)
    {
        super(p_context);
    }

    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    /** The path of the item in the data dictionary, e.g. "Customer.Name". */
    public String getPropertyKey()
    {
        return getFullName();
    }

    public String getPropertyKey(Object p_linkedEntity, PropertyGroup.InstanceIndex p_instanceIndex)
    {
        return getPropertyKey();
    }

    public void setDataTypeName(String p_dataTypeName)
    {
        setAttribute("DataType", p_dataTypeName);
    }

    /** The name of the item's data type (attribute DataType), e.g. "Date" or "T24Date". */
    public String getDataTypeName()
    {
        return (String) getAttribute("DataType");
    }

    /** The base type of the item: decimal for a Decimal item or DataType Decimal, date for DataType Date, DateTime or Time. */
    public com.acquire.intelligentforms.entities.types.BaseType getBaseDataType()
    {
        String type = getDataTypeName() == null ? "" : getDataTypeName().toLowerCase();
        if (this instanceof Decimal || type.equals("decimal"))
        {
            return new com.acquire.intelligentforms.entities.types.DecimalType();
        }
        return type.equals("date") || type.equals("datetime") || type.equals("time")
            ? new com.acquire.intelligentforms.entities.types.DateType() : new com.acquire.intelligentforms.entities.types.BaseType();
    }

    /** A text data item. */
    public static class Text extends Property
    {
        public Text(ContextObject p_context)
        {
            super(p_context);
        }
    }

    /** A decimal data item. */
    public static class Decimal extends Property
    {
        public Decimal(ContextObject p_context)
        {
            super(p_context);
        }
    }
}
