package com.eg.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.read.ListAppender;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The transformer on real class bytes: the test application (packages shop and other) is defined
 * in a fresh loader as the transformer leaves it, requests run through its filter, and each
 * finished record is read where AgentRegistry logs it to BTMDebug.
 */
class ClassTransformerTest {

	/**
	 * Each key's value before its first set in this class; putIfAbsent keeps the first, so setting
	 * a key twice still restores the original.
	 */
	private static final Map<String, String> saved = new HashMap<>();
	private static final ListAppender<ILoggingEvent> logged = new ListAppender<>();
	private static final Logger debug = (Logger) AppLogger.debugLogger;
	private static Level level;
	private static ClassTransformer transformer;
	private static ClassLoader loader;

	@BeforeAll
	static void setUp() throws Exception {
		set("POJO_INCLUDE_PACKAGES", "shop");
		set("POJO_EXCLUDE_PACKAGES", "shop.internal");
		set("POJO_EXCLUDED_METHODS", "skipped()V");
		set("INVOKE_CLASSES", "shop.Shop$Svc");
		set("DEFAULT_METHOD_CLASSES", "x.Every");
		set("PLAIN_CLASSES", "x.A,x.Every");
		// Settings are in place before the transformer is built and before any application class
		// is loaded.
		transformer = new ClassTransformer();
		// Only the application packages shop and other are defined through the transformer.
		loader = new TransformingLoader(transformer, name -> name.startsWith("shop.") || name.startsWith("other."));
		level = debug.getLevel();
		debug.setLevel(Level.DEBUG);
		logged.start();
		debug.addAppender(logged);
	}

	@AfterAll
	static void tearDown() throws Exception {
		debug.detachAppender(logged);
		debug.setLevel(level);
		// A key that had no value is restored as the empty string.
		for (Map.Entry<String, String> e : saved.entrySet()) {
			set(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
	}

	private static void set(String key, String value) throws Exception {
		saved.putIfAbsent(key, AgentUtils.getProperty(key));
		// setProperty is not accessible from this package, hence reflection.
		Method m = AgentUtils.class.getDeclaredMethod("setProperty", String.class, String.class);
		m.setAccessible(true);
		m.invoke(null, key, value);
	}

	/** Runs one request through the application's filter; returns the records it finished. */
	private static List<Hashtable> request(String uri) throws Exception {
		// Cleared so the records returned belong to this request only.
		logged.list.clear();
		Filter entry = (Filter) loader.loadClass("shop.Shop$Entry").getConstructor().newInstance();
		try {
			entry.doFilter(new MockHttpServletRequest("GET", uri), (javax.servlet.ServletResponse) loader.loadClass("shop.Shop$Resp").getConstructor().newInstance(), null);
		} catch (ServletException | RuntimeException e) {
			// the failing request's throwable is what its record shows
		}
		List<Hashtable> records = new ArrayList<>();
		for (ILoggingEvent e : logged.list) {
			// Only events whose first argument is a Hashtable are finished records.
			if (e.getArgumentArray() != null && e.getArgumentArray()[0] instanceof Hashtable) {
				records.add((Hashtable) e.getArgumentArray()[0]);
			}
		}
		return records;
	}

	private static Hashtable only(String uri) throws Exception {
		List<Hashtable> records = request(uri);
		// Fails unless the request finished exactly one record.
		assertEquals(1, records.size());
		return records.get(0);
	}

	/** The call tree's nodes of a type and method (null for any). */
	private static List<Hashtable> nodes(Hashtable record, String type, String method) {
		List<Hashtable> found = new ArrayList<>();
		for (Object o : (List) record.get("CALL_TREE")) {
			Hashtable node = (Hashtable) o;
			// A null type or method matches every node.
			if ((type == null || type.equals(node.get("TYPE"))) && (method == null || method.equals(node.get("METHOD")))) {
				found.add(node);
			}
		}
		return found;
	}

	@Test
	void requestsThroughTheFilterFinishOneTransactionEach() throws Exception {
		Hashtable orders = only("/orders");
		assertEquals("/orders", orders.get("URL"));
		assertEquals(200, orders.get("STATUS_CODE"));
		assertTrue((Long) orders.get("RESPONSE_TIME") >= 0);
		assertEquals(false, orders.get("ERROR"));
		// The first node of the call tree is the transaction's root.
		Hashtable root = (Hashtable) ((List) orders.get("CALL_TREE")).get(0);
		assertEquals(Arrays.asList("SERVLET", "shop/Shop$Entry", "doFilter"), Arrays.asList(root.get("TYPE"), root.get("CLASS"), root.get("METHOD")));
		assertEquals(1, nodes(orders, "POJO", "doGet").size());
		assertEquals(1, nodes(orders, "POJO", "place").size());

		Hashtable missing = only("/nothing-here");
		assertEquals(404, missing.get("STATUS_CODE"));
		assertEquals("No such page", missing.get("STATUS_MESSAGE"));

		Hashtable failed = only("/fail");
		assertEquals(true, failed.get("ERROR"));
		// The EXCEPTION tag is the throwable's class and message joined by "?^?".
		assertEquals("java.lang.IllegalStateException?^?closed", ((Map) nodes(failed, "EXCEPTION", "fail").get(0).get("TAGS")).get("EXCEPTION"));
	}

	@Test
	void athrowLeavesThroughTheAddedHandlerAfterTheMethodsOwnCatches() throws Exception {
		Hashtable orders = only("/orders");
		// risky() threw: its node is closed with the error; recover() still caught it and returned.
		assertEquals(true, nodes(orders, "POJO", "risky").get(0).get("ERROR"));
		assertEquals(false, nodes(orders, "POJO", "recover").get(0).get("ERROR"));
		assertEquals("placed 42", orders.get("RESPONSE"));
	}

	@Test
	void responseWritersStreamsAndPagesReachTheRecord() throws Exception {
		assertEquals("placed 42", only("/orders").get("RESPONSE"));
		assertEquals("streamed", only("/stream").get("RESPONSE"));
		assertEquals("<p>receipt</p>", only("/page").get("RESPONSE"));
	}

	@Test
	void aForwardedRequestIsDispatched() throws Exception {
		assertEquals(true, only("/receipt").get("DISPATCHED"));
		assertEquals(false, only("/orders").get("DISPATCHED"));
	}

	@Test
	void pojoNodesOnlyForIncludedClassesAndMethodsAndRunOnce() throws Exception {
		List<Hashtable> records = request("/scope");
		// The started thread's record comes before the request's own.
		assertEquals(2, records.size());
		Hashtable thread = records.get(0), scope = records.get(1);
		// Outside (other package), Hidden (excluded package), skipped (excluded method), Job.run
		assertEquals(Arrays.asList("doGet", "start", "start"), nodes(scope, null, null).stream().skip(1).map(n -> n.get("METHOD")).collect(Collectors.toList()));
		assertEquals(1, nodes(scope, "THREAD_INIT", "start").size());
		assertEquals("THREAD", thread.get("TIER"));
		// The thread's record holds only its THREAD run node.
		assertEquals(1, nodes(thread, null, null).size());
		assertEquals(1, nodes(thread, "THREAD", "run").size());
	}

	@Test
	void aClassNamedForInvokeGetsWebServiceBlocksForItsInstanceMethodsOnly() throws Exception {
		Hashtable record = only("/invoke");
		List<Hashtable> calls = nodes(record, "WEBSERVICE", "call");
		assertEquals(1, calls.size());
		assertEquals(0, nodes(record, "WEBSERVICE", "invoke").size());
		assertEquals("shop/Shop$Svc", calls.get(0).get("CLASS"));
	}

	/** The visitors chained for a class, outermost first. */
	private static List<String> visitors(String name, String... types) {
		List<String> found = new ArrayList<>();
		ClassWriter writer = new ClassWriter(0);
		// Walks the delegates from the outermost visitor until it reaches the writer itself.
		for (ClassVisitor cv = transformer.chain(writer, name, new ArrayList<>(Arrays.asList(types)), loader); cv != writer; cv = cv.getDelegate()) {
			found.add(cv.getClass().getSimpleName());
		}
		return found;
	}

	@Test
	void visitorsAreChosenByNameSupertypesAndSettings() throws Exception {
		assertEquals(Arrays.asList("InstrumentationClassVisitor", "JdbcClassVisitor"), visitors("x/Conn", "java/sql/Connection", "java/lang/Runnable"));
		assertEquals(Arrays.asList("InstrumentationClassVisitor"), visitors("x/F", "javax/servlet/Filter"));
		assertEquals(Arrays.asList("InstrumentationClassVisitor"), visitors("shop/P", "java/lang/Object"));
		// An excluded package gets no visitor although shop is included.
		assertEquals(Arrays.asList(), visitors("shop/internal/P", "java/lang/Object"));
		assertEquals(Arrays.asList("JspWriterClassVisitor", "InstrumentationClassVisitor"), visitors("shop/W", "java/io/PrintWriter"));
		// A class under java/ gets none although it extends PrintWriter.
		assertEquals(Arrays.asList(), visitors("java/io/W", "java/io/PrintWriter"));
		assertEquals(Arrays.asList("JspWriterClassVisitor"), visitors("x/O", "javax/servlet/ServletOutputStream"));
		assertEquals(Arrays.asList("ForwardVisitor"), visitors("x/D", "javax/servlet/RequestDispatcher"));
		assertEquals(Arrays.asList("ProcessVisitor"), visitors("java/lang/ProcessImpl", "java/lang/Process"));
		assertEquals(Arrays.asList("ExecuteCallVisitor"), visitors("sun/rmi/transport/StreamRemoteCall"));
		assertEquals(Arrays.asList("RedisReplyVisitor"), visitors("redis/clients/jedis/Client", "redis/clients/jedis/Connection"));
		assertEquals(Arrays.asList("MqDestinationVisitor"), visitors("com/ibm/mq/MQQueue"));
		assertEquals(Arrays.asList("JcoClientVisitor"), visitors("com/sap/mw/jco/JCO$Client"));
		// x.Every is named in both PLAIN_CLASSES and DEFAULT_METHOD_CLASSES.
		assertEquals(Arrays.asList("PlainClassVisitor", "DefaultMethodVisitor"), visitors("x/Every"));
		byte[] own = ClassTransformerTest.class.getResourceAsStream("ClassTransformerTest.class").readAllBytes();
		// Null means the bytes are left as they are: for the test's own class, for any class from
		// the platform loader, and for bytes that cannot be parsed.
		assertNull(transformer.transform(loader, "com/eg/agent/ClassTransformerTest", null, null, own));
		assertNull(transformer.transform(ClassLoader.getPlatformClassLoader(), "shop/Shop", null, null, own));
		assertNull(transformer.transform(loader, "shop/Broken", null, null, new byte[] {1, 2, 3}));
	}
}
