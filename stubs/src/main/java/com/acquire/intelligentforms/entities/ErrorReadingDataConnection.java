/* Plain stand-in for the platform class ErrorReadingDataConnection, written from this project's calls. */
package com.acquire.intelligentforms.entities;

import com.acquire.intelligentforms.data.util.IReadDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A data connection whose read handler collects the errors a response carries. */
public abstract class ErrorReadingDataConnection extends DataConnection
{
	private static final long serialVersionUID = 1L;

	public ErrorReadingDataConnection()
	{
	}

	/**
	 * Read handler that reads every group; while m_isErrorGroup is set (a subclass decides when) the
	 * values read are kept by element name in m_errorDetails, and a subclass adds the errors it builds
	 * from them to m_errors.
	 */
	public static class ReadDataErrorHandler implements IReadDataHandler
	{
		protected boolean m_isErrorGroup = false;
		protected Map<String, Object> m_errorDetails = new HashMap<String, Object>();
		@SuppressWarnings("rawtypes")
		protected List m_errors = new ArrayList();
		private Map<String, Integer> m_groupToLastInstance;
		protected boolean m_processMetadata;

		public void setGroupToLastInstanceMap(Map<String, Integer> p_groupToLastInstanceLookup)
		{
			m_groupToLastInstance = p_groupToLastInstanceLookup;
		}

		public void setProcessMetadata(boolean p_processMetadata)
		{
			m_processMetadata = p_processMetadata;
		}

		public boolean canReadGroup(String p_groupName)
		{
			return true;
		}

		public void notifyEndGroup(String p_groupName)
		{
		}

		public String getElementName(String p_name)
		{
			return p_name;
		}

		public void notifySetValue(String p_elemName, String p_value)
		{
			if (m_isErrorGroup)
			{
				m_errorDetails.put(p_elemName, p_value);
			}
		}

		public void setLastInstanceForGroup(String p_dataGroupPath, int p_lastInstance)
		{
			if (m_groupToLastInstance != null)
			{
				m_groupToLastInstance.put(p_dataGroupPath, p_lastInstance);
			}
		}

		/** The errors collected, or null when there were none. */
		@SuppressWarnings("rawtypes")
		public List getErrors()
		{
			return m_errors.isEmpty() ? null : m_errors;
		}
	}
}
