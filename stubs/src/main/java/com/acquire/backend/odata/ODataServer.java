/*
 * Stand-in back-end server for the OData ("IRIS") service that the InvokeIRISRule calls, written
 * from this project's calls. It keeps entity sets in memory and answers from the requests.
 */
package com.acquire.backend.odata;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * OData service on 127.0.0.1. The entity sets, their types, keys and properties come from the EDMX
 * file it is given, which is also its $metadata. A path segment naming a set, optionally with
 * "('key')" or "()", addresses the set; a further segment is the action. GET reads one entity or
 * lists a set ($filter with eq/and, $orderby, $skip, $top, $inlinecount=allpages); POST and PUT
 * store (actions input, hold, or none), validate, populate, aapopulate, new and reverse; DELETE (or
 * the action delete) removes. Each stored entity has an ETag (If-Match is checked). Bad input (a
 * missing key or non-nullable property, a non-numeric number) gives 400 with the entity and its
 * errors in an Errors_ErrorsMvGroup (Type, Code, Text, Info). Atom XML by default, the IRIS JSON
 * layout when JSON is accepted, and OData 4 JSON when the client sends OData-MaxVersion 4.0.
 */
public class ODataServer
{
	private static final String NS_ATOM = "http://www.w3.org/2005/Atom";
	private static final String NS_D = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	private static final String NS_M = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
	private static final Pattern SEGMENT = Pattern.compile("([^(]+)(?:\\(('?)([^')]*)\\2\\))?");

	/** Entity type: name, key property names and property types (name to Edm type). */
	private static class EntityType
	{
		String m_name;
		List<String> m_keys = new ArrayList<String>();
		Map<String, String> m_types = new LinkedHashMap<String, String>();
		List<String> m_notNullable = new ArrayList<String>();
	}

	private final ServerSocket m_serverSocket;
	private final byte[] m_metadata;
	private final Map<String, EntityType> m_sets = new LinkedHashMap<String, EntityType>();
	private final Map<String, Map<String, Map<String, Object>>> m_data = new LinkedHashMap<String, Map<String, Map<String, Object>>>();
	private final Map<String, Integer> m_versions = new LinkedHashMap<String, Integer>();
	private int m_nextKey = 100000;

	public ODataServer(int p_port, File p_edmxFile) throws Exception
	{
		m_metadata = Files.readAllBytes(p_edmxFile.toPath());
		readEDMX(parse(new String(m_metadata, StandardCharsets.UTF_8)));
		m_serverSocket = new ServerSocket(p_port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** args[0] = port, args[1] = EDMX file. */
	public static void main(String[] args) throws Exception
	{
		ODataServer server = new ODataServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("OData back-end listening on http://127.0.0.1:" + server.getPort() + "/odata/ (sets " + server.m_sets.keySet() + ")");
		Thread.currentThread().join();
	}

	public int getPort()
	{
		return m_serverSocket.getLocalPort();
	}

	public void start()
	{
		Thread acceptor = new Thread(() -> {
			while (!m_serverSocket.isClosed())
			{
				try
				{
					Socket socket = m_serverSocket.accept();
					Thread worker = new Thread(() -> serve(socket), "odata-request");
					worker.setDaemon(true);
					worker.start();
				}
				catch (IOException ex)
				{
					// closed
				}
			}
		}, "odata-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException
	{
		m_serverSocket.close();
	}

	private static Document parse(String p_xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(p_xml)));
	}

	private static List<Element> children(Node p_node, String p_localName)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node child = p_node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && (p_localName == null || p_localName.equals(child.getLocalName())))
			{
				result.add((Element) child);
			}
		}
		return result;
	}

	private void readEDMX(Document p_edmx)
	{
		Map<String, EntityType> types = new LinkedHashMap<String, EntityType>();
		org.w3c.dom.NodeList typeNodes = p_edmx.getElementsByTagNameNS("*", "EntityType");
		for (int i = 0; i < typeNodes.getLength(); i++)
		{
			Element typeElem = (Element) typeNodes.item(i);
			EntityType type = new EntityType();
			type.m_name = typeElem.getAttribute("Name");
			for (Element key : children(typeElem, "Key"))
			{
				for (Element ref : children(key, "PropertyRef"))
				{
					type.m_keys.add(ref.getAttribute("Name"));
				}
			}
			for (Element prop : children(typeElem, "Property"))
			{
				type.m_types.put(prop.getAttribute("Name"), prop.getAttribute("Type"));
				if ("false".equals(prop.getAttribute("Nullable")))
				{
					type.m_notNullable.add(prop.getAttribute("Name"));
				}
			}
			types.put(type.m_name, type);
		}
		org.w3c.dom.NodeList setNodes = p_edmx.getElementsByTagNameNS("*", "EntitySet");
		for (int i = 0; i < setNodes.getLength(); i++)
		{
			Element setElem = (Element) setNodes.item(i);
			String typeName = setElem.getAttribute("EntityType");
			EntityType type = types.get(typeName.substring(typeName.lastIndexOf('.') + 1));
			if (type != null)
			{
				m_sets.put(setElem.getAttribute("Name"), type);
				m_data.put(setElem.getAttribute("Name"), new LinkedHashMap<String, Map<String, Object>>());
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	/** A response: status, headers, body. */
	private static class Reply
	{
		int m_status;
		Map<String, String> m_headers = new LinkedHashMap<String, String>();
		String m_body = "";

		Reply(int p_status, String p_contentType, String p_body)
		{
			m_status = p_status;
			m_body = p_body;
			m_headers.put("Content-Type", p_contentType);
		}
	}

	private void serve(Socket p_socket)
	{
		try (Socket socket = p_socket)
		{
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty())
			{
				return;
			}
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
			{
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[headers.containsKey("Content-Length") ? Integer.parseInt(headers.get("Content-Length")) : 0];
			for (int read = 0; read < body.length;)
			{
				read += Math.max(0, in.read(body, read, body.length - read));
			}
			String[] parts = requestLine.split(" ");
			Reply reply;
			try
			{
				synchronized (this)
				{
					reply = answer(parts[0], parts[1], headers, new String(body, StandardCharsets.UTF_8));
				}
			}
			catch (Exception ex)
			{
				reply = new Reply(500, "text/plain", String.valueOf(ex));
			}
			byte[] replyBody = reply.m_body.getBytes(StandardCharsets.UTF_8);
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.m_status).append(reply.m_status < 300 ? " OK" : " Error").append("\r\n");
			for (Map.Entry<String, String> header : reply.m_headers.entrySet())
			{
				head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
			}
			head.append("Content-Length: ").append(replyBody.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(replyBody);
			out.flush();
		}
		catch (IOException ex)
		{
			// the client went away
		}
	}

	private static String readLine(InputStream p_in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = p_in.read()) != -1 && c != '\n')
		{
			if (c != '\r')
			{
				line.write(c);
			}
		}
		return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- OData

	private Reply answer(String p_method, String p_target, Map<String, String> p_headers, String p_body) throws Exception
	{
		int queryStart = p_target.indexOf('?');
		String path = URLDecoder.decode(queryStart < 0 ? p_target : p_target.substring(0, queryStart), "UTF-8");
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (queryStart > -1)
		{
			for (String param : p_target.substring(queryStart + 1).split("&"))
			{
				int eq = param.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
			}
		}
		String accept = p_headers.getOrDefault("Accept", "") + p_headers.getOrDefault("Content-Type", "");
		int format = String.valueOf(p_headers.get("OData-MaxVersion")).startsWith("4") ? 4 : accept.contains("json") ? 2 : 0;

		String setName = null;
		String key = null;
		String action = null;
		for (String segment : path.split("/"))
		{
			Matcher matcher = SEGMENT.matcher(segment);
			if ("$metadata".equals(segment))
			{
				return new Reply(200, "application/xml", new String(m_metadata, StandardCharsets.UTF_8));
			}
			else if (setName == null && matcher.matches() && m_sets.containsKey(matcher.group(1)))
			{
				setName = matcher.group(1);
				key = matcher.group(3) == null || matcher.group(3).isEmpty() ? null : matcher.group(3);
			}
			else if (setName != null && !segment.isEmpty())
			{
				action = segment.toLowerCase();
			}
		}
		if (setName == null)
		{
			return error(404, format, "No entity set in " + path);
		}
		EntityType type = m_sets.get(setName);
		Map<String, Map<String, Object>> entities = m_data.get(setName);
		if (key == null && type.m_keys.size() > 0)
		{
			key = query.get(type.m_keys.get(0));
		}
		Map<String, Object> existing = key != null ? entities.get(key) : null;
		String method = action == null ? p_method : "delete".equals(action) ? "DELETE" : p_method;

		if ("GET".equals(method))
		{
			if (key != null)
			{
				return existing == null ? error(404, format, "Not found: " + setName + "('" + key + "')") : entity(200, format, setName, type, existing, null);
			}
			return list(format, setName, type, entities, query);
		}
		if ("DELETE".equals(method))
		{
			if (existing == null)
			{
				return error(404, format, "Not found: " + setName + "('" + key + "')");
			}
			if (!ifMatch(p_headers, setName, key))
			{
				return error(412, format, "ETag does not match");
			}
			entities.remove(key);
			m_versions.remove(setName + "/" + key);
			return new Reply(204, "text/plain", "");
		}

		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (existing != null)
		{
			values.putAll(existing);
		}
		if ("new".equals(action))
		{
			values.clear();
			key = String.valueOf(++m_nextKey);
		}
		else if ("reverse".equals(action))
		{
			if (existing == null)
			{
				return error(404, format, "Not found: " + setName + "('" + key + "')");
			}
			entities.remove(key);
			return entity(200, format, setName, type, values, null);
		}
		for (Map.Entry<String, Object> posted : readBody(p_body, format).entrySet())
		{
			if (type.m_types.containsKey(posted.getKey()))
			{
				values.put(posted.getKey(), posted.getValue());
			}
		}
		if (key != null && type.m_keys.size() > 0)
		{
			values.put(type.m_keys.get(0), key);
		}
		else if (keyOf(type, values) != null)
		{
			key = keyOf(type, values);
			existing = entities.get(key);
		}
		List<Map<String, Object>> errors = "new".equals(action) ? new ArrayList<Map<String, Object>>() : validate(type, values);
		if (!errors.isEmpty())
		{
			return entity(400, format, setName, type, values, errors);
		}
		if (action == null || "input".equals(action) || "hold".equals(action))
		{
			if (existing != null && !ifMatch(p_headers, setName, key))
			{
				return error(412, format, "ETag does not match");
			}
			entities.put(key, values);
			m_versions.merge(setName + "/" + key, 1, Integer::sum);
			return entity(existing == null ? 201 : 200, format, setName, type, values, null);
		}
		if ("validate".equals(action) || "populate".equals(action) || "aapopulate".equals(action) || "new".equals(action))
		{
			return entity(200, format, setName, type, values, null);
		}
		return error(405, format, "Action not supported: " + action);
	}

	private boolean ifMatch(Map<String, String> p_headers, String p_setName, String p_key)
	{
		String ifMatch = p_headers.get("If-Match");
		return ifMatch == null || "*".equals(ifMatch) || ifMatch.equals(eTag(p_setName, p_key));
	}

	private String eTag(String p_setName, String p_key)
	{
		Integer version = m_versions.get(p_setName + "/" + p_key);
		return version == null ? null : "W/\"" + version + "\"";
	}

	private static List<Map<String, Object>> validate(EntityType p_type, Map<String, Object> p_values)
	{
		List<Map<String, Object>> errors = new ArrayList<Map<String, Object>>();
		List<String> required = new ArrayList<String>(p_type.m_keys);
		required.addAll(p_type.m_notNullable);
		for (String name : required)
		{
			Object value = p_values.get(name);
			if ((value == null || "".equals(value)) && !errors.stream().anyMatch(e -> e.get("Info").equals(p_type.m_name + "." + name)))
			{
				errors.add(error("ERROR", "MISSING", name + " is mandatory", p_type.m_name + "." + name));
			}
		}
		for (Map.Entry<String, Object> value : p_values.entrySet())
		{
			String edmType = p_type.m_types.get(value.getKey());
			if (value.getValue() instanceof String && !"".equals(value.getValue()) && edmType != null
				&& edmType.matches("Edm\\.(Int16|Int32|Int64|Decimal|Double)") && !((String) value.getValue()).matches("-?\\d+(\\.\\d+)?"))
			{
				errors.add(error("ERROR", "NOT.NUMERIC", value.getKey() + " must be a number", p_type.m_name + "." + value.getKey()));
			}
		}
		return errors;
	}

	private static Map<String, Object> error(String p_type, String p_code, String p_text, String p_info)
	{
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("Type", p_type);
		error.put("Code", p_code);
		error.put("Text", p_text);
		error.put("Info", p_info);
		return error;
	}

	private Reply list(int p_format, String p_setName, EntityType p_type, Map<String, Map<String, Object>> p_entities, Map<String, String> p_query)
	{
		List<Map<String, Object>> matches = new ArrayList<Map<String, Object>>();
		String filter = p_query.get("$filter");
		for (Map<String, Object> candidate : p_entities.values())
		{
			boolean matching = true;
			for (String clause : filter == null ? new String[0] : filter.split("\\s+and\\s+"))
			{
				Matcher eq = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'?([^']*)'?\\s*").matcher(clause);
				matching &= eq.matches() && eq.group(2).equals(String.valueOf(candidate.get(eq.group(1))));
			}
			if (matching)
			{
				matches.add(candidate);
			}
		}
		int count = matches.size();
		String orderBy = p_query.get("$orderby");
		if (orderBy != null)
		{
			String[] order = orderBy.trim().split("\\s+");
			Comparator<Map<String, Object>> byValue = Comparator.comparing(e -> String.valueOf(e.get(order[0])));
			matches.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byValue.reversed() : byValue);
		}
		int skip = Integer.parseInt(p_query.getOrDefault("$skip", "0"));
		int top = Integer.parseInt(p_query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
		matches = matches.subList(Math.min(skip, count), (int) Math.min(count, (long) skip + top));
		boolean withCount = "allpages".equals(p_query.get("$inlinecount"));

		if (p_format == 0)
		{
			StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns=\"" + NS_ATOM + "\" xmlns:d=\"" + NS_D + "\" xmlns:m=\"" + NS_M + "\">\n");
			feed.append("<id>").append(p_setName).append("</id><title>").append(p_setName).append("</title>\n");
			if (withCount)
			{
				feed.append("<m:count>").append(count).append("</m:count>\n");
			}
			for (Map<String, Object> match : matches)
			{
				feed.append(atomEntry(p_setName, p_type, match, null, false)).append('\n');
			}
			return new Reply(200, "application/atom+xml", feed.append("</feed>").toString());
		}
		JSONArray items = new JSONArray();
		for (Map<String, Object> match : matches)
		{
			items.put(new JSONObject(match));
		}
		JSONObject json = new JSONObject();
		if (p_format == 4)
		{
			json.put("@odata.context", "$metadata#" + p_setName).put("value", items);
			if (withCount)
			{
				json.put("@odata.count", count);
			}
		}
		else
		{
			json.put("_embedded", new JSONObject().put("item", items));
			if (withCount)
			{
				json.put("count", String.valueOf(count));
			}
		}
		return new Reply(200, "application/json", json.toString());
	}

	private Reply entity(int p_status, int p_format, String p_setName, EntityType p_type, Map<String, Object> p_values, List<Map<String, Object>> p_errors)
	{
		String key = keyOf(p_type, p_values);
		String eTag = p_errors == null && key != null ? eTag(p_setName, key) : null;
		Reply reply;
		if (p_format == 0)
		{
			reply = new Reply(p_status, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>\n" + atomEntry(p_setName, p_type, p_values, p_errors, true));
		}
		else
		{
			JSONObject json = new JSONObject(p_values);
			if (p_errors != null)
			{
				json.put("Errors_ErrorsMvGroup", new JSONArray(p_errors));
			}
			if (p_format == 4)
			{
				json.put("@odata.context", "$metadata#" + p_setName + "/$entity");
			}
			reply = new Reply(p_status, "application/json", json.toString());
		}
		if (eTag != null)
		{
			reply.m_headers.put("ETag", eTag);
		}
		return reply;
	}

	private static String keyOf(EntityType p_type, Map<String, Object> p_values)
	{
		Object key = p_type.m_keys.isEmpty() ? null : p_values.get(p_type.m_keys.get(0));
		return key == null ? null : String.valueOf(key);
	}

	private String atomEntry(String p_setName, EntityType p_type, Map<String, Object> p_values, List<Map<String, Object>> p_errors, boolean p_namespaces)
	{
		String key = keyOf(p_type, p_values);
		String eTag = key != null ? eTag(p_setName, key) : null;
		StringBuilder entry = new StringBuilder("<entry");
		if (p_namespaces)
		{
			entry.append(" xmlns=\"" + NS_ATOM + "\" xmlns:d=\"" + NS_D + "\" xmlns:m=\"" + NS_M + "\"");
		}
		if (eTag != null && p_errors == null)
		{
			entry.append(" m:etag=\"").append(escape(eTag)).append('"');
		}
		entry.append("><id>").append(p_setName).append("('").append(escape(key)).append("')</id><title/><updated/>");
		entry.append("<category term=\"").append(p_type.m_name).append("\" scheme=\"" + NS_D + "/scheme\"/>");
		entry.append("<content type=\"application/xml\"><m:properties>");
		Map<String, Object> values = new LinkedHashMap<String, Object>(p_values);
		if (p_errors != null)
		{
			values.put("Errors_ErrorsMvGroup", p_errors);
		}
		appendXml(entry, p_type, values);
		return entry.append("</m:properties></content></entry>").toString();
	}

	@SuppressWarnings("unchecked")
	private static void appendXml(StringBuilder p_xml, EntityType p_type, Map<String, Object> p_values)
	{
		for (Map.Entry<String, Object> value : p_values.entrySet())
		{
			String edmType = p_type != null ? p_type.m_types.get(value.getKey()) : null;
			p_xml.append("<d:").append(value.getKey());
			if (edmType != null && !"Edm.String".equals(edmType))
			{
				p_xml.append(" m:type=\"").append(edmType).append('"');
			}
			if (value.getValue() == null)
			{
				p_xml.append(" m:null=\"true\"/>");
				continue;
			}
			p_xml.append('>');
			if (value.getValue() instanceof List)
			{
				for (Object element : (List<Object>) value.getValue())
				{
					p_xml.append("<d:element>");
					appendXml(p_xml, null, (Map<String, Object>) element);
					p_xml.append("</d:element>");
				}
			}
			else if (value.getValue() instanceof Map)
			{
				appendXml(p_xml, null, (Map<String, Object>) value.getValue());
			}
			else
			{
				p_xml.append(escape(String.valueOf(value.getValue())));
			}
			p_xml.append("</d:").append(value.getKey()).append('>');
		}
	}

	private static String escape(String p_text)
	{
		return p_text == null ? "" : p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Reply error(int p_status, int p_format, String p_message)
	{
		if (p_format == 0)
		{
			return new Reply(p_status, "application/xml", "<?xml version='1.0' encoding='UTF-8'?>\n<m:error xmlns:m=\"" + NS_M + "\"><m:code>" + p_status
				+ "</m:code><m:message>" + escape(p_message) + "</m:message></m:error>");
		}
		return new Reply(p_status, "application/json", new JSONObject().put("error", new JSONObject().put("code", String.valueOf(p_status)).put("message", p_message)).toString());
	}

	/** The posted entity's properties: Atom m:properties or a JSON object ("value" unwrapped). */
	private static Map<String, Object> readBody(String p_body, int p_format) throws Exception
	{
		if (p_body.trim().isEmpty())
		{
			return new LinkedHashMap<String, Object>();
		}
		if (p_body.trim().startsWith("{"))
		{
			JSONObject json = new JSONObject(p_body);
			return (json.length() == 1 && json.optJSONObject("value") != null ? json.getJSONObject("value") : json).toMap();
		}
		Document doc = parse(p_body);
		org.w3c.dom.NodeList properties = doc.getElementsByTagNameNS(NS_M, "properties");
		return properties.getLength() == 0 ? new LinkedHashMap<String, Object>() : readXml((Element) properties.item(0));
	}

	private static Map<String, Object> readXml(Element p_parent)
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (Element child : children(p_parent, null))
		{
			List<Element> grandChildren = children(child, null);
			if (grandChildren.isEmpty())
			{
				values.put(child.getLocalName(), "true".equals(child.getAttributeNS(NS_M, "null")) ? null : child.getTextContent());
			}
			else if ("element".equals(grandChildren.get(0).getLocalName()))
			{
				List<Object> elements = new ArrayList<Object>();
				for (Element element : grandChildren)
				{
					elements.add(readXml(element));
				}
				values.put(child.getLocalName(), elements);
			}
			else
			{
				values.put(child.getLocalName(), readXml(child));
			}
		}
		return values;
	}
}
