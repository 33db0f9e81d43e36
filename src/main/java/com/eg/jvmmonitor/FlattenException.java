package com.eg.jvmmonitor;

/**
 * Unchecked failure while flattening a JVM metric value.
 */
public class FlattenException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
