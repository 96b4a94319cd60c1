/* Plain stand-in for the platform class CustomDefaultThreadFactory, written from this project's calls. */
package com.acquire.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads named with the given prefix and a running number. */
public class CustomDefaultThreadFactory implements ThreadFactory
{
	private final String m_prefix;
	private final AtomicInteger m_count = new AtomicInteger();

	public CustomDefaultThreadFactory(String p_prefix)
	{
		m_prefix = p_prefix;
	}

	@Override
	public Thread newThread(Runnable p_runnable)
	{
		Thread thread = new Thread(p_runnable, m_prefix + "-" + m_count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
