/*
 * Keeps one clickstream setup per web application, keyed by servlet context path in a static map.
 * Building an instance creates a ClickstreamConfig, which loads the serialiser, then loads and
 * initialises the class named by LOGGING_CLASS; a failure in either makes construction throw.
 * destroy shuts down the logger and removes the entry, so the next lookup builds afresh.
 */
package com.fendenor.connect.clickstream;

import com.acquire.exception.UxpRuntimeException;
import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.config.IInitConfig;
import com.fendenor.connect.clickstream.logger.IClickstreamLogger;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

public class ClickstreamInstance {
	private static final Logger LOG = UxpLoggerFactory
			.getLogger(ClickstreamInstance.class);

	private static Map<String, ClickstreamInstance> s_clickStreamByContextMap = new HashMap<>();

	private static final String INIT_PARAM_LOGGING_CLASS = "LOGGING_CLASS";

	// attributes
	private final String m_contextName;

	private final ClickstreamConfig m_clickstreamConfig;
	/**
	 * Set only after its init returns true; construction throws otherwise.
	 */
	private final IClickstreamLogger m_clickstreamLog;

	// end - attributes

	/**
	 * Use to get a new or existing instance of the class. The instance will
	 * either be created for the supplied servlet context or retrieved from
	 * a map of instances keyed by the context path. Returns null if the
	 * instance could not be created.
	 */
	public static ClickstreamInstance getInstanceForContext(final ServletContext p_servletContext, final IInitConfig... p_configs) {
		final String contextPath = p_servletContext.getContextPath();
		// An existing entry is returned as is, so configs passed on later calls for the same
		// context path are ignored.
		ClickstreamInstance clickstreamInstance = s_clickStreamByContextMap.get(contextPath);
		if (clickstreamInstance == null) {
			try {
				clickstreamInstance = new ClickstreamInstance(contextPath, p_configs);
				s_clickStreamByContextMap.put(contextPath, clickstreamInstance);
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
			}
		}
		return clickstreamInstance;
	}

	// constructor
	private ClickstreamInstance(final String p_contextName,
			final IInitConfig... p_configs) {
		m_contextName = p_contextName;
		// config
		m_clickstreamConfig = new ClickstreamConfig(p_configs);

		// get the logging mechanism
		boolean loadedLog = false;

		final String loggingClass = ClickstreamConfig.getInitParameter(
				ClickstreamInstance.INIT_PARAM_LOGGING_CLASS, null, p_configs);
		if (StringUtils.isNullOrEmpty(loggingClass)) {
			throw new UxpRuntimeException(
					"[ClickstreamInstance] Mandatory parameter: "
							+ ClickstreamInstance.INIT_PARAM_LOGGING_CLASS
							+ " has not been supplied.");
		}

		Throwable error = null;
		String errorMsg = null;

		IClickstreamLogger clickstreamLog = ClickstreamConfig
				.getInstance(loggingClass);

		if (clickstreamLog == null) {
			throw new UxpRuntimeException(
					"[ClickstreamInstance] Unable to load logging class: "
							+ loggingClass);
		}

		// init sees the same config sources. Both a false result and a thrown error end in the
		// exception below, which carries the thrown error as its cause.
		try {
			loadedLog = clickstreamLog.init(p_configs);
		} catch (Throwable t) {
			error = t;
			errorMsg = t.getMessage();
		}

		if (loadedLog) {
			m_clickstreamLog = clickstreamLog;
		} else {
			// failed to load logging mechanism
			final StringBuilder logMsg = new StringBuilder();
			logMsg.append("[ClickstreamInstance] Unable to load logging class: ");
			logMsg.append(clickstreamLog.getClass().getCanonicalName());
			if (StringUtils.isNotEmpty(errorMsg)) {
				logMsg.append(", error: ").append(errorMsg);
			}

			throw new UxpRuntimeException(logMsg.toString(), error);
		}
	}

	// end - constructor

	// getters
	public ClickstreamConfig getClickstreamConfig() {
		return m_clickstreamConfig;
	}

	public IClickstreamLogger getClickstreamLog() {
		return m_clickstreamLog;
	}

	// destroy
	public void destroy() {
		if (m_clickstreamLog != null) {
			m_clickstreamLog.destroy();
		}

		// Removing the entry lets a later getInstanceForContext for this path build a new
		// instance.
		s_clickStreamByContextMap.remove(m_contextName);
	}

	// end - destroy
}
