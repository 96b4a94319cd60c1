/* Plain stand-in for the platform class ThreadPoolMonitor, written from this project's calls. */
package com.acquire.intelligentforms.util.threadpool;

import com.acquire.log.UxpLoggerStream;

import java.util.concurrent.ThreadPoolExecutor;

/** A daemon thread that writes a pool's figures to a stream every few milliseconds until interrupted. */
public class ThreadPoolMonitor implements Runnable
{
	private final ThreadPoolExecutor m_executor;
	private final int m_delay;
	private final UxpLoggerStream m_stream;

	private ThreadPoolMonitor(ThreadPoolExecutor p_executor, int p_delay, UxpLoggerStream p_stream)
	{
		m_executor = p_executor;
		m_delay = p_delay;
		m_stream = p_stream;
	}

	public static Thread startMonitorThread(ThreadPoolExecutor p_executor, int p_delay, UxpLoggerStream p_stream, String p_threadName)
	{
		Thread thread = new Thread(new ThreadPoolMonitor(p_executor, p_delay, p_stream), p_threadName);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Override
	public void run()
	{
		try
		{
			while (!Thread.currentThread().isInterrupted() && !m_executor.isTerminated())
			{
				m_stream.println("Pool: " + m_executor.getPoolSize() + " threads, " + m_executor.getActiveCount() + " active, "
					+ m_executor.getQueue().size() + " queued, " + m_executor.getCompletedTaskCount() + " completed");
				Thread.sleep(m_delay);
			}
		}
		catch (InterruptedException e)
		{
			// interrupted: the run is over
		}
	}
}
