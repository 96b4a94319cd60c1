/*
 * Loads clickstream settings from a properties file inside the web application and serves them
 * through IInitConfig. The constructor takes the file path from a context init parameter, falling
 * back to the fixed WEB-INF path when that parameter is empty. It loads the file once, and later
 * lookups read only the loaded properties.
 */
package com.fendenor.connect.clickstream.config;

import com.acquire.log.UxpLoggerFactory;
import com.acquire.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.slf4j.Logger;

/**
 * Properties file configuration.
 *
 */
public class PropertiesConfig extends Properties implements IInitConfig
{
    // class variables
    private static final Logger LOG = UxpLoggerFactory.getLogger(PropertiesConfig.class);

    private static final String DEFAULT_CONFIG_FILE = "/WEB-INF/uxp-clickstream.properties";
    private static final String CLICKSTREAM_CONFIG_FILE_PARAM = "CLICKSTREAM_CONFIG_FILE";

    /**
     * Constructor.
     *
     * @param p_servletContext  the servlet context
     */
    public PropertiesConfig(ServletContext p_servletContext)
    {
        String fileName = StringUtils.defaultIfEmpty(p_servletContext.getInitParameter(CLICKSTREAM_CONFIG_FILE_PARAM),
                DEFAULT_CONFIG_FILE);

        try (InputStream input = p_servletContext.getResourceAsStream(fileName))
        {
            // A missing resource is not an error: the object stays empty, so every lookup returns
            // null.
            if (input != null)
            {
                load(input);
            }
        }
        catch (IOException e)
        {
            // On a read failure the error is logged and keeps whatever was loaded before it.
            LOG.error("Clickstream: ERROR invalid properties file.");
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public String getInitParameter(String p_paramName)
    {
        return getProperty(p_paramName);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Enumeration<String> getInitParameters()
    {
        // Properties keys are typed as Object, so the enumeration is cast through the raw type.
        return (Enumeration<String>)(Enumeration)keys();
    }
}
