// Plain stand-in for the platform class IDataGroupProcessor, written from this project's calls.
package com.acquire.intelligentforms.data;

import com.acquire.intelligentforms.FormSession;

/** Called back by DataUtility.iterateOverAllInstancesDataGroup once per instance ("G[2]"). */
public interface IDataGroupProcessor {
    boolean processDataGroupInstance(FormSession p_formSession, String p_fullName, Object[] p_paramValues) throws Exception;
}
