package com.fendenor.connect.clickstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import scala.Option;

/**
 * The clickstream filter and session listener in the web application from its web.xml
 * (Jetty on 127.0.0.1), with a ZooKeeper and a Kafka broker of their own on 127.0.0.1.
 */
public class ClickstreamTest
{
	private static final String JSON = "com.fendenor.connect.clickstream.serialiser.JSONDataSerialiser";
	private static final String LOGGER = "com.fendenor.connect.clickstream.logger.";

	@ClassRule
	public static TemporaryFolder s_tmp = new TemporaryFolder();

	private static ServerCnxnFactory s_zooKeeper;
	private static KafkaServer s_kafka;

	private Server m_server;
	private String m_url;

	@BeforeClass
	public static void startKafka() throws Exception
	{
		System.setProperty("java.io.tmpdir", s_tmp.getRoot().getPath());
		File zooKeeperDir = s_tmp.newFolder("zookeeper");
		s_zooKeeper = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		s_zooKeeper.startup(new ZooKeeperServer(zooKeeperDir, zooKeeperDir, 2000));
		Properties broker = new Properties();
		broker.put("zookeeper.connect", zooKeeperHost());
		broker.put("broker.id", "0");
		broker.put("listeners", "PLAINTEXT://127.0.0.1:0");
		broker.put("log.dirs", s_tmp.newFolder("kafka").getPath());
		broker.put("offsets.topic.replication.factor", "1");
		broker.put("group.initial.rebalance.delay.ms", "0");
		s_kafka = new KafkaServer(new KafkaConfig(broker), Time.SYSTEM, Option.<String>empty(), false);
		s_kafka.startup();
	}

	@AfterClass
	public static void stopKafka()
	{
		s_kafka.shutdown();
		s_zooKeeper.shutdown();
	}

	@After
	public void stop() throws Exception
	{
		m_server.stop();
	}

	private static String zooKeeperHost()
	{
		return "127.0.0.1:" + s_zooKeeper.getLocalPort();
	}

	/** Starts the web application with these settings (name, value, ...) in place of the shipped file. */
	private void start(String... p_settings) throws Exception
	{
		m_server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		webApp.setParentLoaderPriority(true);
		webApp.setInitParameter("CLICKSTREAM_CONFIG_FILE", "/WEB-INF/none.properties");
		for (int i = 0; i < p_settings.length; i += 2)
		{
			webApp.setInitParameter(p_settings[i], p_settings[i + 1]);
		}
		m_server.setHandler(webApp);
		m_server.start();
		m_url = "http://127.0.0.1:" + ((ServerConnector)m_server.getConnectors()[0]).getLocalPort() + "/servletcontroller";
	}

	/** Posts the fields (name, value, ...) as the user; returns the page. */
	private String post(CloseableHttpClient p_user, String... p_fields) throws Exception
	{
		List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < p_fields.length; i += 2)
		{
			fields.add(new BasicNameValuePair(p_fields[i], p_fields[i + 1]));
		}
		HttpPost post = new HttpPost(m_url);
		post.setEntity(new UrlEncodedFormEntity(fields, StandardCharsets.UTF_8));
		return call(p_user, post);
	}

	private static String call(CloseableHttpClient p_user, HttpUriRequest p_request) throws Exception
	{
		try (CloseableHttpResponse response = p_user.execute(p_request))
		{
			assertEquals(200, response.getStatusLine().getStatusCode());
			return EntityUtils.toString(response.getEntity());
		}
	}

	/** The log file's lines once it holds the count (the logger writes on its own thread). */
	private static List<String> lines(File p_log, int p_count) throws Exception
	{
		List<String> lines = Collections.emptyList();
		for (long end = System.currentTimeMillis() + 10000; lines.size() < p_count && System.currentTimeMillis() < end; Thread.sleep(50))
		{
			lines = p_log.exists() ? Files.readAllLines(p_log.toPath()) : lines;
		}
		return lines;
	}

	private File startWithLogFile(String p_serialiser, String... p_settings) throws Exception
	{
		File log = new File(s_tmp.newFolder(), "clicks.log");
		List<String> settings = new ArrayList<String>(Arrays.asList("DATA_SERIALISER_CLASS", p_serialiser,
			"JSON_PRETTY_PRINT", "false", "LOGGING_CLASS", LOGGER + "BasicLogStream", "LOG_FILE", log.getPath(),
			"USER_DATA", "customer^$$Customer$"));
		settings.addAll(Arrays.asList(p_settings));
		start(settings.toArray(new String[0]));
		return log;
	}

	@Test
	public void buttonRequestsGiveOneJsonRecordEachAndUnknownModesNone() throws Exception
	{
		File log = startWithLogFile(JSON);
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "mode", "BTN_Start", "Customer", "Ann");
			post(user, "mode", "UNKNOWN");
			post(user, "mode", "BTN_Next");
		}
		List<String> lines = lines(log, 3);
		assertEquals(3, lines.size());
		JSONObject create = new JSONObject(lines.get(0));
		JSONObject start = new JSONObject(lines.get(1));
		JSONObject next = new JSONObject(lines.get(2));
		assertEquals("CREATE", create.getJSONObject("Action").getString("Type"));
		String sessionId = create.getJSONObject("AfterData").getJSONObject("Session").getString("SessionId");
		assertEquals("Start", start.getJSONObject("Action").getString("Name"));
		JSONObject action = next.getJSONObject("Action");
		assertEquals("BUTTON", action.getString("Type"));
		assertEquals("Next", action.getString("Name"));
		assertEquals("Connect: Onboarding.Welcome", action.getString("Worker"));
		assertEquals(start.getString("UniqueId"), next.getString("UniqueId"));
		for (String data : new String[] {"BeforeData", "AfterData"})
		{
			JSONObject state = next.getJSONObject(data);
			assertEquals(sessionId, state.getJSONObject("Session").getString("SessionId"));
			assertEquals("Welcome", state.getJSONObject("UXPState").getString("Phase"));
			assertEquals("Ann", state.getJSONObject("UserData").getString("customer"));
		}
		assertFalse(next.getJSONObject("Time").getString("ElapsedTime").isEmpty());
	}

	@Test
	public void csvRowsKeepTheirColumns() throws Exception
	{
		File log = startWithLogFile("com.fendenor.connect.clickstream.serialiser.CSVDataSerialiser");
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "mode", "BTN_Start", "Customer", "Ann");
		}
		List<String> lines = lines(log, 2);
		// the session's CREATE row has no unique id yet: its first column stays empty
		String[] create = lines.get(0).split(",", -1);
		String[] button = lines.get(1).split(",", -1);
		assertEquals("CREATE", create[4]);
		assertEquals(20, button.length);
		assertEquals(Arrays.asList("BUTTON", "Start", "Start", "", "Connect: Onboarding.Welcome"), Arrays.asList(button).subList(4, 9));
		assertEquals(create[9], button[9]);
		assertEquals(Arrays.asList("Connect", "Onboarding", "Welcome", "", "", "Ann"), Arrays.asList(button).subList(14, 20));
	}

	@Test
	public void sessionsGiveCreateAndDestroyRecords() throws Exception
	{
		File log = startWithLogFile(JSON, "ADD_BEFORE_AND_AFTER_DATA", "false");
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "Customer", "Ann");
			call(user, new HttpGet(m_url));
		}
		List<String> lines = lines(log, 2);
		assertEquals(2, lines.size());
		JSONObject create = new JSONObject(lines.get(0));
		JSONObject destroy = new JSONObject(lines.get(1));
		assertEquals("CREATE", create.getJSONObject("Action").getString("Type"));
		assertEquals("DESTROY", destroy.getJSONObject("Action").getString("Type"));
		JSONObject data = destroy.getJSONObject("Data");
		assertEquals(create.getJSONObject("Data").getJSONObject("Session").getString("SessionId"),
			data.getJSONObject("Session").getString("SessionId"));
		assertEquals("Ann", data.getJSONObject("UserData").getString("customer"));
	}

	@Test
	public void withoutALoggingClassRequestsPassUnlogged() throws Exception
	{
		File log = new File(s_tmp.newFolder(), "clicks.log");
		start("DATA_SERIALISER_CLASS", JSON, "LOG_FILE", log.getPath());
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			assertTrue(post(user, "mode", "BTN_Start", "Customer", "Ann").contains("Ann"));
		}
		Thread.sleep(200);
		assertFalse(log.exists());
	}

	/** The JSON record of the button request that reached the topic. */
	private JSONObject buttonRecordInTopic(String p_topic) throws Exception
	{
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "mode", "BTN_Start");
		}
		Properties consumer = new Properties();
		consumer.put("bootstrap.servers", "127.0.0.1:" + s_kafka.boundPort(ListenerName.normalised("PLAINTEXT")));
		consumer.put("group.id", p_topic);
		consumer.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> records = new KafkaConsumer<String, String>(consumer,
			new StringDeserializer(), new StringDeserializer()))
		{
			records.subscribe(Collections.singletonList(p_topic));
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;)
			{
				for (ConsumerRecord<String, String> record : records.poll(Duration.ofMillis(200)))
				{
					JSONObject json = new JSONObject(record.value());
					if ("BUTTON".equals(json.getJSONObject("Action").getString("Type")))
					{
						return json;
					}
				}
			}
		}
		fail("no button record in " + p_topic);
		return null;
	}

	@Test
	public void kafkaLoggerSendsRecordsToTheTopic() throws Exception
	{
		start("DATA_SERIALISER_CLASS", JSON, "LOGGING_CLASS", LOGGER + "KafkaLogProducer",
			"KAFKA_PRODUCER_CONFIG_bootstrap.servers", "127.0.0.1:" + s_kafka.boundPort(ListenerName.normalised("PLAINTEXT")),
			"KAFKA_PRODUCER_CONFIG_client.id", "connect-test", "KAFKA_TOPIC", "clicks");
		assertEquals("Start", buttonRecordInTopic("clicks").getJSONObject("Action").getString("Name"));
	}

	@Test
	public void kafkaZooKeeperLoggerFindsTheBrokerAndSendsRecords() throws Exception
	{
		start("DATA_SERIALISER_CLASS", JSON, "LOGGING_CLASS", LOGGER + "KafkaZooKeeperLogProducer",
			"ZOOKEEPER_HOST", zooKeeperHost(), "KAFKA_PRODUCER_CONFIG_client.id", "connect-test", "KAFKA_TOPIC", "clicks-zk");
		assertEquals("Start", buttonRecordInTopic("clicks-zk").getJSONObject("Action").getString("Name"));
	}

	@Test
	public void csvRowWithAnEmptyFirstFieldKeepsItsColumns() throws Exception
	{
		File log = startWithLogFile("com.fendenor.connect.clickstream.serialiser.CSVDataSerialiser", "ADD_UNIQUE_ID", "false",
			"ADD_TIME_DATA", "false", "ADD_SESSION_DATA", "false", "ADD_UXP_STATE", "false", "ADD_ACTION_DATA", "false",
			"USER_DATA", "customer^$$Customer$|city^$$City$");
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "mode", "BTN_Start", "City", "Leeds");
		}
		// no customer was given: the first field is empty and the city stays in the second column
		assertEquals("\"\",Leeds", lines(log, 2).get(1));
	}

	@Test
	public void aHeaderFilterThatDoesNotCompileRecordsNoHeaders() throws Exception
	{
		File log = startWithLogFile(JSON, "ADD_HTTP_HEADERS", "true", "HTTP_HEADERS_FILTER", "(Cookie|Authorization");
		try (CloseableHttpClient user = HttpClients.createDefault())
		{
			post(user, "mode", "BTN_Start");
		}
		assertEquals(0, new JSONObject(lines(log, 2).get(1)).getJSONObject("HttpHeaders").length());
	}
}
