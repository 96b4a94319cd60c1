// Plain stand-in for the platform class SystemWordAttribute, written from this project's calls.
package com.acquire.intelligentforms.entities.systemword;

import com.acquire.intelligentforms.FormSession;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a system word's tree. A system word is the root node; "${WORD}" parses the root,
 * "${WORD.A.B}" the attribute reached by the dotted path, "${WORD:fn(x,y)}" a function child.
 */
public class SystemWordAttribute {
    private final String m_name;
    private final String m_description;
    private SystemWordAttribute m_parent;
    private final Map<String, SystemWordAttribute> m_subNodes = new LinkedHashMap<>();

    public SystemWordAttribute(String p_name) {
        this(p_name, null);
    }

    public SystemWordAttribute(String p_name, String p_description) {
        m_name = p_name;
        m_description = p_description;
    }

    public String getName() {
        return m_name;
    }

    public SystemWordAttribute getParent() {
        return m_parent;
    }

    public void addSubNode(SystemWordAttribute p_node) {
        p_node.m_parent = this;
        m_subNodes.put(p_node.getName(), p_node);
    }

    protected String parse(FormSession p_formSession) {
        return null;
    }

    /**
     * Resolves the text after the word's name: "" for the word itself, ".A.B" (or ":A") for an
     * attribute, ":fn(x,y)" for a function, given its arguments in order. Null where no node answers.
     */
    public String resolve(FormSession p_formSession, String p_rest) {
        if (p_rest.isEmpty()) {
            return parse(p_formSession);
        }
        int end = 1;
        while (end < p_rest.length() && ".:(".indexOf(p_rest.charAt(end)) < 0) {
            end++;
        }
        SystemWordAttribute node = m_subNodes.get(p_rest.substring(1, end));
        String rest = p_rest.substring(end);
        if (node == null || !rest.startsWith("(")) {
            return node == null ? null : node.resolve(p_formSession, rest);
        }
        if (!(node instanceof SystemWordFunction)) {
            return node.parse(p_formSession);
        }
        String args = rest.substring(1, Math.max(1, rest.lastIndexOf(')'))).trim();
        return ((SystemWordFunction) node).parse(p_formSession, args.isEmpty() ? new String[0] : args.split("\\s*,\\s*"));
    }
}
