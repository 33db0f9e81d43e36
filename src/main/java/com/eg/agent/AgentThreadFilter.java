package com.eg.agent;

import com.eg.btm.TraceSettings;

/**
 * Thread classes the tracer leaves alone: a thread whose class name starts with one of the
 * prefixes of SKIPPED_THREAD_CLASSES is never linked to the transaction that starts it.
 */
public class AgentThreadFilter {

	public static boolean isSkipped(String threadClassName) {
		for (String prefix : TraceSettings.getSkippedThreadClasses()) {
			// Empty prefixes are skipped because every name starts with "" and every thread would
			// be skipped.
			if (prefix.length() > 0 && threadClassName.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
