package com.eg.btm;

/**
 * Small naming and time helpers shared by the tracer and the learning code.
 */
public class NameUtils {

	/**
	 * The time the tracer stamps on blocks, in milliseconds.
	 */
	public static long getCurrentTime() {
		// Wall-clock time, so a system clock change shifts durations measured with it.
		return System.currentTimeMillis();
	}

	/**
	 * The name of a generated flag field: the prefix followed by the suffix.
	 */
	public static String buildFieldName(String prefix, String suffix) {
		return prefix + suffix;
	}
}
