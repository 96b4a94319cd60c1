package com.fendenor.connect.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** The web application from its web.xml, in Jetty on 127.0.0.1. */
public class WebTierTest
{
	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	private static Server s_server;
	private static WebAppContext s_webApp;
	private static String s_base;
	private static String s_tmpdir;

	@BeforeClass
	public static void start() throws Exception
	{
		// the session temp folders go below this run's own temp folder
		s_tmpdir = System.setProperty("java.io.tmpdir", s_tmp.getRoot().getPath());
		s_server = new Server(new InetSocketAddress("127.0.0.1", 0));
		s_webApp = new WebAppContext("src/main/webapp", "/");
		s_webApp.setParentLoaderPriority(true);
		s_server.setHandler(s_webApp);
		s_server.start();
		s_base = "http://127.0.0.1:" + ((ServerConnector)s_server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_server.stop();
		System.setProperty("java.io.tmpdir", s_tmpdir);
	}

	/** A user: a client with its own cookies, no automatic decompression or redirects. */
	private static CloseableHttpClient user()
	{
		return HttpClients.custom().disableContentCompression().disableRedirectHandling().build();
	}

	private static HttpResponse call(CloseableHttpClient p_user, HttpUriRequest p_request) throws Exception
	{
		HttpResponse response = p_user.execute(p_request);
		if (response.getEntity() != null)
		{
			response.setEntity(new ByteArrayEntity(EntityUtils.toByteArray(response.getEntity())));
		}
		return response;
	}

	private static String body(HttpResponse p_response) throws Exception
	{
		return EntityUtils.toString(p_response.getEntity(), StandardCharsets.UTF_8);
	}

	private static String header(HttpResponse p_response, String p_name)
	{
		Header header = p_response.getFirstHeader(p_name);
		return header == null ? null : header.getValue();
	}

	private static boolean waitFor(BooleanSupplier p_condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !p_condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		return p_condition.getAsBoolean();
	}

	/** Posts fields to the page servlet; returns the page. */
	private static String post(CloseableHttpClient p_user, String... p_fields) throws Exception
	{
		HttpPost post = new HttpPost(s_base + "/servletcontroller");
		BasicNameValuePair[] pairs = new BasicNameValuePair[p_fields.length / 2];
		for (int i = 0; i < pairs.length; i++)
		{
			pairs[i] = new BasicNameValuePair(p_fields[2 * i], p_fields[2 * i + 1]);
		}
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(pairs), StandardCharsets.UTF_8));
		return body(call(p_user, post));
	}

	@Test
	public void headerFilterAddsItsHeadersAndRejectsOtherMethods() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			HttpResponse response = call(user, new HttpGet(s_base + "/servletcontroller"));
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("no-store", header(response, "Cache-Control"));
			assertEquals("same-origin", header(response, "Referrer-Policy"));
			// HEAD passes the security filter's list, the header filter takes only GET and POST
			response = call(user, new HttpHead(s_base + "/servletcontroller"));
			assertEquals(405, response.getStatusLine().getStatusCode());
			assertEquals("GET,POST", header(response, "Allow"));
		}
	}

	@Test
	public void securityFilterAddsItsHeadersAndRejectsMethodsNotListed() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			HttpResponse response = call(user, new HttpGet(s_base + "/servletcontroller"));
			assertEquals("max-age=31536000", header(response, "Strict-Transport-Security"));
			assertEquals("none", header(response, "X-Permitted-Cross-Domain-Policies"));
			response = call(user, new HttpPut(s_base + "/servletcontroller"));
			assertEquals(405, response.getStatusLine().getStatusCode());
			assertEquals("GET, POST, HEAD", header(response, "Allow"));
			assertNull(header(response, "Strict-Transport-Security"));
		}
	}

	@Test
	public void controllerPostSendsSecurityHeadersAndGzipPage() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			HttpPost post = new HttpPost(s_base + "/servletcontroller");
			post.setHeader("Accept-Encoding", "gzip");
			post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("name", "Ann")), StandardCharsets.UTF_8));
			HttpResponse response = call(user, post);
			assertEquals("DENY", header(response, "X-FRAME-OPTIONS"));
			assertEquals("nosniff", header(response, "X-Content-Type-Options"));
			assertEquals("gzip", header(response, "Content-Encoding"));
			String page = EntityUtils.toString(new GzipDecompressingEntity(response.getEntity()), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<dt>name</dt><dd>Ann</dd>"));
			// a client that takes no gzip gets the plain page; the session made above holds its temp folder
			response = call(user, new HttpPost(s_base + "/servletcontroller"));
			assertNull(header(response, "Content-Encoding"));
			page = body(response);
			assertTrue(page, page.contains("<dd>Ann</dd>") && page.contains("<dt>SESSION_TEMP_DIR</dt>"));
		}
	}

	@Test
	public void sessionTempFolderIsMadeAndRemoved() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			post(user);
			Matcher matcher = Pattern.compile("<dt>SESSION_TEMP_DIR</dt><dd>([^<]+)</dd>").matcher(post(user));
			assertTrue(matcher.find());
			File folder = new File(matcher.group(1));
			assertEquals("connect-sessions", folder.getParentFile().getName());
			assertTrue(folder.isDirectory());
			// GET ends the session
			call(user, new HttpGet(s_base + "/servletcontroller"));
			assertFalse(folder.exists());
		}
	}

	@Test
	public void imageProxyStreamsWhatTheBackendServes() throws Exception
	{
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/img", p_exchange -> {
			byte[] image = ("image for " + p_exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
			p_exchange.sendResponseHeaders(200, image.length);
			p_exchange.getResponseBody().write(image);
			p_exchange.close();
		});
		backend.start();
		try (CloseableHttpClient user = user())
		{
			String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/img";
			post(user, "short", url, "long", url + "*a.png*logo*X-Token,X-Other*abc,def");
			HttpResponse response = call(user, new HttpGet(s_base + "/imageproxy?refId=short"));
			assertEquals("image for null", body(response));
			assertNull(header(response, "Content-Disposition"));
			response = call(user, new HttpGet(s_base + "/imageproxy?refId=long"));
			assertEquals("image for abc", body(response));
			assertEquals("attachment; filename=logo.png", header(response, "Content-Disposition"));
		}
		finally
		{
			backend.stop(0);
		}
	}

	@Test
	public void fileServletStreamsTheFileAndDeletesItWhenTold() throws Exception
	{
		File file = s_tmp.newFile("report.txt");
		Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
		try (CloseableHttpClient user = user())
		{
			post(user, "report", file.getPath());
			String url = s_base + "/serverfile?serverFilePathSessionAttrName=report&contentType=text/plain";
			HttpResponse response = call(user, new HttpGet(url + "&printPdfFlag=DownloadFile"));
			assertEquals("report", body(response));
			assertEquals("attachment;filename=report.txt", header(response, "Content-Disposition"));
			assertTrue(file.exists());
			response = call(user, new HttpGet(url));
			assertEquals("report", body(response));
			// deleted after the response has gone out
			assertTrue(waitFor(() -> !file.exists()));
		}
	}

	/** A token signed with the sample's private key, as the context published it. */
	private static String token(String p_audience) throws Exception
	{
		String privateKey = (String)s_webApp.getServletContext().getAttribute("privateKey");
		JwtClaims claims = new JwtClaims();
		claims.setIssuer("fendenor-tpp");
		claims.setAudience(p_audience);
		claims.setSubject("customer-1");
		claims.setExpirationTimeMinutesInTheFuture(5);
		claims.setClaim("callbackFrom", "SAMPLE_TPP");
		JsonWebSignature jws = new JsonWebSignature();
		jws.setPayload(claims.toJson());
		jws.setAlgorithmHeaderValue("ES256");
		jws.setKey(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey))));
		return jws.getCompactSerialization();
	}

	private static String callback(String p_token) throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			HttpPost post = new HttpPost(s_base + "/clientapp" + (p_token == null ? "" : "?token=" + p_token));
			post.setEntity(new StringEntity("accounts added"));
			return body(call(user, post));
		}
	}

	@Test
	public void clientAppChecksTheSignedToken() throws Exception
	{
		String token = token("fendenor-connect");
		String page = callback(token);
		assertTrue(page, page.contains("<title>Success</title>") && page.contains("All done. Your account has been added."));
		// the outcome is stored after the page has gone out
		waitFor(() -> s_webApp.getServletContext().getAttribute(token) != null);
		assertEquals("SUCCESS**accounts added", s_webApp.getServletContext().getAttribute(token));
		page = callback(token("someone-else"));
		assertTrue(page, page.contains("<title>Failed</title>") && page.contains("Invalid token transmitted. Please try again"));
		page = callback(null);
		assertTrue(page, page.contains("<title>Failed</title>"));
	}

	@Test
	public void imageProxyAnswersAnErrorWhenTheSessionHasNoSuchImage() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			post(user, "name", "Ann");
			assertEquals(500, call(user, new HttpGet(s_base + "/imageproxy?refId=logo")).getStatusLine().getStatusCode());
		}
	}

	@Test
	public void aServletFailureReachesTheClientAsAServerError() throws Exception
	{
		try (CloseableHttpClient user = user())
		{
			// the session names a file that is no longer there
			post(user, "report", new File(s_tmp.getRoot(), "gone.txt").getPath());
			HttpPost post = new HttpPost(s_base + "/serverfile?serverFilePathSessionAttrName=report&contentType=text/plain");
			assertEquals(500, call(user, post).getStatusLine().getStatusCode());
			assertEquals(500, call(user, new HttpGet(post.getURI())).getStatusLine().getStatusCode());
		}
	}

	@Test
	public void clientAppKeepsNoOutcomeForATokenThatFails() throws Exception
	{
		String token = token("someone-else");
		assertTrue(callback(token).contains("<title>Failed</title>"));
		// once a later good token's outcome is stored, the failed callback has long finished
		String good = token("fendenor-connect");
		callback(good);
		assertTrue(waitFor(() -> s_webApp.getServletContext().getAttribute(good) != null));
		assertNull(s_webApp.getServletContext().getAttribute(token));
	}
}
