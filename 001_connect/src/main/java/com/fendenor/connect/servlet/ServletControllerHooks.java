/*
 * Extends the forms framework's ServletController with per-session temp directories, response
 * headers and compressed output. init runs the parent init and then TmpDirectoryManager.init,
 * passing m_formContext and m_sessionAttrNameFormSession as they stand. doPostImpl later asks
 * TmpDirectoryManager for the per-session path and stores it under SESSION_TEMP_DIR before handing
 * the request to the parent. doGetImpl ends the session on GET, and writeServletResponse sends all
 * output through ZippedResponse.
 */
package com.fendenor.connect.servlet;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.presentation.ServletController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import javax.security.cert.X509Certificate;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public
class ServletControllerHooks extends ServletController
{ private static Logger logger = LoggerFactory.getLogger(
        ServletControllerHooks.class);

	private static final long
		serialVersionUID = 1L;
	
	/**
	 * Session attribute key under which doPostImpl stores the per-session temp directory path.
	 */
	static final String
		SESSION_ATTR_SESSION_TEMP_DIR = "SESSION_TEMP_DIR";
	
	static final String
		CLASS_NAME = ServletControllerHooks.class.getName(),
		VERSION = "V2.0";
	
	private String
		m_sessionAttrNameFormSession;
	
	/**
	 * Read only in init to get the debug level; while it is null, the version message is not
	 * logged.
	 */
	private FormContext
		m_formContext;
	
	/*
	|| Override init()
	*/
	
	/**
	 * Initializes the servlet controller and calls
	 * {@link TmpDirectoryManager#init(ServletConfig, FormContext, String)}
	 * */
	public void init(ServletConfig p_servletConfig)
	throws ServletException
	{
		// The parent init must run first, and TmpDirectoryManager.init afterwards throws
		// UnavailableException if the temp root cannot be prepared.
		super.init(p_servletConfig);
		
		int
			debugLevel = 0;
		
		if (m_formContext != null)
		{
			debugLevel =
				(m_formContext.getRunTimeParameters()
				.getDebugLevel());
			if (debugLevel >= 4)
			{
				logger.debug(CLASS_NAME +
					".init() version " + VERSION);
			}
		}
		
		/* Initialization (failure causes ServletException)
		*/
		
		TmpDirectoryManager.init(
			p_servletConfig, m_formContext,
			m_sessionAttrNameFormSession);
	}
	
	/* ----------------------------------------------------------------
	--
	-- doGetImpl(...)
	--
	-- Invalidates the session on a GET request.
	--
	-- ----------------------------------------------------------------
	*/
	
	public void doGetImpl(HttpServletRequest p_request,
		HttpServletResponse p_response)
		throws IOException, ServletException
		{
		
		// getSession() creates a session when the request has none, so a GET invalidates either
		// its existing session or one just created, and writes nothing to the response.
		HttpSession
			session = p_request.getSession();
		
		String
			method = p_request.getMethod();
		
		// Lower-casing the method makes the comparison with "get" case-insensitive.
		if (session != null && method.toLowerCase().equals("get"))
		{

			session.invalidate();
			return;
		}
	}

        boolean isMSIE(HttpServletRequest p_request)
        { 
            // True only when a User-Agent header is present and contains "MSIE".
            String hdr = p_request.getHeader( "User-Agent" );
            if( hdr != null && hdr.indexOf( "MSIE" ) >= 0 ) return true;
            else return false;
        }
	
	/*
	|| Adds security headers, stores the session temp dir path
	|| in the session, then calls super.doPostImpl()
	*/
	
	public void doPostImpl( HttpServletRequest p_request, HttpServletResponse p_response)
	throws IOException, ServletException
	{
		// getSession(false) does not create a session, so a POST without one gets the headers but
		// no temp directory attribute.
		HttpSession
			session = p_request.getSession( false );
                p_response.addHeader("X-FRAME-OPTIONS","DENY");
                p_response.addHeader("X-Content-Type-Options", "nosniff");
                p_response.addHeader("X-XSS-Protection", " 1; mode=block");
                if( session != null )
                   {
               		// there is a session
                       // put session temp dir path in session so that it can be used by any session temp file creation operations by session model etc...

                       String sessionTempDirPath = TmpDirectoryManager.genSessionTempDirPathFor( session );

                       // The path is the root, a separator and the session id, e.g. root
                       // /tmp/sessions and id ABC give /tmp/sessions/ABC; the directory itself is
                       // not created here.
                       session.setAttribute( SESSION_ATTR_SESSION_TEMP_DIR, sessionTempDirPath );
                    }
                String cyphersuite=(String)p_request.getAttribute("javax.servlet.request.cipher_suite");
                String cyphersuites=(String)p_request.getAttribute("javax.net.ssl.cipher_suite");
        	p_request.getAttribute("javax.servlet.request.key_size");
        	X509Certificate[] certs = (X509Certificate[])p_request.getAttribute("javax.net.ssl.peer_certificates");
                java.security.cert.X509Certificate[] certss = (java.security.cert.X509Certificate[])p_request.getAttribute("javax.servlet.request.X509Certificate");
        	if (null != certs && certs.length > 0) {
        	}
		// The parent runs last, so form processing can already read SESSION_TEMP_DIR from the
		// session.
		super.doPostImpl(p_request, p_response);
		
	}

protected void writeServletResponse(
		HttpServletRequest p_request, HttpServletResponse p_response,
String p_phaseDesc)
throws IOException, ServletException
{                
    // A new ZippedResponse is made per call; it holds no state between responses.
    new ZippedResponse().writeServletResponse(p_request, p_response, p_phaseDesc);
}
       
}
