package com.eg.agent.trace.utils;

import java.util.Hashtable;

/**
 * Database details of a JDBC connection (declaration; filled in by the trace engine work).
 */
public class DbInfoExtractor {

	public static Hashtable extractDbInfo(Object connection) { return null; }
}
