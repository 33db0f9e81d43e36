package com.eg.btm;

/**
 * Unchecked failure while handling a request of the collector agent.
 */
public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
