package com.eg.agent.trace.utils;

import com.eg.btm.MethodInfo;
import com.eg.btm.TraceBlock;

/**
 * Finds where an exception came from in the call tree, so that the entry point, which looks up
 * the cause of what it caught, finds the POJO call the exception or its cause chain came from.
 */
public class ExceptionTracker {

	/**
	 * An exception registered at a POJO call lends that call to its own cause.
	 */
	public static void trackException(Throwable t, TraceBlock tr) {
		MethodInfo origin = tr.findMethodInfo(t);
		// Applies only when the cause has no call of its own, so an earlier registration is kept.
		if (origin != null && t.getCause() != null && tr.findMethodInfo(t.getCause()) == null) {
			tr.registerPojoException(t.getCause(), origin);
		}
	}

	/**
	 * The deepest exception of the cause chain that a POJO call registered gives its call to the
	 * cause of the exception caught.
	 */
	public static void trackCausedException(Throwable t, TraceBlock tr) {
		MethodInfo origin = null;
		Throwable c = t;
		// The limit of 100 ends a cause chain that loops back on itself.
		for (int i = 0; c != null && i < 100; i++, c = c.getCause()) {
			MethodInfo found = tr.findMethodInfo(c);
			// The last match is kept, so the deepest registered exception wins.
			origin = found == null ? origin : found;
		}
		if (origin != null && t.getCause() != null) {
			tr.registerPojoException(t.getCause(), origin);
		}
	}
}
