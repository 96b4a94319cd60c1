/*
 * Adapts a servlet FilterConfig to IInitConfig, so filter init parameters are read the same way as
 * other configuration sources. Both lookups pass straight through to the wrapped filter config.
 */
package com.fendenor.connect.clickstream.config;

import java.util.Enumeration;

import javax.servlet.FilterConfig;

/**
 * Engine and servlet filter configuration.
 *
 */
public class FilterEngineConfig implements IInitConfig
{
    private final FilterConfig m_filterConfig;

    /**
     * Constructor.
     *
     * @param p_filterConfig    the servlet filter config
     */
    public FilterEngineConfig(FilterConfig p_filterConfig)
    {
        m_filterConfig = p_filterConfig;
    }

    @Override
    public String getInitParameter(String p_paramName)
    {
        return m_filterConfig.getInitParameter(p_paramName);
    }

    @Override
    public Enumeration<String> getInitParameters()
    {
        // Returns only this filter's parameter names, not those of the servlet context.
        return m_filterConfig.getInitParameterNames();
    }
}
