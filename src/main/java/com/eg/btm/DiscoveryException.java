package com.eg.btm;

/**
 * Unchecked failure while discovering the container details.
 */
public class DiscoveryException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
