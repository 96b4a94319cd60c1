/*
 * Turns configured user-data expressions into resolved strings for a clickstream event and passes
 * them, with their names, to the serialiser. getUserData temporarily installs
 * ComponentSessionTokenReplacer as the form session's default token checker and runs each
 * expression through GenericAttributeNode.checkForSubstitution. The replacer sends tokens that
 * carry a component ID to the form session of the matching component worker, found by walking
 * nested phases from the main session's worker. The names list and the resolved values list are
 * matched by index.
 */
package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.presentation.interpreter.ITokenChecker;
import com.acquire.intelligentforms.presentation.interpreter.ITokenReplacer;
import com.acquire.intelligentforms.presentation.interpreter.REPLACE_command;
import com.acquire.intelligentforms.presentation.interpreter.util.LookUpResult;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.util.ComponentID;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * UserData class holds details of the client data.
 *
 */
public class UserData
{
   /**
    * Names matched to m_userData by index; this may be null, in which case addDetails reports a
    * length of 0.
    */
   private final List<String> m_userDataNamesList;
   private final List<String> m_userData;

   private UserData(List<String> p_userDataNamesList, List<String> p_userData)
   {
      m_userDataNamesList = p_userDataNamesList;
      m_userData = p_userData;
   }

   /**
    * Get list of resolved user data values.
    * @return   UserData values list
    */
   public List<String> getUserData()
   {
      return m_userData;
   }

   /**
    * Get user data by resolving each configured value against the form session.
    * While resolving, the form session's default token checker is replaced by a
    * ComponentSessionTokenReplacer and restored afterwards.
    * @param p_formSession     Form session
    * @param p_userDataNamesList     Names of the user data values
    * @param p_userDataList     User data values to resolve
    * @return   UserData object with the resolved values
    */
   public static UserData getUserData(FormSession p_formSession, List<String> p_userDataNamesList, List<String> p_userDataList)
   {
      // p_userDataList must be non-null here; the resolved list keeps input order, so value i
      // still lines up with name i.
      List<String> resolvedUserData = new ArrayList<String>(p_userDataList.size());

      // Set default token checker
      ITokenChecker currentTokenChecker = p_formSession.getDefaultTokenChecker();

      // The default token checker is state on the form session, so the finally block puts the
      // original back even when a substitution throws.
      try
      {
         p_formSession.setDefaultTokenChecker(new ComponentSessionTokenReplacer());

         for (String userData : p_userDataList)
         {
            resolvedUserData.add(GenericAttributeNode.checkForSubstitution(userData, p_formSession, false));
         }
      }
      finally
      {
         // Reset default token checker
         p_formSession.setDefaultTokenChecker(currentTokenChecker);
      }

      return new UserData(p_userDataNamesList, resolvedUserData);
   }

   /**
    * Opens no group of its own, so the indent is returned unchanged.
    */
   public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
   {
      // The length comes from the names list, not the resolved values, and a null names list gives
      // 0 instead of failing.
      int userDataLength = m_userDataNamesList != null ? m_userDataNamesList.size() : 0;

      p_dataSerialiser.appendValues(p_buffer, "UserData", m_userDataNamesList, getUserData(), userDataLength, p_indent);

      return p_indent;
   }

   /**
    * Token replacer that resolves tokens carrying a component ID against that component's form session.
    */
   public static class ComponentSessionTokenReplacer implements ITokenReplacer, ITokenChecker
   {
      @Override
      public TokenReplaceResult beforeReplaceValue(FormSession p_formSession, String p_valueToReplace, int p_startIndex, LookUpResult p_lookupResult)
      {
         // A null or empty value returns null, as does a component ID whose worker chain cannot be
         // found.
         if (StringUtils.isNotEmpty(p_valueToReplace))
         {
            FormSession targetFormSession = p_formSession;
            String valueToReplace = p_valueToReplace;

            // If the value parses as a component ID, replacement runs against that component's
            // session using the processed key. Otherwise the original session and value pass
            // through unchanged.
            ComponentID compID = ComponentID.getComponentID(p_valueToReplace);
            if (compID != null)
            {
               List<Integer> idList = compID.getIDList();
               if (idList != null)
               {
                  // The lookup always starts at the main session's worker, so ID lists are
                  // resolved from the top level rather than from p_formSession.
                  Worker componentWorker = getComponentWorkerByID(p_formSession.getMainSession().getWorker(), idList);

                  if (componentWorker == null)
                  {
                     return null;
                  }

                  targetFormSession = componentWorker.getFormSession();
                  valueToReplace = compID.getProcessedKey();
               }
            }

            return new TokenReplaceResult(targetFormSession, valueToReplace, p_startIndex, p_lookupResult);
         }

         return null;
      }

      /**
       * Each ID picks a component worker from the current phase of the current session, and the
       * walk then descends into that worker's session. For example, [2, 5] finds component 2 in
       * the main phase, then component 5 in component 2's phase. The method returns null if a
       * phase is missing, an ID is not found, or the list is empty.
       */
      private static Worker getComponentWorkerByID(Worker p_mainWorker, List<Integer> p_compID)
      {
         ComponentWorker worker = null;
         if ((p_compID != null))
         {
            FormSession currentSession = p_mainWorker.getFormSession();

            Iterator<Integer> iterator = p_compID.iterator();
            while (iterator.hasNext())
            {
               Integer id = iterator.next();

               NextPhase currentPhase = currentSession.getCurrentPhase();
               if (currentPhase != null)
               {
                  worker = currentSession.getCurrentPhase().getComponentWorkerByID(id);
                  if (worker == null)
                  {
                     return null;
                  }

                  currentSession = worker.getFormSession();
               }
               else
               {
                  return null;
               }
            }
         }
         return worker;
      }

      @Override
      public String checkToken(FormSession p_formSession, String p_tokenName, String p_value, boolean p_escapeQuotes, boolean p_isASystemWord)
      {
         // Delegates to the standard post-replace check with the caller's arguments, except that
         // the fifth argument is always false.
         return REPLACE_command.performDefaultTokenCheckAfterReplace(p_formSession, p_tokenName, p_value, p_escapeQuotes, false, p_isASystemWord);
      }
   }
}
