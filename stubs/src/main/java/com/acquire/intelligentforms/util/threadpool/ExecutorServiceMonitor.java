/* Plain stand-in for the platform class ExecutorServiceMonitor, written from this project's calls. */
package com.acquire.intelligentforms.util.threadpool;

import com.acquire.log.UxpLoggerFactory;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/** Counts the tasks an executor is given, starts and finishes, and logs them for the owner's class. */
public class ExecutorServiceMonitor
{
	private final ThreadPoolExecutor m_executor;
	private final Logger m_log;
	private final AtomicInteger m_submitted = new AtomicInteger();
	private final AtomicInteger m_running = new AtomicInteger();
	private final AtomicInteger m_finished = new AtomicInteger();

	public ExecutorServiceMonitor(ThreadPoolExecutor p_executor, Class<?> p_owner)
	{
		m_executor = p_executor;
		m_log = UxpLoggerFactory.getLogger(p_owner);
	}

	public void execute(Runnable p_task)
	{
		m_submitted.incrementAndGet();
		log("submitted");
	}

	public void beforeExecute(Runnable p_task)
	{
		m_running.incrementAndGet();
		log("started");
	}

	public void afterExecute(Runnable p_task)
	{
		m_running.decrementAndGet();
		m_finished.incrementAndGet();
		log("finished");
	}

	public void close()
	{
		log("pool closed");
	}

	private void log(String p_event)
	{
		m_log.info("Task {}: {} submitted, {} running, {} finished, {} threads in the pool", p_event, m_submitted.get(), m_running.get(), m_finished.get(), m_executor.getPoolSize());
	}
}
