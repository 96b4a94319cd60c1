// Plain stand-in for the platform class SetValueRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;

/** Sets the data item named by PropertyName to FromValue (substitution allowed). */
public class SetValueRule extends Rule
{
    public SetValueRule(ContextObject p_context)
    {
        super(p_context);
    }

    public int evaluate(FormSession p_formSession) throws Exception
    {
        String name = checkForSubstitution((String) getAttribute("PropertyName"), p_formSession, false);
        p_formSession.getSessionDictionary().setPropertyValue(name,
            checkForSubstitution((String) getAttribute("FromValue"), p_formSession, false));
        return 1;
    }
}
