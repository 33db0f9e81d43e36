package com.eg.jvmmonitor;

/**
 * Unchecked failure while registering the JVM metric collectors.
 */
public class CollectorRegistryException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
