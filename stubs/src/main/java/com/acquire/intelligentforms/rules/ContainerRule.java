// Plain stand-in for the platform class ContainerRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;

/** A rule that holds other rules: it is always true, so its children run in order. */
public class ContainerRule extends Rule
{
    public ContainerRule(ContextObject p_context)
    {
        super(p_context);
    }
}
