package com.fendenor.connect.clickstream.service;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.util.http.HttpSessionUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.ClickstreamInstance;
import com.fendenor.connect.clickstream.config.PropertiesConfig;
import com.fendenor.connect.clickstream.config.ServletContextConfig;
import com.fendenor.connect.clickstream.data.Action;
import com.fendenor.connect.clickstream.data.ClickstreamData;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listener for servlet session events to support logging for create and destroy actions.
 */

public class ClickstreamSessionListener implements ServletContextListener, HttpSessionListener
{
  private ClickstreamInstance m_clickstreamInstance;
  
  /**
   * Built once at context start and used as the key prefix for the session's worker attribute.
   */
  private String m_contextPrefix = null;
  
  /**
   * Destroy the listener.
   * 
   * @param p_event
   */
  
  @Override
  public void contextDestroyed(ServletContextEvent p_event)
  {
    if (m_clickstreamInstance != null) {
      m_clickstreamInstance.destroy();
    }
    // Cleared so that session events arriving after shutdown are ignored.
    m_clickstreamInstance = null;
  }
  
  /**
   * Initialise the listener.
   * 
   * @param p_event
   */
  
  @Override
  public void contextInitialized(ServletContextEvent p_event)
  {
    ServletContext servletContext = p_event.getServletContext();
    m_clickstreamInstance = ClickstreamInstance.getInstanceForContext(servletContext,
        new PropertiesConfig(servletContext), new ServletContextConfig(servletContext));
    // The context path is taken from the servlet context, because session events carry no request.
    m_contextPrefix = getSessionPrefix("servletcontroller", "", servletContext.getContextPath());
  }
  
  /**
   * Get a session prefix (this is the prefix for the servlet session entry when keyed by name).
   * The context path is included when one is given.
   * 
   * @param p_controllerName
   *          The name of the servlet controller.
   * @param p_namespace
   *          The form name space.
   * @param p_contextPath
   *          The additional context path, may be null or empty.
   * @return The unique session prefix.
   */
  
  public static String getSessionPrefix(String p_controllerName, String p_namespace,
      String p_contextPath)
  {
    String prefix = null;
    // A null or empty context path gives the namespace, ":" and the controller name. Otherwise the
    // context path sits between two ":" separators, before the controller name.
    if (p_contextPath == null || p_contextPath.length() == 0) {
      prefix = StringUtils.concat(p_namespace, ":", p_controllerName);
    } else {
      prefix = StringUtils.concat(new String[] {p_namespace, ":", p_contextPath, ":",
          p_controllerName});
    }
    return prefix;
  }
  
  /**
   * Session created event.
   * 
   * @param p_event
   */
  
  @Override
  public void sessionCreated(HttpSessionEvent p_event)
  {
    HttpSession session = HttpSessionUtility.getCustomSession(p_event.getSession());
    // Events are ignored once contextDestroyed has cleared the instance, or when no custom session
    // is available.
    if ((session != null) && (m_clickstreamInstance != null)) {
      // Session create and destroy events are always logged. There is no NON_LOGGING_ACTION check
      // here, unlike the filter.
      Action action = Action.getAction("CREATE");
      ClickstreamData data = new ClickstreamData(m_clickstreamInstance.getClickstreamConfig(),
          action);
      populateData(session, data, false);
      m_clickstreamInstance.getClickstreamLog().logClickstreamData(data);
    }
  }
  
  /**
   * Session destroyed event.
   * 
   * @param p_event
   */
  
  @Override
  public void sessionDestroyed(HttpSessionEvent p_event)
  {
    HttpSession session = HttpSessionUtility.getCustomSession(p_event.getSession());
    if ((session != null) && (m_clickstreamInstance != null)) {
      Action action = Action.getAction("DESTROY");
      ClickstreamData data = new ClickstreamData(m_clickstreamInstance.getClickstreamConfig(),
          action);
      populateData(session, data, true);
      m_clickstreamInstance.getClickstreamLog().logClickstreamData(data);
    }
  }
  
  /**
   * Populate the data with the session details that we can use for getting context specific
   * variables.
   * 
   * @param p_session
   *          The session object.
   * @param p_data
   *          The clickstream data object.
   * @param p_isBefore
   *          True for destruction data, false for creation data.
   */
  
  private void populateData(HttpSession p_session, ClickstreamData p_data, boolean p_isBefore)
  {
    Worker worker = (Worker)p_session.getAttribute(m_contextPrefix + ":WORKER");
    if (worker != null) {
      FormSession formSession = worker.getFormSession();
      if (formSession != null) {
        // A form session is preferred when the worker holds one. The return stops the plain
        // session data from also being populated.
        p_data.populate(null, formSession, p_isBefore, false);
        return;
      }
    }
    // This is the fallback when no worker, or no form session, is stored under the context prefix.
    p_data.populate(p_session, p_isBefore);
  }
}
