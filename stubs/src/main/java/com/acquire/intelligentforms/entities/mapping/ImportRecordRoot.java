// Plain stand-in for the platform class ImportRecordRoot, written from this project's calls.
package com.acquire.intelligentforms.entities.mapping;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.RootNode;

/** The root of a project's import records (one child per import, by its name). */
public class ImportRecordRoot extends RootNode
{
    public ImportRecordRoot(ContextObject p_context)
    {
        super(p_context);
    }

    /** The import record of that name, or null. */
    public GenericEntity getImportRecordWithName(String p_name)
    {
        return getChildWithName(p_name);
    }
}
