package com.eg.jtm.logging;

/**
 * Error logging for the JVM metric collectors; hands on to the BTM log.
 */
public class AppLogger {

	public static void error(String message) {
		// Fully qualified, because this class shares the simple name AppLogger.
		com.eg.btm.AppLogger.logger.error(message);
	}
}
