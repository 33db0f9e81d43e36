package com.eg.btm;

import java.util.Hashtable;
import java.util.Map;

/**
 * Database details already read, keyed by JDBC URL, so that each URL is looked up once.
 */
public class UrlCache {

	/**
	 * A Hashtable, so each call is synchronized and null keys or values are refused.
	 */
	private static final Map<String, Hashtable> CACHE = new Hashtable<String, Hashtable>();

	public static Map<String, Hashtable> cache() {
		return CACHE;
	}
}
