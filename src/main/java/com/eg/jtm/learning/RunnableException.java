package com.eg.jtm.learning;

/**
 * Unchecked failure while running a learning task.
 */
public class RunnableException extends RuntimeException {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds.
	 */
	private static final long serialVersionUID = 1L;
}
