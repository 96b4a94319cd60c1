// Plain stand-in for the platform class GotoRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Phase;

/**
 * Goes forward to the phase named by its Phase attribute (name or full name, substitution
 * allowed): the session enters a new visit of that phase and the phase's rules run.
 */
public class GotoRule extends Rule
{
    public static final String ATTR_PHASE = "Phase";

    public GotoRule(ContextObject p_context)
    {
        super(p_context);
    }

    public int evaluate(FormSession p_formSession) throws Exception
    {
        String phaseName = checkForSubstitution((String) getAttribute(ATTR_PHASE), p_formSession, false);
        Phase phase = (Phase) p_formSession.getFormContext().getEntity(phaseName, Phase.class);
        if (phase == null)
        {
            throw new RuleException(this, "No phase " + phaseName);
        }
        NextPhase next = new NextPhase(phase);
        p_formSession.getPhases().add(next);
        p_formSession.setGoForwardToPhase(false);
        for (Rule rule : phase.getChildrenOfType(Rule.class))
        {
            RulesEngine.evaluateRule(p_formSession, next, null, rule, 1);
        }
        return 1;
    }
}
