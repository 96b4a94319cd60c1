// Plain stand-in for the platform class RuleList, written from this project's calls.
package com.acquire.intelligentforms.rules;

import java.util.ArrayDeque;
import java.util.Deque;

/** The stack of rules being evaluated in one run (the innermost last). */
public class RuleList
{
    private final Deque<Rule> m_stack = new ArrayDeque<Rule>();

    public void push(Rule p_rule)
    {
        m_stack.addLast(p_rule);
    }

    public void pop()
    {
        m_stack.pollLast();
    }

    public void clearStack()
    {
        m_stack.clear();
    }
}
