package com.eg.btm;

/**
 * Removes rolled BTM log files (declaration; filled in by the start-up work).
 */
public class LogCleaner {

	static void cleanLogFiles() { }
	static String getCleanUpCode() { return null; }
}
