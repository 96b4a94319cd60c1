package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormSession;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Data class holds information to be added as internal data for clickstream event.
 *
 */
public class Data
{
   private final String m_dataName;
   private final Session m_session;
   private final UxpState m_uxpState;
   private final UserData m_userData;

   private Data(String p_dataName, Session p_session, UxpState p_uxpState, UserData p_userData)
   {
      m_dataName = p_dataName;
      m_session = p_session;
      m_uxpState = p_uxpState;
      m_userData = p_userData;
   }

   /**
    * Get Name of the Data (Data/BeforeData/AfterData).
    * @return   DataName
    */
   public String getDataName()
   {
      return m_dataName;
   }

   /**
    * Get Session details.
    * @return   Session details
    */
   public Session getSession()
   {
      return m_session;
   }

   /**
    * Get UXPState details.
    * @return   UXPState details
    */
   public UxpState getUxpState()
   {
      return m_uxpState;
   }

   /**
    * Get UserData details.
    * @return   UserData details (list of key value pairs)
    */
   public UserData getUserData()
   {
      return m_userData;
   }

   /**
    * Get Data name based on the configuration.
    * @param p_config         ClickstreamConfig
    * @param p_isBefore   Is before data or not 
    * @return   Data element name
    */
   public static String getDataName(ClickstreamConfig p_config, boolean p_isBefore)
   {
      // When before/after data is turned off, both calls get the same name "Data", so p_isBefore
      // has no effect.
      if (!(p_config.addBeforeAndAfterData()))
      {
         return "Data";
      }
      return ((p_isBefore) ? "BeforeData" : "AfterData");
   }

   /**
    * Get Data object based on the HTTP request, form session and configuration.
    * @param p_request        HTTP request
    * @param p_formSession    Form Session
    * @param p_config    ClickstreamConfig
    * @param p_isBefore   Is before data or not
    * @return   Data object
    */
   public static Data getData(ServletRequest p_request, FormSession p_formSession, ClickstreamConfig p_config, boolean p_isBefore)
   {
      // Each section is built only when its config flag is set. A section left null is skipped by
      // addDetails, not written empty.
      Session session = (p_config.addSessionData() ? Session.getSession(p_request, p_formSession) : null);
      UxpState uxpState = (p_config.addUxpState() ? UxpState.getUXPState(p_formSession, p_config.addUxpComponentState()) : null);
      UserData userData = null;
      List<String> userDataList = p_config.getUserDataValuesList();
      // User data depends only on the values list being configured. The names list may still be
      // null, and UserData then writes no entries.
      if (userDataList != null)
      { 
         userData = UserData.getUserData(p_formSession, p_config.getUserDataNamesList(), userDataList);
      }
      return new Data(getDataName(p_config, p_isBefore), session, uxpState, userData);
   }

   /**
    * Get Data object based on HTTP session and configuration.
    * @param p_session        HTTP session
    * @param p_config    ClickstreamConfig
    * @param p_isBefore   Is before data or not
    * @return   Data object
    */
   public static Data getData(HttpSession p_session, ClickstreamConfig p_config, boolean p_isBefore)
   {
      // This overload has no request or form session, so only the HTTP session ID is available.
      // UXP state and user data are always null here.
      Session session = Session.getSession(p_session);
      return new Data(getDataName(p_config, p_isBefore), session, null, null);
   }

   /**
    * Add internal data to serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      Session session = getSession();
      UxpState uxpState = getUxpState();
      UserData userData = getUserData();

      // The Data/BeforeData/AfterData group is opened only when at least one section exists, so an
      // event with every section off gets no empty element.
      if ((session != null) || (uxpState != null) || (userData != null))
      {
         p_indent = p_dataSerialiser.startGroup(p_buffer, m_dataName, p_indent);

         if (session != null)
         {
            // The indents returned by the child calls are discarded. endGroup below receives the
            // indent that startGroup returned.
            session.addDetails(p_dataSerialiser, p_buffer, p_indent);
         }

         if (uxpState != null)
         {
            uxpState.addDetails(p_dataSerialiser, p_buffer, p_indent);
         }

         if (userData != null)
         {
            userData.addDetails(p_dataSerialiser, p_buffer, p_indent);
         }

         p_indent = p_dataSerialiser.endGroup(p_buffer, m_dataName, p_indent);
      }
      return p_indent;
   }
}
