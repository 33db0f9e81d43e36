package com.eg.agent.trace.utils;

import com.eg.btm.AppLogger;
import com.eg.btm.TraceBlock;
import com.eg.btm.TraceContext;
import com.eg.btm.TraceSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what RootTracer records from the framework objects (declaration; filled in by the TraceUtils work).
 */
public class TraceUtils {

	/** The argument array of a reflective call without arguments. */
	public static Object[] NO_ARGS = new Object[0];

	/**
	 * An exception as class?^?message followed by at most limit lines of its stack.
	 */
	public static String buildExceptionInfo(Throwable t, int limit) {
		StringBuilder info = new StringBuilder(t.getClass().getName()).append("?^?").append(t.getMessage() == null ? "-" : t.getMessage());
		StackTraceElement[] stack = t.getStackTrace();
		for (int i = 0; i < stack.length && i < limit; i++) {
			info.append("\n\tat ").append(stack[i]);
		}
		return info.toString();
	}

	public static Map getApacheCommonParams(Object target, TraceBlock tr) { return null; }
	public static Map getApacheCxfParams(Object target, Object conduit) { return null; }
	public static Map getApacheHttpParams(Object client, Object request, TraceBlock tr) { return null; }
	public static Map getAxisParams(Object target) { return null; }
	public static Map getHttpUrlParams(Object target, TraceBlock tr) { return null; }
	public static String getIbatisStatement(Object statement) { return null; }
	public static Map getJbossEjbParams(Object target, Object obj, Object address, TraceBlock tr) { return null; }
	public static String getJmsDestinationName(Object target) { return null; }
	public static String[] getJmsFallbackInfo(Object target, Object arg, TraceBlock tr) { return null; }
	public static HashMap getJmsListenerParams(Object target, Object arg) { return null; }
	public static String getJmsNodeOrder(Object message, TraceBlock tr, String queue, String type, String provider) { return null; }
	public static String[] getJmsQueueInfo(Object target, Object destination, String name, boolean producer) { return null; }
	public static String getLdapConnection(Object target, TraceBlock tr) { return null; }
	public static String getLdapHost(Object target) { return null; }
	public static String getLdapServer(Object target) { return null; }
	public static String getMailEndpoint(Object target) { return null; }
	public static String[] getMongoNames(Object target, TraceBlock tr) { return null; }
	public static Map getMongoParams(Object target, Object arg, String[] names, String method) { return null; }
	public static HashMap getMuleParams(Object arg) { return null; }
	public static String[] getRedisKeys(Object target, TraceBlock tr) { return null; }

	/**
	 * URL (the request URI) and query parameters of a servlet request, and MATCH, the first pattern
	 * of URL_PATTERNS the URL matches.
	 */
	public static HashMap getRequestParams(Object req, Object resp) {
		HashMap map = new HashMap();
		Object query = call(req, "getQueryString");
		if (query != null) {
			for (String pair : query.toString().split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0) {
					map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
				}
			}
		}
		Object url = call(req, "getRequestURI");
		map.put("URL", url == null ? "-" : url.toString());
		for (String pattern : TraceSettings.getUrlPatterns()) {
			if (url != null && url.toString().matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"))) {
				map.put("MATCH", pattern);
				break;
			}
		}
		return map;
	}

	public static Map getSoapParams(Object target, Object endpoint) { return null; }
	public static HashMap getWeblogicEjbParams(Object target, Object address, TraceBlock tr) { return null; }
	public static Map getWebsphereEjbParams(Object target, Object address, TraceBlock tr) { return null; }
	public static boolean isHttpStream(Object target) { return false; }
	/**
	 * Logs an entry filter's start with the name and context path its FilterConfig gives.
	 */
	public static void processInitMethod(Object target, Object arg) {
		AppLogger.logger.info("Entry component {} initialised as {} in the context {}", target == null ? "-" : target.getClass().getName(), call(arg, "getFilterName"), call(call(arg, "getServletContext"), "getContextPath"));
	}

	public static void recordApacheResponse(Object response, TraceBlock tr, boolean httpClient4) { }
	public static void recordInputStream(Object target, TraceBlock tr) { }
	public static void recordRedisCommand(Object target, String[] keys, String command, TraceBlock tr) { }

	/**
	 * Names the component that served the request: the innermost entry component ends first, so
	 * the first call names it.
	 */
	public static void recordTopComponent(TraceBlock tr, Object req, Object target, String tier, String className, String methodName, String methodDesc, int position) {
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
		tr.getCurrentMethod().getProperties().put(name, value == null ? "-" : value.toString());
	}

	/**
	 * The result of a public no-argument method, null when the target is null, lacks it or fails.
	 */
	private static Object call(Object target, String name) {
		if (target == null) {
			return null;
		}
		try {
			Method method = target.getClass().getMethod(name);
			method.setAccessible(true);
			return method.invoke(target, NO_ARGS);
		} catch (Throwable t) {
			return null;
		}
	}
}
