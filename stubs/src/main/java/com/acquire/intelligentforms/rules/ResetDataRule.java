// Plain stand-in for the platform class ResetDataRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.util.StringUtils;

import java.util.Map;

/**
 * Clears data: every instance of the data groups in ResetPropertyGroup (a comma separated list),
 * and the item attributes of the items under DIResetPropertyGroup: all of them when
 * ResetAllAttributes is Y, only ErrorMessage when ResetErrorMessageAttribute is Y.
 */
public class ResetDataRule extends Rule
{
    public ResetDataRule(ContextObject p_context)
    {
        super(p_context);
    }

    public int evaluate(FormSession p_formSession) throws Exception
    {
        SessionDictionary dictionary = p_formSession.getSessionDictionary();
        String groups = (String) getAttribute("ResetPropertyGroup");
        for (String group : StringUtils.isEmpty(groups) ? new String[0] : StringUtils.split(groups, ",", true))
        {
            dictionary.deletePropertyGroup(group + "[A]");
        }
        String diGroup = (String) getAttribute("DIResetPropertyGroup");
        boolean all = "Y".equals(getAttribute("ResetAllAttributes"));
        if (StringUtils.isNotEmpty(diGroup) && (all || "Y".equals(getAttribute("ResetErrorMessageAttribute"))))
        {
            String prefix = dictionary.getProcessedPropertyGroupName(diGroup.replace("[C]", "")) + ".";
            for (Map.Entry<String, Map<String, Object>> item : dictionary.getItemAttributes().entrySet())
            {
                if (item.getKey().startsWith(prefix))
                {
                    if (all)
                        item.getValue().clear();
                    else
                        item.getValue().remove("ErrorMessage");
                }
            }
        }
        return 1;
    }
}
