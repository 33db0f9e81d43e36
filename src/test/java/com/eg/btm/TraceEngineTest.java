package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.trace.RootTracer;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.read.ListAppender;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The trace engine driven through RootTracer as generated code calls it; each finished record is
 * read where AgentRegistry logs it to BTMDebug.
 */
class TraceEngineTest {

	private static final String F = "app/OrderFilter";
	private static final String DO = "doFilter";
	/**
	 * Records are logged to the debug logger; one list appender catches both loggers.
	 */
	private final ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();
	private final Logger debug = (Logger) AppLogger.debugLogger;
	private final Logger log = (Logger) AppLogger.logger;
	private Level level;
	private final Map<String, String> changed = new HashMap<String, String>();

	/** The filter passed as target; tenant is read as its custom tag. */
	static class OrderFilter {
		private String tenant = "acme";
	}

	/** What a FilterConfig and its ServletContext give processInitMethod. */
	static class Config {
		public String getFilterName() {
			return "orders";
		}

		public Config getServletContext() {
			return this;
		}

		public String getContextPath() {
			return "/shop";
		}
	}

	@BeforeEach
	void capture() {
		level = debug.getLevel();
		// DEBUG, so the record events reach the appender; the old level is put back after each
		// test.
		debug.setLevel(Level.DEBUG);
		logged.start();
		debug.addAppender(logged);
		log.addAppender(logged);
	}

	@AfterEach
	void release() {
		// Open blocks are finished, so a failed test leaves no trace on this thread for the next
		// one.
		for (TraceBlock tr = TraceContext.getCurrentTrace(); tr != null; tr = TraceContext.getCurrentTrace()) {
			TraceContext.finishBlock(tr, false, 0);
		}
		RootTracer.pojoBlockLocal.remove();
		RootTracer.sqlBlockLocal.remove();
		debug.detachAppender(logged);
		log.detachAppender(logged);
		debug.setLevel(level);
		for (Map.Entry<String, String> e : changed.entrySet()) {
			// A setting that was unset before is written back as the empty string.
			AgentUtils.setProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
	}

	private void set(String key, String value) {
		// putIfAbsent keeps the value from before the test when a key is set twice.
		changed.putIfAbsent(key, AgentUtils.getProperty(key));
		AgentUtils.setProperty(key, value);
	}

	private List<Hashtable> records() {
		List<Hashtable> records = new ArrayList<Hashtable>();
		for (ILoggingEvent e : logged.list) {
			// Only events whose first argument is a Hashtable are trace records.
			if (e.getArgumentArray() != null && e.getArgumentArray()[0] instanceof Hashtable) {
				records.add((Hashtable) e.getArgumentArray()[0]);
			}
		}
		return records;
	}

	private Hashtable only() {
		assertEquals(1, records().size());
		return records().get(0);
	}

	private static List<Hashtable> nodes(Hashtable record, String type) {
		List<Hashtable> found = new ArrayList<Hashtable>();
		for (Object node : (List) record.get("CALL_TREE")) {
			if (type.equals(((Hashtable) node).get("TYPE"))) {
				found.add((Hashtable) node);
			}
		}
		return found;
	}

	private static Object tag(Hashtable node, String key) {
		return ((Hashtable) node.get("TAGS")).get(key);
	}

	private static boolean begin(Object req) {
		// Empty custom tag list; the target is a fresh filter.
		return RootTracer.topComponentMethodBegin(req, new MockHttpServletResponse(), new OrderFilter(), F, DO, "()V", "", "SERVLET");
	}

	private static void end(int position) {
		// No request, response or target at the end; the block is found by class and method.
		RootTracer.topComponentMethodEnd(null, null, null, F, DO, "()V", "SERVLET", true, position);
	}

	@Test
	void servletTransactionRecordsRequestStatusAndCallTree() throws Exception {
		set("URL_PATTERNS", "/shop/*, /ord*");
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/orders");
		// A parameter without a value becomes an empty tag, as "full" shows.
		req.setQueryString("id=7&full");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		OrderFilter filter = new OrderFilter();
		// "tenant" names a field of the target, read as a custom tag with the value acme.
		assertTrue(RootTracer.topComponentMethodBegin(req, resp, filter, F, DO, "()V", "tenant", "SERVLET"));
		assertTrue(RootTracer.pojoMethodBegin("app/OrderDao", "load", "()V"));
		String url = "jdbc:h2:mem:trace";
		String sql = "SELECT X FROM SYSTEM_RANGE(1, 3) WHERE X > ?";
		assertTrue(RootTracer.jdbcConnectionMethodBegin("org/h2/Driver", "connect", "()V"));
		try (Connection c = DriverManager.getConnection(url)) {
			RootTracer.jdbcConnectionMethodEnd(c, "org/h2/Driver", "connect", "()V", true, Opcodes.ARETURN);
			boolean s = RootTracer.jdbcPrepareCallPreparedStatmentMethodBegin(c, "org/h2/jdbc/JdbcConnection", "prepareStatement", "()V");
			PreparedStatement ps = c.prepareStatement(sql);
			// The begin result s is passed to the matching end, so only blocks that began are
			// closed.
			RootTracer.jdbcPrepareCallPreparedStatmentMethodEnd(ps, "org/h2/jdbc/JdbcConnection", "prepareStatement", "()V", sql, s, Opcodes.ARETURN);
			ps.setInt(1, 1);
			s = RootTracer.jtdsCallableOrPreparedStatmentMethodBegin(ps, "org/h2/jdbc/JdbcPreparedStatement", "executeQuery", "()V");
			assertTrue(s);
			ps.executeQuery().close();
			RootTracer.jtdsCallableOrPreparedStatmentMethodEnd("org/h2/jdbc/JdbcPreparedStatement", "executeQuery", "()V", s, Opcodes.ARETURN);
		}
		RootTracer.pojoMethodEnd("app/OrderDao", "load", "()V", true, Opcodes.RETURN);
		// sendError's code and message become the record's status.
		RootTracer.responseMethodBegin(resp, 404, "Not here", "app/Resp", "sendError", "(I)V", "SERVLET");
		RootTracer.topComponentMethodEnd(req, resp, filter, F, DO, "()V", "SERVLET", true, Opcodes.RETURN);

		Hashtable r = only();
		assertEquals("/orders", r.get("URL"));
		assertEquals("/ord*", r.get("MATCH"));
		assertEquals(404, r.get("STATUS_CODE"));
		assertEquals("Not here", r.get("STATUS_MESSAGE"));
		assertTrue((Long) r.get("RESPONSE_TIME") >= 0);
		assertEquals(F + "." + DO, r.get("TOP_COMPONENT"));
		Hashtable tags = (Hashtable) r.get("REQUEST_TAGS");
		assertEquals(Arrays.asList("7", "", "acme"), Arrays.asList(tags.get("id"), tags.get("full"), tags.get("tenant")));
		Hashtable pojo = nodes(r, "POJO").get(0);
		Hashtable sqlNode = nodes(r, "SQL").get(0);
		// Node 1 is the top component, so the POJO hangs directly under it and the SQL and JDBC
		// nodes under the POJO.
		assertEquals(1, pojo.get("PARENT_ID"));
		assertEquals(pojo.get("ID"), sqlNode.get("PARENT_ID"));
		assertEquals(pojo.get("ID"), nodes(r, "JDBC").get(1).get("PARENT_ID"));
		assertEquals(sql, tag(sqlNode, "sqlStmt"));
		assertEquals(url, tag(sqlNode, "jdbcUrl"));
		// DB_INFO is keyed by JDBC URL; the product name is read from the connection.
		assertEquals("H2", ((Hashtable) ((Hashtable) r.get("DB_INFO")).get(url)).get("PRODUCT"));
	}

	@Test
	void threadsStartedInATransactionGiveChildRecordsLinkedToItsNode() throws Exception {
		begin(new MockHttpServletRequest("GET", "/jobs"));
		String guid = TraceContext.getCurrentTrace().getGuid();
		for (int i = 0; i < 2; i++) {
			Thread worker = new Thread(() -> {
				boolean s = RootTracer.threadRunMethodBegin(Thread.currentThread(), "app/Worker", "run", "()V");
				RootTracer.pojoMethodEnd("app/Job", "work", "()V", RootTracer.pojoMethodBegin("app/Job", "work", "()V"), Opcodes.RETURN);
				RootTracer.threadRunMethodEnd(Thread.currentThread(), "app/Worker", "run", "()V", s, Opcodes.RETURN);
			});
			boolean s = startFromApp(8, worker);
			assertTrue(s);
			worker.start();
			worker.join();
			// Closes the Thread.start block opened by startFromApp.
			RootTracer.methodEnd("java/lang/Thread", "start", "()V", s, Opcodes.RETURN);
		}
		set("SKIPPED_THREAD_CLASSES", "java.lang.Th");
		assertFalse(startFromApp(8, new Thread(() -> { })));
		end(Opcodes.RETURN);

		List<Hashtable> r = records();
		// Records come in finish order: the two children end first, the parent is last at index 2.
		assertEquals(3, r.size());
		List<Hashtable> inits = nodes(r.get(2), "THREAD_INIT");
		assertEquals(2, inits.size());
		for (int i = 0; i < 2; i++) {
			Hashtable child = r.get(i);
			// Child GUID is the parent GUID plus ".A." and a count starting at 1.
			assertEquals(guid + ".A." + (i + 1), child.get("GUID"));
			assertEquals(guid, child.get("PARENT_GUID"));
			assertEquals("THREAD", child.get("TIER"));
			assertEquals(1, nodes(child, "POJO").size());
			// Each THREAD_INIT node's DESC ends with the child's async id, linking the two
			// records.
			assertTrue(((String) inits.get(i).get("DESC")).endsWith("[ASYNC]-" + child.get("ASYNC_ID")));
		}
	}

	/** Starts a thread from some frames of application code, as the JDK-caller check expects. */
	private static boolean startFromApp(int depth, Thread thread) {
		// Adds 8 frames of test code before the call.
		return depth == 0 ? RootTracer.threadStartMethodBegin(thread, "java/lang/Thread", "start", "()V") : startFromApp(depth - 1, thread);
	}

	@Test
	void writesOfTheTrackedWriterLandInTheRecordUpToTheLimit() {
		set("RESPONSE_CAPTURE_LIMIT", "12");
		begin(new MockHttpServletRequest("GET", "/page"));
		PrintWriter writer = new PrintWriter(new StringWriter());
		// Only a writer returned by getWriter is tracked; writes to another writer are ignored.
		RootTracer.getWriterMethodEnd(writer, "app/Resp", "getWriter", "()V");
		RootTracer.printWriterEnd(writer, "<p>", "w", "write", "(Ljava/lang/String;)V");
		RootTracer.printWriterEnd(new PrintWriter(new StringWriter()), "other", "w", "write", "(Ljava/lang/String;)V");
		for (char ch : "a</p>".toCharArray()) {
			RootTracer.intWriterEnd(writer, ch, "w", "write", "(I)V");
		}
		RootTracer.printWriterEnd(writer, "ok!".toCharArray(), "w", "write", "([C)V");
		// The 12-character limit is reached inside "12345", so only "123" is kept, "more" is
		// dropped and the record is marked TRUNCATED.
		RootTracer.printWriterEnd(writer, "12345", "w", "write", "(Ljava/lang/String;)V");
		RootTracer.printWriterEnd(writer, "more", "w", "write", "(Ljava/lang/String;)V");
		end(Opcodes.RETURN);

		Hashtable r = only();
		assertEquals("<p></>ok!123", r.get("RESPONSE"));
		assertEquals("TRUNCATED", r.get("PARSE_STATUS"));
	}

	@Test
	void exceptionsTagTheirPojoOrGetAnEntryBlockWithinTheLimits() {
		set("EXCEPTION_MAX_COUNT", "1");
		begin(new MockHttpServletRequest("GET", "/fail"));
		RootTracer.pojoMethodBegin("app/Dao", "save", "()V");
		RuntimeException thrown = new RuntimeException("save failed", new IllegalStateException("disk"));
		RootTracer.recordPOJOException(thrown, "app/Dao", "save", "()V", true);
		RootTracer.pojoMethodEnd("app/Dao", "save", "()V", true, Opcodes.ATHROW);
		RootTracer.recordEntryPointException(thrown, F, DO, "()V", true);
		RootTracer.recordEntryPointException(new IllegalStateException("bad"), F, DO, "()V", true);
		RootTracer.recordEntryPointException(new IllegalStateException("late"), F, DO, "()V", true);
		end(Opcodes.ATHROW);

		Hashtable r = only();
		List<Hashtable> flagged = nodes(r, "EXCEPTION");
		assertEquals(2, flagged.size());
		assertEquals("save", flagged.get(0).get("METHOD"));
		// Exception text is the class name, "?^?", then the message.
		assertEquals("java.lang.RuntimeException?^?save failed", tag(flagged.get(0), "EXCEPTION"));
		assertEquals("java.lang.IllegalStateException?^?bad", tag(flagged.get(1), "EXCEPTION"));
		assertEquals(true, r.get("ERROR"));
		assertEquals(true, r.get("ENTRY_EXCEPTION"));

		set("EXCEPTION_MAX_DEPTH", "0");
		set("EXCEPTION_MAX_TRACKED", "0");
		set("EXCEPTION_STACK_LIMIT", "2");
		begin(new MockHttpServletRequest("GET", "/fail"));
		RootTracer.recordEntryPointException(new IllegalStateException("first"), F, DO, "()V", true);
		RootTracer.recordEntryPointException(new IllegalStateException("second"), F, DO, "()V", true);
		end(Opcodes.ATHROW);

		flagged = nodes(records().get(1), "EXCEPTION");
		assertEquals(1, flagged.size());
		String info = (String) tag(flagged.get(0), "EXCEPTION");
		assertTrue(info.startsWith("java.lang.IllegalStateException?^?first\n\tat "));
		// Message line plus 2 frames gives 3 parts.
		assertEquals(3, info.split("\n\tat ").length);
	}

	@Test
	void measuresOfEachTypeAreStoredOnTheTrace() {
		begin(new MockHttpServletRequest("GET", "/m"));
		RootTracer.measureMethodBegin((Object) "o", "object", null);
		RootTracer.measureMethodBegin("s", "string", null);
		RootTracer.measureMethodBegin(true, "boolean", null);
		RootTracer.measureMethodBegin((byte) 1, "byte", null);
		RootTracer.measureMethodBegin(new byte[] {2}, "bytes", null);
		RootTracer.measureMethodBegin('c', "char", null);
		RootTracer.measureMethodBegin(3, "int", null);
		RootTracer.measureMethodBegin(4L, "long", null);
		RootTracer.measureMethodBegin((short) 5, "short", null);
		RootTracer.measureMethodBegin(6.5d, "double", null);
		RootTracer.measureMethodBegin(7.5f, "float", null);
		RootTracer.measureMethodBegin(8, "int", null);
		end(Opcodes.RETURN);

		Hashtable measures = (Hashtable) only().get("MEASURES");
		// 12 calls under 11 names; the second "int" value is appended to the first, in call order.
		assertEquals(11, measures.size());
		assertEquals(Arrays.asList(3, 8), measures.get("int"));
		assertEquals(Arrays.asList('c'), measures.get("char"));
	}

	@Test
	void nothingStartsOutsideATransactionAndAnAbortedJoinIsDropped() {
		// Outside a transaction nothing starts and no trace is created.
		RootTracer.measureMethodBegin(1, "int", null);
		assertFalse(RootTracer.pojoMethodBegin("app/Svc", "run", "()V"));
		assertFalse(RootTracer.jdbcConnectionMethodBegin("org/h2/Driver", "connect", "()V"));
		assertFalse(RootTracer.threadRunMethodBegin(new Thread(() -> { }), "app/Worker", "run", "()V"));
		assertFalse(RootTracer.threadJoinMethodBegin("java/lang/Thread", "join", "()V"));
		assertNull(TraceContext.getCurrentTrace());

		// A target that is not a request still starts a trace; its URL is "-".
		begin("not a request");
		TraceBlock tr = TraceContext.getCurrentTrace();
		boolean s = RootTracer.threadJoinMethodBegin("java/lang/Thread", "join", "()V");
		RootTracer.threadJoinMethodEnd("java/lang/Thread", "join", "()V", s, Opcodes.RETURN);
		// A join that ended by throwing is dropped; only the join that returned stays in the tree.
		s = RootTracer.threadJoinMethodBegin("java/lang/Thread", "join", "()V");
		RootTracer.threadJoinMethodEnd("java/lang/Thread", "join", "()V", s, Opcodes.ATHROW);
		end(Opcodes.RETURN);
		// A finished trace accepts no further blocks.
		assertFalse(TraceContext.startBlock(tr, null, "POJO", "app/Svc", "run", "()V", 0, null));
		assertFalse(RootTracer.pojoMethodBegin("app/Svc", "run", "()V"));

		Hashtable r = only();
		assertEquals("-", r.get("URL"));
		assertEquals(1, nodes(r, "THREAD_JOIN").size());
		// Two nodes: the top component and the one join.
		assertEquals(2, ((List) r.get("CALL_TREE")).size());
	}

	@Test
	void filterInitLogsItsNameAndContext() {
		// Config stands in for both FilterConfig and its ServletContext, since getServletContext
		// returns itself.
		RootTracer.initMethodEnd(new OrderFilter(), new Config(), F, "init", "()V");
		assertTrue(logged.list.get(0).getFormattedMessage().contains("initialised as orders in the context /shop"));
	}
}
