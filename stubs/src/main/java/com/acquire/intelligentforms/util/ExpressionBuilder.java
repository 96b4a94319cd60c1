// Plain stand-in for the platform class ExpressionBuilder, written from this project's calls.
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions. A condition compares values with ==, =, !=, &gt;, &lt;, &gt;=, &lt;= and joins
 * comparisons with AND, OR, NOT and brackets. A value is a quoted string ('..' or ".."), a number,
 * a $$path$ token, a ${SYSTEM_WORD...} or a data item path (for example Branch.Region, read at the group's current
 * instance). buildCondition puts the session's values in; evaluateExpression works the result out:
 * two numbers compare as numbers, anything else as text; a lone value is true when it is Y, true
 * or 1.
 */
public class ExpressionBuilder
{
    /** Appends the condition to the buffer with every $$token$ and data item path replaced by its quoted value. */
    public static void buildCondition(FormSession p_formSession, String p_condition, StringBuilder p_expression, int p_type)
    {
        String text = p_condition == null ? "" : p_condition;
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (c == '\'' || c == '"')
            {
                int end = text.indexOf(c, i + 1);
                end = end < 0 ? text.length() - 1 : end;
                p_expression.append(c)
                    .append(GenericAttributeNode.checkForSubstitution(text.substring(i + 1, end), p_formSession, false))
                    .append(c);
                i = end + 1;
            }
            else if (text.startsWith("${", i) && text.indexOf('}', i) > 0)
            {
                int end = text.indexOf('}', i);
                p_expression.append(quote(GenericAttributeNode.checkForSubstitution(text.substring(i, end + 1), p_formSession, false)));
                i = end + 1;
            }
            else if (text.startsWith("$$", i) && text.indexOf('$', i + 2) > 0)
            {
                int end = text.indexOf('$', i + 2);
                p_expression.append(quote(GenericAttributeNode.checkForSubstitution(text.substring(i, end + 1), p_formSession, false)));
                i = end + 1;
            }
            else if (Character.isLetter(c) || c == '_')
            {
                int end = i;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || "_.[]".indexOf(text.charAt(end)) >= 0))
                {
                    end++;
                }
                String word = text.substring(i, end);
                Object value = p_formSession.getSessionDictionary().getPropertyValue(word);
                if (value != null || p_formSession.getFormContext().getEntity(word, Property.class) != null)
                {
                    p_expression.append(quote(value == null ? "" : value.toString()));
                }
                else
                {
                    p_expression.append(word);
                }
                i = end;
            }
            else
            {
                p_expression.append(c);
                i++;
            }
        }
    }

    private static String quote(String p_value)
    {
        char q = p_value.indexOf('\'') >= 0 ? '"' : '\'';
        return q + p_value + q;
    }

    /** Works out a condition made by buildCondition. */
    public static boolean evaluateExpression(FormSession p_formSession, String p_expression) throws Exception
    {
        Parser parser = new Parser(tokenise(p_expression));
        boolean result = parser.or();
        if (parser.m_pos < parser.m_tokens.size())
        {
            throw new IllegalArgumentException("Unexpected '" + parser.m_tokens.get(parser.m_pos) + "' in: " + p_expression);
        }
        return result;
    }

    private static List<String> tokenise(String p_text)
    {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        while (i < p_text.length())
        {
            char c = p_text.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '\'' || c == '"')
            {
                int end = p_text.indexOf(c, i + 1);
                if (end < 0)
                {
                    throw new IllegalArgumentException("Unclosed quote in: " + p_text);
                }
                tokens.add(p_text.substring(i, end + 1));
                i = end + 1;
            }
            else if ("()".indexOf(c) >= 0)
            {
                tokens.add(String.valueOf(c));
                i++;
            }
            else if ("=!<>&|".indexOf(c) >= 0)
            {
                int end = i + 1;
                while (end < p_text.length() && "=&|".indexOf(p_text.charAt(end)) >= 0)
                {
                    end++;
                }
                tokens.add(p_text.substring(i, end));
                i = end;
            }
            else
            {
                int end = i;
                while (end < p_text.length() && !Character.isWhitespace(p_text.charAt(end))
                    && "()=!<>&|'\"".indexOf(p_text.charAt(end)) < 0)
                {
                    end++;
                }
                tokens.add(p_text.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    private static class Parser
    {
        private final List<String> m_tokens;
        private int m_pos;

        Parser(List<String> p_tokens)
        {
            m_tokens = p_tokens;
        }

        private String peek()
        {
            return m_pos < m_tokens.size() ? m_tokens.get(m_pos) : null;
        }

        private boolean take(String... p_options)
        {
            String token = peek();
            for (String option : p_options)
            {
                if (option.equalsIgnoreCase(token))
                {
                    m_pos++;
                    return true;
                }
            }
            return false;
        }

        boolean or()
        {
            boolean result = and();
            while (take("OR", "||"))
            {
                result = and() | result;
            }
            return result;
        }

        boolean and()
        {
            boolean result = not();
            while (take("AND", "&&"))
            {
                result = not() & result;
            }
            return result;
        }

        boolean not()
        {
            if (take("NOT", "!"))
            {
                return !not();
            }
            if (take("("))
            {
                boolean result = or();
                if (!take(")"))
                {
                    throw new IllegalArgumentException("Missing ')'");
                }
                return result;
            }
            String left = value();
            String op = peek();
            if (op == null || "==".equals(op) == false && "=".equals(op) == false && "!=".equals(op) == false
                && ">".equals(op) == false && "<".equals(op) == false && ">=".equals(op) == false && "<=".equals(op) == false)
            {
                return "Y".equalsIgnoreCase(left) || "true".equalsIgnoreCase(left) || "1".equals(left);
            }
            m_pos++;
            int compared = compare(left, value());
            switch (op)
            {
                case "!=":
                    return compared != 0;
                case ">":
                    return compared > 0;
                case "<":
                    return compared < 0;
                case ">=":
                    return compared >= 0;
                case "<=":
                    return compared <= 0;
                default:
                    return compared == 0;
            }
        }

        private String value()
        {
            String token = peek();
            if (token == null || "()".contains(token))
            {
                throw new IllegalArgumentException("A value is missing");
            }
            m_pos++;
            char first = token.charAt(0);
            return (first == '\'' || first == '"') ? token.substring(1, token.length() - 1) : token;
        }

        private static int compare(String p_left, String p_right)
        {
            try
            {
                return Double.compare(Double.parseDouble(p_left.trim()), Double.parseDouble(p_right.trim()));
            }
            catch (NumberFormatException e)
            {
                return p_left.compareTo(p_right);
            }
        }
    }
}
