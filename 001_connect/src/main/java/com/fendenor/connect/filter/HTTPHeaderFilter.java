package com.fendenor.connect.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is a filter to add HTTP headers to the HTTP response
 * 
 * The filter accepts any response header key-value pair from the filter init params.
 * 
 */
public class HTTPHeaderFilter implements Filter
{
    /**
     * The logger instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HTTPHeaderFilter.class);

    /**
     * Keeps the header parameters from the filter init params. The structure of the list
     * is &lt;header_name, header_value&gt;.
     */
    private Map<String, String> headers;

    /**
     * This method is empty.
     */
    @Override
    public void destroy()
    {
    }

    /**
     * This method will add a new HTTP header field and value (key-value) pair for each init param. These
     * key-value pairs are known at initialization time.
     * 
     * @param p_ServletRequest
     * @param p_ServletResponse
     * @param p_FilterChain
     * 
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest p_ServletRequest, ServletResponse p_ServletResponse,
            FilterChain p_FilterChain) throws IOException, ServletException
    {
        // Only GET and POST reach the chain. The method names are compared case-sensitively, so
        // "get" is rejected as well.
        LOGGER.debug("Entering the HTTPHeaderFilter");

        // These casts assume an HTTP container; a non-HTTP request or response would throw
        // ClassCastException here.
        HttpServletRequest l_httpReq = (HttpServletRequest) p_ServletRequest;
        HttpServletResponse l_httpResponse = (HttpServletResponse) p_ServletResponse;
        
        //sends a 405 error if request type is not GET or POST
        if (!l_httpReq.getMethod().equals("POST")  && !l_httpReq.getMethod().equals("GET")) {
        	// Allow is set before sendError so the 405 response lists the permitted methods.
        	// Returning here skips both the configured headers and the rest of the chain.
        	l_httpResponse.setHeader("Allow","GET,POST");
            l_httpResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        else{

        	// Every configured header is set on each accepted request before the chain runs, so
        	// later filters or the servlet can still replace a value. setHeader overwrites any
        	// earlier header of the same name rather than adding a second one.
        	for (String l_paramName : headers.keySet())
        	{
        		/* Get the name and value of the init parameter. */
        		
        		String l_paramValue = headers.get(l_paramName);
        		
        		/* Add a new header field with the name and value to the HTTP response. */
        		l_httpResponse.setHeader(l_paramName, l_paramValue);
        		
        		// The guard avoids building the concatenated message when debug logging is off.
        		if (LOGGER.isDebugEnabled()) {
        			LOGGER.debug("Set response header field [" + l_paramName + "] to [" + l_paramValue
        					+ "].");
        		}
        	}   

        	/* Next filter in chain. */
        	p_FilterChain.doFilter(p_ServletRequest, p_ServletResponse);      	
        }      
    }

    /**
     * This method parses the filter init params. The init params will be added to the headers
     * field/list. Params with a null value are skipped.
     * 
     * @param p_FilterConfig
     * 
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig p_FilterConfig) throws ServletException
    {
        /* Create the header list data structure. */
        headers = new HashMap<String, String>();
                        
        Enumeration<String> l_paramNames = p_FilterConfig.getInitParameterNames();
        while (l_paramNames.hasMoreElements())
        {
            /* Get the name and value of the init parameter. */
            String l_paramName = l_paramNames.nextElement();
            String l_paramValue = p_FilterConfig.getInitParameter(l_paramName);

            // Entries with a null value are skipped so that doFilter never passes a null to
            // setHeader. An empty string is kept and sent as an empty header.
            if (l_paramValue == null)
            {
                LOGGER.debug("Invalid configured header [" + l_paramName + "] with a null value.");
                continue;
            }

            headers.put(l_paramName, l_paramValue);

            LOGGER.debug("Read configured header [" + l_paramName + "] with value ["
                    + l_paramValue + "].");
        }  
    }
}
