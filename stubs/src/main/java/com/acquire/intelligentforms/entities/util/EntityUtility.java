/* Plain stand-in for the platform class EntityUtility, written from this project's calls. */
package com.acquire.intelligentforms.entities.util;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.GenericLeafNode;
import com.acquire.intelligentforms.entities.GenericNode;
import com.acquire.util.IDisplayableEnum;

/** Entity helpers: loading a named class, list values of enums, visiting a subtree. */
public class EntityUtility
{
    /** The class of that name, or null when it cannot be loaded. */
    public static Class<?> loadClass(ContextObject p_context, String p_className)
    {
        try
        {
            return Class.forName(p_className, true, Thread.currentThread().getContextClassLoader());
        }
        catch (Exception | LinkageError e)
        {
            return null;
        }
    }

    /** Appends "name^display text" to a list value, after a "|" when it is not empty. */
    public static void addEnumToListValue(StringBuilder p_listValue, IDisplayableEnum p_value)
    {
        if (p_listValue.length() > 0)
        {
            p_listValue.append('|');
        }
        p_listValue.append(p_value.name()).append('^').append(p_value.displayText());
    }

    /** Hands every node below the parent to the processor, parents before their children. */
    public static void processChildrenInTreeOrder(GenericNode p_parent, AbstractGenericNodeProcessor p_processor)
    {
        processChildrenInTreeOrder(p_parent, p_processor, true);
    }

    public static void processChildrenInTreeOrder(GenericNode p_parent, IGenericNodeProcessor p_processor, boolean p_recursive)
    {
        for (GenericEntity child : p_parent.getChildren())
        {
            if (child instanceof GenericLeafNode)
            {
                p_processor.process((GenericLeafNode) child, null, p_parent, null);
            }
            if (p_recursive && child instanceof GenericNode)
            {
                processChildrenInTreeOrder((GenericNode) child, p_processor, true);
            }
        }
    }
}
