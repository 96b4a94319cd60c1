/*
 * Stand-in back-end server for the REST "IRIS API" that the IRIS API integration rule calls,
 * written from this project's calls. It keeps JSON records in memory and answers from the requests.
 */
package com.acquire.backend.irisapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP JSON API on 127.0.0.1. A collection is the path that records are POSTed to; a record is the
 * collection path plus "/id". GET lists a collection or reads a record, POST creates, PUT updates,
 * DELETE removes. Success: {"header":{...},"body":...}. Bad input: 400 with a BUSINESS error listing
 * the fields (dates must be compact: *Date yyyyMMdd, *DateTime yyMMddHHmm, *Time HHmmss), or a
 * SYSTEM error when the request has no JSON "body" object; an unknown record gives 404 (BUSINESS).
 * GET /meta/apidocs lists the APIs (a service catalogue), /meta/apidocs/key gives one's Swagger document.
 */
public class IRISAPIBackendServer
{
	/** The path of the service catalogue; a Swagger document is at this path plus "/key". */
	public static final String API_DOCS = "/meta/apidocs";
	private static final String[] API_KEYS = { "party", "holdings" };

	private final Map<String, Map<String, JSONObject>> m_collections = new LinkedHashMap<String, Map<String, JSONObject>>();
	private final HttpServer m_server;
	private int m_nextId = 1;
	private int m_status;

	public IRISAPIBackendServer(int p_port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_port), 0);
		m_server.createContext("/", this::handle);
	}

	public void start()
	{
		m_server.start();
	}

	/** The port bound (a free one when 0 was asked). */
	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	/** args[0] = port. */
	public static void main(String[] args) throws IOException
	{
		IRISAPIBackendServer server = new IRISAPIBackendServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("IRIS API back-end listening on http://127.0.0.1:" + args[0] + "/");
	}

	private void handle(HttpExchange p_exchange) throws IOException
	{
		int status = 200;
		JSONObject reply;
		try
		{
			String path = p_exchange.getRequestURI().getPath().replaceAll("/+$", "");
			String method = p_exchange.getRequestMethod();
			String body = readBody(p_exchange);
			synchronized (this)
			{
				m_status = 200;
				reply = path.startsWith(API_DOCS) && "GET".equals(method) ? apiDocs(path.substring(API_DOCS.length()), p_exchange.getRequestHeaders().getFirst("Host"))
						: answer(method, path, body);
				status = reply.has("error") && m_status == 200 ? 400 : m_status;
			}
		}
		catch (JSONException e)
		{
			status = 400;
			reply = systemError("Request is not valid JSON: " + e.getMessage());
		}
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		p_exchange.getResponseHeaders().set("Content-Type", "application/json");
		p_exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = p_exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private JSONObject answer(String p_method, String p_path, String p_body)
	{
		int slash = p_path.lastIndexOf('/');
		String parent = slash > 0 ? p_path.substring(0, slash) : "";
		String id = p_path.substring(slash + 1);
		Map<String, JSONObject> collection = m_collections.get(p_path);
		if ("GET".equals(p_method) && collection != null)
		{
			JSONArray list = new JSONArray(collection.values());
			return new JSONObject().put("header", new JSONObject().put("status", "success").put("total_size", list.length())).put("body", list);
		}
		if ("POST".equals(p_method))
		{
			JSONObject record = validBody(p_body);
			if (record.has("error"))
				return record;
			collection = m_collections.computeIfAbsent(p_path, k -> new LinkedHashMap<String, JSONObject>());
			String newId = record.optString("id", null);
			if (newId == null)
				record.put("id", newId = Integer.toString(m_nextId++));
			if (collection.containsKey(newId))
				return businessError(new JSONArray().put(detail("id", "Record " + newId + " already exists")));
			collection.put(newId, record);
			return success(newId, record);
		}
		collection = m_collections.get(parent);
		JSONObject record = collection != null ? collection.get(id) : null;
		if (record == null)
		{
			m_status = 404;
			return businessError(new JSONArray().put(detail("id", "Record " + id + " not found")));
		}
		if ("PUT".equals(p_method))
		{
			JSONObject update = validBody(p_body);
			if (update.has("error"))
				return update;
			for (String key : update.keySet())
				record.put(key, update.get(key));
			record.put("id", id);
		}
		else if ("DELETE".equals(p_method))
			collection.remove(id);
		return success(id, record);
	}

	/**
	 * The service catalogue ({"body":[{"key","title","url"},...]}) for an empty key, else the Swagger
	 * document of that key (a resource beside this class) with its host set to the one asked.
	 */
	private JSONObject apiDocs(String p_key, String p_host)
	{
		JSONArray catalogue = new JSONArray();
		for (String key : API_KEYS)
		{
			JSONObject document = new JSONObject(new JSONTokener(IRISAPIBackendServer.class.getResourceAsStream(key + ".json"))).put("host", p_host);
			if (p_key.equals("/" + key))
				return document;
			catalogue.put(new JSONObject().put("key", key).put("title", document.getJSONObject("info").getString("title")).put("url", "http://" + p_host + API_DOCS + "/" + key));
		}
		if (!p_key.isEmpty())
		{
			m_status = 404;
			return businessError(new JSONArray().put(detail("key", "No API " + p_key.substring(1))));
		}
		return new JSONObject().put("header", new JSONObject().put("status", "success").put("total_size", catalogue.length())).put("body", catalogue);
	}

	/** The request's "body" object when it is valid, else the error reply. */
	private JSONObject validBody(String p_body)
	{
		JSONObject request = new JSONObject(p_body.isEmpty() ? "{}" : p_body);
		JSONObject body = request.optJSONObject("body");
		if (body == null)
			return systemError("The request has no body");
		JSONArray details = new JSONArray();
		checkDates(body, "", details);
		return details.length() > 0 ? businessError(details) : body;
	}

	/** Adds an error detail for each date, date time or time value not in its compact form. */
	private static void checkDates(Object p_value, String p_path, JSONArray p_details)
	{
		if (p_value instanceof JSONObject)
		{
			for (String key : ((JSONObject) p_value).keySet())
				checkDates(((JSONObject) p_value).get(key), p_path.isEmpty() ? key : p_path + "." + key, p_details);
		}
		else if (p_value instanceof JSONArray)
		{
			for (int i = 0; i < ((JSONArray) p_value).length(); i++)
				checkDates(((JSONArray) p_value).get(i), p_path + "[" + i + "]", p_details);
		}
		else
		{
			String pattern = p_path.endsWith("DateTime") ? "yyMMddHHmm" : p_path.endsWith("Date") ? "yyyyMMdd" : p_path.endsWith("Time") ? "HHmmss" : null;
			if (pattern != null && !isCompact(String.valueOf(p_value), pattern))
			{
				// A field inside a nested object is named relative to that object, given as "property".
				int dot = p_path.indexOf('.');
				int bracket = p_path.indexOf('[');
				if (dot > 0 && (bracket < 0 || bracket > dot))
					p_details.put(detail(p_path.substring(dot + 1), "Invalid value " + p_value + ", expected " + pattern).put("property", p_path.substring(0, dot)));
				else
					p_details.put(detail(p_path, "Invalid value " + p_value + ", expected " + pattern));
			}
		}
	}

	private static boolean isCompact(String p_value, String p_pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(p_pattern);
		format.setLenient(false);
		try
		{
			return p_value.length() == p_pattern.length() && format.parse(p_value) != null;
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	private static JSONObject success(String p_id, JSONObject p_record)
	{
		return new JSONObject().put("header", new JSONObject().put("id", p_id).put("status", "success")).put("body", p_record);
	}

	private static JSONObject detail(String p_fieldName, String p_message)
	{
		return new JSONObject().put("fieldName", p_fieldName).put("message", p_message);
	}

	private static JSONObject businessError(JSONArray p_details)
	{
		return new JSONObject().put("error", new JSONObject().put("type", "BUSINESS").put("errorDetails", p_details));
	}

	private static JSONObject systemError(String p_message)
	{
		return new JSONObject().put("error", new JSONObject().put("type", "SYSTEM").put("message", p_message));
	}

	private static String readBody(HttpExchange p_exchange) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = p_exchange.getRequestBody())
		{
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; )
				buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}
}
