package com.eg.agent.visitor;

/**
 * Unchecked failure while visiting a JDBC class.
 */
public class JdbcVisitException extends RuntimeException {

	/**
	 * The fixed serial version keeps serialized instances readable when this class changes.
	 */
	private static final long serialVersionUID = 1L;
}
