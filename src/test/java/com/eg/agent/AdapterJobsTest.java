package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.btm.AppLogger;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.read.ListAppender;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.sql.DataSource;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The JDBC, Redis, JMS, IBM MQ and SAP JCO adapters on real class bytes: H2, Jedis, ActiveMQ and
 * the test's stand-ins for the vendor classes are defined in a fresh loader as the transformer
 * leaves them and called inside a transaction. The JDK's process and RMI classes are retransformed
 * in a child JVM that has the agent's classes on the boot class path, as the agent jar puts them.
 */
class AdapterJobsTest {

	/**
	 * Only classes under these prefixes are defined by the test loader and so pass through the
	 * transformer; every other class comes from the parent loader.
	 */
	private static final List<String> LIBRARIES = Arrays.asList("org.h2.", "redis.", "org.apache.activemq.", "com.ibm.mq.", "com.sap.", "com.mysql.");
	private static final ListAppender<ILoggingEvent> logged = new ListAppender<>();
	/**
	 * Records are read from this logger's events, so it is raised to DEBUG for the tests and put
	 * back afterwards.
	 */
	private static final Logger debug = (Logger) AppLogger.debugLogger;
	private static Level level;
	private static ClassTransformer transformer;
	private static ClassLoader loader;

	@BeforeAll
	static void setUp() {
		transformer = new ClassTransformer();
		loader = new TransformingLoader(transformer, name -> LIBRARIES.stream().anyMatch(name::startsWith)) {
			@Override
			protected byte[] original(String name, byte[] b) {
				// Batch is given java.sql.Statement as its interface before the transformer sees
				// it, so it is instrumented as a JDBC statement.
				return name.equals("com.mysql.jdbc.Batch") ? asStatement(b) : b;
			}
		};
		listen();
	}

	static void listen() {
		// Saved so tearDown can put the logger back; the child JVM calls this too, so it captures
		// records the same way.
		level = debug.getLevel();
		debug.setLevel(Level.DEBUG);
		logged.start();
		debug.addAppender(logged);
	}

	@AfterAll
	static void tearDown() {
		debug.detachAppender(logged);
		debug.setLevel(level);
	}

	/** The class with java.sql.Statement as its interface (the JVM does not ask for the rest). */
	private static byte[] asStatement(byte[] b) {
		// Flags 0 on writer and reader: only the interface list changes, so no frames or stack
		// sizes need recomputing.
		ClassWriter w = new ClassWriter(0);
		new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9, w) {
			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				// Every interface the class declared is replaced by this single one.
				super.visit(version, access, name, signature, superName, new String[] {"java/sql/Statement"});
			}
		}, 0);
		return w.toByteArray();
	}

	/** The records finished since the last call. */
	static List<Hashtable> records() {
		List<Hashtable> records = new ArrayList<>();
		for (ILoggingEvent e : logged.list) {
			// Only events whose first argument is a Hashtable are finished records; other debug
			// lines are skipped.
			if (e.getArgumentArray() != null && e.getArgumentArray()[0] instanceof Hashtable) {
				records.add((Hashtable) e.getArgumentArray()[0]);
			}
		}
		// Cleared so the next call returns only what was logged after this one.
		logged.list.clear();
		return records;
	}

	/** Runs body inside a transaction; returns the records finished meanwhile. */
	static List<Hashtable> trace(Callable<?> body) throws Exception {
		// Drains earlier records so none logged before the transaction is counted as its own.
		records();
		// The status from begin must be handed to end; end runs in finally so a throwing body
		// still finishes the transaction.
		boolean status = RootTracer.topComponentMethodBegin(null, null, null, "jobs/Entry", "run", "()V", "", "SERVLET");
		try {
			body.call();
		} finally {
			RootTracer.topComponentMethodEnd(null, null, null, "jobs/Entry", "run", "()V", "SERVLET", status, Opcodes.RETURN);
		}
		return records();
	}

	/** The transaction's nodes of the given types as "TYPE CLASS.METHOD {tags}", NODE_ORDER (a fresh key each run) left out. */
	static List<String> nodes(List<Hashtable> records, String... types) {
		List<String> found = new ArrayList<>();
		for (Hashtable r : records) {
			// Records of any tier other than SERVLET contribute no nodes.
			for (Object o : "SERVLET".equals(r.get("TIER")) ? (List) r.get("CALL_TREE") : new ArrayList()) {
				Hashtable n = (Hashtable) o;
				// Sorted so the tag order in expected strings is fixed, e.g. jdbcUrl, sqlError,
				// sqlStmt.
				Map tags = new TreeMap((Map) n.get("TAGS"));
				tags.remove("NODE_ORDER");
				if (Arrays.asList(types).contains(n.get("TYPE"))) {
					// A failed node gets " ERROR" appended, e.g. "SQL
					// org/h2/jdbc/JdbcStatement.executeQuery {...} ERROR".
					found.add(n.get("TYPE") + " " + n.get("CLASS") + "." + n.get("METHOD") + " " + tags + (Boolean.TRUE.equals(n.get("ERROR")) ? " ERROR" : ""));
				}
			}
		}
		return found;
	}

	@Test
	void jdbcCallsGiveJdbcBlocksAndSqlBlocksWithStatementAndUrl() throws Exception {
		DataSource ds = (DataSource) loader.loadClass("org.h2.jdbcx.JdbcDataSource").getConstructor().newInstance();
		ds.getClass().getMethod("setURL", String.class).invoke(ds, "jdbc:h2:mem:jobs");
		Driver driver = (Driver) loader.loadClass("org.h2.Driver").getConstructor().newInstance();
		List<Hashtable> records = trace(() -> {
			// Resources close in reverse order, which gives the Statement close and then two
			// Connection closes at the end of the expected list.
			try (Connection keep = ds.getConnection(); Connection c = driver.connect("jdbc:h2:mem:jobs", new Properties()); Statement s = c.createStatement()) {
				s.executeUpdate("CREATE TABLE T (ID INT)");
				c.setAutoCommit(false);
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO T VALUES (?)")) {
					ps.setInt(1, 7);
					ps.executeUpdate();
				}
				c.commit();
				// The failing query gives an SQL node marked ERROR followed by an EXCEPTION node,
				// and marks the whole record as an error.
				assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM MISSING"));
			}
			return null;
		});
		assertEquals(Arrays.asList("JDBC org/h2/jdbcx/JdbcDataSource.getConnection {}", "JDBC org/h2/Driver.connect {}",
				"SQL org/h2/jdbc/JdbcStatement.executeUpdate {jdbcUrl=jdbc:h2:mem:jobs, sqlError=-, sqlStmt=CREATE TABLE T (ID INT)}",
				"JDBC org/h2/jdbc/JdbcConnection.prepareStatement {}",
				"SQL org/h2/jdbc/JdbcPreparedStatement.executeUpdate {jdbcUrl=jdbc:h2:mem:jobs, sqlError=-, sqlStmt=INSERT INTO T VALUES (?)}",
				"JDBC org/h2/jdbc/JdbcPreparedStatement.close {}", "JDBC org/h2/jdbc/JdbcStatement.close {}", "JDBC org/h2/jdbc/JdbcConnection.commit {}",
				"SQL org/h2/jdbc/JdbcStatement.executeQuery {jdbcUrl=jdbc:h2:mem:jobs, sqlError=-, sqlStmt=SELECT * FROM MISSING} ERROR",
				"EXCEPTION org/h2/jdbc/JdbcStatement.executeQuery {EXCEPTION=org.h2.jdbc.JdbcSQLSyntaxErrorException?^?Table \"MISSING\" not found; SQL statement:\nSELECT * FROM MISSING [42102-224]}",
				"JDBC org/h2/jdbc/JdbcStatement.close {}", "JDBC org/h2/jdbc/JdbcConnection.close {}", "JDBC org/h2/jdbc/JdbcConnection.close {}"), nodes(records, "JDBC", "SQL", "EXCEPTION"));
		assertEquals(true, records.get(0).get("ERROR"));
		// DB_INFO is keyed by JDBC URL.
		assertEquals("H2", ((Map) ((Map) records.get(0).get("DB_INFO")).get("jdbc:h2:mem:jobs")).get("PRODUCT"));
	}

	@Test
	void sqlBlocksOnlyOnceAConnectionCallArmsTheGateAndNoneInsideABatch() throws Exception {
		// Connected before the trace, so the connect call is not part of the transaction.
		Connection c = ((Driver) loader.loadClass("org.h2.Driver").getConstructor().newInstance()).connect("jdbc:h2:mem:gate", new Properties());
		Statement s = (Statement) loader.loadClass("com.mysql.jdbc.Batch").getConstructor(Connection.class).newInstance(c);
		List<Hashtable> records = trace(() -> {
			// No connection call has happened yet in this transaction, so this query opens no SQL
			// block; the commit below arms the gate.
			s.executeQuery("SELECT 1");
			c.commit();
			s.executeQuery("SELECT 2");
			s.addBatch("INSERT A");
			s.addBatch("INSERT B");
			s.executeBatch();
			s.executeUpdate("UPDATE C");
			return null;
		});
		c.close();
		// all five ran; SELECT 1 (gate not armed yet) and the batch's own two opened no SQL block
		assertEquals(Arrays.asList("SELECT 1", "SELECT 2", "INSERT A", "INSERT B", "UPDATE C"), s.getClass().getField("run").get(s));
		assertEquals(Arrays.asList("JDBC org/h2/jdbc/JdbcConnection.commit {}", "SQL com/mysql/jdbc/Batch.executeQuery {jdbcUrl=jdbc:h2:mem:gate, sqlError=-, sqlStmt=SELECT 2}",
				"JDBC com/mysql/jdbc/Batch.addBatch {}", "JDBC com/mysql/jdbc/Batch.addBatch {}", "JDBC com/mysql/jdbc/Batch.executeBatch {}",
				"SQL com/mysql/jdbc/Batch.executeUpdate {jdbcUrl=jdbc:h2:mem:gate, sqlError=-, sqlStmt=UPDATE C}"), nodes(records, "JDBC", "SQL"));
	}

	/** Answers every command of one Redis client with the bulk string "v". */
	private static void answerRedis(ServerSocket server) {
		try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); OutputStream out = s.getOutputStream()) {
			for (String line; (line = in.readLine()) != null;) {
				// a command is an array of n bulk strings: their lengths and values
				for (int i = Integer.parseInt(line.substring(1)) * 2; i > 0; i--) {
					in.readLine();
				}
				// One reply per command keeps the client's reads in step with its writes.
				out.write("$1\r\nv\r\n".getBytes());
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone
		}
	}

	@Test
	void redisRepliesInsideATraceGiveRedisBlocksOfTheirSentCommands() throws Exception {
		// Port 0 takes any free port; backlog 1 since a single client connects; bound to loopback
		// only.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> answerRedis(server));
			answer.start();
			Object jedis = loader.loadClass("redis.clients.jedis.Jedis").getConstructor(String.class, int.class).newInstance("127.0.0.1", server.getLocalPort());
			Method get = jedis.getClass().getMethod("get", String.class);
			assertEquals("v", get.invoke(jedis, "k"));
			// A call made outside trace finishes no record.
			assertEquals(0, records().size());
			// PING goes through the overload without arguments, which hands on to the other one
			List<Hashtable> records = trace(() -> {
				jedis.getClass().getMethod("ping").invoke(jedis);
				jedis.getClass().getMethod("set", String.class, String.class).invoke(jedis, "item:1", "lamp");
				return get.invoke(jedis, "item:1");
			});
			// host and port sort after command, so they close every expected tag map.
			String address = ", host=127.0.0.1, port=" + server.getLocalPort() + "}";
			assertEquals(Arrays.asList("REDIS redis/clients/jedis/Connection.getStatusCodeReply {command=PING" + address,
					"REDIS redis/clients/jedis/Connection.getStatusCodeReply {command=SET" + address,
					"REDIS redis/clients/jedis/Connection.getBinaryBulkReply {command=GET" + address), nodes(records, "REDIS"));
			jedis.getClass().getMethod("close").invoke(jedis);
			// Closing the client ends the answering thread's read loop, so join returns.
			answer.join();
		}
	}

	@Test
	void jmsSendAndReceiveGiveJmsBlocksTaggedWithProviderQueueAndType() throws Exception {
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// Classes the client looks up through the context loader then also come from the
		// transforming loader; the old loader is put back in finally.
		Thread.currentThread().setContextClassLoader(loader);
		ConnectionFactory factory = (ConnectionFactory) loader.loadClass("org.apache.activemq.ActiveMQConnectionFactory").getConstructor(String.class).newInstance("vm://jobs?broker.persistent=false&broker.useJmx=false");
		javax.jms.Connection c = factory.createConnection();
		try {
			c.start();
			List<Hashtable> records = trace(() -> {
				Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue q = s.createQueue("orders");
				MessageProducer p = s.createProducer(q);
				p.send(s.createTextMessage("book"));
				MessageConsumer m = s.createConsumer(q);
				// Waits at most five seconds; null means the sent message never arrived.
				assertNotNull(m.receive(5000));
				p.close();
				m.close();
				s.close();
				return null;
			});
			assertEquals(Arrays.asList("JMS org/apache/activemq/ActiveMQMessageProducerSupport.send {JMS-PROVIDER=ActiveMQ, JMS-QUEUE=orders, TFT_KEY=ActiveMQ::orders::PRODUCER, TYPE=PRODUCER}",
					"JMS org/apache/activemq/ActiveMQMessageConsumer.receive {JMS-PROVIDER=ActiveMQ, JMS-QUEUE=orders, TFT_KEY=ActiveMQ::orders::CONSUMER, TYPE=CONSUMER}"), nodes(records, "JMS"));
		} finally {
			c.close();
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	void mqPutGetAndJcoExecuteGiveJmsAndSapJcoBlocks() throws Exception {
		Class<?> manager = loader.loadClass("com.ibm.mq.MQQueueManager");
		Object qm = manager.getConstructor(String.class).newInstance("QM1");
		Object queue = loader.loadClass("com.ibm.mq.MQQueue").getConstructor(manager, String.class).newInstance(qm, "ORDERS");
		Object list = loader.loadClass("com.ibm.mq.MQDistributionList").getConstructor(manager).newInstance(qm);
		Properties p = new Properties();
		p.setProperty("ashost", "sap.local");
		p.setProperty("client", "100");
		p.setProperty("user", "shop");
		Object client = loader.loadClass("com.sap.mw.jco.JCO$Client").getConstructor(Properties.class).newInstance(p);
		List<Hashtable> records = trace(() -> {
			queue.getClass().getMethod("put", Object.class).invoke(queue, "m");
			queue.getClass().getMethod("get").invoke(queue);
			list.getClass().getMethod("put", Object.class).invoke(list, "m");
			client.getClass().getMethod("execute", String.class).invoke(client, "BAPI_ORDER");
			return null;
		});
		// The MQ queue tag is manager/queue, and a distribution list shows "*" as its queue. JCO
		// properties that were not set show as "-".
		assertEquals(Arrays.asList("JMS com/ibm/mq/MQQueue.put {JMS-PROVIDER=IBM WebSphere MQ, JMS-QUEUE=QM1/ORDERS, TFT_KEY=IBM WebSphere MQ::QM1/ORDERS::PRODUCER, TYPE=PRODUCER}",
				"JMS com/ibm/mq/MQQueue.get {JMS-PROVIDER=IBM WebSphere MQ, JMS-QUEUE=QM1/ORDERS, TFT_KEY=IBM WebSphere MQ::QM1/ORDERS::CONSUMER, TYPE=CONSUMER}",
				"JMS com/ibm/mq/MQDistributionList.put {JMS-PROVIDER=IBM WebSphere MQ, JMS-QUEUE=QM1/*, TFT_KEY=IBM WebSphere MQ::QM1/*::PRODUCER, TYPE=PRODUCER}",
				"SAP JCO com/sap/mw/jco/JCO$Client.execute {ASHost=sap.local, CLIENT=100, GWHost=-, GWServ=-, Group=-, JCOFunction=BAPI_ORDER, MSHost=-, SystemID=-, SystemNo=-, TPName=-, URL=-, User=shop}"),
				nodes(records, "JMS", "SAP JCO"));
	}

	/** Runs a job in a child JVM with the agent's classes on the boot class path; returns its nodes. */
	private static List<String> inBootJvm(String job) throws Exception {
		// The agent's classes and ASM go on the boot class path so JDK classes defined by the boot
		// loader can reach the calls the transformer inserts.
		String boot = path(ClassTransformer.class) + File.pathSeparator + path(ClassReader.class);
		Path out = Files.createTempFile("jobs", ".out");
		try {
			// Self-attach is off by default on current JDKs; ByteBuddyAgent.install in the child
			// needs it. Standard error is merged into the file so a failure shows in the assertion
			// message.
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xbootclasspath/a:" + boot, "-Djdk.attach.allowAttachSelf=true",
					"-cp", System.getProperty("java.class.path"), Boot.class.getName(), job).redirectErrorStream(true).redirectOutput(out.toFile()).start();
			// A child that hangs is killed after 60 seconds; its output so far is still read, and
			// no nodes fails with that output as the message.
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroyForcibly();
			}
			List<String> lines = Files.readAllLines(out);
			List<String> nodes = new ArrayList<>();
			for (String line : lines) {
				// Only lines the child printed with the "NODE " prefix are nodes; everything else
				// is log or error output.
				if (line.startsWith("NODE ")) {
					nodes.add(line.substring(5));
				}
			}
			assertTrue(!nodes.isEmpty(), () -> String.join("\n", lines));
			return nodes;
		} finally {
			Files.delete(out);
		}
	}

	private static String path(Class<?> c) throws Exception {
		// The jar or class directory that holds the class.
		return Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	/** The child JVM: registers the transformer through a live Instrumentation and runs one job inside a transaction. */
	public static class Boot {
		public static void main(String[] args) throws Exception {
			// The transformer must be registered before the job runs so the JDK's process and RMI
			// classes are instrumented when used.
			ClassTransformer.install(ByteBuddyAgent.install());
			listen();
			List<Hashtable> records;
			if (args[0].equals("process")) {
				records = trace(() -> {
					new ProcessBuilder("echo", "hi").start().waitFor();
					return Runtime.getRuntime().exec(new String[] {"echo", "ho"}).waitFor();
				});
			} else {
				int port;
				// A free port is found by opening and closing a socket, then the registry is
				// created on it.
				try (ServerSocket s = new ServerSocket(0)) {
					port = s.getLocalPort();
				}
				LocateRegistry.createRegistry(port);
				records = trace(() -> LocateRegistry.getRegistry("localhost", port).list());
			}
			for (String n : nodes(records, "RUNTIME", "WAITFOR", "RMI")) {
				System.out.println("NODE " + n);
			}
			// exit ends the JVM even though the exported registry would otherwise keep it running.
			System.exit(0);
		}
	}

	@Test
	void processRunsGiveRuntimeBlocksWithTheCommandAndWaitForBlocks() throws Exception {
		// ProcessBuilder's COMMAND follows each argument with two spaces, Runtime.exec's with one.
		assertEquals(Arrays.asList("RUNTIME java/lang/ProcessBuilder.start {COMMAND=echo  hi  }", "WAITFOR java/lang/ProcessImpl.waitFor {}",
				"RUNTIME java/lang/Runtime.exec {COMMAND=echo ho }", "WAITFOR java/lang/ProcessImpl.waitFor {}"), inBootJvm("process"));
	}

	@Test
	void anRmiCallGivesAnRmiBlockWithTheEndpoint() throws Exception {
		List<String> nodes = inBootJvm("rmi");
		assertEquals(1, nodes.size());
		// The registry port differs on every run, so it is matched as any number.
		assertTrue(nodes.get(0).matches("RMI sun/rmi/transport/StreamRemoteCall.executeCall \\{host=\\[localhost:\\d+\\], protocol=jrmp://\\}"), nodes.get(0));
	}
}
