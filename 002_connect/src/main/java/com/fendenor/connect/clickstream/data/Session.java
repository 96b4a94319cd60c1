package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.presentation.util.DeviceInfo;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session class holds details of the Session for the clickstream data event.
 *
 */
public class Session
{
   private final String m_sessionID;
   private final String m_devicePlatform;
   private final String m_deviceModel;
   private final String m_userAgent;
   private final String m_remoteAddr;

   private Session(String p_sessionID, String p_devicePlatform, String p_deviceModel, String p_userAgent, String p_remoteAddr)
   {
      m_sessionID = p_sessionID;
      m_devicePlatform = p_devicePlatform;
      m_deviceModel = p_deviceModel;
      m_userAgent = p_userAgent;
      m_remoteAddr = p_remoteAddr;
   }

   /**
    * Get Session ID.
    * @return   Session ID
    */
   public String getSessionID()
   {
      return m_sessionID;
   }

   /**
    * Get Device Platform.
    * @return   Device Platform
    */
   public String getDevicePlatform()
   {
      return m_devicePlatform;
   }

   /**
    * Get Device Model.
    * @return   Device Model
    */
   public String getDeviceModel()
   {
      return m_deviceModel;
   }

   /**
    * Get User Agent.
    * @return   User Agent
    */
   public String getUserAgent()
   {
      return m_userAgent;
   }

   /**
    * Get Remote address.
    * @return   Remote address
    */
   public String getRemoteAddr()
   {
      return m_remoteAddr;
   }

   /**
    * Get Session details based on HTTP request and Form session.
    * @param p_request  HTTP request
    * @param p_formSession    Form session
    * @return   Session object with session details
    */
   public static Session getSession(ServletRequest p_request, FormSession p_formSession)
   {
      String sessionID = null;
      String devicePlatform = null;
      String deviceModel = null;
      // Without a form session, the session ID, platform and model all stay null.
      if (p_formSession != null)
      {
         sessionID = p_formSession.getSessionID();

         DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(p_formSession);
         if (deviceInfo != null)
         {
            devicePlatform = deviceInfo.getProperty("platform", p_formSession);
            deviceModel = deviceInfo.getProperty("model", p_formSession);
         }
         else
         {
            // With no device info, the session counts as a browser: platform "BROWSER" and no
            // model.
            devicePlatform = "BROWSER";
         }
      }

      String userAgent = null;
      String remoteAddr = null;
      // Headers exist only on HTTP requests. For any other ServletRequest, the user agent and
      // address stay null.
      if (p_request instanceof HttpServletRequest)
      {
         HttpServletRequest servletRequest = (HttpServletRequest)p_request;
         userAgent = servletRequest.getHeader("User-Agent");
         // Address sources in order: X-Forwarded-For, then X-Client-IP, then the remote host, then
         // the remote address. Each is tried only when the one before is null or empty.
         // X-Forwarded-For is taken whole, so behind several proxies it can hold a comma-separated
         // list.
         remoteAddr = servletRequest.getHeader("X-Forwarded-For");
         if (StringUtils.isEmpty(remoteAddr))
         {
             remoteAddr = servletRequest.getHeader("X-Client-IP");
             if (StringUtils.isEmpty(remoteAddr))
             {
                 // When the container does not resolve host names, getRemoteHost already returns
                 // the IP address as a string.
                 remoteAddr = servletRequest.getRemoteHost();
                 if (StringUtils.isEmpty(remoteAddr))
                 {
                     remoteAddr = servletRequest.getRemoteAddr();
                 }
             }
         }
      }

      return new Session(sessionID, devicePlatform, deviceModel, userAgent, remoteAddr);
   }

   /**
    * Get Session details based on HTTP session.
    * @param p_session HTTP session
    * @return   Session object with session details
    */
   public static Session getSession(HttpSession p_session)
   {
      // Only the ID is known from an HTTP session; the device, agent and address fields are null.
      return new Session(p_session.getId(), null, null, null, null);
   }

   /**
    * Add session details to the serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      // All five values are written even when null; how a null appears is up to the serialiser.
      p_indent = p_dataSerialiser.startGroup(p_buffer, "Session", p_indent);

      p_dataSerialiser.appendValue(p_buffer, "SessionId", getSessionID(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "DevicePlatform", getDevicePlatform(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "DeviceModel", getDeviceModel(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "UserAgent", getUserAgent(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "RemoteAddress", getRemoteAddr(), p_indent);

      return p_dataSerialiser.endGroup(p_buffer, "Session", p_indent);
   }
}
