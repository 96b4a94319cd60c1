// Plain stand-in for the platform class GlobalStorageRule, written from this project's calls.
package com.acquire.intelligentforms.entities.systemword.impl.globalstorage;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.rules.Rule;

/**
 * A rule that puts an object into the session's global storage under its GlobalStorageKey, where
 * a GlobalStorageSystemWord reads it.
 */
public class GlobalStorageRule extends Rule {
    public static final String ATTR_GLOBAL_STORAGE_KEY = "GlobalStorageKey";
    public static final String CLASSNAME = "Global Storage Rule";

    static {
        addRequiredAttribute(CLASSNAME, ATTR_GLOBAL_STORAGE_KEY, "Global Storage Key", "The key the object is stored under",
                             "javax.swing.JTextField", "", true, null, "Details", false, null, "");
    }

    public GlobalStorageRule(ContextObject p_context) {
        super(p_context);
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    protected void putIntoGlobalStorage(FormSession p_formSession, Object p_value) {
        p_formSession.getMainSession().setNonSerializableVariable((String) getAttributeOrDefaultValue(ATTR_GLOBAL_STORAGE_KEY), p_value);
    }
}
