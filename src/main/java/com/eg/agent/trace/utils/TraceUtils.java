package com.eg.agent.trace.utils;

import com.eg.btm.TraceBlock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads what RootTracer records from the framework objects (declaration; filled in by the TraceUtils work).
 */
public class TraceUtils {

	public static Object[] NO_ARGS = new Object[0];

	public static String buildExceptionInfo(Throwable t, int limit) { return null; }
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
	public static HashMap getRequestParams(Object req, Object resp) { return null; }
	public static Map getSoapParams(Object target, Object endpoint) { return null; }
	public static HashMap getWeblogicEjbParams(Object target, Object address, TraceBlock tr) { return null; }
	public static Map getWebsphereEjbParams(Object target, Object address, TraceBlock tr) { return null; }
	public static boolean isHttpStream(Object target) { return false; }
	public static void processInitMethod(Object target, Object arg) { }
	public static void recordApacheResponse(Object response, TraceBlock tr, boolean httpClient4) { }
	public static void recordInputStream(Object target, TraceBlock tr) { }
	public static void recordRedisCommand(Object target, String[] keys, String command, TraceBlock tr) { }
	public static void recordTopComponent(TraceBlock tr, Object req, Object resp, String className, String methodName, String methodDesc, String tier, int position) { }
	public static void setMeasureValues(List<Object> values, String measureId, String traceGuid, TraceBlock tr) { }
	public static void setMethodAttribute(Object target, String className, String methodName) { }
}
