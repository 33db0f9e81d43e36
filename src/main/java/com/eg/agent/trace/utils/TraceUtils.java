package com.eg.agent.trace.utils;

import com.eg.btm.AppLogger;
import com.eg.btm.TraceBlock;
import com.eg.btm.TraceContext;
import com.eg.btm.TraceSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

/**
 * Reads what RootTracer records from the framework objects it is handed, by reflection (the
 * frameworks are the application's).
 */
public class TraceUtils {

	/** The argument array of a reflective call without arguments. */
	public static Object[] NO_ARGS = new Object[0];

	/** The JMS message property, and the tag of JMS and outgoing HTTP calls, that carry the correlation key (node order). */
	private static final String NODE_ORDER = "NODE_ORDER";
	/**
	 * The parameter types of getStringProperty(String).
	 */
	private static final Class[] STRING = {String.class};

	/**
	 * An exception as class?^?message followed by at most limit lines of its stack.
	 */
	public static String buildExceptionInfo(Throwable t, int limit) {
		// With no message, a null message gives "java.io.IOException?^?-".
		StringBuilder info = new StringBuilder(t.getClass().getName()).append("?^?").append(t.getMessage() == null ? "-" : t.getMessage());
		StackTraceElement[] stack = t.getStackTrace();
		// A limit of 0 or less adds no stack lines.
		for (int i = 0; i < stack.length && i < limit; i++) {
			info.append("\n\tat ").append(stack[i]);
		}
		return info.toString();
	}

	/**
	 * URL and method of a commons-httpclient (3.x) HttpMethod; null when it has no URI.
	 */
	public static Map getApacheCommonParams(Object target, TraceBlock tr) {
		// Null when the method has no URI, since httpTags returns null without a URL.
		return httpTags(call(target, "getURI"), call(target, "getName"));
	}

	/**
	 * URL of an Apache CXF call: the address of its conduit's target.
	 */
	public static Map getApacheCxfParams(Object target, Object conduit) {
		Map tags = new HashMap();
		// Any step that yields null passes null on, so the URL becomes "-".
		tags.put("URL", text(call(call(call(conduit, "getTarget"), "getAddress"), "getValue")));
		return tags;
	}

	/**
	 * URL and method of an HttpClient (4.x) request, from its request line (the request is the
	 * second object, or the first where the second is a response handler); null without one.
	 */
	public static Map getApacheHttpParams(Object client, Object request, TraceBlock tr) {
		Object line = call(request, "getRequestLine");
		if (line == null) {
			// Where the second object has no request line, such as a response handler, the first
			// one is tried.
			line = call(client, "getRequestLine");
		}
		return httpTags(call(line, "getUri"), call(line, "getMethod"));
	}

	/**
	 * Endpoint address and operation of an Axis call.
	 */
	public static Map getAxisParams(Object target) {
		Map tags = new HashMap();
		tags.put("URL", text(call(target, "getTargetEndpointAddress")));
		tags.put("OPERATION", text(call(call(target, "getOperationName"), "getLocalPart")));
		return tags;
	}

	/**
	 * URL and method of an HttpURLConnection, HTTP for a plain (not TLS) one, and a new node order,
	 * noted with the URL on the trace for the streams the call opens; null for any other object.
	 */
	public static Map getHttpUrlParams(Object target, TraceBlock tr) {
		if (!(target instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection conn = (HttpURLConnection) target;
		Map tags = httpTags(conn.getURL(), conn.getRequestMethod());
		// An https connection gets no HTTP tag.
		if ("http".equals(conn.getURL().getProtocol())) {
			tags.put("HTTP", "true");
		}
		String order = tr.nextNodeOrder();
		// The URL is noted under the new order, for the streams the call opens.
		tr.setExternalUrl(order, conn.getURL().toString());
		tags.put(NODE_ORDER, order);
		return tags;
	}

	/**
	 * The SQL of a MyBatis statement handler (its bound SQL); null when it has none.
	 */
	public static String getIbatisStatement(Object statement) {
		Object sql = call(call(statement, "getBoundSql"), "getSql");
		return sql == null ? null : sql.toString();
	}

	/**
	 * EJB_NAME (the bean name of the handler's locator, else the proxy's remote interface) and
	 * ADDRESS of a JBoss EJB client call.
	 */
	public static Map getJbossEjbParams(Object target, Object proxy, Object address, TraceBlock tr) {
		Object bean = call(call(target, "getLocator"), "getBeanName");
		// Falls back to the proxy's remote interface only when the locator gives no bean name.
		return ejbParams(bean != null ? bean : remoteInterface(proxy), address);
	}

	/**
	 * The JMS provider's name from a connection's (or JMSContext's) metadata; null when it has none.
	 */
	public static String getJmsProviderName(Object target) {
		Object name = call(call(target, "getMetaData"), "getJMSProviderName");
		return name == null ? null : name.toString();
	}

	/**
	 * Queue info of a producer nothing was noted for: its own destination, else the message's;
	 * null when neither names one.
	 */
	public static String[] getJmsFallbackInfo(Object target, Object message, TraceBlock tr) {
		Object destination = call(target, "getDestination");
		if (destination == null) {
			destination = call(message, "getJMSDestination");
		}
		// A null provider becomes "-" in the result.
		return destination == null ? null : getJmsQueueInfo(target, destination, null, true);
	}

	/**
	 * URL (the destination's name) of a message a listener takes, the NODE_ORDER its sender set,
	 * and MATCH.
	 */
	public static HashMap getJmsListenerParams(Object target, Object message) {
		HashMap map = new HashMap();
		String url = destinationName(call(message, "getJMSDestination"));
		map.put("URL", url);
		// Absent when the sender set no NODE_ORDER or the message rejects the read.
		Object order = call(message, "getStringProperty", STRING, NODE_ORDER);
		if (order != null) {
			map.put(NODE_ORDER, order);
		}
		putMatch(map, url);
		return map;
	}

	/**
	 * A new correlation key for a message sent, set as its NODE_ORDER property for the consumer's
	 * transaction; null when the message does not take it.
	 */
	public static String getJmsNodeOrder(Object message, TraceBlock tr, String provider, String queue, String type) {
		String key = tr.nextNodeOrder();
		call(message, "setStringProperty", new Class[] {String.class, String.class}, NODE_ORDER, key);
		// Reading the property back catches a message that rejected the set, because the failed
		// call returns null; no key is returned then.
		return key.equals(call(message, "getStringProperty", STRING, NODE_ORDER)) ? key : null;
	}

	/**
	 * [queue, type, provider]: the destination's queue or topic name, PRODUCER or CONSUMER, and
	 * the provider name noted for the session ("-" when none).
	 */
	public static String[] getJmsQueueInfo(Object target, Object destination, String provider, boolean producer) {
		return new String[] {destinationName(destination), producer ? "PRODUCER" : "CONSUMER", text(provider)};
	}

	/**
	 * The queue or topic name of a JMS destination, "-" when it has none.
	 */
	private static String destinationName(Object destination) {
		Object name = call(destination, "getQueueName");
		// A queue name wins, then a topic name, else "-".
		return text(name != null ? name : call(destination, "getTopicName"));
	}

	/**
	 * The server of the connection an LDAP object holds (its getConnection).
	 */
	public static String getLdapConnection(Object target, TraceBlock tr) {
		return getLdapServer(call(target, "getConnection"));
	}

	/**
	 * The provider URL of a JNDI (LDAP) context; null for other objects or when it has none.
	 */
	public static String getLdapHost(Object target) {
		try {
			// getEnvironment may throw; that, like a non-Context object, gives null.
			Object url = target instanceof Context ? ((Context) target).getEnvironment().get(Context.PROVIDER_URL) : null;
			return url == null ? null : url.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * host:port of an LDAP connection object; null when it has no host.
	 */
	public static String getLdapServer(Object target) {
		Object host = call(target, "getHost");
		// For example, "ldap1:389".
		return host == null ? null : host + ":" + call(target, "getPort");
	}

	/**
	 * Host (and port when set) of a JavaMail service (Transport, Store) from its URLName; null when
	 * it has no host.
	 */
	public static String getMailEndpoint(Object target) {
		Object url = call(target, "getURLName");
		Object host = call(url, "getHost");
		Object port = call(url, "getPort");
		// The port comes back boxed, so it is compared with a boxed -1, URLName's value for no
		// port; for example, "mail:25" or "mail".
		return host == null ? null : host + (port == null || port.equals(-1) ? "" : ":" + port);
	}

	/**
	 * Database and collection names of a Mongo collection (its namespace), kept on the trace for
	 * it; null when the object has no namespace.
	 */
	public static String[] getMongoNames(Object target, TraceBlock tr) {
		Object namespace = call(target, "getNamespace");
		if (namespace == null) {
			return null;
		}
		// A missing name becomes "-".
		String[] names = {text(call(namespace, "getDatabaseName")), text(call(namespace, "getCollectionName"))};
		// Kept under the collection object for later calls on it.
		tr.setCachedNames(target, names);
		return names;
	}

	/**
	 * Tags of a Mongo call: database, collection, method and its argument as text.
	 */
	public static Map getMongoParams(Object target, Object arg, String[] names, String method) {
		Map tags = new HashMap();
		tags.put("database", names[0]);
		tags.put("collection", names[1]);
		tags.put("method", method);
		tags.put("query", text(arg));
		return tags;
	}

	/**
	 * URL (the message source URI) and FLOW (flow name) of a Mule event, and MATCH; null when the
	 * event has no source URI.
	 */
	public static HashMap getMuleParams(Object event) {
		Object uri = call(event, "getMessageSourceURI");
		if (uri == null) {
			return null;
		}
		HashMap map = new HashMap();
		map.put("URL", uri.toString());
		map.put("FLOW", text(call(call(event, "getFlowConstruct"), "getName")));
		putMatch(map, uri.toString());
		return map;
	}

	/**
	 * Host and port of a Redis connection, kept on the trace for it; null when it has no host.
	 */
	public static String[] getRedisKeys(Object target, TraceBlock tr) {
		Object host = call(target, "getHost");
		if (host == null) {
			return null;
		}
		// Kept under the connection for the commands later sent on it.
		String[] names = {host.toString(), text(call(target, "getPort"))};
		tr.setCachedNames(target, names);
		return names;
	}

	/**
	 * URL (the request URI) and query parameters of a servlet request, and MATCH, the first pattern
	 * of URL_PATTERNS the URL matches.
	 */
	public static HashMap getRequestParams(Object req, Object resp) {
		HashMap map = new HashMap();
		Object query = call(req, "getQueryString");
		if (query != null) {
			// For example, "a=1&b" gives a → "1" and b → ""; the empty pieces of "&&" are skipped,
			// and a repeated key keeps its last value.
			for (String pair : query.toString().split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
				}
			}
		}
		Object url = call(req, "getRequestURI");
		// Put after the parameters, so a query parameter named URL is replaced.
		map.put("URL", url == null ? "-" : url.toString());
		putMatch(map, url == null ? null : url.toString());
		return map;
	}

	/**
	 * Puts MATCH, the first pattern of URL_PATTERNS the URL matches.
	 */
	private static void putMatch(HashMap map, String url) {
		for (String pattern : TraceSettings.getUrlPatterns()) {
			if (url != null && url.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
				map.put("MATCH", pattern);
				break;
			}
		}
	}

	/**
	 * URL of a SAAJ call's endpoint: the text of a String or URL, the getURL of a URLEndpoint.
	 */
	public static Map getSoapParams(Object target, Object endpoint) {
		Object url = call(endpoint, "getURL");
		Map tags = new HashMap();
		// A String or URL has no getURL, so its own text is used.
		tags.put("URL", text(url != null ? url : endpoint));
		return tags;
	}

	/**
	 * EJB_NAME (the stub's remote interface) and ADDRESS of a WebLogic EJB call.
	 */
	public static HashMap getWeblogicEjbParams(Object target, Object address, TraceBlock tr) {
		return ejbParams(remoteInterface(target), address);
	}

	/**
	 * EJB_NAME (the stub's remote interface) and ADDRESS of a WebSphere EJB call.
	 */
	public static Map getWebsphereEjbParams(Object target, Object address, TraceBlock tr) {
		return ejbParams(remoteInterface(target), address);
	}

	/**
	 * EJB_NAME and ADDRESS tags of an EJB call; null when neither is known.
	 */
	private static HashMap ejbParams(Object name, Object address) {
		// Returns null only when both are missing; one missing becomes "-".
		if (name == null && address == null) {
			return null;
		}
		HashMap tags = new HashMap();
		tags.put("EJB_NAME", text(name));
		tags.put("ADDRESS", text(address));
		return tags;
	}

	/**
	 * The first interface of a stub's or proxy's class outside java and javax: the one it calls.
	 */
	private static String remoteInterface(Object stub) {
		for (Class c : stub == null ? new Class[0] : stub.getClass().getInterfaces()) {
			// "java" covers both java. and javax. interfaces.
			if (!c.getName().startsWith("java")) {
				return c.getName();
			}
		}
		return null;
	}

	/**
	 * URL and method tags of an outgoing HTTP call; null without a URL.
	 */
	private static Map httpTags(Object url, Object method) {
		// A null URL returns null rather than a map without a URL.
		if (url == null) {
			return null;
		}
		Map tags = new HashMap();
		tags.put("URL", url.toString());
		tags.put("method", text(method));
		return tags;
	}

	/**
	 * True for an HttpURLConnection, whose response stream is taken.
	 */
	public static boolean isHttpStream(Object target) {
		return target instanceof HttpURLConnection;
	}

	/**
	 * Logs an entry filter's start with the name and context path its FilterConfig gives.
	 */
	public static void processInitMethod(Object target, Object filterConfig) {
		AppLogger.logger.info("Entry component {} initialised as {} in the context {}", target == null ? "-" : target.getClass().getName(), call(filterConfig, "getFilterName"), call(call(filterConfig, "getServletContext"), "getContextPath"));
	}

	/**
	 * Tags the HTTP call now running with its STATUS: of an HttpClient 4.x response, or of a
	 * commons-httpclient HttpMethod.
	 */
	public static void recordApacheResponse(Object response, TraceBlock tr, boolean httpClient4) {
		// A response lacking the getter yields null, which tag ignores.
		tag(tr, "STATUS", httpClient4 ? call(call(response, "getStatusLine"), "getStatusCode") : call(response, "getStatusCode"));
	}

	/**
	 * Tags the call now running with the STATUS of the HttpURLConnection whose stream was taken.
	 */
	public static void recordInputStream(Object target, TraceBlock tr) {
		try {
			// getResponseCode may throw where no response can be read; that case is skipped.
			tag(tr, "STATUS", target instanceof HttpURLConnection ? ((HttpURLConnection) target).getResponseCode() : null);
		} catch (Exception e) {
			// no response to read
		}
	}

	/**
	 * Queues a command sent on a Redis connection, with its host and port, until its reply is read.
	 */
	public static void recordRedisCommand(Object target, String[] keys, String command, TraceBlock tr) {
		Map tags = new HashMap();
		tags.put("host", keys[0]);
		tags.put("port", keys[1]);
		tags.put("command", command);
		tr.addRedisCommand(tags);
	}

	/**
	 * Names the component that served the request: the innermost entry component ends first, so
	 * the first call names it.
	 */
	public static void recordTopComponent(TraceBlock tr, Object req, Object target, String tier, String className, String methodName, String methodDesc, int position) {
		// Only the first call sets it, so later, outer entry components do not overwrite it.
		if (tr != null && tr.getTopComponent() == null) {
			tr.setTopComponent(className + "." + methodName);
		}
	}

	/**
	 * Stores measure values on the transaction under their measure id.
	 */
	public static void setMeasureValues(List<Object> values, String measureId, String traceGuid, TraceBlock tr) {
		if (tr != null && values != null && measureId != null) {
			tr.addMeasure(measureId, values);
		}
	}

	/**
	 * Tags the entry call just started with a custom tag: the value of the target's method, or
	 * else field, of that name.
	 */
	public static void setMethodAttribute(Object target, String className, String name) {
		TraceBlock tr = TraceContext.getCurrentTrace();
		if (tr == null || tr.getCurrentMethod() == null || target == null) {
			return;
		}
		// A public method of that name is tried first, then fields up the class chain until one
		// gives a value.
		Object value = call(target, name);
		for (Class c = target.getClass(); value == null && c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				value = field.get(target);
			} catch (Exception e) {
				// not declared at this level
			}
		}
		// A missing or null value is stored as "-".
		tr.getCurrentMethod().getProperties().put(name, value == null ? "-" : value.toString());
	}

	private static Object call(Object target, String name) {
		return call(target, name, new Class[0]);
	}

	/**
	 * The result of a public method, null when the target is null, lacks it or fails.
	 */
	private static Object call(Object target, String name, Class[] types, Object... args) {
		if (target == null) {
			return null;
		}
		try {
			// getMethod finds public methods only, including inherited ones.
			Method method = target.getClass().getMethod(name, types);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Tags the call now running, when there is a value.
	 */
	private static void tag(TraceBlock tr, String key, Object value) {
		if (tr != null && tr.getCurrentMethod() != null && value != null) {
			tr.getCurrentMethod().getProperties().put(key, value.toString());
		}
	}

	private static String text(Object value) {
		return value == null ? "-" : value.toString();
	}
}
