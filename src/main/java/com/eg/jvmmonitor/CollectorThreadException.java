package com.eg.jvmmonitor;

/**
 * Unchecked failure while running the JVM metric collector thread.
 */
public class CollectorThreadException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
