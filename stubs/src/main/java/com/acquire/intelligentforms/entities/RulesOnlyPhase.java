// Plain stand-in for the platform class RulesOnlyPhase, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A phase that only runs rules. */
public class RulesOnlyPhase extends Phase
{
    public RulesOnlyPhase()
    {
    }

    public RulesOnlyPhase(ContextObject p_context)
    {
        super(p_context);
    }
}
