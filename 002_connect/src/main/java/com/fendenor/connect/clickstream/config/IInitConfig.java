package com.fendenor.connect.clickstream.config;

import java.util.Enumeration;

/**
 * Init configuration interface definition for obtaining init parameters.
 *
 */
public interface IInitConfig
{
    /**
     * Get specified init parameter.
     *
     * @param p_paramName   the parameter name
     * @return  the parameter value
     */
    String getInitParameter(String p_paramName);

    /**
     * Get all init parameters names.
     *
     * @return  the init parameter names
     */
    Enumeration<String> getInitParameters();
}
