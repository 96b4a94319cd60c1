/* Plain stand-in for the platform class ThreadPoolSettings, written from this project's calls. */
package com.acquire.intelligentforms.util.threadpool;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.presentation.RunTimeParameters;
import com.acquire.util.ConvertUtility;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The settings of a thread pool, read from the run-time parameters that start with the given
 * prefix: &lt;P&gt;_THREAD_POOL_CONNECTIONS (the pool type), _CORE_SIZE (10), _MAX_SIZE (50),
 * _QUEUE_SIZE (0: unbounded), _KEEP_ALIVE (300000), _TIMEUNIT (MILLISECONDS), _MONITOR (false) and
 * &lt;P&gt;_ALLOW_CORE_THREAD_TIMEOUT (false).
 */
public class ThreadPoolSettings
{
	private final PoolType m_poolType;
	private final int m_coreSize;
	private final int m_maxSize;
	private final int m_queueSize;
	private final long m_keepAlive;
	private final TimeUnit m_timeUnit;
	private final boolean m_allowCoreThreadTimeOut;
	private final boolean m_monitor;

	public ThreadPoolSettings(ContextObject p_context, String p_prefix)
	{
		RunTimeParameters params = p_context.getRunTimeParameters();
		String pool = p_prefix + "_THREAD_POOL_";
		m_poolType = PoolType.fromParameter(params.getParameter(pool + "CONNECTIONS"));
		m_coreSize = ConvertUtility.convertToInt(params.getParameter(pool + "CORE_SIZE"), 10);
		m_maxSize = Math.max(m_coreSize, ConvertUtility.convertToInt(params.getParameter(pool + "MAX_SIZE"), 50));
		m_queueSize = ConvertUtility.convertToInt(params.getParameter(pool + "QUEUE_SIZE"), 0);
		m_keepAlive = ConvertUtility.convertToLong(params.getParameter(pool + "KEEP_ALIVE"), 300000L);
		String timeUnit = params.getParameter(pool + "TIMEUNIT");
		m_timeUnit = (timeUnit == null || timeUnit.trim().isEmpty()) ? TimeUnit.MILLISECONDS : TimeUnit.valueOf(timeUnit.trim().toUpperCase());
		m_allowCoreThreadTimeOut = ConvertUtility.convertToBoolean(params.getParameter(p_prefix + "_ALLOW_CORE_THREAD_TIMEOUT"), false);
		m_monitor = ConvertUtility.convertToBoolean(params.getParameter(pool + "MONITOR"), false);
	}

	public PoolType getPoolType()
	{
		return m_poolType;
	}

	public int getPoolCoreSize()
	{
		return m_coreSize;
	}

	public int getPoolMaxSize()
	{
		return m_maxSize;
	}

	public long getPoolKeepAlive()
	{
		return m_keepAlive;
	}

	public TimeUnit getPoolTimeUnit()
	{
		return m_timeUnit;
	}

	/** A new queue for each pool: bounded when a queue size is given, else unbounded. */
	public BlockingQueue<Runnable> getPoolWorkQueue()
	{
		return m_queueSize > 0 ? new ArrayBlockingQueue<Runnable>(m_queueSize) : new LinkedBlockingQueue<Runnable>();
	}

	/** A task that finds the pool and its queue full is refused with an exception. */
	public RejectedExecutionHandler getRejectionHandler()
	{
		return new ThreadPoolExecutor.AbortPolicy();
	}

	public boolean allowCoreThreadTimeOut()
	{
		return m_allowCoreThreadTimeOut;
	}

	public boolean monitorPool()
	{
		return m_monitor;
	}

	private Object[] values()
	{
		return new Object[] { m_poolType, m_coreSize, m_maxSize, m_queueSize, m_keepAlive, m_timeUnit, m_allowCoreThreadTimeOut, m_monitor };
	}

	@Override
	public boolean equals(Object p_other)
	{
		return (p_other instanceof ThreadPoolSettings) && Arrays.equals(values(), ((ThreadPoolSettings) p_other).values());
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(values());
	}
}
