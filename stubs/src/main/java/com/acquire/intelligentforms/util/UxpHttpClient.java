/* Plain stand-in for the platform class UxpHttpClient, written from this project's calls. */
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.FormSession;
import com.acquire.util.IDisplayableEnum;
import com.acquire.util.IndexList;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/** HTTP client of the platform, handing on to Apache HttpClient 4.5 (pooled connections). */
public class UxpHttpClient
{
	/** The HTTP methods a request can use; includeEntity tells whether it carries a body. */
	public enum EHttpMethod implements IDisplayableEnum
	{
		GET(false), POST(true), PUT(true), PATCH(true), DELETE(false);

		private final boolean m_includeEntity;

		EHttpMethod(boolean p_includeEntity)
		{
			m_includeEntity = p_includeEntity;
		}

		public boolean includeEntity()
		{
			return m_includeEntity;
		}

		public String displayText()
		{
			return name();
		}

		/** The method of this name (any case), or null. */
		public static EHttpMethod getSupportedMethod(String p_name)
		{
			for (EHttpMethod method : values())
			{
				if (method.name().equalsIgnoreCase(p_name))
				{
					return method;
				}
			}
			return null;
		}
	}

	private final CloseableHttpClient m_client;

	protected UxpHttpClient(int p_connectionTimeout)
	{
		m_client = HttpClients.custom().setMaxConnPerRoute(50).setMaxConnTotal(200)
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(p_connectionTimeout).build()).build();
	}

	/**
	 * Builds the request; spaces and quotes in the URL are encoded. Headers are set in list order, so
	 * a later header replaces an earlier one of the same name.
	 */
	public HttpUriRequest getRequest(FormSession p_formSession, String p_url, EHttpMethod p_method, HttpEntity p_entity, IndexList p_headers)
	{
		String url = p_url.replace(" ", "%20").replace("'", "%27").replace("\"", "%22");
		HttpRequestBase request;
		switch (p_method)
		{
			case POST: request = new HttpPost(url); break;
			case PUT: request = new HttpPut(url); break;
			case PATCH: request = new HttpPatch(url); break;
			case DELETE: request = new HttpDelete(url); break;
			default: request = new HttpGet(url);
		}
		if (p_entity != null && request instanceof HttpEntityEnclosingRequestBase)
		{
			((HttpEntityEnclosingRequestBase) request).setEntity(p_entity);
		}
		for (int i = 0; p_headers != null && i < p_headers.size(); i++)
		{
			request.setHeader((String) p_headers.getKey(i), (String) p_headers.getValue(i));
		}
		return request;
	}

	/** Sends the request, trying again on an I/O failure up to p_attempts times in all. */
	public HttpResponse executeRequest(FormSession p_formSession, HttpUriRequest p_request, int p_attempts, int p_socketTimeout,
		int p_connectionTimeout, String p_encoding) throws IOException
	{
		if (p_request instanceof HttpRequestBase)
		{
			((HttpRequestBase) p_request).setConfig(RequestConfig.custom().setSocketTimeout(p_socketTimeout)
				.setConnectTimeout(p_connectionTimeout).build());
		}
		IOException failure = null;
		for (int attempt = 0; attempt < Math.max(1, p_attempts); attempt++)
		{
			try
			{
				return m_client.execute(p_request);
			}
			catch (IOException ex)
			{
				failure = ex;
			}
		}
		throw failure;
	}

	public void closeResponse(HttpResponse p_response)
	{
		if (p_response != null)
		{
			EntityUtils.consumeQuietly(p_response.getEntity());
			if (p_response instanceof CloseableHttpResponse)
			{
				try
				{
					((CloseableHttpResponse) p_response).close();
				}
				catch (IOException ex)
				{
					// already closed
				}
			}
		}
	}
}
