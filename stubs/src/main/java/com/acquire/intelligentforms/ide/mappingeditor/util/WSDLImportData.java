/* Plain stand-in for the platform class WSDLImportData, written from this project's calls. */
package com.acquire.intelligentforms.ide.mappingeditor.util;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.intelligentforms.entities.TypeGroup;
import com.acquire.util.StringUtils;

/** Where an import puts its lists and data types. */
public class WSDLImportData
{
    /** The list category of that name; the lists root for none or "Lists" (null when it does not exist). */
    public static GenericNode getListParent(FormContext p_context, String p_name)
    {
        return StringUtils.isEmpty(p_name) || "Lists".equals(p_name) ? p_context.getProject().getTypesRoot().getLists()
            : (GenericNode) p_context.getEntity(p_name, TypeGroup.class);
    }

    /** The data type category of that name; the data types root for none or "Data Types" (null when it does not exist). */
    public static GenericNode getTypeParent(FormContext p_context, String p_name)
    {
        return StringUtils.isEmpty(p_name) || "Data Types".equals(p_name) ? p_context.getProject().getTypesRoot().getDataTypes()
            : (GenericNode) p_context.getEntity(p_name, TypeGroup.class);
    }
}
