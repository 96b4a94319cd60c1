package com.fendenor.connect.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.FormSessionThreadSettings;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleList;

import java.util.Iterator;

/**
 * Implemented by rules which run a particular child rule in multiple threads.
 */
public interface IAsyncRuleRunner
{
    /**
     * Create an iterator to return the specific rule to run and the details for each instance of the rule being run.
     * 
     * @param p_formSession        the form session object.
     * @return                     an new iterator to return the specific rule and the details for it to be run.
     */
    IRuleIterator getRuleIterator(FormSession p_formSession);

    
    /**
     * Each call to next() moves on to one run of the rule and returns the rule for it.
     * getAsyncRuleTask then builds the task for the position reached by the latest next(), so it
     * is called once after each next() and before the following one. The per-run details come from
     * the iterator's own state, not from the arguments.
     */
    interface IRuleIterator extends Iterator<Rule>
    {
        /**
         * Create an instance of the task which is allowed to run, applying the specific details
         * set on the rule when the iterator is created.
         * 
         * @param p_formSession                  this is the current session
         * @param p_currentPhase                 The current phase.
         * @param p_ruleList                     This is the ruleList that is calling this rule.
         * @param p_ruleToRun                    The current rule being executed.
         * @param p_processThreadLocals          flag telling the invoker task that it needs to process full thread local dictionaries.
         * @param p_parentThreadSettings         parented thread local settings from the parent thread outside this rule - used if p_processThreadLocals is set to false.
         * @return                               the task to run.
         * @throws Exception                     any exception processing this rule.
         */
        AdvancedAsyncContainerRule.AsyncRuleInvokerTask getAsyncRuleTask(FormSession p_formSession, NextPhase p_currentPhase, RuleList p_ruleList, 
                                                                         Rule p_ruleToRun, boolean p_processThreadLocals, FormSessionThreadSettings p_parentThreadSettings) 
                                                                                                 throws Exception;
    }
}
