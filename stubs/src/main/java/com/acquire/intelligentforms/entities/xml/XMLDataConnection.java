// Plain stand-in for the platform class XMLDataConnection, written from this project's calls.
package com.acquire.intelligentforms.entities.xml;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.DataConnection;
import com.acquire.intelligentforms.util.TokenReplacer;
import com.acquire.util.ConvertUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * One use of an XML data source. File: the document is written to / read from the file. Socket:
 * the document is sent to host:port as a 4-byte big-endian length and the bytes; the reply, framed
 * the same way, is read on the same connection, which expireLease closes.
 */
public class XMLDataConnection extends DataConnection
{
	private static final long serialVersionUID = 1L;

	private transient Transformer m_serializer;
	private transient Socket m_socket;

	public void initialise(FormSession p_formSession, XMLDataSource p_dataSource) throws Exception
	{
		String connectionType = p_dataSource.getConnectionType();
		if (!"File".equals(connectionType) && !"Socket".equals(connectionType))
			throw new Exception("Unknown XML connection type: " + connectionType);
	}

	public void writeXMLDocument(FormSession p_formSession, XMLDataSource p_dataSource, Document p_documentModel) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			writeXMLDocumentToOuputStream(p_documentModel, bytes, p_dataSource.omitXMLDeclaration(), true);
		}
		finally
		{
			resetXMLSerializer();
		}
		if ("Socket".equals(p_dataSource.getConnectionType()))
		{
			expireLease();
			String host = TokenReplacer.replace(p_dataSource.getHost(), p_formSession, false);
			int port = ConvertUtility.convertToInt(TokenReplacer.replace(p_dataSource.getPort(), p_formSession, false));
			m_socket = new Socket(host, port);
			DataOutputStream out = new DataOutputStream(m_socket.getOutputStream());
			out.writeInt(bytes.size());
			bytes.writeTo(out);
			out.flush();
		}
		else
		{
			try (OutputStream out = new FileOutputStream(TokenReplacer.replace(p_dataSource.getFileName(), p_formSession, false)))
			{
				bytes.writeTo(out);
			}
		}
	}

	public Document readXMLDocument(FormSession p_formSession, XMLDataSource p_dataSource) throws Exception
	{
		if ("Socket".equals(p_dataSource.getConnectionType()))
		{
			if (m_socket == null)
				throw new Exception("Nothing was written on this connection to " + p_dataSource.getHost() + ":" + p_dataSource.getPort() + ", so there is no reply to read");
			try
			{
				DataInputStream in = new DataInputStream(m_socket.getInputStream());
				byte[] reply = new byte[in.readInt()];
				in.readFully(reply);
				return readXMLDocumentFromInputStream(new ByteArrayInputStream(reply));
			}
			finally
			{
				expireLease();
			}
		}
		try (InputStream in = new FileInputStream(TokenReplacer.replace(p_dataSource.getFileName(), p_formSession, false)))
		{
			return readXMLDocumentFromInputStream(in);
		}
	}

	/** Closes the socket, if one is open. */
	@Override
	public void expireLease()
	{
		if (m_socket != null)
		{
			try
			{
				m_socket.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
			m_socket = null;
		}
		super.expireLease();
	}

	protected void writeXMLDocumentToOuputStream(Document p_document, OutputStream p_outputStream, boolean p_omitXMLDeclaration, boolean p_indent)
		throws Exception
	{
		if (m_serializer == null)
			m_serializer = TransformerFactory.newInstance().newTransformer();
		m_serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		m_serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, p_omitXMLDeclaration ? "yes" : "no");
		m_serializer.setOutputProperty(OutputKeys.INDENT, p_indent ? "yes" : "no");
		m_serializer.transform(new DOMSource(p_document), new StreamResult(p_outputStream));
	}

	protected void resetXMLSerializer()
	{
		m_serializer = null;
	}

	protected Document readXMLDocumentFromInputStream(InputStream p_inputStream) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder().parse(p_inputStream);
	}
}
