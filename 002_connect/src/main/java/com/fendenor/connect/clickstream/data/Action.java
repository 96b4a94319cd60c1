package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.IPresentationConfigurable;
import com.acquire.intelligentforms.entities.FormTable;
import com.acquire.intelligentforms.entities.GenericEntity;
import com.acquire.intelligentforms.entities.IRunRules;
import com.acquire.intelligentforms.entities.NextPhase;
import com.acquire.intelligentforms.entities.component.ComponentContext;
import com.acquire.intelligentforms.entities.presentation.PresentationObject;
import com.acquire.intelligentforms.entities.presentation.PresentationType;
import com.acquire.intelligentforms.presentation.MainController;
import com.acquire.intelligentforms.presentation.RunTimeParameters;
import com.acquire.intelligentforms.presentation.ServletContainerRequest;
import com.acquire.intelligentforms.presentation.util.ServerUtility;
import com.acquire.intelligentforms.presentation.workers.ComponentWorker;
import com.acquire.intelligentforms.presentation.workers.Worker;
import com.acquire.intelligentforms.presentation.workers.util.ComponentID;
import com.acquire.intelligentforms.presentation.workers.util.WorkerUtility;
import com.acquire.util.StringUtils;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.List;

import javax.servlet.ServletRequest;

/**
 * Describes an 'Action' that the User has carried out on the application / website.
 *
 */
public class Action
{
    // instance variables
    private final String m_worker;
    private final String m_type;
    private final String m_name;
    private final String m_displayText;
    private final String m_runtimeID;


    /**
     * Constructor method.
     *
     * @param p_type    the 'type' of action
     */
    private Action(String p_type)
    {
        // Only the type is set; worker, name, display text and runtime ID stay null.
        this(null, p_type, null, null, null);
    }

    /**
     * Constructor method.
     *
     * @param p_worker          the worker
     * @param p_type            the 'type' of action
     * @param p_name            the name of the action i.e. project id field, button name, navigation page id, application name.
     * @param p_displayText     the display text of the action
     * @param p_runtimeID       the runtimeID of the action
     */
    private Action(String p_worker, String p_type, String p_name, String p_displayText, String p_runtimeID)
    {
        m_worker = p_worker;
        m_type = p_type;
        m_name = p_name;
        // An empty display text falls back to the name, so a "Back" button action shows "Back".
        m_displayText = StringUtils.defaultIfEmpty(p_displayText, p_name);
        m_runtimeID = p_runtimeID;
    }

    /**
     * Get the 'worker' information.
     *
     * @return  the worker
     */
    public String getWorker()
    {
        return m_worker;
    }

    /**
     * Get the 'type' of action this is.
     *
     * @return  the type
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Get the 'name' of action carried out.
     *
     * @return  the name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Get the display text.
     *
     * @return  the display text
     */
    public String getDisplayText()
    {
        return m_displayText;
    }

    /**
     * Get the runtime id associated with action carried out i.e. button
     * runtime id.
     * Might be null if not available.
     *
     * @return  the runtime id
     */
    public String getRuntimeID()
    {
        return m_runtimeID;
    }

    /**
     * Get the 'Action' that the User has carried out.
     *
     * @param p_containerRequest    the container request
     * @param p_request             the servlet request
     * @param p_formSession         the form session
     * @return  the action for the mode
     */
    public static Action getAction(ServletContainerRequest p_containerRequest, ServletRequest p_request, FormSession p_formSession)
    {
        // The form context may be null, in which case the mode is resolved without runtime
        // parameters.
        RunTimeParameters rtp = p_formSession.getFormContext() != null ? p_formSession.getFormContext().getRunTimeParameters() : null;
        String mode = ServerUtility.getMode(p_containerRequest, rtp, true, p_formSession, null);
        ComponentID cid = ComponentID.getComponentID(mode);

        // Component IDs are paths from the top-level worker, so the lookup starts at the main
        // session.
        FormSession mainSession = p_formSession.getMainSession();
        Worker mainWorker = mainSession.getWorker();
        // If no worker matches the component ID, the action session below is null and display text
        // and runtime ID fall back to defaults.
        Worker actionWorker = cid.isComponent() ? WorkerUtility.getWorker(mainWorker, cid) : mainWorker;

        FormSession actionSession = actionWorker != null ? actionWorker.getFormSession() : null;
        // For component requests the processed key, without component information, is used so the
        // mode tests below match.
        String actionCode = cid.isComponent() ? cid.getProcessedKey() : mode;

        return getActionForMode(p_request, cid, mainSession, actionSession, actionCode);
    }

    /**
     * Get the 'Action' only passing in action type. No other details available.
     *
     * @param p_actionType  the action type
     * @return  the action
     */
    public static Action getAction(String p_actionType)
    {
        return new Action(p_actionType);
    }

    /**
     * Get the 'Action' details for the specified mode.
     *
     * @param p_request         the servlet request
     * @param p_componentID     the component ID
     * @param p_mainSession     the main session
     * @param p_actionSession   the current action session
     * @param p_mode            the mode
     * @return  the action for the mode
     */
    private static Action getActionForMode(ServletRequest p_request, ComponentID p_componentID, FormSession p_mainSession, FormSession p_actionSession, String p_mode)
    {
        Action actionDetail = null;

        // An empty mode yields a null action, as does any mode matched by none of the tests below.
        if (StringUtils.isNotEmpty(p_mode))
        {
            // Tests run in order and the first match wins, so a mode passing several tests is
            // classified by the earliest one.
            if (p_mode.startsWith(MainController.AppModes.ACTION_BUTTON_MODE.code()))
            {
                actionDetail = getButtonAction(p_componentID, p_mainSession, p_actionSession, p_mode, "BUTTON");
            }
            else if (p_mode.startsWith(MainController.AppModes.NAVIGATION_MENU_MODE.code()))
            {
                actionDetail = getButtonAction(p_componentID, p_mainSession, p_actionSession, p_mode, "NAVIGATION");
            }
            else if (p_mode.startsWith(MainController.AppModes.BREADCRUMBTRAIL_MODE.code()))
            {
                // Breadcrumb trail clicks are reported with the same NAVIGATION type as menu
                // clicks.
                actionDetail = getButtonAction(p_componentID, p_mainSession, p_actionSession, p_mode, "NAVIGATION");
            }
            else if (p_mode.endsWith("AJXButtonAction"))
            {
                // AJAX modes are matched by suffix, and the button or question name comes from the
                // "key" request parameter, not from the mode.
                actionDetail = getAjaxAction(p_componentID, p_mainSession, p_request, p_actionSession, "BUTTON");
            }
            else if (p_mode.endsWith("AJXQuestionAction"))
            {
                actionDetail = getAjaxAction(p_componentID, p_mainSession, p_request, p_actionSession, "QUESTION");
            }
            else if (p_mode.equals(MainController.AppModes.PREVIOUS_PHASE_MODE.code()))
            {
                // Back and Forward carry no button name, so fixed names are used and also serve as
                // display text.
                actionDetail = new Action(getComponentIdPathDetails(p_mainSession, p_componentID), "BUTTON", "Back", null, null);
            }
            else if (p_mode.equals(MainController.AppModes.FORWARD_PHASE_MODE.code()))
            {
                actionDetail = new Action(getComponentIdPathDetails(p_mainSession, p_componentID), "BUTTON", "Forward", null, null);
            }
            else if (p_mode.startsWith(MainController.AppModes.TABLE_NAVIGATION_MODE.code()))
            {
                actionDetail = getTableNavigationAction(p_componentID, p_mainSession, p_actionSession, p_mode);
            }
            else if ("AJXTableSorting".equals(p_mode))
            {
                actionDetail = getAjaxTableAction(p_componentID, p_mainSession, p_request, p_actionSession, "TABLE_SORTING");
            }
            else if ("AJXTablePaging".equals(p_mode))
            {
                actionDetail = getAjaxTableAction(p_componentID, p_mainSession, p_request, p_actionSession, "TABLE_NAVIGATION");
            }
            else
            {
                actionDetail = getActionForApplicationMode(p_componentID, p_mainSession, p_mode);
            }
        }

        return actionDetail;
    }

    /**
     * Extract details for application modes.
     *
     * @param p_componentID     the component ID
     * @param p_mainSession     the main session
     * @param p_mode            the mode
     * @return  the action for the mode
     */
    private static Action getActionForApplicationMode(ComponentID p_componentID, FormSession p_mainSession, String p_mode)
    {
        // A mode that is not a known application mode returns null, so callers must allow a null
        // action.
        MainController.AppModes appMode = MainController.AppModes.getEnumByString(p_mode);
        if (appMode != null)
        {
            return new Action(getComponentIdPathDetails(p_mainSession, p_componentID), appMode.code(), appMode.name(), appMode.displayText(), null);
        }
        return null;
    }

    /**
     * Process table navigation modes.
     *
     * @param p_componentID     the component id
     * @param p_mainSession     the main form session
     * @param p_actionSession   the actions form session
     * @param p_mode            the mode
     * @return  the table navigation action
     */
    private static Action getTableNavigationAction(ComponentID p_componentID, FormSession p_mainSession, FormSession p_actionSession, String p_mode)
    {
        // The table name lies between the mode prefix and "__BTN_": "<prefix>Orders__BTN_Next"
        // gives "Orders". The mode must contain "__BTN_" after the prefix, otherwise substring
        // throws.
        String tableName = p_mode.substring(MainController.AppModes.TABLE_NAVIGATION_MODE.code().length(), p_mode.indexOf("__BTN_"));
        return getActionForTable(p_componentID, p_mainSession, p_actionSession, "TABLE_NAVIGATION", tableName);
    }

    /**
     * Process the table paging / sorting ajax requests.
     *
     * @param p_componentID     the component ID
     * @param p_mainSession     the main session
     * @param p_request         the ajax request
     * @param p_actionSession   the action session
     * @param p_actionType      the action type
     * @return  the processed table action
     */
    private static Action getAjaxTableAction(ComponentID p_componentID, FormSession p_mainSession, ServletRequest p_request, FormSession p_actionSession, String p_actionType)
    {
        // The "t3" parameter may hold a component-qualified table name, which is reduced to its
        // local name.
        String tableName = p_request.getParameter("t3");
        String localName = getLocalName(tableName);
        return getActionForTable(p_componentID, p_mainSession, p_actionSession, p_actionType, localName);
    }

    /**
     * Get details of the table action.
     *
     * @param p_componentID     the component identifier
     * @param p_mainSession     the main form session
     * @param p_actionSession   the form session representing the action entity
     * @param p_actionType      the action type
     * @param p_tableName       the name of the action
     * @return  the processed table action
     */
    private static Action getActionForTable(ComponentID p_componentID, FormSession p_mainSession, FormSession p_actionSession, String p_actionType, String p_tableName)
    {
        String displayText = null;
        String runtimeID = null;

        // Without an action session or a matching table, only the table name is reported and it
        // doubles as the display text.
        if (p_actionSession != null)
        {
            FormTable formTable = (FormTable)p_actionSession.getFormContext().getEntity(p_tableName, FormTable.class);
            if (formTable != null)
            {
                displayText = formTable.getTableTitle();
                runtimeID = getPresentationRuntimeID(p_actionSession, formTable);
            }
        }

        return new Action(getComponentIdPathDetails(p_mainSession, p_componentID), p_actionType, p_tableName, displayText, runtimeID);
    }

    /**
     * Process button navigation / button clicks.
     *
     * @param p_componentID     the component ID
     * @param p_mainSession     the main form session
     * @param p_actionSession   the form session corresponding to the action
     * @param p_mode            the mode
     * @param p_actionType      the action type
     * @return  the processed button or menu action
     */
    private static Action getButtonAction(ComponentID p_componentID, FormSession p_mainSession, FormSession p_actionSession, String p_mode, String p_actionType)
    {
        String actionName = MainController.getButtonNameFromMode(p_mode);
        return getActionForButton(p_componentID, p_mainSession, p_actionSession, p_actionType, actionName);
    }

    /**
     * Process button or question ajax requests.
     *
     * @param p_componentID     the component ID
     * @param p_mainSession     the main session
     * @param p_request         the ajax request
     * @param p_actionSession   the action session
     * @param p_actionType      the action type
     * @return  the processed ajax action
     */
    private static Action getAjaxAction(ComponentID p_componentID, FormSession p_mainSession, ServletRequest p_request, FormSession p_actionSession, String p_actionType)
    {
        String actionName = p_request.getParameter("key");
        String localName = getLocalName(actionName);
        return getActionForButton(p_componentID, p_mainSession, p_actionSession, p_actionType, localName);
    }

    /**
     * If being passed a component ID, strip off the actual name for the ID.
     *
     * @param p_fullName    the full name which might include component information
     * @return  the id without component information
     */
    private static String getLocalName(String p_fullName)
    {
        ComponentID cid = ComponentID.getComponentID(p_fullName);
        return cid.isComponent() ? cid.getProcessedKey() : p_fullName;
    }

    /**
     * Get the button or navigation menu action details.
     *
     * @param p_componentID     the component id
     * @param p_mainSession     the main form session
     * @param p_actionSession   the action form session
     * @param p_actionType      the type of action
     * @param p_actionName      the name of the action
     * @return  the processed button action
     */
    private static Action getActionForButton(ComponentID p_componentID, FormSession p_mainSession, FormSession p_actionSession, String p_actionType, String p_actionName)
    {
        String displayText = null;
        String runtimeID = null;

        if (p_actionSession != null)
        {
            // Only buttons that are GenericEntity instances give display text and runtime ID;
            // otherwise the name alone is reported.
            IRunRules actionRunner = MainController.getFormButton(p_actionSession, p_actionName);
            if (actionRunner instanceof GenericEntity)
            {
                displayText = ((GenericEntity)actionRunner).getShortDisplayString();
                runtimeID = getPresentationRuntimeID(p_actionSession, (GenericEntity)actionRunner);
            }
        }

        return new Action(getComponentIdPathDetails(p_mainSession, p_componentID), p_actionType, p_actionName, displayText, runtimeID);
    }

    /**
     * Work out the presentation 'runtime id' for the specified entity presented on the
     * current RESI.
     *
     * @param p_formSession the form session
     * @param p_entity      the entity
     * @return  the runtime id of the entity if available in this presentation
     */
    private static String getPresentationRuntimeID(FormSession p_formSession, GenericEntity p_entity)
    {
        // Only presentation-configurable entities can have a runtime ID. The first presentation
        // object for the current presentation type is used.
        if (p_formSession != null && p_entity instanceof IPresentationConfigurable)
        {
            PresentationType presType = p_formSession.getCurrentPresentationType();
            if (presType != null)
            {
                // The returned list is assumed non-null; only emptiness is checked.
                List<PresentationObject> presEntities = p_formSession.getFormContext().getPresentationEntitiesForPresentationType(presType, (IPresentationConfigurable)p_entity);
                if (!presEntities.isEmpty())
                {
                    PresentationObject presEntity = presEntities.get(0);
                    if (presEntity != null)
                    {
                        return (String)presEntity.getAttribute("RuntimeId");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get component id path details, for display to end users.
     *
     * @param p_mainSession the main session
     * @param p_componentID the component ID
     * @return              the component id path details
     */
    private static String getComponentIdPathDetails(FormSession p_mainSession, ComponentID p_componentID)
    {
        // Builds "Project: Phase" for the main session, then one entry per nested component joined
        // by " -> ", e.g. "Main: Start -> Lib: Search".
        StringBuilder componentPathDetails = new StringBuilder();
        appendProjectInfo(p_mainSession, componentPathDetails);

        if (p_componentID.isComponent())
        {
            List<Integer> compID = p_componentID.getIDList();
            if (compID != null)
            {
                FormSession currentSession = p_mainSession;
                for (Integer workerId : compID)
                {
                    currentSession = appendWorkerProjectInfo(currentSession, workerId, componentPathDetails);
                    if (currentSession == null)
                    {
                        // Walking stops at the first worker ID not found in the current phase,
                        // leaving a partial path.
                        break;
                    }
                }
            }
        }

        return componentPathDetails.toString();
    }

    /**
     * Append project information for the specified worker.
     *
     * @param p_formSession the main form session
     * @param p_workerId    the worker id
     * @param p_buffer      the string buffer to append results to
     * @return the current session for the worker specified
     */
    private static FormSession appendWorkerProjectInfo(FormSession p_formSession, Integer p_workerId, StringBuilder p_buffer)
    {
        FormSession currentSession = p_formSession;

        if (currentSession != null)
        {
            NextPhase currentPhase = currentSession.getCurrentPhase();
            if (currentPhase != null)
            {
                ComponentWorker componentWorkerByID = currentPhase.getComponentWorkerByID(p_workerId);
                if (componentWorkerByID != null)
                {
                    currentSession = componentWorkerByID.getFormSession();
                    // In this class the buffer already holds the main session's entry, so the
                    // separator is always written.
                    if (p_buffer.length() > 0)
                    {
                        p_buffer.append(" -> ");
                    }
                    appendProjectInfo(currentSession, p_buffer);
                }
                else
                {
                    // Returning null tells the caller to stop walking the component path.
                    currentSession = null;
                }
            }
        }

        return currentSession;
    }

    /**
     * Append project information for the specified session to the specified
     * string buffer.
     *
     * @param p_formSession the form session
     * @param p_buffer      the string buffer
     */
    private static void appendProjectInfo(FormSession p_formSession, StringBuilder p_buffer)
    {
        FormContext formContext = p_formSession.getFormContext();
        // Component sessions report their library project's name rather than that of the component
        // context.
        if (formContext instanceof ComponentContext)
        {
            formContext = ((ComponentContext)formContext).getLibraryContext();
        }

        // Requires a form context with a project and a current phase; none of these is
        // null-checked here.
        p_buffer.append(formContext.getProject().getProjectName()).append(": ");
        p_buffer.append(p_formSession.getCurrentPhase().getUniquePhaseName());
    }

    /**
     * Add the action details to the buffer for use in logging.
     *
     * @param p_dataSerialiser  the data serialiser
     * @param p_buffer          the buffer to write data to
     * @param p_indent          the current indent
     * @return the updated indent
     */
    public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
    {
        // The indent from startGroup is used for the values and handed to endGroup, whose result
        // goes back to the caller.
        p_indent = p_dataSerialiser.startGroup(p_buffer, "Action", p_indent);

        p_dataSerialiser.appendValue(p_buffer, "Type", getType(), p_indent);
        p_dataSerialiser.appendValue(p_buffer, "Name", getName(), p_indent);
        p_dataSerialiser.appendValue(p_buffer, "DisplayText", getDisplayText(), p_indent);
        p_dataSerialiser.appendValue(p_buffer, "RuntimeID", getRuntimeID(), p_indent);
        p_dataSerialiser.appendValue(p_buffer, "Worker", getWorker(), p_indent);

        return p_dataSerialiser.endGroup(p_buffer, "Action", p_indent);
    }
}
