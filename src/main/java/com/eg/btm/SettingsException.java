package com.eg.btm;

/**
 * Unchecked failure while applying a JVM test setting.
 */
public class SettingsException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
