/*
 * Holds one permitted operation name as given; SecurityModelService stores it under the upper-case
 * name.
 */
package com.fendenor.connect.securitymodel;

public class SecurityModelOperation {
    private String m_name;

    public SecurityModelOperation(String p_name) {
        m_name = p_name;
    }

    public String getName() {
        return m_name;
    }
}
