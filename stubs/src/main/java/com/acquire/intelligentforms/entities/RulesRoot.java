// Plain stand-in for the platform class RulesRoot, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** The root of the project's rules; the rules directly under it are the startup rules. */
public class RulesRoot extends RootNode
{
    public RulesRoot()
    {
    }

    public RulesRoot(ContextObject p_context)
    {
        super(p_context);
    }
}
