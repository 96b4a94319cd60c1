// Plain stand-in for the platform class JSONUtils, written from this project's calls.
package com.acquire.intelligentforms.ide.mappingeditor.util.swagger;

import com.acquire.intelligentforms.util.UxpHttpClient;
import com.acquire.util.IndexList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/** Calls a JSON service for the designer (for example to read a service catalogue). */
public class JSONUtils
{
	/** One call: its method and body, a last look at the request, and the reading of the reply. */
	public interface IJSONServiceCall
	{
		UxpHttpClient.EHttpMethod getHttpMethod();

		HttpEntity getRequestEntity();

		/** Called with the request's headers (to add to); false stops the call. */
		boolean beforeExecute(String p_serviceURL, UxpHttpClient.EHttpMethod p_httpMethod, HttpEntity p_entity, IndexList p_requestHeaders);

		boolean parseResponse(String p_responseText) throws JSONException;
	}

	private static final UxpHttpClient s_client = new UxpHttpClient(30000) { };

	/**
	 * Sends the call to the URL and hands the reply's text to the call; false when the call was
	 * stopped. A status other than 2xx is an IOException.
	 */
	public static boolean invokeJSONServiceCall(String p_serviceURL, IJSONServiceCall p_serviceCall) throws IOException, JSONException
	{
		UxpHttpClient.EHttpMethod method = p_serviceCall.getHttpMethod();
		HttpEntity entity = p_serviceCall.getRequestEntity();
		IndexList headers = new IndexList();
		headers.add("Accept", "application/json");
		if (!p_serviceCall.beforeExecute(p_serviceURL, method, entity, headers))
			return false;
		HttpUriRequest request = s_client.getRequest(null, p_serviceURL, method, entity, headers);
		HttpResponse response = s_client.executeRequest(null, request, 1, 30000, 30000, "UTF-8");
		try
		{
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status + " from " + p_serviceURL + ": " + text);
			return p_serviceCall.parseResponse(text);
		}
		finally
		{
			s_client.closeResponse(response);
		}
	}
}
