// Plain stand-in for the platform class Phase, written from this project's calls.
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.ContextObject;

/** A phase of a process; its rule children run when the phase is entered. */
public class Phase extends GenericNode
{
    public Phase()
    {
    }

    public Phase(ContextObject p_context)
    {
        super(p_context);
    }

    /** Adds a question, heading, button or table to the page, at its end. */
    public void addDisplayElement(GenericEntity p_element, boolean p_flag)
    {
        addChild(p_element);
    }
}
