/*
 * Sends documents for the "Socket" connection type over a raw socket through SocketClient, and
 * defers to the superclass for every other type. When the write-then-read flag is on, the reply
 * from the write is kept in m_responseMsg and parsed by the next readXMLDocument instead of a
 * fresh superclass read. initialise must run first because it sets both flags, and it reads the
 * flag from the session variable that OFSMLMapperRule.evaluate writes.
 */
package com.fendenor.connect.integration.ofsml;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.xml.XMLDataConnection;
import com.acquire.intelligentforms.entities.xml.XMLDataSource;
import com.acquire.intelligentforms.util.TokenReplacer;
import com.acquire.io.TidyByteArrayOutputStream;
import com.acquire.util.ConvertUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Document;

public class OFSMLDataConnection extends XMLDataConnection
{
	private static final long serialVersionUID = 1L;

	private boolean m_isSocketConnection = false;
	private boolean m_isWriteThenRead = false;
	/**
	 * Carries the reply from one write to the next read. Null means no reply is pending.
	 */
	private String m_responseMsg = null;

	@Override
	public void initialise(FormSession p_formSession, XMLDataSource p_dataSource) throws Exception
	{
		super.initialise(p_formSession, p_dataSource);
		// Defaults to false when the variable does not convert.
		m_isWriteThenRead = ConvertUtility.convertToBoolean(p_formSession.getVariable(OFSMLMapperRule.IS_WRITE_THEN_READ_VAR_NAME), false);
		// The match is exact and case-sensitive; any other value uses the superclass transport.
		m_isSocketConnection = "Socket".equals(p_dataSource.getConnectionType());
	}

	@Override
	public void writeXMLDocument(FormSession p_formSession, XMLDataSource p_dataSource, Document p_documentModel) throws Exception
	{
		if (m_isSocketConnection)
		{
			SocketClient socket = null;
			String connectionName = null;
			try
  		{
				String xmlMsg;
				try (OutputStream outputStream = new TidyByteArrayOutputStream(true);)
				{
  				writeXMLDocumentToOuputStream(p_documentModel, outputStream, p_dataSource.omitXMLDeclaration(), false);
  				// Encoded as UTF-8, the charset the kept reply is decoded with in readXMLDocument.
  				xmlMsg = ((ByteArrayOutputStream)outputStream).toString("utf8");
				}

  		  if (p_formSession.getDebugLevel() >= 4) p_formSession.outputDebugMessage("OFSML Request message:" + xmlMsg, "WriteXMLDocument", 4);
      	String host = TokenReplacer.replace(p_dataSource.getHost(), p_formSession, false);
      	// Host and port may hold tokens, which are replaced from the session before use.
      	int port = ConvertUtility.convertToInt(TokenReplacer.replace(p_dataSource.getPort(), p_formSession, false));
      	connectionName = host + ":" + port;
      	if (p_formSession.getDebugLevel() >= 3) p_formSession.outputDebugMessage("Opening socket to OFSML " + host + ":" + port, "WriteXMLDocument", 3);
        socket = new SocketClient(host, port);
        // Waits up to 100000 ms. If nothing arrives in that time, send returns null, and the read
        // then falls back to the superclass.
        String responseMsg = socket.send(xmlMsg, 100000);
        if (m_isWriteThenRead) m_responseMsg = responseMsg;
  		}
			finally
  		{
  		  // Runs even when sending fails, so the socket is closed and the serializer is reset on
  		  // every path.
  		  if (socket != null) socket.close();
  		  resetXMLSerializer();
  		}
			if (p_formSession.getDebugLevel() >= 3) p_formSession.outputDebugMessage("Successfully written XML to " + connectionName, "WriteXMLDocument", 3);
		}
		else
		{
  	  super.writeXMLDocument(p_formSession, p_dataSource, p_documentModel);
		}
	}

	@Override
	public Document readXMLDocument(FormSession p_formSession, XMLDataSource p_dataSource) throws Exception
	{
		// All three must hold to use the kept reply. Otherwise the superclass reads the document
		// as usual.
		if (!m_isSocketConnection || !m_isWriteThenRead || m_responseMsg == null) return super.readXMLDocument(p_formSession, p_dataSource);

		if (p_formSession.getDebugLevel() >= 4) p_formSession.outputDebugMessage("OFSML Response message:" + m_responseMsg, "WriteXMLDocument", 4);

		try
		{
  		try (InputStream inputStream = new ByteArrayInputStream(m_responseMsg.getBytes("utf8")))
  		{
  			return readXMLDocumentFromInputStream(inputStream);
  		}
		}
		finally
		{
			// Cleared in finally, so a reply is parsed at most once, even when parsing throws.
			m_responseMsg = null;
		}
	}
}
