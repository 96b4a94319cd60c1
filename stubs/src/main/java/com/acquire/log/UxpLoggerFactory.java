/* Plain stand-in for the platform class UxpLoggerFactory, written from this project's calls. */
package com.acquire.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UxpLoggerFactory
{
	public static Logger getLogger(Class<?> p_class)
	{
		return LoggerFactory.getLogger(p_class);
	}
}
