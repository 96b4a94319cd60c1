package com.fendenor.connect.servlet;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpSession;

/**
 *
 * Manages a temp directory for each session, typically for storage
 * of uploaded files.
 *
 **/
public class TmpDirectoryManager
{ private static Logger logger = LoggerFactory.getLogger(
        TmpDirectoryManager.class);
	
	static final String
		myName = TmpDirectoryManager.class.getName(),
		myVersion = "V2.1";
	
	private static final String
		INIT_PARAM_SESSION_TEMP_DIR_ROOT = "SESSION_TEMP_DIR_ROOT",

		SYSPROP_TEMP_DIR = "java.io.tmpdir";

	private static final String
		SYSTEM_TEMPORARY_DIRECTORY = System.getProperty(SYSPROP_TEMP_DIR);
	
	private static final String
		DEFAULT_SESSION_TEMP_DIR_ROOT = new File(SYSTEM_TEMPORARY_DIRECTORY, "sessions").getPath();
	
	
	/* ----------------------------------------------------------------
	|| Static methods - initialization
	---------------------------------------------------------------- */
	
	/**
	 *
	 * Initializes the TmpDirectoryManager using the init parameters
	 * from Servlet Config object p_servletConfig.
	 *
	 * Call this method near the beginning of the client's
	 * {@link javax.servlet.Servlet#init(ServletConfig) init}
	 * method, before using the TmpDirectoryManager to obtain
	 * the session temporary files directory.
	 *
	 * @param p_servletConfig the ServletConfig object passed
	 *        to the client's
	 *        {@link javax.servlet.Servlet#init(ServletConfig)}
	 *        method, from  which the TmpDirectoryManager will
	 *        obtain the String init parameter for the session temp dir path
	 *        (key: {@link #INIT_PARAM_SESSION_TEMP_DIR_ROOT}).
	 *        If the init param is not found,
	 *        {@link #DEFAULT_SESSION_TEMP_DIR_ROOT} is assumed.
	 *
	 */
	
	static
	synchronized
	void init(ServletConfig p_servletConfig)
	throws UnavailableException
	{
		init(p_servletConfig, null, null);
	}
	
	/**
	 *For internal use by
	 {@link com.fendenor.connect.servlet.ServletControllerHooks},
	 *at <code>init()</code> time
	 *
	 * @param p_servletConfig the ServletConfig object passed
	 *        to the client's
	 *        {@link javax.servlet.http.HttpServlet#init(ServletConfig)}
	 *        method
	 * @param p_formContext the client's implicit or explicit
	 *        FormContext object (may be null).
	 *        Used to obtain the debug level
	 * @param p_sessionAttrNameFormSession the name of the session
	 *        attribute holding the FormSession
	 *
	 * @see com.fendenor.connect.servlet.ServletControllerHooks
	 */
	
	static
	synchronized
	void init(ServletConfig p_servletConfig, FormContext p_formContext,
		String p_sessionAttrNameFormSession)
	throws UnavailableException
	{
		m_sessionAttrNameFormSession = p_sessionAttrNameFormSession;
		
		int
			debugLevel = 0;
		
		if (p_formContext != null)
		{
			debugLevel =
				(p_formContext.getRunTimeParameters()
				.getDebugLevel());
		}
		
		try
		{
			String
				sessionTempDirRootParam =
				p_servletConfig.getInitParameter(
				INIT_PARAM_SESSION_TEMP_DIR_ROOT);

			logger.debug(myName +
				".init()" + "\n- init param: " +
				INIT_PARAM_SESSION_TEMP_DIR_ROOT + "=" +
				sessionTempDirRootParam);
			
			/* a leading "java.io.tmpdir" in the init param is
			   replaced by the system temp directory
			*/
			String
				sessionTempRootDirPath = DEFAULT_SESSION_TEMP_DIR_ROOT;
			
			if (sessionTempDirRootParam != null)
			{
				if (sessionTempDirRootParam.startsWith(SYSPROP_TEMP_DIR))
				{
					sessionTempRootDirPath = (SYSTEM_TEMPORARY_DIRECTORY +
						sessionTempDirRootParam.substring(
						SYSPROP_TEMP_DIR.length()));
				}
				else
				{
					sessionTempRootDirPath = sessionTempDirRootParam;
				}
			}

			m_sessionTempDirRoot = new File(sessionTempRootDirPath);
			
			try
			{
				m_sessionTempDirRoot =
					m_sessionTempDirRoot.getCanonicalFile();
			}
			catch (IOException e)
			{
				
			}
			
			if (!sessionTempRootDirPath.equals(sessionTempDirRootParam))
			{
				logger.debug(myName + ".init() assuming session temp dir" +
					" root: " + m_sessionTempDirRoot.getPath());
			}
			
			if (!m_sessionTempDirRoot.exists())
			{
			}
			
			else if (m_sessionTempDirRoot.isDirectory())
			{
				if (debugLevel >= 4)
				{
					logger.debug("- cleaning up old session temp dir root");
					
				}
				
				recursiveDelete(m_sessionTempDirRoot, "  - ", 0);
			}
			else
			{
				throw new UnavailableException("path: " +
					m_sessionTempDirRoot.getPath() +
					" refers to a file, not a directory !");
			}
			
			if (!m_sessionTempDirRoot.mkdirs())
			{
				throw new UnavailableException("error creating session" +
					" temp dir root: " + m_sessionTempDirRoot.getPath());
			}
			else
			{
				if (debugLevel >= 4)
				{
					logger.debug("- created session temp dir root: " +
						m_sessionTempDirRoot.getPath());
				}
			}
			
		}
		catch (UnavailableException ue)
		{
			logger.error("Unable to create temp dir root: " +
				ue.getMessage());
			throw ue;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			throw new UnavailableException(e.toString());
		}
	}
	
	/**
	 * Generates the path to the temp directory for the specified client session
	 *
	 * @param p_session the client's session
	 */
	public
	static
	String
	genSessionTempDirPathFor(HttpSession p_session)
	{
		return (p_session == null ? null
			: m_sessionTempDirRoot.getPath() + File.separator +
			p_session.getId());
	}
	
	/**
	 *
	 * Obtains appropriate debug level by casting the
	 * session attribute named by m_sessionAttrNameFormSession
	 * as a {@link com.acquire.intelligentforms.FormSession},
	 * and using the {@link com.acquire.intelligentforms.FormContext}
	 * referenced in that FormSession.
	 *
	 */
	
	private static
	int
	getDebugLevel(HttpSession p_session)
	{
		int
			level = 0;
		
		if (p_session != null &&
			m_sessionAttrNameFormSession != null)
		{
			FormSession
				formSession = (FormSession)
				p_session.getAttribute(m_sessionAttrNameFormSession);
			
			if (formSession != null)
			{
				level = (formSession.getFormContext()
					.getRunTimeParameters().getDebugLevel());
			}
		}
		
		return level;
	}
	
	/*
	|| instance fields
	*/
	
	private
	File
		m_sessionTempDir;
	
	private
	HttpSession
		m_session;
	
	/*
	|| static fields
	*/
	
	private static
	File
		m_sessionTempDirRoot;
	
	private static
	String
		m_sessionAttrNameFormSession;
	
	/* ---------------------------------------------------------------- */
	
	/**
	 *
	 * Creates the unique temporary files directory for a specified
	 * client session.
	 *
	 */
	
	protected
	TmpDirectoryManager(HttpSession p_session)
	{
		if (p_session == null)
		{
			throw new IllegalArgumentException("p_session == null !");
		}
		
		m_session = p_session;
		
		m_sessionTempDir = new File(genSessionTempDirPathFor(p_session));
		String
			msg = "";
		if (m_sessionTempDir.exists())
		{
			msg = m_sessionTempDir.getPath() + " already exists !";
		}
		else
		{
			if (m_sessionTempDir.mkdirs())
			{
				msg = "created session temp dir: " + m_sessionTempDir.getPath();
			}
			else
			{
				logger.error(myName + "(): error creating session" +
					" temp dir: " + m_sessionTempDir.getPath());
			}
		}
		
		int
			debugLevel = getDebugLevel(p_session);
		
		if (debugLevel >= 2)
		{
			logger.info(myName + "(): " + msg);
		}
	}
	
	/**
	 *
	 * Tidies the unique temporary files/directory for the respective
	 * client session, by deleting all the files recursively.
	 *
	 */
	
	protected
	void tidyTmpDirectory()
	{
		int
			debugLevel = getDebugLevel(m_session);
		
		if (debugLevel >= 2)
		{
			logger.debug(myName +
				".tidyTmpDirectory()");
		}
		
		recursiveDelete(m_sessionTempDir, "- ", debugLevel);
	}
	
	
	private static
	void recursiveDelete(File p_fileOrDirectory, String p_msgPrefix,
		int debugLevel)
	{
		
		if (p_fileOrDirectory.isFile())
		{
			String
				msgPrefix = (
				p_msgPrefix + (p_fileOrDirectory.delete() ?
				"deleted" : "error deleting"));

			if (debugLevel >= 2)
			{
				logger.info(msgPrefix + " file: " + p_fileOrDirectory.getPath());
			}
		}
		else if (p_fileOrDirectory.isDirectory())
		{
			File[]
				dirContents = p_fileOrDirectory.listFiles(
				);
			int
				numEntries = (dirContents == null ? 0
				: dirContents.length);

			for (int i = 0; i < numEntries; ++i)
			{
				recursiveDelete(dirContents[i], p_msgPrefix, debugLevel);
			}

			String
				msgPrefix = (
				p_msgPrefix + (p_fileOrDirectory.delete() ?
				"deleted" : "error deleting"));

			if (debugLevel >= 2)
			{
				logger.info(msgPrefix + " directory: " + p_fileOrDirectory.getPath());
			}

		}
		else
		{
			if (debugLevel >= 2)
			{
				logger.info(p_msgPrefix + "directory: " + p_fileOrDirectory.getPath() +
					" not found.");
			}
		}
	}
}
