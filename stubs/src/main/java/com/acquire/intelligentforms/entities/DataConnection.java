/* Plain stand-in for the platform class DataConnection, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.FormContext;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.LoggerFactory;

/** A connection of an integration to its source; a pooled one goes back to its pool when its lease expires. */
public abstract class DataConnection implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Whether integrations also write their traffic to the integration log. */
	public static boolean DEBUG_INTEGRATION = false;

	private transient DataConnectionPoolManager m_pool;

	public void outputToIntegrationLogger(Class<?> p_class, String p_message)
	{
		LoggerFactory.getLogger(p_class).info(p_message);
	}

	/** Ends the use of this connection: a pooled connection becomes free for the next caller. */
	public void expireLease()
	{
		if (m_pool != null)
		{
			m_pool.release(this);
		}
	}

	/** Keeps the connections of one source; hands out a free one or makes a new one. */
	public abstract static class DataConnectionPoolManager
	{
		private final DataSource m_source;
		private final MappingSet m_mappingSet;
		private final boolean m_usedAcrossSessions;
		private final Deque<DataConnection> m_free = new ArrayDeque<DataConnection>();

		public DataConnectionPoolManager(FormContext p_context, DataSource p_source, MappingSet p_mappingSet, boolean p_usedAcrossSessions)
		{
			m_source = p_source;
			m_mappingSet = p_mappingSet;
			m_usedAcrossSessions = p_usedAcrossSessions;
		}

		public abstract String getManagerTypeName();

		public abstract DataConnection createNewConnectionForPool(DataSource p_source, MappingSet p_mappingSet, boolean p_usedAcrossSessions)
			throws Exception;

		public synchronized DataConnection getConnectionFromPool() throws Exception
		{
			DataConnection connection = m_free.poll();
			if (connection == null)
			{
				connection = createNewConnectionForPool(m_source, m_mappingSet, m_usedAcrossSessions);
				connection.m_pool = this;
			}
			return connection;
		}

		synchronized void release(DataConnection p_connection)
		{
			if (!m_free.contains(p_connection))
			{
				m_free.push(p_connection);
			}
		}
	}
}
