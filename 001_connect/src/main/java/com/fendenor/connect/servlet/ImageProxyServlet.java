package com.fendenor.connect.servlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

/**
 * Image Proxy servlet is used to retrieve the images from the back end and stream them to the
 * browser.
 */
public class ImageProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = LoggerFactory.getLogger(ImageProxyServlet.class);

	/**
	 * Calls the method processProxyRequest to process the request
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doGet(HttpServletRequest p_request, HttpServletResponse p_response)
			throws IOException, ServletException {
		// Exceptions are only logged; the response is left as already written.
		try {
			doPost(p_request, p_response);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Calls the method processProxyRequest to process the request
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void doPost(HttpServletRequest p_request, HttpServletResponse p_response)
			throws IOException, ServletException {
		try {
			processProxyRequest(p_request, p_response);
		} catch (Exception e) {
			logger.error("Exception Occured while reading the image: " + e.getMessage());
		}
	}

	/**
	 * This method makes a call to the image service to get input stream of image requested and
	 * writes it to the response.
	 */
	public void processProxyRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletOutputStream outstream = null;
		try {
			request.getServletPath();
			String authEncBytes = null;
			String actualImageURL = "";
			String headerNames = null;
			String headerValues = null;
			// fetching values from request
			String sessionReference = request.getParameter("refId");
			// refId names a session attribute that holds the backend URL, so the client never
			// sends the URL itself. The form is url*ext*name*headerNames*headerValues. For
			// example, "U*a.pdf*report*H1,H2*v1,v2" gives "attachment; filename=report.pdf".
			String refIdValue = (String) request.getSession().getAttribute(sessionReference);

			/**
			 * After retreiving the refIdValue from Session, we may receive additional arguments
			 * likes filename, extension type and other header data as required. This information
			 * is extracted using split function.
			 */
			String item[] = refIdValue.split("\\*");
			// A value without '*' is used as the plain URL, with no extra headers and no
			// Content-Disposition.
			if (null != item && item.length > 1) {
				actualImageURL = item[0];
				String fileExtn = item[1];
				String fileName = item[2];
				headerNames = item[3];
				headerValues = item[4];
				String itemExt[] = fileExtn.split("\\.");
				// The extension is the text after the first dot of the second field, so "a.pdf"
				// gives "pdf".
				String fileExt = itemExt[1];
				response.setHeader("Content-Disposition", "attachment; filename=" + fileName + "." + fileExt);
			} else {
				actualImageURL = refIdValue;
			}

			logger.debug("Full URL of requested files  : " + actualImageURL);

			logger.debug("Trying to access the Image service url");

			outstream = response.getOutputStream();

			// reading image from Image service as stream
			// and sending it to client with stream
			writeTo(getImageStream(actualImageURL, headerNames, headerValues), outstream);
		} catch (Exception e) {
			logger.error("Exception Occured while reading Image :The Details are as follows", e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			// writeTo closes this stream too.
			if (outstream != null) {
				outstream.close();
			}
		}

	}

	/**
	 * This method reads the stream object of image returned from the image service.
	 * 
	 * @throws Exception
	 */
	public InputStream getImageStream(String imageServiceURL, String headerNames, String headerValues)
			throws Exception {
		final CloseableHttpClient client = HttpClientBuilder.create().build();
		HttpGet request = new HttpGet(imageServiceURL);
		if(headerNames!=null&&headerValues!=null){
			// Names and values are paired by index after splitting on commas, so neither can
			// contain a comma, and the value list needs at least as many entries as the name list.
			String[] headerName = headerNames.split(",");
			String[] headerValue = headerValues.split(",");
			if(headerName.length>0){
				for(int i=0; i<headerName.length;i++){
					if(headerName[i]!= null){
						request.addHeader(new BasicHeader(headerName[i],headerValue[i]));
					}
				}
			}	
		}
		HttpResponse response;
		InputStream contentStream;
		try {
			response = client.execute(request);

			//The actual content is acquired by getting input stream of the content.
			contentStream = response.getEntity().getContent();
		} catch (Exception e) {
			client.close();
			throw e;
		}

		return new FilterInputStream(contentStream) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					client.close();
				}
			}
		};
	}

	/**
	 * This method writes binary data of image to servlet outputstream.
	 * 
	 * @param instream
	 * @param outstream
	 * @throws IOException
	 */

	public void writeTo(InputStream instream, ServletOutputStream outstream) throws IOException {
		try {
			if (outstream == null)
				throw new IllegalArgumentException("Output streams may not be null");

			// Data is copied in 2048-byte chunks until read returns -1.
			byte[] buffer = new byte[2048];

			int l;
			while ((l = instream.read(buffer)) != -1) {
				outstream.write(buffer, 0, l);
			}

		} catch (Exception e) {
			// Copy errors are logged at debug only, and part of the image may already have been
			// sent.
			logger.debug(e.getMessage());
		} finally {
			// Both streams are closed whether or not the copy succeeded.
			if (instream != null) {
				instream.close();
			}
			if (outstream != null) {
				outstream.close();
			}
		}
	}

}
