package com.eg.jtm.learning;

/**
 * Unchecked failure while reading the learning settings.
 */
public class ConfigInitException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
