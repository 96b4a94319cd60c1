/*
 * Adapts the servlet context to IInitConfig, so context-wide init parameters are read through the
 * same interface as filter or file settings. Both methods delegate directly to the wrapped
 * context.
 */
package com.fendenor.connect.clickstream.config;

import java.util.Enumeration;

import javax.servlet.ServletContext;

/**
 * Servlet context configuration.
 *
 */
public class ServletContextConfig implements IInitConfig
{
    private final ServletContext m_servletContext;

    /**
     * Constructor.
     *
     * @param p_servletContext    the servlet context from servlet
     */
    public ServletContextConfig(ServletContext p_servletContext)
    {
        m_servletContext = p_servletContext;
    }

    @Override
    public String getInitParameter(String p_paramName)
    {
        return m_servletContext.getInitParameter(p_paramName);
    }

    @Override
    public Enumeration<String> getInitParameters()
    {
        return m_servletContext.getInitParameterNames();
    }
}
