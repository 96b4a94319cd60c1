/* Plain stand-in for the platform class UxpLoggerStream, written from this project's calls. */
package com.acquire.log;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/** Lines written to it go to a logger at a given level. */
public class UxpLoggerStream
{
	private final Logger m_logger;
	private final Level m_level;

	private UxpLoggerStream(Logger p_logger, Level p_level)
	{
		m_logger = p_logger;
		m_level = p_level;
	}

	public static UxpLoggerStream getInstance(Logger p_logger, Level p_level)
	{
		return new UxpLoggerStream(p_logger, p_level);
	}

	public void println(String p_line)
	{
		switch (m_level)
		{
			case ERROR: m_logger.error(p_line); break;
			case WARN: m_logger.warn(p_line); break;
			case INFO: m_logger.info(p_line); break;
			case DEBUG: m_logger.debug(p_line); break;
			default: m_logger.trace(p_line); break;
		}
	}
}
