package com.fendenor.connect.clickstream.service;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.IContainerRequest;
import com.acquire.intelligentforms.presentation.ServletContainerRequest;
import com.acquire.intelligentforms.presentation.util.ServerUtility;
import com.acquire.intelligentforms.presentation.workers.ServletWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.tools.ServletTools;
import com.fendenor.connect.clickstream.ClickstreamInstance;
import com.fendenor.connect.clickstream.config.FilterEngineConfig;
import com.fendenor.connect.clickstream.config.PropertiesConfig;
import com.fendenor.connect.clickstream.config.ServletContextConfig;
import com.fendenor.connect.clickstream.data.Action;
import com.fendenor.connect.clickstream.data.ClickstreamData;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *  Filter for servlet based clickstream logging.
 */

public class ClickstreamFilter implements Filter
{
  /**
   * When null, doFilter passes requests straight through without logging.
   */
  private ClickstreamInstance m_clickstreamInstance;
  
  /**
   * Initialise the filter.
   * 
   * @param p_filterConfig
   *          The properties for configuring the filter.
   * @throws ServletException
   */
  
  @Override
  public void init(FilterConfig p_filterConfig) throws ServletException
  {
    ServletContext servletContext = p_filterConfig.getServletContext();
    m_clickstreamInstance = ClickstreamInstance.getInstanceForContext(servletContext,
        new PropertiesConfig(servletContext), new ServletContextConfig(servletContext),
        new FilterEngineConfig(p_filterConfig));
  }
  
  /**
   * Destroy the filter.
   */
  
  @Override
  public void destroy()
  {
    if (m_clickstreamInstance != null) {
      m_clickstreamInstance.destroy();
    }
    // Cleared so that a request arriving after destroy bypasses logging instead of using a
    // destroyed instance.
    m_clickstreamInstance = null;
  }
  
  /**
   * Perform the filtering of the servlet request/response
   * 
   * @param p_request
   *          The servlet request.
   * @param p_response
   *          The servlet response.
   * @param p_chain
   *          The chain for filtering.
   * @throws IOException
   * @throws ServletException
   */
  
  @Override
  public void doFilter(ServletRequest p_request, ServletResponse p_response, FilterChain p_chain)
      throws IOException, ServletException
  {
    if (m_clickstreamInstance == null) {
      // If we didn't initialise properly, then bypass the clickstream
      p_chain.doFilter(p_request, p_response);
    } else {
      
      ServletContainerRequest request = new ServletContainerRequest((HttpServletRequest)p_request);
      
      // The first pass, before the chain runs, records the request state and decides whether this
      // action is logged at all.
      ClickstreamData clickstreamData = getClickstreamData(request, p_request, p_response, null,
          true);
      
      p_chain.doFilter(p_request, p_response);
      
      // The second pass, after the chain, completes the same data object. If no form session
      // existed before, the chain may have created one, and the data is started here instead.
      clickstreamData = getClickstreamData(request, p_request, p_response, clickstreamData, false);

      // This is an identity check against the NON_LOGGING_ACTION marker. Null means no form
      // session was found on either pass.
      if ((clickstreamData != null) &&
        (clickstreamData != ClickstreamData.NON_LOGGING_ACTION)) {
          m_clickstreamInstance.getClickstreamLog().logClickstreamData(clickstreamData);
      }
    }
  }
  
  /**
   * Create or finalise the collection of clickstream data from the servlet request/response.
   * 
   * @param p_containerRequest
   *          The request object for the container.
   * @param p_request
   *          The servlet request object.
   * @param p_response
   *          The servlet response object.
   * @param p_data
   *          Existing clickstream data object being built up. Will be null for the first call.
   * @param p_isBefore
   *          True if this is the position before the servlet chain is executed.
   * @return The initial or final clickstream data object. Null if there is no form session, or
   *          NON_LOGGING_ACTION if this action is not to be logged.
   */
  
  private ClickstreamData getClickstreamData(ServletContainerRequest p_containerRequest,
      ServletRequest p_request, ServletResponse p_response, ClickstreamData p_data,
      boolean p_isBefore)
  {
    FormSession formSession = getFormSession(p_containerRequest, p_request, p_response);
    // The action is decided only once, on the first call that finds a form session. Later calls
    // reuse p_data.
    if ((formSession != null) && (p_data == null)) {
      Action actionDetails = Action.getAction(p_containerRequest, p_request, formSession);
      if (actionDetails != null) {
        p_data = new ClickstreamData(m_clickstreamInstance.getClickstreamConfig(), actionDetails);
      } else {
        // A shared marker, so that the after-chain call neither rebuilds nor populates this data.
        p_data = ClickstreamData.NON_LOGGING_ACTION;
      }
    }
    if ((p_data != null) && (p_data != ClickstreamData.NON_LOGGING_ACTION)) {
      // Runs on both passes. p_isBefore tells populate which side of the chain it is on.
      p_data.populate(p_request, formSession, p_isBefore, true);
    }
    return p_data;
  }
  
  /**
   * Get the form session if present.
   * 
   * @param p_containerRequest
   *          The request object for the container.
   * @param p_request
   *          The servlet request object.
   * @param p_response
   *          The servlet response object.
   * @return The form session if found, else null.
   */
  
  private FormSession getFormSession(IContainerRequest p_containerRequest, ServletRequest p_request,
      ServletResponse p_response)
  {
    FormSession formSession = null;
    // false, so that logging never creates an HTTP session for a request that has none.
    HttpSession httpSession = ((HttpServletRequest)p_request).getSession(false);
    if (httpSession != null) {
      String sessionPrefix = ServerUtility.getSessionPrefix("servletcontroller", "",
          p_containerRequest);
      // The worker is stored under the controller's session prefix plus ":WORKER". No worker means
      // no form session.
      Worker worker = (Worker)httpSession.getAttribute(sessionPrefix + ":WORKER");
      if (worker != null) {
        formSession = worker.getFormSession();
        // Tools are only set when missing, so any existing ones are kept. The request cast holds
        // because doFilter always passes a ServletContainerRequest. The worker must be a
        // ServletWorker.
        if (formSession != null && formSession.getTools() == null) {
          // Set up the form session tools from this request and response if none are set yet.
          ServletTools tools = new ServletTools(null, (ServletContainerRequest)p_containerRequest,
              (HttpServletResponse)p_response);
          ((ServletWorker)formSession.getWorker()).setTools(tools);
        }
      }
    }
    return formSession;
  }
  
}
