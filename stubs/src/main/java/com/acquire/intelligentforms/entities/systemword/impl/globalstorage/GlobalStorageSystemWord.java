// Plain stand-in for the platform class GlobalStorageSystemWord, written from this project's calls.
package com.acquire.intelligentforms.entities.systemword.impl.globalstorage;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.systemword.SystemWordAttribute;

/**
 * A system word whose answers come from an object a GlobalStorageRule put into the session's
 * global storage (the variables of its main session, so library sessions share it).
 */
public class GlobalStorageSystemWord extends SystemWordAttribute {
    public GlobalStorageSystemWord(String p_name, String p_description) {
        super(p_name, p_description);
    }

    /** The object stored under the key, or null when none of that class is stored. */
    protected Object getFromGlobalStorage(FormSession p_formSession, String p_key, Class<?> p_class) {
        Object value = p_formSession.getMainSession().getVariable(p_key);
        return p_class.isInstance(value) ? value : null;
    }
}
