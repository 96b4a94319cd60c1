/*
 * Loads token-checking settings and a decoded public key into static fields when the form context
 * enables a TPP provider, and publishes the encoded key strings as servlet context attributes.
 * Each callback request carries a signed JWT in a configured parameter; responseWithJwtValidation
 * verifies it, reads the body, builds a "SUCCESS**" or "FAILED*" result string and renders an HTML
 * template page from it. Results not marked as failed are stored in the servlet context under the
 * raw token. init must run first, because validation reads the statics it fills, and they stay
 * null when the provider is "NONE" or missing.
 */
package com.fendenor.connect.servlet;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.presentation.ServletController;
import com.acquire.intelligentforms.presentation.util.ServerUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.ErrorCodes;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Callback endpoint that checks a signed JWT passed as a request parameter. It renders a success
 * or failure page and stores the outcome of a validated token in the servlet context under the
 * token string.
 */
public class ClientAppServlet extends ServletController {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(ClientAppServlet.class);
	/**
	 * Expected issuer and audience for the JWT consumer, set only by init on the enabled path.
	 */
	private String m_issuerValue;
	private String m_audienceValue;

	/**
	 * Static, so they are shared by every instance; each is written only by init.
	 */
	public static Key s_publickKey;
	public static String s_jwsAlgorithm;
	public static String s_keyAlgorithm;
	public static String s_tppName;
	public static String s_requestParameterName;
	/**
	 * Name of the claim whose value must equal s_tppName for a success page to be shown.
	 */
	public static String s_receiverClaimName;
	/**
	 * Name of the claim that carries the success template file name.
	 */
	public static String s_reseponseTemplate;

	public void init() throws ServletException {

		String contextID = ServerUtility.getContextID(getContextServletName());
		FormContext formContext = getMainContext(contextID);
		if (formContext != null) {
			s_tppName = (String) formContext.getSystemVariable("TPP_PROVIDER");
			// The case-insensitive check means "none" also disables loading, leaving every static
			// null.
			if (s_tppName != null && !s_tppName.equalsIgnoreCase("NONE")) {
				m_issuerValue = (String) formContext.getSystemVariable("JWT_TOKEN_ISSUER");
				m_audienceValue = (String) formContext.getSystemVariable("JWT_AUDIENCE_VALUE");
				s_jwsAlgorithm = (String) formContext.getSystemVariable("JWT_SIGN_ALGORITM");
				s_keyAlgorithm = (String) formContext.getSystemVariable("KEY_ALGORITM");
				s_requestParameterName = (String) formContext.getSystemVariable("JWT_REQUEST_PARAM_NAME");
				s_receiverClaimName = (String) formContext.getSystemVariable("JWT_CALLBACK_IDENTIFIER");
				s_reseponseTemplate = (String) formContext.getSystemVariable("JWT_RES_TEMPLATE_CLAIM_NAME");
				
				String publicKeyString = (String) formContext.getSystemVariable("ENCODED_PUBLIC_KEY");
				String privateKeyString = (String) formContext.getSystemVariable("ENCODED_PRIVATE_KEY");

				logger.info("Loading the Public key and private key files from global parameter");
				// s_keyAlgorithm must be read before this call, since getPublicKey passes it to
				// KeyFactory; a bad algorithm or key string leaves s_publickKey null after
				// logging.
				s_publickKey = getPublicKey(publicKeyString);
				ServletContext servletContext = getServletContext();
				// Stores the encoded strings as given, not the decoded Key.
				this.setServletContext(servletContext, publicKeyString, privateKeyString);
				logger.info("Loaded the Public key and private key files from global parameter");
			} else {
				logger.info("System is not enabled with TPP Provider. Please check the DSF file for configuration.");
			}
		}
	}

	public void doGetImpl(HttpServletRequest p_request, HttpServletResponse p_response)
			throws ServletException, IOException {
		doPost(p_request, p_response);
	}

	@Override
	public void doPostImpl(HttpServletRequest p_request, HttpServletResponse p_response)
			throws ServletException, IOException {
		String responseData = null;
		// With no such parameter, receivedJwtValue is null and the JWT check fails.
		String receivedJwtValue = p_request.getParameter(s_requestParameterName);
		ServletContext servletContext = p_request.getServletContext();
		// The page is written inside this call; the returned string only decides what is stored
		// below.
		responseData = responseWithJwtValidation(p_request, p_response, receivedJwtValue);
		// The result string of a validated token is stored under the raw token value, so another
		// request holding the same token can look up the outcome.
		if (responseData != null && !responseData.startsWith("FAILED*")) {
			// A valid token whose receiver claim does not match s_tppName also reaches here,
			// storing the plain body with no prefix.
			servletContext.setAttribute(receivedJwtValue, responseData);
		}
		logger.info("Call back completed");
	}

	/*
	 * Reads the request body as text
	 */
	public String formOutputData(HttpServletRequest p_request) {

		// Reads the body with the platform default charset in 128-char chunks; on an IOException
		// the text read so far is returned.
		final StringBuilder requestString = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			// Read request from a stream
			InputStream inputStream = p_request.getInputStream();
			if (inputStream != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					requestString.append(charBuffer, 0, bytesRead);
				}
			} else {
				requestString.append("");
			}
		} catch (IOException ex) {
			logger.error("Error reading the request body." + ex.getMessage());
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException ex) {
					logger.error("Error closing bufferedReader." + ex.getMessage());
				}
			}
		}

		return requestString.toString();
	}

	public String responseWithJwtValidation(HttpServletRequest p_request, HttpServletResponse p_response,
			String p_jwtValue) {

		// Build the JwtConsumer
		String responseData = null;
		String callbackReceivedFrom = null;
		String callbackResTemplate = null;
		boolean errorRaised = false;
		// Built on every call from the static settings: it requires exp and sub claims, checks
		// issuer and audience, verifies the signature with s_publickKey, accepts only
		// s_jwsAlgorithm, and allows 30 seconds of clock skew.
		JwtConsumer jwtConsumerObj = new JwtConsumerBuilder().setRequireExpirationTime().setAllowedClockSkewInSeconds(30)
				.setRequireSubject().setExpectedIssuer(m_issuerValue).setExpectedAudience(m_audienceValue)
				.setVerificationKey(s_publickKey).setJwsAlgorithmConstraints(
						new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, s_jwsAlgorithm))
				.build();
		try {
			// Validate the JWT and process it to the Claims
			JwtClaims tokenClaims = jwtConsumerObj.processToClaims(p_jwtValue);
			callbackReceivedFrom = (String) tokenClaims.getClaimValue(s_receiverClaimName);
			callbackResTemplate  = (String) tokenClaims.getClaimValue(s_reseponseTemplate);
			// The body is read only once the token has passed every check.
			responseData = formOutputData(p_request);
			errorRaised = false;
		} catch (InvalidJwtException e) {
			errorRaised = true;
			NumericDate expirationTime = null;
			try {
				// Reading the expiration claim can itself throw; MalformedClaimException and any
				// other exception fall through to the generic messages below.
				expirationTime = e.getJwtContext().getJwtClaims().getExpirationTime();
				logger.error("Invalid JWT! ");
				if (e.hasExpired()) {
					responseData = errorResponseBuild("Token expired. Please try again");
					logger.debug("JWT expired at " + expirationTime);
				} else if (e.hasErrorCode(ErrorCodes.AUDIENCE_INVALID)) {
					// wrong audience
					responseData = errorResponseBuild("Invalid token transmitted. Please try again");
					logger.debug("JWT had wrong audience: " + expirationTime);
				} else {
					responseData = errorResponseBuild("Invalid token received. Please try again.");
				}
			} catch (MalformedClaimException e1) {
				logger.debug("Claim details corrupted " + e1.getMessage());
				responseData = errorResponseBuild("Invalid claim received. Please try again.");
			} catch (Exception e2) {
				logger.debug("Invalid or corrupted token passed " + e2.getMessage());
				responseData = errorResponseBuild("Token corrupted or invalid received. Please try again.");
			}
		}
		// Success is shown only when the receiver claim matches the TPP name ignoring case; a
		// valid token naming another receiver renders no page.
		if (callbackReceivedFrom != null && s_tppName.equalsIgnoreCase(callbackReceivedFrom)) {
			logger.info("Received the TPP callback");
			responseData = successResponseBuild(responseData);
			displayResponse(responseData, callbackResTemplate, p_request, p_response);
		}
		
		// On this path the claims were never read, so callbackResTemplate is null and the failure
		// template is used.
		if(errorRaised){
			logger.info("Unable to verify the token.");
			displayResponse(responseData, callbackResTemplate, p_request, p_response);
		}

		return responseData;
	}

	public void setServletContext(ServletContext p_servletContext, String p_publicKey, String p_privateKey) {
		if (p_servletContext != null) {
			p_servletContext.setAttribute("publicKey", p_publicKey);
			p_servletContext.setAttribute("privateKey", p_privateKey);
		}
	}

	public String errorResponseBuild(String p_errorMsg) {
		logger.info(p_errorMsg);
		// One asterisk here against two in successResponseBuild, so splitting on '*' puts the
		// message at index 1 for failures.
		return "FAILED*" + p_errorMsg;
	}

	public String successResponseBuild(String p_responseMsg) {
		return "SUCCESS**" + p_responseMsg;
	}

	public Key getPublicKey(String p_keyValue) {
		Key returnKey = null;
		// Expects standard Base64 of an X.509 SubjectPublicKeyInfo encoding; a null p_keyValue
		// throws before the try block.
		byte[] data = Base64.getDecoder().decode((p_keyValue.getBytes()));
		X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
		KeyFactory fact = null;
		try {
			fact = KeyFactory.getInstance(s_keyAlgorithm);
			returnKey = fact.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			logger.error("Algorithm error while creating the key files" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			logger.error("Invalid key string while creating the key files" + e.getMessage());
		}

		return returnKey;
	}
	
	private void displayResponse(String p_sResponseText, String p_successTemplateName, HttpServletRequest p_request, HttpServletResponse p_response) {
		try {
			
			HashMap<String, String> tokens = new HashMap<String, String>();
			String templateName = null;
			 // For "SUCCESS**body" the parts are ["SUCCESS", "", "body"]; for "FAILED*Token
			 // expired. Please try again" they are ["FAILED", "Token expired. Please try again"],
			 // so index 1 holds the message.
			 String[] responseParts = p_sResponseText.split("\\*");
			 if (responseParts.length > 0) {
				 if ("SUCCESS".equalsIgnoreCase(responseParts[0])) {
					 tokens.put("TITLE", "Success");
					 tokens.put("MESSAGE", "All done. Your account has been added.");
					 // The literal string "null" is handled like a missing claim and selects the
					 // default template.
					 if (p_successTemplateName != null && !"null".equalsIgnoreCase(p_successTemplateName)) {
						 logger.info("Loading the " + p_successTemplateName + " template");
						 templateName = p_successTemplateName;
					 } else {
						 logger.info("Loading the default template");
						 templateName = "defaultSuccess.html";
					 }
				 } else {
					 tokens.put("TITLE", "Failed");
					 tokens.put("MESSAGE", responseParts[1]);
					 logger.error("Loading the error template");
					 templateName = "failed.html";
				 }
			 }
			 
			 p_response.setContentType("UTF-8");
			 p_response.setContentType("text/html;charset=utf-8");
			 String screen = loadTemplate(templateName, p_request.getServletContext(), tokens);
			 p_response.setHeader("ContentType", "text/html");
			 p_response.setCharacterEncoding("UTF-8");
			 // Content length counts UTF-8 bytes, not characters, so "é" adds 2.
			 byte[] bytes = screen.getBytes("UTF-8");
			 p_response.setContentLength(bytes.length);
			 OutputStream out = p_response.getOutputStream();
			 out.write(bytes);
			 out.close();
		} catch (Exception e) {
			logger.error("Error writing response" , e);
		}
	}
	
	String loadTemplate(String p_name, ServletContext p_context, HashMap<String, String> p_tokens) throws IOException {
		// Splits on both slash and backslash and rejects any ".." segment: "a/../x.html" fails
		// while "a..b.html" passes; a null name passes this check.
		if (!isTemplateNameWithinBase(p_name)) {
			throw new IOException("Invalid template name " + p_name);
		}
		InputStream resourceContent = p_context.getResourceAsStream("/WEB-INF/config/modelbank/" + p_name);
		int i;
		StringBuilder out = new StringBuilder();
		PushbackInputStream in = null;
		try {
			in = new PushbackInputStream(resourceContent);
			// Reads one byte at a time; a backslash makes the next byte literal, and a trailing
			// backslash at end of stream is dropped.
			while ((i = in.read()) != -1) {
				char c = (char) i;
				if (c == '\\') {
					i = in.read();
					if (i != -1) {
						c = (char) i;
						out.append(c);
					}
				} else if (c == '@') {
					// If no closing '@' is found, getToken consumes the rest of the stream and
					// returns null, so nothing further is written.
					String token = getToken(in);
					if (token != null) {
						String value = null;
						if (p_tokens != null) {
							value = p_tokens.get(token);
						}
						// Unknown tokens, or a null token map, write nothing in place of "@NAME@".
						if (value != null) {
							// replaceEach works in a single pass, so "&lt;" in a value becomes
							// "&amp;lt;" and is not escaped twice.
							String encValue =  StringUtils.replaceEach(value,
									new String[] {"&",  "\"", "<",  ">",    "'",      "/"  },
									new String[] {"&amp;","&quot;","&lt;","&gt;","&#x27;","&#x2F;"});							
							// For example, the value "a<b" is written as "a&lt;b".
							out.append(encValue);
						}
					}
				} else {
					out.append(c);
				}
			}
		} finally {
				if (in != null) {
					in.close();
				}
		}
		return out.toString();
	}

	private static boolean isTemplateNameWithinBase(String p_name) {
		if (p_name == null) {
			return true;
		}
		for (String segment : p_name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	String getToken(PushbackInputStream p_in) throws IOException {
		StringBuilder out = new StringBuilder();
		int i;
		while ((i = p_in.read()) != -1) {
			char c = (char) i;
			if (c == '\\') {
				i = p_in.read();
				if (i != -1) {
					c = (char) i;
					out.append(c);
				}
			} else if (c == '@') {
				return out.toString();
			} else {
				out.append(c);
			}
		}
		return null;
	}
}
