// Plain stand-in for the platform class SystemWordFunction, written from this project's calls.
package com.acquire.intelligentforms.entities.systemword;

import com.acquire.intelligentforms.FormSession;

/**
 * A function child of a system word: "${WORD:name(arg1,arg2)}" calls parse with the arguments in
 * the order given.
 */
public class SystemWordFunction extends SystemWordAttribute {
    private final String[] m_argumentNames;

    public SystemWordFunction(String p_name, String p_description, String[] p_argumentNames) {
        super(p_name, p_description);
        m_argumentNames = p_argumentNames;
    }

    protected String parse(FormSession p_formSession, String... p_varargs) {
        return null;
    }
}
