package com.eg.btm;

/**
 * Unchecked failure while running a container discovery action.
 */
public class DiscoveryActionException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
