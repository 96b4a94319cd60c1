/*
 * Implements the JSONUtils service-call contract to fetch a service catalog and turn it into a
 * list of ServiceAPI entries. The request is a GET with no body, and beforeExecute lets it run
 * without changing it. parseResponse reads the response's "body" field, which may be an array of
 * services or a single service object. It fills m_serviceList, which getServiceList then exposes.
 * The list is cleared at the start of each parse, so one instance can be reused for repeated
 * fetches.
 */
package com.fendenor.connect.integration.irisapi.ide.util;

import com.acquire.intelligentforms.ide.mappingeditor.util.swagger.JSONUtils;
import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;
import com.acquire.util.StringUtils;
import com.acquire.util.ui.swing.IHaveToolTipText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that helps in downloading the IRIS API Service Catalog from the remote full service catalog.
 *
 */

public class IRISAPIServiceCatalog implements JSONUtils.IJSONServiceCall {

    /** Class to hold one API
     */
    public static class ServiceAPI implements IHaveToolTipText
    {
        private final String m_key;
        private final String m_title;
        private final String m_url;
        private final String m_toolTip;

        public ServiceAPI(String p_key, String p_title, String p_url) {
            super();
            m_key = p_key;
            m_title = p_title;
            m_url = p_url;
            // The tooltip is fixed at construction; an empty URL produces the "No swagger document
            // found." text instead of a link.
            m_toolTip = StringUtils.isEmpty(p_url) ? "No swagger document found." : "Swagger document: " + m_url;
        }

        /** Returns the API key. */
        public String getKey() {
            return(m_key);
        }
        /** Returns the API title. */
        public String getTitle() {
            return(m_title);
        }
        /** Returns the docs url location. */
        public String getUrl() {
            return(m_url);
        }

        @Override
        public String toString() {
            // Returns the title, so any list display that relies on toString shows the title
            // rather than the key or URL.
            return m_title;
        }

        /**
         * Returns the tooltip for this object.
         *
         * @return The tooltip.
         */
        @Override
        public String getToolTipText()
        {
            return(m_toolTip);
        }
    }

    // -------------------------------------------- START OF CLASS CONTENT --------------------------------------------
    private List<ServiceAPI> m_serviceList = new ArrayList<>();

    @Override
    public UxpHttpClient.EHttpMethod getHttpMethod() {
        return UxpHttpClient.EHttpMethod.GET;
    }

    @Override
    public HttpEntity getRequestEntity() {
        // Returns no request entity, which matches the GET method above.
        return null;
    }

    @Override
    public boolean beforeExecute(String p_serviceURL, UxpHttpClient.EHttpMethod p_httpMethod, HttpEntity p_entity, IndexList p_requestHeaders) {
        // Returns true without changing the URL, method, entity or headers.
        return true;
    }

    @Override
    public boolean parseResponse(String p_responseText) throws JSONException {
        // Clearing first means a repeat call replaces the entries instead of appending to them; if
        // parsing throws partway through, the entries read before the error remain.
        m_serviceList.clear();
        JSONObject respJSON = new JSONObject(p_responseText);

        // A missing "body" key throws a JSONException; a value that is neither an array nor an
        // object leaves the list empty, and the method still returns true.
        Object bodyObj = respJSON.get("body");
        if (bodyObj instanceof JSONArray) {
            for (int i=0; i < ((JSONArray) bodyObj).length(); i++) {
                JSONObject jsonObject = ((JSONArray) bodyObj).getJSONObject(i);
                addServiceToList(m_serviceList, jsonObject);
            }
        }
        else if (bodyObj instanceof JSONObject){
            addServiceToList(m_serviceList, (JSONObject) bodyObj);
        }

        return true;
    }

    private void addServiceToList(List<ServiceAPI> p_servicesList, JSONObject p_jsonObject) throws JSONException {
        // Each entry needs all three keys, and a missing one throws, which aborts the rest of the
        // parse.
        String key = p_jsonObject.getString("key");
        String url = p_jsonObject.getString("url");
        String title = p_jsonObject.getString("title");

        p_servicesList.add(new ServiceAPI(key, title, url));
    }

    public List<ServiceAPI> getServiceList() {
        // Returns the live field rather than a copy, so the next parse clears and refills the same
        // list that callers hold.
        return m_serviceList;
    }

    // -------------------------------------------------------- END OF CLASS CONTENT -----------------------------------------------------------
}
