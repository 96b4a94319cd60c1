package com.fendenor.connect.clickstream.data;

import com.acquire.intelligentforms.FormSession;
import com.fendenor.connect.clickstream.ClickstreamConfig;
import com.fendenor.connect.clickstream.serialiser.IClickstreamDataSerialiser;

import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class is the root class for storing the collected
 * clickstream data.
 *
 * All information is added to this class and then exported as a string.
 *
 */
public class ClickstreamData
{

    /**
     * Instance without clickstream config or action.
     */
    public static final ClickstreamData NON_LOGGING_ACTION = new ClickstreamData(null, null);


    // class variables
    public static final String VAR_CLICKSTREAM_ID = "CLICKSTREAM_ID";

    // instance variables
    private final ClickstreamConfig m_clickstreamConfig;
    private String m_uniqueId;           // uniqueID for the session
    private Action m_action;
    private Time m_time;
    private Data m_beforeData;         // data before the change is made
    private Data m_afterData;             // data after the change is made
    private RequestData m_requestData;            // all the request data information.
    private HttpHeaders m_httpHeaders;            // the http header information

    /**
     * Constructor.
     *
     * @param p_clickstreamConfig   the clickstream config
     * @param p_action              the action
     */
    public ClickstreamData(ClickstreamConfig p_clickstreamConfig, Action p_action)
    {
        m_clickstreamConfig = p_clickstreamConfig;
        m_action = p_action;
        // The clock starts at construction and stops on the after pass of populate. The date
        // format is null when there is no config.
        m_time = Time.startTime(p_clickstreamConfig != null ? p_clickstreamConfig.getDateTimeFormat() : null);
    }

    /**
     * Get the clickstream config instance.
     *
     * @return  the clickstream config
     */
    public ClickstreamConfig getClickstreamConfig()
    {
        return m_clickstreamConfig;
    }

    /**
     * Get the unique id.
     *
     * @return the unique id
     */
    public String getUniqueId()
    {
        return m_uniqueId;
    }

    /**
     * Set the unique id.
     * @param p_uniqueId    the unique id
     */
    public void setUniqueId(String p_uniqueId)
    {
        m_uniqueId = p_uniqueId;
    }

    /**
     * Get the Action.
     *
     * @return the action
     */
    public Action getAction()
    {
        return m_action;
    }

    /**
     * Set the action.
     *
     * @param p_action  the Action event.
     */
    public void setAction(Action p_action)
    {
        m_action = p_action;
    }

    /**
     * Get the time.
     *
     * @return the time
     */
    public Time getTime()
    {
        return m_time;
    }

    /**
     * Set the time.
     *
     * @param p_time    the time
     */
    public void setTime(Time p_time)
    {
        m_time = p_time;
    }

    /**
     * Get the beforeData.
     *
     * @return the beforeData
     */
    public Data getBeforeData()
    {
        return m_beforeData;
    }

    /**
     * Set the beforeData.
     *
     * @param p_data    the beforeData to set
     */
    public void setBeforeData(Data p_data)
    {
        m_beforeData = p_data;
    }

    /**
     * Get the afterData.
     *
     * @return the afterData
     */
    public Data getAfterData()
    {
        return m_afterData;
    }

    /**
     * Set the afterData.
     *
     * @param p_data    the afterData to set
     */
    public void setAfterData(Data p_data)
    {
        m_afterData = p_data;
    }

    /**
     * Get the request data.
     *
     * @return the request data
     */
    public RequestData getRequestData()
    {
        return m_requestData;
    }

    /**
     * Set the request data.
     *
     * @param p_requestData the request data
     */
    public void setRequestData(RequestData p_requestData)
    {
        m_requestData = p_requestData;
    }

    /**
     * Get the http header data.
     *
     * @return the http header data
     */
    public HttpHeaders getHttpHeaders()
    {
        return m_httpHeaders;
    }

    /**
     * Set the http header data.
     *
     * @param p_httpHeaders the http header data
     */
    public void setHttpHeaders(HttpHeaders p_httpHeaders)
    {
        m_httpHeaders = p_httpHeaders;
    }

    /**
     * Populate the clickstream data for the current form session.
     *
     * @param p_request     the servlet request
     * @param p_formSession the form session
     * @param p_isBefore    if the information being collected is before the action (or after)
     * @param p_createId    create a unique identifier for this session
     */
    public void populate(ServletRequest p_request, FormSession p_formSession, boolean p_isBefore, boolean p_createId)
    {
        ClickstreamConfig clickstreamConfig = getClickstreamConfig();

        // Requires a config, so the shared NON_LOGGING_ACTION instance must never be populated.
        if (clickstreamConfig.addUniqueId() && p_formSession != null)
        {
            setUniqueId(getUniqueSessionId(p_formSession, p_createId));
        }

        // Timing ends only on the after pass, so elapsed time spans construction to completion of
        // the action.
        if (!p_isBefore)
        {
            getTime().end();
        }

        Data data = Data.getData(p_request, p_formSession, clickstreamConfig, p_isBefore);
        // With before/after data disabled, everything is kept as after data (as for an HTTP session).
        if (p_isBefore && clickstreamConfig.addBeforeAndAfterData())
        {
            setBeforeData(data);
        }
        else
        {
            setAfterData(data);
        }

        // Request data and headers are captured only after the action, never on the before pass.
        if (clickstreamConfig.addAllRequestData() && !p_isBefore)
        {
            setRequestData(RequestData.getRequestData(p_request, clickstreamConfig.getRequestDataFilter()));
        }

        // Headers can only be read from HTTP requests; other request types skip them.
        if (p_request instanceof HttpServletRequest)
        {
            if (clickstreamConfig.addHttpHeaders() && !p_isBefore)
            {
                setHttpHeaders(HttpHeaders.getHttpHeaders((HttpServletRequest) p_request, clickstreamConfig.getHttpHeadersFilter()));
            }
        }
    }

    /**
     * Populate the clickstream data for the current form session.
     *
     * @param p_session     the session
     * @param p_isBefore    if the information being collected is before the action (or after)
     */
    public void populate(HttpSession p_session, boolean p_isBefore)
    {
        ClickstreamConfig clickstreamConfig = getClickstreamConfig();
        boolean addBeforeAndAfterData = clickstreamConfig.addBeforeAndAfterData();
        // With before/after data disabled, everything is collected as after data.
        if (!addBeforeAndAfterData)
        {
            p_isBefore = false;
        }

        Data data = addBeforeAndAfterData && p_isBefore ? getBeforeData() : getAfterData();
        // Existing data is kept; session data is only gathered when nothing was stored for that
        // slot.
        if (data == null)
        {
            data = Data.getData(p_session, clickstreamConfig, p_isBefore);
            if (p_isBefore)
            {
                setBeforeData(data);
            }
            else
            {
                setAfterData(data);
            }
        }
    }

    /**
     * Get unique identifier for this session.
     *
     * @param p_formSession the form session
     * @param p_createId    if ID not yet created should one be created
     * @return the session id
     */
    private String getUniqueSessionId(FormSession p_formSession, boolean p_createId)
    {
        // The ID lives on the main session, so all component sessions of one user share it.
        String uniqueId = (String)p_formSession.getMainSession().getSystemVariableFromSessionOnly(VAR_CLICKSTREAM_ID);

        // With no stored ID and p_createId false, null is returned and no ID is recorded.
        if (uniqueId == null && p_createId)
        {
            uniqueId = UUID.randomUUID().toString();
            p_formSession.getMainSession().setSystemVariable(VAR_CLICKSTREAM_ID, uniqueId);
        }

        return uniqueId;
    }

    /**
     * Get data as string for logging.
     *
     * @return  the clickstream data as string
     */
    public String getClickstreamDataAsString()
    {
        StringBuilder logMsg = new StringBuilder();
        ClickstreamConfig clickstreamConfig = getClickstreamConfig();
        IClickstreamDataSerialiser dataSerialiser = clickstreamConfig.getClickstreamDataSerialiser();
        // The outer group has no name. Its returned indent is used for all nested entries.
        int indent = dataSerialiser.startGroup(logMsg, null, 0);

        addDetails(dataSerialiser, logMsg, indent);

        dataSerialiser.endGroup(logMsg, null, indent);

        return logMsg.toString();
    }

    /**
     * Add details to buffer for logging.
     *
     * @param p_dataSerialiser  the data serialiser
     * @param p_buffer          the buffer to add details to
     * @param p_indent          the current indent
     * @return  the updated indent
     */
    public int addDetails(IClickstreamDataSerialiser p_dataSerialiser, StringBuilder p_buffer, int p_indent)
    {
        ClickstreamConfig clickstreamConfig = getClickstreamConfig();
        if (clickstreamConfig.addUniqueId())
        {
            p_dataSerialiser.appendValue(p_buffer, "UniqueId", getUniqueId(), p_indent);
        }

        Time time = getTime();
        if (clickstreamConfig.addTimeData() && time != null)
        {
            time.addDetails(p_dataSerialiser, p_buffer, p_indent);
        }

        Data beforeData = getBeforeData();
        // Data groups return an updated indent that carries into later entries. The time, action,
        // request and header groups' returned indents are not used.
        if (clickstreamConfig.addBeforeAndAfterData() && beforeData != null)
        {
            p_indent = beforeData.addDetails(p_dataSerialiser, p_buffer, p_indent);
        }

        Action action = getAction();
        if (clickstreamConfig.addActionData() && action != null)
        {
            action.addDetails(p_dataSerialiser, p_buffer, p_indent);
        }

        Data afterData = getAfterData();
        // After data is written whenever present, even with before/after data disabled, because
        // the session-based populate stores all data there in that case.
        if (afterData != null)
        {
            p_indent = afterData.addDetails(p_dataSerialiser, p_buffer, p_indent);
        }

        if (clickstreamConfig.addAllRequestData())
        {
            RequestData requestData = getRequestData();
            if (requestData != null)
            {
                requestData.addDetails(p_dataSerialiser, p_buffer, p_indent);
            }
        }

        if (clickstreamConfig.addHttpHeaders())
        {
            HttpHeaders httpHeaders = getHttpHeaders();
            if (httpHeaders != null)
            {
                httpHeaders.addDetails(p_dataSerialiser, p_buffer, p_indent);
            }
        }

        return p_indent;
    }
}
