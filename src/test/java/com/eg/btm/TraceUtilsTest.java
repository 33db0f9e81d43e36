package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.org.objectweb.asm.Opcodes;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.xml.namespace.QName;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicHttpResponse;
import org.apache.ibatis.executor.SimpleExecutor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.builder.StaticSqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.jdbc.JdbcTransaction;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RootTracer's exit and non-servlet entry interceptors driven as generated code calls them, with
 * real framework objects where a library or the JDK gives them and otherwise small classes with
 * the methods the helpers read; the finished records are taken from AgentRegistry.
 */
class TraceUtilsTest {

	/**
	 * JVM descriptor of a no-argument void method, passed as the descriptor to every interceptor;
	 * no assertion depends on it.
	 */
	private static final String D = "()V";
	/**
	 * URL_PATTERNS as it was before the test, so release() can restore it after a test changes it.
	 */
	private String patterns;

	/** A commons-httpclient HttpMethod. */
	public static class CommonsMethod {
		public String getURI() {
			return "http://localhost/legacy";
		}

		public String getName() {
			return "GET";
		}

		public int getStatusCode() {
			return 200;
		}
	}

	/** A JMS connection (its metadata), destination and message. */
	public static class Jms {
		private final String queue;
		private final Map<String, String> props = new HashMap<String, String>();

		Jms(String queue) {
			this.queue = queue;
		}

		/**
		 * Returns itself so one object serves as both the connection and its metadata; "TestMQ"
		 * becomes the first part of TFT_KEY.
		 */
		public Jms getMetaData() {
			return this;
		}

		public String getJMSProviderName() {
			return "TestMQ";
		}

		public String getQueueName() {
			return queue;
		}

		/**
		 * A null queue means no destination, so the producer's own destination is used, as with
		 * Producer below.
		 */
		public Jms getJMSDestination() {
			return queue == null ? null : this;
		}

		public void setStringProperty(String key, String value) {
			props.put(key, value);
		}

		public String getStringProperty(String key) {
			return props.get(key);
		}
	}

	/** A JMS producer made before the transaction, with its own destination. */
	public static class Producer {
		/**
		 * This producer was never seen at createProducer, so its key has "-" where the provider
		 * name would be.
		 */
		public Jms getDestination() {
			return new Jms("AUDIT");
		}
	}

	/** An Axis call, a CXF conduit (its target and address) and a JBoss EJB handler (its locator). */
	public static class Remote {
		public String getTargetEndpointAddress() {
			return "http://localhost/axis/Orders";
		}

		public QName getOperationName() {
			return new QName("urn:orders", "place");
		}

		public Remote getTarget() {
			return this;
		}

		public Remote getAddress() {
			return this;
		}

		public String getValue() {
			return "http://localhost/cxf/orders";
		}

		public Remote getLocator() {
			return this;
		}

		public String getBeanName() {
			return "OrderBean";
		}
	}

	/** A remote business interface and its stub. */
	public interface OrderService {
	}

	/**
	 * Besides Serializable it implements OrderService, and the test expects OrderService's name as
	 * EJB_NAME.
	 */
	public static class OrderStub implements java.io.Serializable, OrderService {
	}

	/** A Redis or LDAP SDK connection, and an LDAP object holding one. */
	public static class Server {
		public String getHost() {
			return "store.local";
		}

		public int getPort() {
			return 6379;
		}

		/**
		 * Returns itself so the same object serves as an LDAP object holding a connection and as
		 * the connection.
		 */
		public Server getConnection() {
			return this;
		}
	}

	/** A Mule event (its source URI and flow). */
	public static class MuleEvent {
		public URI getMessageSourceURI() {
			return URI.create("http://localhost/orders");
		}

		public MuleEvent getFlowConstruct() {
			return this;
		}

		public String getName() {
			return "orderFlow";
		}
	}

	@BeforeEach
	void capture() {
		// Drains records left by earlier tests, so records().get(0) in a test is that test's own
		// record.
		patterns = AgentUtils.getProperty("URL_PATTERNS");
		records();
	}

	@AfterEach
	void release() {
		// A failed test can leave nested blocks open; close them all so the next test starts with
		// no current trace.
		while (TraceContext.getCurrentTrace() != null) {
			TraceContext.finishBlock(TraceContext.getCurrentTrace(), false, 0);
		}
		// These thread-locals outlive the test, and the next test may run on the same thread.
		RootTracer.pojoBlockLocal.remove();
		RootTracer.sqlBlockLocal.remove();
		records();
		AgentRegistry.takeTransactions("KBusinessTransTest");
		// Restores with "" when no pattern was set before.
		AgentUtils.setProperty("URL_PATTERNS", patterns == null ? "" : patterns);
	}

	private static List<Hashtable> records() {
		return AgentRegistry.takeTransactions("BusinessTransTest");
	}

	/** Runs the calls inside a servlet transaction and gives its record. */
	private Hashtable traced(Runnable calls) {
		// Must start a transaction, or the calls run untraced and records() is empty.
		assertTrue(RootTracer.topComponentMethodBegin("req", null, this, "app/Filter", "doFilter", D, "", "SERVLET"));
		calls.run();
		// Ending the top servlet block finishes the transaction, so its record is in the registry
		// before get(0).
		RootTracer.topComponentMethodEnd(null, null, null, "app/Filter", "doFilter", D, "SERVLET", true, Opcodes.RETURN);
		return records().get(0);
	}

	/** The tags of the record's nodes of a type, in start order. */
	private static List<Hashtable> tags(Hashtable record, String type) {
		List<Hashtable> found = new ArrayList<Hashtable>();
		// CALL_TREE lists nodes in the order they started.
		for (Object node : (List) record.get("CALL_TREE")) {
			if (type.equals(((Hashtable) node).get("TYPE"))) {
				found.add((Hashtable) ((Hashtable) node).get("TAGS"));
			}
		}
		return found;
	}

	private static String guid() {
		return TraceContext.getCurrentTrace().getGuid();
	}

	@Test
	void httpExitsTagUrlMethodNodeOrderAndStatus() throws Exception {
		// Port 0 picks a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/orders", ex -> {
			// 201 with length -1 sends no body; the status is read back as STATUS on the stream
			// node.
			ex.sendResponseHeaders(201, -1);
			ex.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/orders";
		// A one-element array lets the lambda hand out the guid, read while the trace is current.
		String[] guid = new String[1];
		Hashtable r;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			r = traced(() -> {
				guid[0] = guid();
				// Both interceptors wrap the same call; the test expects both nodes to carry node
				// order guid.1.
				boolean s = RootTracer.httpUrlConnMethodBegin(conn, "java/net/HttpURLConnection", "getInputStream", D);
				boolean h = RootTracer.httpStreamMethodBegin(conn, "java/net/HttpURLConnection", "getInputStream", D);
				try {
					conn.getInputStream().close();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// Ends run in the reverse order of their begins.
				RootTracer.inputStreamEnd(conn, "java/net/HttpURLConnection", "getInputStream", D, h, Opcodes.RETURN);
				RootTracer.httpUrlConnMethodEnd(conn, "java/net/HttpURLConnection", "getInputStream", D, s, Opcodes.RETURN);
				// Objects that aren't an HttpURLConnection get no node.
				assertFalse(RootTracer.httpUrlConnMethodBegin(new Object(), "x/Conn", "connect", D));
				assertFalse(RootTracer.httpStreamMethodBegin(new Object(), "x/Stream", "read", D));

				HttpGet get = new HttpGet(url);
				s = RootTracer.apacheHttpUriMethodBegin(get, "org/apache/http/client/methods/HttpGet", "execute", D);
				// The status comes from the response given to the end call: 202.
				RootTracer.apacheHttpMethodEnd(new BasicHttpResponse(HttpVersion.HTTP_1_1, 202, "Accepted"), "h", "execute", D, s, Opcodes.RETURN);
				// The request-plus-handler form gives the third HTTP node.
				s = RootTracer.apacheHttpRequestMethodBegin(get, new BasicResponseHandler(), "org/apache/http/client/HttpClient", "execute", D);
				RootTracer.methodEnd("h", "execute", D, s, Opcodes.RETURN);
				assertFalse(RootTracer.apacheHttpUriMethodBegin(new Object(), "h", "execute", D));

				CommonsMethod method = new CommonsMethod();
				s = RootTracer.apacheCommonHttpMethodBegin(method, "org/apache/commons/httpclient/HttpMethodBase", "execute", D);
				RootTracer.apacheCommonHttpMethodEnd(method, "c", "execute", D, s, Opcodes.RETURN);
				assertFalse(RootTracer.apacheCommonHttpMethodBegin(new Object(), "c", "execute", D));
			});
		} finally {
			server.stop(0);
		}
		List<Hashtable> http = tags(r, "HTTP");
		// Four HTTP nodes: the URL connection, two Apache calls and the commons-httpclient call;
		// the stream node has its own type.
		assertEquals(4, http.size());
		assertEquals(url, http.get(0).get("URL"));
		assertEquals("GET", http.get(0).get("method"));
		assertEquals("true", http.get(0).get("HTTP"));
		assertEquals(guid[0] + ".1", http.get(0).get("NODE_ORDER"));
		Hashtable stream = tags(r, "HTTPStream").get(0);
		assertEquals(guid[0] + ".1", stream.get("NODE_ORDER"));
		assertEquals(url, stream.get("EXTURL"));
		assertEquals("201", stream.get("STATUS"));
		assertEquals(url, http.get(1).get("URL"));
		assertEquals("202", http.get(1).get("STATUS"));
		assertEquals("GET", http.get(2).get("method"));
		assertEquals("http://localhost/legacy", http.get(3).get("URL"));
		assertEquals("200", http.get(3).get("STATUS"));
	}

	@Test
	void jmsSendsCarryQueueInfoAndANodeOrderTheListenerReads() {
		// The listener entry at the end must match queue ORDERS against this pattern.
		AgentUtils.setProperty("URL_PATTERNS", "ORD*");
		Jms conn = new Jms(null);
		Jms orders = new Jms("ORDERS");
		Jms message = new Jms("ORDERS");
		Object session = new Object();
		Object producer = new Object();
		Object consumer = new Object();
		Object jms2Producer = new Object();
		String[] guid = new String[1];
		Hashtable r = traced(() -> {
			guid[0] = guid();
			// One begin flag serves all four end calls that follow.
			boolean s = RootTracer.jmsMethodBegin();
			RootTracer.jmsConnectionMethodEnd(session, conn, null, "j/Connection", "createSession", D, s, Opcodes.RETURN);
			RootTracer.jmsCreateProducerMethodEnd(producer, session, orders, "j/Session", "createProducer", D, s, Opcodes.RETURN);
			RootTracer.jmsCreateConsumerMethodEnd(consumer, session, orders, "j/Session", "createConsumer", D, s, Opcodes.RETURN);
			// A JMS 2 producer gets no destination here; its destination is passed at send time
			// below.
			RootTracer.jmsCreateProducerMethodEnd(jms2Producer, session, null, "j/Context", "createProducer", D, s, Opcodes.RETURN);
			// The listener at the end gets this same message and must report this send's node
			// order, carried in the message's string properties.
			boolean b = RootTracer.jmsProducerMethodBegin(producer, message, "j/Producer", "send", D);
			RootTracer.methodEnd("j/Producer", "send", D, b, Opcodes.RETURN);
			b = RootTracer.jmsConsumerMethodBegin(consumer, "j/Consumer", "receive", D);
			RootTracer.methodEnd("j/Consumer", "receive", D, b, Opcodes.RETURN);
			b = RootTracer.jms2ProducerMethodBegin(jms2Producer, orders, new Jms(null), "j/JMSProducer", "send", D);
			RootTracer.methodEnd("j/JMSProducer", "send", D, b, Opcodes.RETURN);
			// Unregistered producers: a null message destination falls back to the producer's
			// (AUDIT); otherwise the message's destination (REPLIES) is used.
			for (Object[] send : new Object[][] {{new Producer(), new Jms(null)}, {new Object(), new Jms("REPLIES")}}) {
				b = RootTracer.jmsProducerMethodBegin(send[0], send[1], "j/Producer", "send", D);
				RootTracer.methodEnd("j/Producer", "send", D, b, Opcodes.RETURN);
			}
			// An unregistered producer with no destination anywhere, or a non-message argument,
			// gives no node.
			assertFalse(RootTracer.jmsProducerMethodBegin(new Object(), new Jms(null), "j/Producer", "send", D));
			assertFalse(RootTracer.jmsProducerMethodBegin(producer, new Object(), "j/Producer", "send", D));
		});
		List<Hashtable> jms = tags(r, "JMS");
		assertEquals(5, jms.size());
		assertEquals("TestMQ::ORDERS::PRODUCER", jms.get(0).get("TFT_KEY"));
		assertEquals(guid[0] + ".1", jms.get(0).get("NODE_ORDER"));
		assertEquals("TestMQ::ORDERS::CONSUMER", jms.get(1).get("TFT_KEY"));
		assertEquals("TestMQ::ORDERS::PRODUCER", jms.get(2).get("TFT_KEY"));
		assertEquals("-::AUDIT::PRODUCER", jms.get(3).get("TFT_KEY"));
		assertEquals("-::REPLIES::PRODUCER", jms.get(4).get("TFT_KEY"));

		// Runs after the servlet transaction has ended, so it starts a new JMS_ENTRY transaction.
		boolean s = RootTracer.jmsOnMessageMethodBegin(new Object(), message, "app/Listener", "onMessage", D);
		RootTracer.jmsOnMessageMethodEnd("app/Listener", "onMessage", D, s, Opcodes.RETURN);
		Hashtable entry = records().get(0);
		assertEquals("JMS_ENTRY", entry.get("TIER"));
		assertEquals("ORDERS", entry.get("URL"));
		assertEquals("ORD*", entry.get("MATCH"));
		assertEquals(guid[0] + ".1", ((Hashtable) entry.get("REQUEST_TAGS")).get("NODE_ORDER"));
	}

	@Test
	void webServiceAndEjbExitsTagEndpointsAndBeans() throws Exception {
		Remote remote = new Remote();
		Hashtable r = traced(() -> {
			try {
				boolean s = RootTracer.soapWebServiceMethodBegin(new Object(), new URL("http://localhost/ws/orders"), "javax/xml/soap/SOAPConnection", "call", D);
				RootTracer.methodEnd("s", "call", D, s, Opcodes.RETURN);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			boolean s = RootTracer.axisWebServiceMethodBegin(remote, "org/apache/axis/client/Call", "invoke", D);
			RootTracer.methodEnd("a", "invoke", D, s, Opcodes.RETURN);
			s = RootTracer.apacheCxfExitWebServiceMethodBegin(new Object(), remote, "org/apache/cxf/endpoint/ClientImpl", "doInvoke", D);
			RootTracer.methodEnd("c", "doInvoke", D, s, Opcodes.RETURN);
			s = RootTracer.ejbExitWebspherePointCutBegin(new OrderStub(), "corbaloc:iiop:localhost:2809", "w/Stub", "invoke", D);
			RootTracer.methodEnd("w", "invoke", D, s, Opcodes.RETURN);
			s = RootTracer.ejbExitWeblogicPointCutBegin(new OrderStub(), "t3://localhost:7001", "l/Ref", "invoke", D);
			RootTracer.methodEnd("l", "invoke", D, s, Opcodes.RETURN);
			s = RootTracer.ejbExitJbossPointCutBegin(remote, new OrderStub(), "remote+http://localhost:8080", "j/Handler", "invoke", D);
			RootTracer.methodEnd("j", "invoke", D, s, Opcodes.RETURN);
			// A plain object with no address gives no node.
			assertFalse(RootTracer.ejbExitWeblogicPointCutBegin(new Object(), null, "l/Ref", "invoke", D));
		});
		List<Hashtable> ws = tags(r, "WEBSERVICE");
		assertEquals("http://localhost/ws/orders", ws.get(0).get("URL"));
		assertEquals("http://localhost/axis/Orders", ws.get(1).get("URL"));
		assertEquals("place", ws.get(1).get("OPERATION"));
		assertEquals("http://localhost/cxf/orders", ws.get(2).get("URL"));
		List<Hashtable> ejb = tags(r, "EJB_HIDE");
		assertEquals(3, ejb.size());
		assertEquals(OrderService.class.getName(), ejb.get(0).get("EJB_NAME"));
		assertEquals("corbaloc:iiop:localhost:2809", ejb.get(0).get("ADDRESS"));
		assertEquals("t3://localhost:7001", ejb.get(1).get("ADDRESS"));
		assertEquals("OrderBean", ejb.get(2).get("EJB_NAME"));
	}

	@Test
	void mongoRedisAndIbatisCallsGetTheirBlocks() throws Exception {
		Server redis = new Server();
		String sql = "SELECT X FROM SYSTEM_RANGE(1, 2)";
		Configuration config = new Configuration();
		MappedStatement ms = new MappedStatement.Builder(config, "orders.list", new StaticSqlSource(config, sql), SqlCommandType.SELECT).build();
		Hashtable r;
		// No query is run; the interceptors get only the collection and filter objects.
		try (MongoClient client = MongoClients.create("mongodb://localhost:1"); Connection c = DriverManager.getConnection("jdbc:h2:mem:utils")) {
			MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
			// The statement is prepared on c, whose URL is expected as jdbcUrl.
			StatementHandler handler = config.newStatementHandler(new SimpleExecutor(config, new JdbcTransaction(c)), ms, null, RowBounds.DEFAULT, null, null);
			Statement statement = handler.prepare(c, null);
			r = traced(() -> {
				boolean s = RootTracer.mongoDBPointCutMethodBegin(orders, new Document("status", "open"), "com/mongodb/client/MongoCollection", "find", D);
				RootTracer.methodEnd("m", "find", D, s, Opcodes.RETURN);
				// find leaves the collection's names cached on the trace.
				assertTrue(TraceContext.getCurrentTrace().getCachedNames(orders) != null);
				// drop has no filter, so its query tag is "-".
				s = RootTracer.mongoDBPointCutDropMethodBegin(orders, "com/mongodb/client/MongoCollection", "drop", D);
				RootTracer.methodEnd("m", "drop", D, s, Opcodes.RETURN);
				assertFalse(RootTracer.mongoDBPointCutMethodBegin(new Object(), null, "m", "find", D));

				// An object without host and port gives no REDIS node; the first node is SET.
				RootTracer.redisSendCommandMethodEnd(new Object(), "PING", RootTracer.redisSendCommandMethodBegin());
				// The test expects SET in the first REDIS node and GET and DEL joined as "GET,DEL"
				// in the second.
				for (String command : new String[] {"SET", "GET", "DEL"}) {
					RootTracer.redisSendCommandMethodEnd(redis, command, RootTracer.redisSendCommandMethodBegin());
				}
				for (String read : new String[] {"getOne", "getAll"}) {
					s = RootTracer.redisReadCommandMethodBegin(redis, "redis/clients/jedis/Connection", read, D);
					RootTracer.methodEnd("r", read, D, s, Opcodes.RETURN);
				}

				// connect records c's URL, which the later iBatis statement reports.
				s = RootTracer.jdbcConnectionMethodBegin("org/h2/Driver", "connect", D);
				RootTracer.jdbcConnectionMethodEnd(c, "org/h2/Driver", "connect", D, s, Opcodes.RETURN);
				s = RootTracer.iBatisMethodBegin(handler, statement, "org/apache/ibatis/executor/statement/RoutingStatementHandler", "query", D);
				RootTracer.iBatisMethodEnd("i", "query", D, s, Opcodes.RETURN);
			});
		}
		List<Hashtable> mongo = tags(r, "MONGODB");
		assertEquals(2, mongo.size());
		assertEquals("shop", mongo.get(0).get("database"));
		assertEquals("orders", mongo.get(0).get("collection"));
		assertEquals("Document{{status=open}}", mongo.get(0).get("query"));
		assertEquals("drop", mongo.get(1).get("method"));
		assertEquals("-", mongo.get(1).get("query"));
		List<Hashtable> redisTags = tags(r, "REDIS");
		assertEquals("SET", redisTags.get(0).get("command"));
		assertEquals("store.local", redisTags.get(0).get("host"));
		assertEquals("GET,DEL", redisTags.get(1).get("command"));
		Hashtable sqlTags = tags(r, "SQL").get(0);
		assertEquals(sql, sqlTags.get("sqlStmt"));
		assertEquals("jdbc:h2:mem:utils", sqlTags.get("jdbcUrl"));
	}

	@Test
	void ldapAndMailCallsTagTheirEndpoints() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", "localhost");
		Transport transport = Session.getInstance(props).getTransport("smtp");
		Hashtable r;
		// Only listens, so the LDAP context has a port to connect to; the port varies, hence the
		// pattern match below.
		try (ServerSocket ldap = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldap.getLocalPort());
			env.put("java.naming.ldap.version", "3");
			DirContext ctx = new InitialDirContext(env);
			r = traced(() -> {
				boolean s = RootTracer.ldapPointCutType1MethodBegin(ctx, "com/sun/jndi/ldap/LdapCtx", "search", D);
				RootTracer.methodEnd("l", "search", D, s, Opcodes.RETURN);
				s = RootTracer.ldapPointCutType3MethodBegin(new Server(), "l/Connection", "search", D);
				RootTracer.methodEnd("l", "search", D, s, Opcodes.RETURN);
				s = RootTracer.ldapPointCutType4MethodBegin(new Server(), "l/Template", "search", D);
				RootTracer.methodEnd("l", "search", D, s, Opcodes.RETURN);
				// A Transport gives its host; a plain object gives endPoint "-".
				for (Object target : new Object[] {transport, new Object()}) {
					s = RootTracer.mailMethodBegin(target, "javax/mail/Transport", "sendMessage", D);
					RootTracer.methodEnd("m", "sendMessage", D, s, Opcodes.RETURN);
				}
				// A null target, as in a static send, still gets a node, with endPoint "-".
				s = RootTracer.mailMethodBegin(null, "javax/mail/Transport", "send", D);
				RootTracer.methodEnd("m", "send", D, s, Opcodes.RETURN);
			});
			ctx.close();
		}
		List<Hashtable> ldapTags = tags(r, "LDAP");
		assertTrue(((String) ldapTags.get(0).get("endPoint")).matches("ldap://localhost:\\d+"));
		assertEquals("com/sun/jndi/ldap/LdapCtx[*#*]search", ldapTags.get(0).get("method"));
		assertEquals("store.local:6379", ldapTags.get(1).get("endPoint"));
		assertEquals("store.local:6379", ldapTags.get(2).get("endPoint"));
		List<Hashtable> mail = tags(r, "EMAIL");
		assertEquals("localhost", mail.get(0).get("endPoint"));
		assertEquals("-", mail.get(1).get("endPoint"));
		assertEquals("send", mail.get(2).get("method"));
		assertEquals("-", mail.get(2).get("endPoint"));
	}

	@Test
	void muleEventStartsATransactionAndOtherObjectsDoNot() {
		// A non-Mule object starts nothing, so no trace is current afterwards.
		assertFalse(RootTracer.mulePointCutMethodBegin(null, new Object(), "org/mule/Flow", "process", D));
		assertNull(TraceContext.getCurrentTrace());
		// A Mule event starts its own MULE transaction with no servlet around it.
		boolean s = RootTracer.mulePointCutMethodBegin(null, new MuleEvent(), "org/mule/Flow", "process", D);
		RootTracer.mulePointCutMethodEnd("org/mule/Flow", "process", D, s, Opcodes.RETURN);
		Hashtable r = records().get(0);
		assertEquals("MULE", r.get("TIER"));
		assertEquals("http://localhost/orders", r.get("URL"));
		assertEquals("orderFlow", ((Hashtable) r.get("REQUEST_TAGS")).get("FLOW"));
	}
}
