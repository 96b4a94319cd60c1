/* Plain stand-in for the platform class ThreadPoolUtility, written from this project's calls. */
package com.acquire.intelligentforms.util.threadpool;

import com.acquire.intelligentforms.util.DynamicAttributeHandler;

/**
 * Carries the stand-in's per-thread state (the dynamic attribute handler) from a submitting
 * thread into a pooled worker, and clears it from the worker when its task ends.
 */
public class ThreadPoolUtility
{
	public static Object extractThreadLocalsFromCurrentThread()
	{
		return DynamicAttributeHandler.getThreadState();
	}

	public static void copyThreadLocalsToCurrentThread(Object p_threadLocals)
	{
		DynamicAttributeHandler.setThreadState((Object[]) p_threadLocals);
	}

	public static void tidyCurrentThreadForPool()
	{
		DynamicAttributeHandler.setThreadState(null);
	}
}
