package com.eg.jtm.discovery;

/**
 * Unchecked failure while recording the application server details.
 */
public class ServerInfoException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
