// Plain stand-in for the platform class PropertyGroup, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.util.ConvertUtility;

/** A data group of the data dictionary: data items and data groups, with up to MaxInstances instances. */
public class PropertyGroup extends LinkableNode
{
    public static final String CLASSNAME = "Data Group";
    public static final String ATTR_MAX_INSTANCES = "MaxInstances";

    static
    {
        setRequiredAttributesNames(CLASSNAME, new String[] { ATTR_MAX_INSTANCES });
        setRequiredAttributesLabel(CLASSNAME, new String[] { "Maximum Instances" });
        setRequiredAttributesDefaultValues(CLASSNAME, new String[] { "1" });
    }

    public PropertyGroup()
    {
    }

    public PropertyGroup(ContextObject p_context)
    {
        super(p_context);
    }

    public static String getClassIdentifier()
    {
        return CLASSNAME;
    }

    public int getMaxInstances()
    {
        return ConvertUtility.convertToInt(getAttributeOrDefaultValue(ATTR_MAX_INSTANCES), 1);
    }

    /** The path of the group in the data dictionary, e.g. "Customer.Address". */
    public String getPropertyGroupKey()
    {
        return getFullName();
    }

    public String getPropertyGroupKey(Object p_session, boolean p_flag)
    {
        return getPropertyGroupKey();
    }
}
