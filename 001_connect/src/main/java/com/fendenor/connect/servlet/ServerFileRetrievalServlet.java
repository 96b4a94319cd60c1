/*
 * Streams a file from the server's disk to the HTTP client. The file's path is not sent in the
 * request but read from a session attribute whose name the request supplies. doGet hands every
 * request to doPost and turns any exception into a 500 response if the response is not yet
 * committed. doPost uses the helper methods to fail with ServletException when the session, a
 * required parameter or the session attribute is missing, then checks the file, sets headers and
 * copies the bytes. Depending on printPdfFlag it then writes a print open-action with the
 * com.lowagie PDF library and deletes the file.
 */
package com.fendenor.connect.servlet;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServerFileRetrievalServlet
extends HttpServlet
{ private static Logger logger = LoggerFactory.getLogger(
        ServerFileRetrievalServlet.class);
	
	/**
	 * Request parameter names; doPost requires contentType and the session-attribute name, while
	 * printPdfFlag may be absent.
	 */
	private static final String
		m_REQUEST_PARAM_SERVER_FILE_PATH_SESSION_ATTR_NAME
			= "serverFilePathSessionAttrName",

		m_REQUEST_PARAM_CONTENT_TYPE
			= "contentType",

		m_REQUEST_PARAM_DEFAULT_DOWNLOAD_FILENAME
			= "defaultDownloadFilename",
		m_REQUEST_PARAM_PRINT_PDF_FLAG
		    = "printPdfFlag" ;
	
	/*
	|| Public class methods - service config
	*/
	
	public void init() throws ServletException
	{
		super.init();
	}
	
	/*
	|| Public instance methods - service operations
	*/
	
	protected void doGet(HttpServletRequest p_request,
		HttpServletResponse p_response)
	throws ServletException, IOException {
		// Exceptions from doPost, including the ServletException raised for a missing session or
		// parameter, are logged here rather than passed to the container.
		try{
		doPost(p_request, p_response);
		}
		catch(Exception e)
		{
			logError(e.getMessage());
			// sendError is only allowed before the response is committed; once bytes have been
			// streamed, the client keeps whatever partial body it already received.
			if (!p_response.isCommitted())
			{
				p_response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	
	protected void doPost(HttpServletRequest p_request,
		HttpServletResponse p_response)
	throws ServletException, IOException
	{

		HttpSession
			session = getMandatorySession(p_request);

		// The request names the session attribute and the session holds the path, so with
		// serverFilePathSessionAttrName=reportPath the file is whatever String is stored under
		// reportPath.
		String
			serverFilePathSessionAttrName
				= getMandatoryRequestParam(
					m_REQUEST_PARAM_SERVER_FILE_PATH_SESSION_ATTR_NAME,
					p_request),

			serverFilePath = (String)getMandatorySessionAttr(
				serverFilePathSessionAttrName, session);

		File f = new File(serverFilePath);
		// canRead is false both for a missing and for an unreadable file, so exists() picks which
		// message is used.
		if (!f.canRead())
		{
			throw new ServletException("File: " + serverFilePath + ' ' +
				(f.exists() ? " is unreadable" : "does not exist"));
		}
		// A readable directory passes canRead, so isFile is what rejects it.
		if (!f.isFile())
		{
			throw new ServletException("Path: " + serverFilePath
				+ " does not refer to a file");
		}


		// defaultDownloadFilename is the text after the last '/', so "/tmp/out/report.pdf" gives
		// "report.pdf"; a path without '/' gives the whole path, because lastIndexOf returns -1
		// and substring(0) follows.
		String
			contentType = getMandatoryRequestParam(
				m_REQUEST_PARAM_CONTENT_TYPE, p_request),

			printPdfFlag = p_request.getParameter(
				m_REQUEST_PARAM_PRINT_PDF_FLAG),

			defaultDownloadFilename = serverFilePath.substring(
				serverFilePath.lastIndexOf('/') + 1);



		p_response.setContentType(contentType);

		// The attachment disposition is set only when the flag is absent or equals DownloadFile,
		// ignoring case; any other value, such as PRINT, leaves the browser free to show the file
		// inline.
		if((printPdfFlag == null
		   || printPdfFlag.equalsIgnoreCase("DownloadFile"))
		   && (defaultDownloadFilename != null))
		{
			p_response.setHeader("Content-Disposition",
				"attachment;filename=" + defaultDownloadFilename);
		    
		}

		long
			numBytes = f.length();
                
  	p_response.addHeader("Content-Length", Long.toString(numBytes));
        p_response.addHeader("Cache-Control","no-store, no-cache");
        p_response.addHeader("Pragma","no-cache");
        p_response.addHeader("X-FRAME-OPTIONS","DENY");
        p_response.addHeader("X-Content-Type-Options", "nosniff");
        p_response.addHeader("X-XSS-Protection", " 1; mode=block");
        // The buffer is sized to the whole file, capped at Integer.MAX_VALUE, so a typical file is
        // read in one pass; for an empty file the buffer has length 0, read returns 0 and nothing
        // is written.
        int
			bufSize = (int)Math.min(Integer.MAX_VALUE, numBytes);

		byte
			buf[] = new byte[ bufSize ];
		FileInputStream
			is = new FileInputStream( serverFilePath );

		OutputStream
			os = p_response.getOutputStream();

		for (int len = 0; 0 < (len = is.read(buf)); )
		{
			os.write(buf, 0, len);
		}
                                        if((printPdfFlag != null) && (!printPdfFlag.equalsIgnoreCase("DownloadFile")))
		    {
    	                               
			// Only PRINT reaches the PDF writer. Opening a FileOutputStream on serverFilePath
			// replaces the file's contents, after its original bytes have already been copied to
			// the response.
			if(printPdfFlag.equalsIgnoreCase("PRINT"))
                           {
	                    Document
				doc = new Document();

			FileOutputStream
				fos = new FileOutputStream(
				serverFilePath);
			try
			{
	                    PdfWriter
					write = PdfWriter.getInstance(doc, fos);

			// named action that opens the print dialog when the document is opened
			PdfAction
			action = new PdfAction(PdfAction.PRINTDIALOG);
			// PRINTDIALOG is a named action that asks the viewer to show its print dialog when the
			// document opens.
			write.setOpenAction(action);
			write.flush();
			write.close();
			fos.flush();
			fos.close();
		    	}
		catch(Exception e)
		{
			// A PDF failure is only logged, so the response still completes.
			logError("unable to print the document" + 
				e.getMessage());
		}
                        }
            }
				
		is.close();
		os.flush();
		os.close();
		// The file is deleted when the flag is absent or equals PRINT; DownloadFile and any other
		// value leave it on disk.
		if(((printPdfFlag  == null) || printPdfFlag.equalsIgnoreCase("PRINT"))
		   && (f != null))
		{
			try
			{f.delete();
			}
			catch(Exception e)
			{
				logError("Unable to delete the file: " + 
				e.getMessage());
			}
		}
	}
	
	/*
	|| Helper methods
	*/
	
	private static HttpSession getMandatorySession(
		HttpServletRequest p_request)
	throws ServletException
	{
		HttpSession
			result = p_request.getSession(false);
		if (result == null)
		{
			throw new ServletException("There was no pre-existing" +
				" session associated with this request.");
		}
		return result;
	}
	
	private static String getMandatoryRequestParam(
		String p_paramName, HttpServletRequest p_request)
	throws ServletException
	{
		String result = p_request.getParameter(p_paramName);
		if (result == null)
		{
			throw new ServletException("Missing request attribute: " +
				p_paramName);
		}
		return result;
	}
	
	/**
	 * A null session produces the same exception as a missing attribute.
	 */
	private static Object getMandatorySessionAttr(
		String p_attrName, HttpSession p_session)
	throws ServletException
	{

		Object
			result = (p_session == null ? null
				: p_session.getAttribute(p_attrName));

		if (result == null)
		{
			throw new ServletException("Session attribute: " +
				p_attrName + " not found.");
		}
		return result;
	}
	
	private static void logError(String p_msg)
	{
		logger.error( "ServerFileRetrievalServlet: " +
			p_msg);
	}
}
