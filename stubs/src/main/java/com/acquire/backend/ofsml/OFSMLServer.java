/*
 * Stand-in back-end server for the OFSML socket service, written from this project's calls
 * (integration.ofsml.SocketClient / ListenerUtil). Each request is a 4-byte big-endian length
 * followed by an XML document; each gets one reply framed the same way, on a connection kept open.
 * The server keeps what is written: every element with text stores its value under its path
 * (Root/Child[2]/Item); every empty element is filled from the stored value. The reply is the
 * request so filled. XML that does not parse gets <error>message</error>.
 * Start: java com.acquire.backend.ofsml.OFSMLServer <port> [bind address, default 127.0.0.1]
 */
package com.acquire.backend.ofsml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OFSMLServer implements Runnable
{
	private final ServerSocket m_serverSocket;
	private final Map<String, String> m_store = new HashMap<String, String>();

	public OFSMLServer( ServerSocket p_serverSocket )
	{
		m_serverSocket = p_serverSocket;
	}

	public static void main( String[] p_args ) throws Exception
	{
		int port = Integer.parseInt( p_args[0] );
		InetAddress address = InetAddress.getByName( p_args.length > 1 ? p_args[1] : "127.0.0.1" );
		OFSMLServer server = new OFSMLServer( new ServerSocket( port, 50, address ) );
		System.out.println( "OFSML stand-in server listening on " + address.getHostAddress() + ":" + port );
		server.run();
	}

	/** Accepts connections until the server socket is closed; one thread per connection. */
	public void run()
	{
		while ( !m_serverSocket.isClosed() ) {
			try {
				final Socket socket = m_serverSocket.accept();
				Thread thread = new Thread( new Runnable() {
					public void run() { serve( socket ); }
				}, "OFSML-connection" );
				thread.setDaemon( true );
				thread.start();
			} catch ( IOException e ) {
				// closed
			}
		}
	}

	private void serve( Socket p_socket )
	{
		try ( Socket socket = p_socket ) {
			DataInputStream in = new DataInputStream( socket.getInputStream() );
			DataOutputStream out = new DataOutputStream( socket.getOutputStream() );
			while ( true ) {
				int length;
				try {
					length = in.readInt();
				} catch ( EOFException e ) {
					return;
				}
				byte[] request = new byte[Math.max( length, 0 )];
				in.readFully( request );
				byte[] reply = answer( request );
				out.writeInt( reply.length );
				out.write( reply );
				out.flush();
			}
		} catch ( IOException e ) {
			// connection dropped
		}
	}

	/** Computes the reply to one request document. */
	public byte[] answer( byte[] p_request )
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences( false );
			Document document = factory.newDocumentBuilder().parse( new ByteArrayInputStream( p_request ) );
			synchronized ( m_store ) {
				storeAndFill( document.getDocumentElement(), document.getDocumentElement().getNodeName() );
			}
			return toBytes( document );
		} catch ( Exception e ) {
			try {
				Document error = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				error.appendChild( error.createElement( "error" ) ).setTextContent( String.valueOf( e.getMessage() ) );
				return toBytes( error );
			} catch ( Exception e2 ) {
				throw new IllegalStateException( e2 );
			}
		}
	}

	private void storeAndFill( Element p_element, String p_path )
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		boolean hasChildElements = false;
		for ( Node child = p_element.getFirstChild(); child != null; child = child.getNextSibling() ) {
			if ( child instanceof Element ) {
				hasChildElements = true;
				String name = child.getNodeName();
				Integer count = counts.get( name );
				counts.put( name, count = count == null ? 1 : count + 1 );
				storeAndFill( (Element) child, p_path + "/" + name + "[" + count + "]" );
			}
		}
		if ( !hasChildElements ) {
			String value = p_element.getTextContent().trim();
			if ( value.length() > 0 ) {
				m_store.put( p_path, value );
			} else if ( m_store.containsKey( p_path ) ) {
				p_element.setTextContent( m_store.get( p_path ) );
			}
		}
	}

	private static byte[] toBytes( Document p_document ) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform( new DOMSource( p_document ), new StreamResult( bytes ) );
		return bytes.toByteArray();
	}
}
