// Plain stand-in for the platform class JSONConnection, written from this project's calls.
package com.acquire.intelligentforms.entities.json;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.GenericAttributeNode;
import com.acquire.intelligentforms.entities.JSONEngineInterface;
import com.acquire.intelligentforms.rules.JSONRule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.util.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * One call of a JSON rule: the rule's Input data group written as the request body, the request
 * sent with the rule's HttpMethod (GET by default) through Apache HttpClient, a 2xx reply read into
 * the rule's Output data group; any other status raises the rule's error.
 */
public class JSONConnection implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The status and text of a reply. */
	public static class JSONResponse implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private final int m_httpStatusCode;
		private final String m_responseText;

		public JSONResponse(int p_httpStatusCode, String p_responseText)
		{
			m_httpStatusCode = p_httpStatusCode;
			m_responseText = p_responseText;
		}

		public int getHttpStatusCode()
		{
			return m_httpStatusCode;
		}

		public String getResponseText()
		{
			return m_responseText;
		}

		public boolean isSuccess()
		{
			return m_httpStatusCode >= 200 && m_httpStatusCode < 300;
		}
	}

	protected transient FormSession m_formSession;

	public JSONConnection(FormSession p_formSession)
	{
		m_formSession = p_formSession;
	}

	/** Sends the rule's request to the URL and processes the reply. */
	public void invoke(JSONDataSource p_dataSource, JSONRule p_rule, JSONEngineInterface p_jsonEngine, String p_targetURL) throws Exception
	{
		String method = (String) p_rule.getAttributeOrDefaultValue("HttpMethod");
		method = StringUtils.isEmpty(method) ? "GET" : method.toUpperCase();
		String input = GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("Input"), m_formSession, false);
		String body = null;
		if (StringUtils.isNotEmpty(input) && !"GET".equals(method) && !"DELETE".equals(method))
			body = p_jsonEngine.writeJSON(m_formSession, input);
		if (m_formSession.getDebugLevel() >= 4)
			m_formSession.outputDebugMessage(method + " " + p_targetURL + (body != null ? " " + body : ""), 4);
		JSONResponse response = sendRequest(method, p_targetURL, body);
		if (m_formSession.getDebugLevel() >= 4)
			m_formSession.outputDebugMessage(response.getHttpStatusCode() + " " + response.getResponseText(), 4);
		processResponse(p_dataSource, p_rule, p_jsonEngine, response);
	}

	/** A 2xx reply is read into the Output data group; any other raises the rule's error. */
	protected void processResponse(JSONDataSource p_dataSource, JSONRule p_rule, JSONEngineInterface p_jsonEngine, JSONResponse p_jsonResponse) throws Exception
	{
		if (!p_jsonResponse.isSuccess())
			throw new RuleException(p_rule, null, "HTTP status " + p_jsonResponse.getHttpStatusCode() + ": " + p_jsonResponse.getResponseText(),
					Integer.toString(p_jsonResponse.getHttpStatusCode()));
		String output = GenericAttributeNode.checkForSubstitution((String) p_rule.getAttribute("Output"), m_formSession, false);
		if (StringUtils.isNotEmpty(output) && StringUtils.isNotEmpty(p_jsonResponse.getResponseText()))
			p_jsonEngine.readJSON(m_formSession, p_jsonResponse.getResponseText(), output);
	}

	protected JSONResponse sendRequest(String p_method, String p_url, String p_body) throws IOException
	{
		RequestBuilder request = RequestBuilder.create(p_method).setUri(p_url).setHeader("Accept", "application/json");
		if (p_body != null)
			request.setEntity(new StringEntity(p_body, ContentType.APPLICATION_JSON));
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request.build()))
		{
			HttpEntity entity = response.getEntity();
			return new JSONResponse(response.getStatusLine().getStatusCode(), entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "");
		}
	}
}
