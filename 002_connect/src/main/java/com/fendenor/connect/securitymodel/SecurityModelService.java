/*
 * Holds the operations allowed for one service name, keyed by upper-case operation name so that
 * SecurityModel.checkOperation ignores case.
 */
package com.fendenor.connect.securitymodel;

import java.util.HashMap;
import java.util.Map;

public class SecurityModelService {
    private String m_name;

    private Map<String, SecurityModelOperation> m_operations;

    public SecurityModelService(String p_name) {
        m_name = p_name;
        m_operations = new HashMap<>();
    }

    public void addOperation(SecurityModelOperation p_operation) {
        // A second operation whose name differs only in case replaces the first.
        m_operations.put(p_operation.getName().toUpperCase(), p_operation);
    }

    public String getName() {
        return m_name;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this service.
     */
    public Map<String, SecurityModelOperation> getOperations() {
        return m_operations;
    }
}
