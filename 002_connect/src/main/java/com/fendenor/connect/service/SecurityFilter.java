package com.fendenor.connect.service;

import com.acquire.log.UxpLoggerFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

/**
 * A security filter provided as part of the servlet package in order to allow the enforcement of additional HTTP
 * security headers to the application.
 * <p>
 * The filter is configured as follows in the web.xml of the servlet:<br>
 * &lt;filter&gt;<br>
 * &nbsp;&nbsp;&lt;filter-name&gt;Security&lt;/filter-name&gt;<br>
 * &nbsp;&nbsp;&lt;filter-class&gt;com.fendenor.connect.service.SecurityFilter&lt;/filter-class&gt;<br>
 * &nbsp;&nbsp;&lt;init-param&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;description&gt;HTTP headers to be enforced&lt;/description&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt;HTTP.RESPONSE.HEADERS&lt;/param-name&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-value&gt;X-XSS-Protection^0&amp;0amp;1|X-Content-Type-Options^nosniff&lt;/param-value&gt;<br>
 * &nbsp;&nbsp;&lt;/init-param&gt;<br>
 * &lt;/filter&gt;<br>
 * <br>
 * &lt;filter-mapping&gt;<br>
 * &nbsp;&nbsp;&lt;filter-name&gt;Security&lt;/filter-name&gt;<br>
 * &nbsp;&nbsp;&lt;url-pattern&gt;/*&lt;/url-pattern&gt;<br>
 * &lt;/filter-mapping&gt;<br>
 * <p>
 * In the example above the 'HTTP.RESPONSE.HEADERS' property specifies the HTTP Response headers and associated values
 * to be sent to the client with every response. Header name and value are separated by '^'. '&amp;' is used in place
 * of the standard '&' as in many occasions & is not accepted by the application server when building the web.xml.
 * '|' is used to separate one header from another.
 * <p>
 * Secondly, in additional for standard HTTP operations (GET, POST, PUT, DELETE etc .. besides the less common ones)
 * other operations can be filtered out and rejected by this layer.<br>
 * The current code allows to specify either rejection code or rejection page in line, if an invalid operation is
 * attempted.<br>
 * The configuration above is modified as follows:<br>
 * <br>
 * &lt;filter&gt;<br>
 * &nbsp;&nbsp;&lt;filter-name&gt;Security&lt;/filter-name&gt;<br>
 * &nbsp;&nbsp;&lt;filter-class&gt;com.fendenor.connect.service.SecurityFilter&lt;/filter-class&gt;<br>
 * &nbsp;&nbsp;&lt;init-param&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;description&gt;HTTP headers to be enforced&lt;/description&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt;HTTP.RESPONSE.HEADERS&lt;/param-name&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-value&gt;X-XSS-Protection^0&amp;0amp;1|X-Content-Type-Options^nosniff&lt;/param-value&gt;<br>
 * &nbsp;&nbsp;&lt;/init-param&gt;<br>
 * &nbsp;&nbsp;&lt;init-param&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;description&gt;HTTP operations allowed against the HTTP server&lt;/description&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt;VALID.HTTP.METHODS&lt;/param-name&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-value&gt;GET|POST|PUT|DELETE&lt;/param-value&gt;<br>
 * &nbsp;&nbsp;&lt;/init-param&gt;<br>
 * &nbsp;&nbsp;&lt;init-param&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;description&gt;Page to be redirect to if invalid http request&lt;/description&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name&gt;INVALID.HTTP.METHOD.PAGE&lt;/param-name&gt;<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-value&gt;/samplePage.html.jsp&lt;/param-value&gt;<br>
 * &nbsp;&nbsp;&lt;/init-param&gt;<br>
 * &lt;/filter&gt;<br>
 * <br>
 * The 'VALID.HTTP.METHODS' init parameter allows to specify all the valid methods, such as GET, POST, PUT and DELETE.<br>
 * By default if no parameter is specified, no methods are rejected. If specified, the name of the page that must be
 * redirect to, when specifying an invalid HTTP request can be furthermore provided to the filter in the
 * 'INVALID.HTTP.METHOD.PAGE' parameter, as shown in the sample configuration above.<br>
 * In absence of the parameter 'INVALID.HTTP.METHOD.PAGE', the corresponding HTTP code is returned instead:<br>
 * 'SC_METHOD_NOT_ALLOWED (405) - Method Not Allowed'<br>
 * In addition an 'Allow' header with a list of accepted HTTP methods is returned.<br>
 *
 */
public class SecurityFilter implements Filter {
    private static final Logger LOG = UxpLoggerFactory.getLogger(SecurityFilter.class);

    /** The list of HTTP headers imposed as a configuration parameter for this filter. */
    private static final String PROP_HTTP_RESP_HEADERS = "HTTP.RESPONSE.HEADERS";
    /** The list of valid HTTP methods to be specified in the configuration of the filter. */
    private static final String PROP_VALID_HTTP_METHODS = "VALID.HTTP.METHODS";
    /** The name of the page that can be redirect to in case of invalid HTTP method being attempted. */
    private static final String PROP_INVALID_PAGE = "INVALID.HTTP.METHOD.PAGE";

    /** List of HTTP headers to be added to all responses. */
    private Map<String, String> m_httpRespHeaders = null;
    /** List of valid HTTP methods, for 'fast' lookup. */
    private Map<String, String> m_validHttpMethodLookup = null;
    /** List of valid Http methods, used to 'display' to user for informative purposes. */
    private String m_validHttpMethods = null;
    /** Page to be redirect to, if invalid HTTP method is attempted. */
    private String m_invalidMethodPage = null;

    /**
     * Filter initialisation.
     * HTTP headers and valid HTTP methods to be enforced by the filter are parsed and stored.
     */
    @Override
    public void init(FilterConfig p_filterConfig) throws ServletException {
        try {
            // Obtain the HTTP headers specified in the filter configuration
            String httpHeaderTokens = p_filterConfig.getInitParameter(PROP_HTTP_RESP_HEADERS);
            if (httpHeaderTokens != null && httpHeaderTokens.length() > 0) {
                m_httpRespHeaders = new LinkedHashMap<>();
                // StringTokenizer skips empty tokens, so "A^1||B^2" gives two headers and a
                // trailing '|' is harmless.
                StringTokenizer httpHeaderTokenizer = new StringTokenizer(httpHeaderTokens, "|");
                while (httpHeaderTokenizer.hasMoreElements()) {
                    String httpHeader = httpHeaderTokenizer.nextToken();
                    int sepIdx = httpHeader.indexOf('^');
                    // A token without '^' gives an index of -1, so substring throws. The catch
                    // below turns that into a ServletException and init fails.
                    String tokenName = httpHeader.substring(0, sepIdx);
                    String tokenValue = httpHeader.substring(sepIdx + 1);
                    // A header name that appears twice keeps its first position in the map but
                    // takes the last value.
                    m_httpRespHeaders.put(tokenName, tokenValue);
                }
            } //~ if http headers are configured.

            // Obtain the accepted HTTP METHODS specified in the filter configuration.
            String httpMethodTokens = p_filterConfig.getInitParameter(PROP_VALID_HTTP_METHODS);
            if (httpMethodTokens != null && httpMethodTokens.length() > 0) {
                StringBuilder validMethods = new StringBuilder();
                m_validHttpMethodLookup = new LinkedHashMap<>();
                StringTokenizer httpMethodTokenizer = new StringTokenizer(httpMethodTokens, "|");
                while (httpMethodTokenizer.hasMoreElements()) {
                    String httpMethod = httpMethodTokenizer.nextToken();
                    // The value equals the key so that get() != null works as a membership test.
                    // Matching is case-sensitive against the method as sent, so "get" in the
                    // configuration does not accept "GET".
                    m_validHttpMethodLookup.put(httpMethod, httpMethod);
                    if (validMethods.length() > 0) {
                        validMethods.append(", ");
                    }
                    validMethods.append(httpMethod);
                }
                // For example, "GET|POST|PUT" becomes "GET, POST, PUT" for the Allow header. The
                // value stays null only when no methods are configured, and in that case no
                // request is rejected, so Allow is never set to null.
                m_validHttpMethods = validMethods.toString();

                // In case the invalid page is specified, configured it for later usage.
                String invalidPageProp = p_filterConfig.getInitParameter(PROP_INVALID_PAGE);
                if (invalidPageProp != null && invalidPageProp.length() > 0) {
                    m_invalidMethodPage = invalidPageProp;
                }
            } //~ if valid HTTP methods are specified

        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Reject invalid HTTP methods, otherwise append the configured HTTP headers and continue the chain.
     */
    @Override
    public void doFilter(ServletRequest p_request, ServletResponse p_response, FilterChain p_chain)
            throws IOException, ServletException {

        try {
            // Non-HTTP requests skip the method check entirely.
            if (p_request instanceof HttpServletRequest && !isHttpMethodValid((HttpServletRequest) p_request)) {
                if (m_invalidMethodPage != null) {
                    ((HttpServletResponse) p_response).sendRedirect(m_invalidMethodPage);
                } else {
                    ((HttpServletResponse) p_response).setHeader("Allow", m_validHttpMethods);
                    ((HttpServletResponse) p_response).sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                }
                // Rejected requests never reach the rest of the chain, and the configured headers
                // are not added to them.
                return;
            } else if (p_response instanceof HttpServletResponse) {
                // Add additional HTTP headers to HTTP requests.
                addHttpHeadersToResponse((HttpServletResponse) p_response);
            }

            p_chain.doFilter(p_request, p_response);

        } catch (Throwable t) {
            LOG.error(t.getMessage(), t);
            throw t;

        }
    }

    /**
     * Add HTTP headers to the response before document generation takes place.
     *
     * @param p_httpResponse HTTP response to amend.
     */
    private void addHttpHeadersToResponse(HttpServletResponse p_httpResponse) {
        if (m_httpRespHeaders != null && !m_httpRespHeaders.isEmpty()) {
            Iterator<Map.Entry<String, String>> headerIter = m_httpRespHeaders.entrySet().iterator();
            while (headerIter.hasNext()) {
                Map.Entry<String, String> httpHeader = headerIter.next();
                // addHeader appends rather than replaces, so a header already set with the same
                // name is kept alongside this one.
                p_httpResponse.addHeader(httpHeader.getKey(), httpHeader.getValue());
            }
        }
    }

    /**
     * Verify that the HTTP Method specified in the request is valid.
     *
     * @param p_request HTTP Request to be examined.
     * @return True if HTTP Method is valid, false otherwise.
     */
    private boolean isHttpMethodValid(HttpServletRequest p_request) {
        // An absent or empty configuration accepts every method.
        if (m_validHttpMethodLookup != null && !m_validHttpMethodLookup.isEmpty()) {
            String method = p_request.getMethod();
            return m_validHttpMethodLookup.get(method) != null;
        }

        return true;
    }

    @Override
    public void destroy() {
    }
}
