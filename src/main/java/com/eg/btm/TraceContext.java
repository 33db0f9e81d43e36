package com.eg.btm;

import java.util.Map;

/**
 * The current transaction of each thread (declaration; filled in by the trace engine work).
 */
public class TraceContext {

	public static void abortBlock(TraceBlock tr, boolean exception, long time) { }
	public static void finishBlock(TraceBlock tr, boolean exception, long time) { }
	public static void finishBlockWithContext(TraceBlock tr, boolean exception, long time, Object target, Object resp, Object req) { }
	public static void finishBlockWithObject(TraceBlock tr, boolean exception, long time, Object obj) { }
	public static void finishPreparedBlock(TraceBlock tr, boolean exception, long time, Object statement, String sql) { }
	public static TraceBlock getCurrentTrace() { return null; }
	public static boolean startBlock(TraceBlock tr, Map params, String tier, String className, String methodName, String methodDesc, long time, Object arg) { return false; }
	public static boolean startBlockWithMatch(TraceBlock tr, Map params, String tier, String className, String methodName, String methodDesc, long time, String match, Object target, Object resp, Object req) { return false; }
}
