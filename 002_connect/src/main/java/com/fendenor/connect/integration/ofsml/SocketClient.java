package com.fendenor.connect.integration.ofsml;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends requests over one TCP socket and collects length-prefixed responses. The connection opens
 * in the constructor.
 */
public class SocketClient
{
    private Socket m_clientSocket;


    public SocketClient(String p_host, int p_port) throws IOException
    {
        initialise(p_host, p_port);

    }


    private void initialise(String p_host, int p_port) throws IOException
    {

        // Connects at once, so an unreachable host makes the constructor throw IOException.
        m_clientSocket = new Socket(p_host, p_port);
    }


    /**
     * Single-request form. The timeout is in milliseconds. Returns null when no response arrives
     * in time.
     */
    public String send(String request, long timeout)
    {

        List<String> requests = new ArrayList<String>();
        requests.add(request);
        List<String> responses = send(requests, timeout);

        if (!responses.isEmpty())
        {
            return responses.get(0);
        }
        return null;

    }



    public List<String> send(List<String> requests, long timeout)
    {

        // Null requests give null, not an empty list.
        if (requests == null)
        {
            return null;
        }

        try
        {

            RequestSender requestSender = new RequestSender(m_clientSocket.getOutputStream(), requests);
            ResponseReceiver responseReceiver = new ResponseReceiver(m_clientSocket.getInputStream(), requests.size());

            // Reading starts without waiting for all writes to finish.
            Thread senderThread = new Thread(requestSender);
            Thread receiverThread = new Thread(responseReceiver);

            senderThread.start();
            receiverThread.start();

            // Wait until all responses are received or the timeout expires
            long startTime = System.currentTimeMillis();
            while (!responseReceiver.m_finished && requestSender.m_error == null && responseReceiver.m_error == null
                    && (System.currentTimeMillis() - startTime) < timeout);
            // A failure on either thread ends the wait and reaches the caller.
            if (requestSender.m_error != null) throw requestSender.m_error;
            if (responseReceiver.m_error != null) throw responseReceiver.m_error;
            // Can hold fewer responses than requests when the timeout expires first.
            return responseReceiver.getResponses();
        }
        catch (IOException e)
        {
            // Only the message of the IOException is kept.
            throw new RuntimeException("Error accessing streams from socket: " + e.getMessage());
        }

    }

    /**
     * Each close is attempted on its own and failures are ignored, so later steps still run.
     */
    public void close()
    {
        try
        {
        	m_clientSocket.getOutputStream().close();		   
        }
        catch (IOException x)
        {
            ;
        }
        
        try
        {
            m_clientSocket.getInputStream().close();
        }
        catch (IOException x)
        {
            ;
        }

        try
        {

            m_clientSocket.close();
        }
        catch (IOException x)
        {
            ;
        }
    }

    /**
     * Static inner class, responsible for writing requests on the 
     * output stream of the socket connection
     *
     */
    private static class RequestSender implements Runnable
    {

        /** Socket output stream */
        private OutputStream m_out;

        /** List of requests to be sent on the output stream */
        private List<String> m_requests;

        /** Set when writing fails */
        private volatile RuntimeException m_error;

        /**
         * @param p_out OutputStream
         * @param p_requests List<String>
         */
        public RequestSender(OutputStream p_out, List<String> p_requests)
        {
        	m_out = p_out;
            m_requests = p_requests;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            try
            {
                for (String request : m_requests)
                {

                	byte[] bytes =ListenerUtil.getBytesInput(request);


                   m_out.write(bytes);
                   // Flushed after each request.
                   m_out.flush();
                }
            }
            catch (IOException e)
            {
                // Kept for send, which throws it to its caller.
                m_error = new RuntimeException("Error writing in socket: " + e.getMessage());
            }
        }
    }

    /**
     * Static inner class, responsible for reading the
     * responses coming from the input stream of the socket connection.
     */
    private static class ResponseReceiver implements Runnable
    {

        /** Socket input stream */
        private InputStream m_in;

        /** List of responses received through the input stream */
        private List<String> m_responses = new ArrayList<String>();

        /** Number of responses to wait for */
        private int m_expectedCount;

        /** Set once all expected responses have been read */
        private volatile boolean m_finished = false;

        /** Set when reading fails */
        private volatile RuntimeException m_error;

        /** Number of bytes read from the stream at a time */
        private static final int READ_CHUNK_SIZE = 8192;

        /**
         * @param p_in InputStream
         * @param p_expectedCount int
         */
        public ResponseReceiver(InputStream p_in, int p_expectedCount)
        {
        	m_in = p_in;
            m_expectedCount = p_expectedCount;
        }

        /**
         * @return List<String>
         */
        public List<String> getResponses()
        {
            synchronized (m_responses)
            {
                return new ArrayList<String>(m_responses);
            }
        }

        /**
         * @see java.lang.Runnable#run() 
         */
        public void run()
        {
            int size;
            DataInputStream dataInputStream = new DataInputStream(m_in);
            
            try
            {
                // Stops when the expected count is reached. On error, m_finished stays false and
                // m_error is set instead.
                while (m_responses.size() < m_expectedCount)
                {
                    // Each response is prefixed with its length
                    size = dataInputStream.readInt();                	
                    
                    // A zero or negative length adds no response and does not count toward the
                    // expected total.
                    if (size > 0)
                	{
                        // Capped at READ_CHUNK_SIZE. Example: a 20000-byte response is read in
                        // chunks of at most 8192.
                        ByteArrayOutputStream ofsRes = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
                        byte[] buffer = new byte[Math.min(size, READ_CHUNK_SIZE)];
                        
                        while (size > 0)
                        {
                        	// Reading m_in directly loses no bytes, because DataInputStream does
                        	// not buffer ahead.
                        	int bufferSize=m_in.read(buffer, 0, Math.min(size, buffer.length));
                        	
                        	// -1 means the stream ended mid-response.
                        	if (bufferSize < 0)
                        	{
                        		throw new EOFException("Connection closed before the full response was read");
                        	}
                                                        	
                        	ofsRes.write(buffer, 0, bufferSize);
                        	                        	
                        	size = size - bufferSize;
                        }
                    	
                	    // Decoded as UTF-8, the charset the request is sent in.
                	    String response = new String(ofsRes.toByteArray(), StandardCharsets.UTF_8);
                	    synchronized (m_responses)
                	    {
                	        m_responses.add(response);
                	    }
                	}
                }
                
                // Volatile, so the polling loop in send sees the change.
                m_finished = true;
            }
            catch (IOException e)
            {

                m_error = new RuntimeException("Error reading data from socket: " + e.getMessage());
            }
        }
    }
    


}
