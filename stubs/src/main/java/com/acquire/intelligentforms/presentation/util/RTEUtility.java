/* Plain stand-in for the platform class RTEUtility, written from this project's calls. */
package com.acquire.intelligentforms.presentation.util;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.presentation.RunTimeParameters;
import com.acquire.intelligentforms.presentation.ServletController;
import com.acquire.intelligentforms.serialiser.xmlserialiser.XmlSerialiser;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;

/** Sets up a web application's run-time environment: its main context. */
public class RTEUtility
{
	/** The context-param naming the main project file, relative to the project home. */
	public static final String
		PARAM_PROJECT_FILE = "PROJECT_FILE";

	/** The name of the controller whose main context serves the web application. */
	public static String getContextServletName(ServletContext p_servletContext)
	{
		return ServletController.CONTROLLER_NAME;
	}

	/**
	 * Makes the main context once per web application: the run-time parameters are the
	 * context-params, the project home is the application's folder, and the main project file is
	 * read from there; its global variables become the context's system variables.
	 */
	public static synchronized void initRTE(String p_servletName, ServletContext p_servletContext, Object p_options)
	throws ServletException
	{
		String contextID = ServerUtility.getContextID(p_servletName);
		if (getMainContext(contextID, p_servletContext) != null)
		{
			return;
		}
		Map<String, String> parameters = new HashMap<String, String>();
		for (String name : Collections.list(p_servletContext.getInitParameterNames()))
		{
			parameters.put(name, p_servletContext.getInitParameter(name));
		}
		RunTimeParameters runTimeParameters = new RunTimeParameters(p_servletContext.getRealPath("/"), parameters);
		FormContext context = new FormContext();
		context.setRunTimeParameters(runTimeParameters);
		String projectFile = runTimeParameters.getParameter(PARAM_PROJECT_FILE);
		if (projectFile != null)
		{
			try
			{
				new XmlSerialiser().readProject(context,
					new File(runTimeParameters.getProjectHome(), projectFile).getPath(), null, null, false);
				context.setupGlobalVariables();
			}
			catch (Exception e)
			{
				throw new UnavailableException("Cannot read the main project " + projectFile + ": " + e);
			}
		}
		FormContext.setRuntime(true);
		p_servletContext.setAttribute(contextID, context);
	}

	public static FormContext getMainContext(String p_contextID, ServletContext p_servletContext)
	{
		return (FormContext)p_servletContext.getAttribute(p_contextID);
	}
}
