/* Plain stand-in for the platform class HttpUtils, written from this project's calls. */
package com.acquire.intelligentforms.util;

import com.acquire.intelligentforms.presentation.ExceptionWithCode;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/** Helpers for HTTP calls: the Basic authorisation header, status tests, the body text and errors as RuleExceptions. */
public class HttpUtils
{
	protected HttpUtils()
	{
	}

	public static String configureAuthHeader(String p_userName, String p_password)
	{
		String credentials = p_userName + ":" + (p_password != null ? p_password : "");
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isOK(HttpResponse p_response)
	{
		return p_response.getStatusLine().getStatusCode() == 200;
	}

	public static boolean isCreated(HttpResponse p_response)
	{
		return p_response.getStatusLine().getStatusCode() == 201;
	}

	public static boolean isBadRequest(HttpResponse p_response)
	{
		return p_response.getStatusLine().getStatusCode() == 400;
	}

	public static boolean isNoContent(HttpResponse p_response)
	{
		return p_response.getStatusLine().getStatusCode() == 204;
	}

	/** The body decoded with the given encoding; "" when there is none. */
	public static String getRawContentWithEncoding(HttpResponse p_response, String p_encoding) throws IOException
	{
		return p_response.getEntity() == null ? "" : EntityUtils.toString(p_response.getEntity(), p_encoding);
	}

	public static void handleUnacceptableResponse(Rule p_rule, HttpUriRequest p_request, int p_statusCode) throws RuleException
	{
		throw new RuleException(p_rule, "Unacceptable response status " + p_statusCode + " for " + describe(p_request));
	}

	public static void handleExceptionWithCode(Rule p_rule, HttpUriRequest p_request, ExceptionWithCode p_exception) throws RuleException
	{
		throw new RuleException(p_rule, p_exception, "Error calling " + describe(p_request) + ": " + p_exception.getMessage(), "-1");
	}

	public static void handleException(Rule p_rule, HttpUriRequest p_request, Exception p_exception) throws RuleException
	{
		throw new RuleException(p_rule, p_exception, "Error calling " + describe(p_request) + ": " + p_exception, "-1");
	}

	private static String describe(HttpUriRequest p_request)
	{
		return p_request == null ? "(no request)" : p_request.getMethod() + " " + p_request.getURI();
	}
}
