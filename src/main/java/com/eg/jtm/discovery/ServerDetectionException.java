package com.eg.jtm.discovery;

/**
 * Unchecked failure while detecting the application server.
 */
public class ServerDetectionException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
