package com.eg.agent.trace.utils;

import com.eg.btm.TraceBlock;

/**
 * Finds where an exception came from in the call tree (declaration; filled in by the trace engine work).
 */
public class ExceptionTracker {

	public static void trackCausedException(Throwable t, TraceBlock tr) { }
	public static void trackException(Throwable t, TraceBlock tr) { }
}
