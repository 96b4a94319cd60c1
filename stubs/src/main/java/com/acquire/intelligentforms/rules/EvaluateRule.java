// Plain stand-in for the platform class EvaluateRule, written from this project's calls.
package com.acquire.intelligentforms.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.util.ExpressionBuilder;

/** True (1) when its Expression holds, else false (0). */
public class EvaluateRule extends Rule
{
    public EvaluateRule(ContextObject p_context)
    {
        super(p_context);
    }

    public int evaluate(FormSession p_formSession) throws Exception
    {
        StringBuilder expression = new StringBuilder();
        ExpressionBuilder.buildCondition(p_formSession, (String) getAttribute("Expression"), expression, 2);
        return ExpressionBuilder.evaluateExpression(p_formSession, expression.toString()) ? 1 : 0;
    }
}
