package com.eg.agent.visitor;

/**
 * Unchecked failure while building the Redis reply method map.
 */
public class ReplyMapException extends RuntimeException {

	/**
	 * The fixed serial version keeps serialized instances readable when this class changes.
	 */
	private static final long serialVersionUID = 1L;
}
