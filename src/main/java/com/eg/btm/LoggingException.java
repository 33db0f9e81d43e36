package com.eg.btm;

/**
 * Unchecked failure while configuring the agent's logging.
 */
public class LoggingException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
