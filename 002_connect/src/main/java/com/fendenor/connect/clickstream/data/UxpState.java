package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.Phase;
import com.acquire.intelligentforms.entities.component.ComponentSession;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * UxpState class holds details of the UXP state at the time of logging clickstream data event.
 *
 */
public class UxpState
{
   private final String m_projectName;
   private final String m_workerId;
   private final String m_processName;
   private final String m_phaseName;
   private final String m_presentationTypeName;
   private final String m_themeName;
   private final List<UxpState> m_childComponentStates;

   private UxpState(String p_projectName, String p_workerId, String p_processName, String p_phaseName, String p_presentationTypeName, String p_themeName, List<UxpState> p_childComponentStates)
   {
      m_projectName = p_projectName;
      m_workerId = p_workerId;
      m_processName = p_processName;
      m_phaseName = p_phaseName;
      m_presentationTypeName = p_presentationTypeName;
      m_themeName = p_themeName;
      m_childComponentStates = p_childComponentStates;
   }

   /**
    * Get Project name.
    * @return   Project name
    */
   public String getProjectName()
   {
      return m_projectName;
   }

   /**
    * Get Worker id.
    * @return   Worker id
    */
   public String getWorkerId()
   {
      return m_workerId;
   }

   /**
    * Get Process name.
    * @return   Process name
    */
   public String getProcessName()
   {
      return m_processName;
   }

   /**
    * Get Phase name.
    * @return   Phase name
    */
   public String getPhaseName()
   {
      return m_phaseName;
   }

   /**
    * Get Presentation type name.
    * @return   Presentation type name
    */
   public String getPresentationTypeName()
   {
      return m_presentationTypeName;
   }

   /**
    * Get Theme name.
    * @return   Theme name
    */
   public String getThemeName()
   {
      return m_themeName;
   }

   /**
    * Get UXP state of the child components.
    * @return   List of child components
    */
   public List<UxpState> getChildComponentStates()
   {
      return m_childComponentStates;
   }

   /**
    * Get UXP state based on form session and component flag.
    * It recursively collects the UXP state of child form sessions (components) if the component flag is set to true.
    * @param p_formSession     Form session
    * @param p_includeComponents     Component flag
    * @return   UxpState object with UXP details
    */
   public static UxpState getUXPState(FormSession p_formSession, boolean p_includeComponents)
   {
      // Get Project name
      String projectName = p_formSession.getFormContext().getProject().getProjectName();

      // Get Worker id
      String workerId = ((p_formSession instanceof ComponentSession) ? ((ComponentSession)p_formSession).getComponentIDPrefix() : null);

      // Stays null when there is no current phase or its phase object cannot be found.
      String currentPhaseName = null;

      // Get Process name
      String currentProductName = p_formSession.getCurrentProductName();

      // Get Presentation type name
      String currentPresentationTypeName = p_formSession.getCurrentPresentationTypeName();

      // Get Theme name
      String currentThemeName = p_formSession.getCurrentThemeName();

      // Always non-null and empty unless components are collected. addDetails calls isEmpty on it
      // without a null check.
      List<UxpState> childComponentStates = new ArrayList<UxpState>();

      NextPhase currentPhase = p_formSession.getCurrentPhase();
      if (currentPhase != null)
      {
         // Get Phase name
         Phase currentPhaseObj = currentPhase.getPhase(p_formSession);
         if (currentPhaseObj != null)
         {
            currentPhaseName = currentPhaseObj.getName();
         }

         // Only components of the current phase are visited. The same flag is passed down, so
         // nested components are collected at every depth.
         if (p_includeComponents)
         {
            // Get child components states
            Collection<ComponentWorker> childComponents = currentPhase.getComponents();
            for (ComponentWorker childComponent : childComponents)
            {
               // Null entries in the component collection are skipped.
               if (childComponent != null)
               {
                  UxpState childComponentData = getUXPState(childComponent.getFormSession(), p_includeComponents);
                  childComponentStates.add(childComponentData);
               }
            }
         }
      }

      // The current product name is stored as the process name and is written under "Process".
      return new UxpState(projectName, workerId, currentProductName, currentPhaseName, currentPresentationTypeName, currentThemeName, childComponentStates);
   }

   /**
    * Add UXP state details to serialiser output.
    * @param p_dataSerialiser    Clickstream data serialiser
    * @param p_buffer         StringBuilder buffer
    * @param p_indent         Indent level
    * @return   Ending indent level
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      // The public entry marks the root state, so only the root gets the "UXPState" group name.
      return addDetails(p_dataSerialiser, p_buffer, p_indent, true);
   }

   private int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent, boolean p_isMain)
   {
      // Child states pass a null name, so they are written as unnamed groups inside the
      // "Components" list; how that appears is up to the serialiser.
      String elemName = (p_isMain ? "UXPState" : null);
      p_indent = p_dataSerialiser.startGroup(p_buffer, elemName, p_indent);

      p_dataSerialiser.appendValue(p_buffer, "Project", getProjectName(), p_indent);
      String workerId = getWorkerId();
      // The worker ID exists only for component sessions, so a top-level state has no Worker
      // entry.
      if (workerId != null)
      {
         p_dataSerialiser.appendValue(p_buffer, "Worker", workerId, p_indent);
      }
      p_dataSerialiser.appendValue(p_buffer, "Process", getProcessName(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "Phase", getPhaseName(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "Presentation", getPresentationTypeName(), p_indent);
      p_dataSerialiser.appendValue(p_buffer, "Theme", getThemeName(), p_indent);

      List<UxpState> childComponentStates = getChildComponentStates();
      // With no child states, the "Components" list is left out entirely rather than written
      // empty.
      if (!(childComponentStates.isEmpty()))
      {
         p_indent = p_dataSerialiser.startList(p_buffer, "Components", p_indent);

         for(UxpState childState : childComponentStates)
         {
            // Each child is written at the indent returned by startList. The child's returned
            // indent is discarded.
            childState.addDetails(p_dataSerialiser, p_buffer, p_indent, false);
         }

         p_indent = p_dataSerialiser.endList(p_buffer, "Components", p_indent);
      }

      p_indent = p_dataSerialiser.endGroup(p_buffer, elemName, p_indent);
      return p_indent;
   }
}
