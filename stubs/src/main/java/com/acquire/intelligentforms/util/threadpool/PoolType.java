/* Plain stand-in for the platform class PoolType, written from this project's calls. */
package com.acquire.intelligentforms.util.threadpool;

import com.acquire.intelligentforms.FormSession;

/**
 * Where a thread pool lives, from the &lt;P&gt;_THREAD_POOL_CONNECTIONS parameter: NO_POOL (empty or
 * false: a new pool for each run, closed after it), SESSION (true or ON_SESSION: kept in the main
 * session) or CONTEXT (ON_CONTEXT: kept in the form context, shared by its sessions). The threads of
 * a kept pool are reused, so they carry the stand-in's thread locals in and tidy them after.
 */
public enum PoolType
{
	NO_POOL,
	SESSION,
	CONTEXT;

	public static PoolType fromParameter(String p_value)
	{
		String value = (p_value == null) ? "" : p_value.trim().toUpperCase();
		if ("TRUE".equals(value) || "Y".equals(value) || "ON_SESSION".equals(value))
		{
			return SESSION;
		}
		return "ON_CONTEXT".equals(value) ? CONTEXT : NO_POOL;
	}

	public boolean processThreadLocals()
	{
		return this != NO_POOL;
	}

	public void storePool(FormSession p_formSession, String p_name, Object p_pool)
	{
		if (this == SESSION)
		{
			p_formSession.getMainSession().setNonSerializableVariable(p_name, p_pool);
		}
		else if (this == CONTEXT)
		{
			p_formSession.getMainSession().getFormContext().setInternalClosureVariable(p_name, p_pool);
		}
	}

	public Object getExistingPool(FormSession p_formSession, String p_name)
	{
		if (this == SESSION)
		{
			return p_formSession.getMainSession().getVariable(p_name);
		}
		return (this == CONTEXT) ? p_formSession.getMainSession().getFormContext().getInternalClosureVariable(p_name) : null;
	}
}
