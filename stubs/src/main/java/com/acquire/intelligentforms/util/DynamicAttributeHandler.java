/* Plain stand-in for the platform class DynamicAttributeHandler, written from this project's calls. */
package com.acquire.intelligentforms.util;

/**
 * Per-thread state for resolving dynamic attribute values on a thread other than the request's:
 * the object (session or worker) to resolve against, and whether dynamic handling is on.
 */
public class DynamicAttributeHandler
{
	private static final ThreadLocal<Object> s_initialHandler = new ThreadLocal<Object>();
	private static final ThreadLocal<Boolean> s_enabled = new ThreadLocal<Boolean>();

	public static void setInitialHandlerWithinThread(Object p_handler)
	{
		s_initialHandler.set(p_handler);
	}

	public static void removeInitialHandlerWithinThread()
	{
		s_initialHandler.remove();
		s_enabled.remove();
	}

	public static void enableDynamicHandlingWithinThread(boolean p_enabled)
	{
		s_enabled.set(p_enabled);
	}

	/** The state of the calling thread, for ThreadPoolUtility. */
	public static Object[] getThreadState()
	{
		return new Object[] { s_initialHandler.get(), s_enabled.get() };
	}

	public static void setThreadState(Object[] p_state)
	{
		if (p_state == null)
		{
			removeInitialHandlerWithinThread();
		}
		else
		{
			s_initialHandler.set(p_state[0]);
			s_enabled.set((Boolean) p_state[1]);
		}
	}
}
