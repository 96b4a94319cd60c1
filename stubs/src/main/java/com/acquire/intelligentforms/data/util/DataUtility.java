// Plain stand-in for the platform class DataUtility, written from this project's calls.
package com.acquire.intelligentforms.data.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.IDataGroupProcessor;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.PropertyGroup;

import java.util.Map;

/** Data group helpers. */
public class DataUtility
{
    /**
     * Copies the values of one data group instance ("Branch[3]") of a session into an instance
     * ("Result[1]") of another: its data items, and with recursive copy its child groups too; blank
     * values only when copyIfBlank.
     */
    public static void copyDataGroupInstance(FormSession p_fromSession, FormSession p_toSession, PropertyGroup p_dataGroup,
                                             String p_fromName, String p_toName, boolean p_recursive, boolean p_copyIfBlank)
    {
        SessionDictionary from = p_fromSession.getSessionDictionary();
        SessionDictionary to = p_toSession.getSessionDictionary();
        String fromPrefix = from.getProcessedPropertyGroupName(p_fromName) + ".";
        String toName = to.getProcessedPropertyGroupName(p_toName);
        for (Map.Entry<String, Object> entry : from.getValues().entrySet())
        {
            if (entry.getKey().startsWith(fromPrefix))
            {
                String rest = entry.getKey().substring(fromPrefix.length());
                boolean blank = entry.getValue().toString().trim().length() == 0;
                if ((p_recursive || rest.indexOf('.') < 0) && (p_copyIfBlank || !blank))
                {
                    to.setPropertyValue(toName + "." + rest, entry.getValue());
                }
            }
        }
    }

    /** The name without the instance at its end: "A[1].G[2]" gives "A[1].G". */
    public static String removeEndInstance(String p_name)
    {
        return p_name != null && p_name.endsWith("]") && p_name.lastIndexOf('[') >= 0 ? p_name.substring(0, p_name.lastIndexOf('[')) : p_name;
    }

    /** Whether the name stands for all instances of a group ("G[A]"), so it can be iterated. */
    public static boolean canDataStoreNameBeIterated(String p_name)
    {
        return p_name != null && p_name.contains("[A]");
    }

    /**
     * Calls the processor once for each name the "[A]"s in the name stand for: "G[A]" gives "G[1]"
     * to "G[last]", "G[A].H[A].x" every H instance of every G instance. An index just before "[A]"
     * ("G[1][A]") is dropped. The other arguments are not used by this stand-in.
     */
    public static void iterateOverAllInstancesDataGroup(FormSession p_formSession, String p_name, Object[] p_params,
                                                        IDataGroupProcessor p_processor, boolean p_flag, Object p_arg1,
                                                        Object p_arg2, boolean p_flag2) throws Exception
    {
        int all = p_name.indexOf("[A]");
        if (all < 0)
        {
            p_processor.processDataGroupInstance(p_formSession, p_name, p_params);
            return;
        }
        String group = removeEndInstance(p_name.substring(0, all));
        int last = p_formSession.getSessionDictionary().getLastInstance(group);
        for (int i = 1; i <= last; i++)
        {
            iterateOverAllInstancesDataGroup(p_formSession, group + "[" + i + "]" + p_name.substring(all + 3), p_params,
                                             p_processor, p_flag, p_arg1, p_arg2, p_flag2);
        }
    }
}
