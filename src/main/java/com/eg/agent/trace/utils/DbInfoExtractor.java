package com.eg.agent.trace.utils;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Database details of a JDBC connection, read by reflection from its metadata (the application's
 * java.sql types are not the agent's): PRODUCT, VERSION, URL and USER.
 */
public class DbInfoExtractor {

	private static final String[][] DETAILS = {{"PRODUCT", "getDatabaseProductName"}, {"VERSION", "getDatabaseProductVersion"}, {"URL", "getURL"}, {"USER", "getUserName"}};

	public static Hashtable extractDbInfo(Object connection) throws Exception {
		// A connection without getMetaData, or a failing call, throws to the caller.
		Object meta = invoke(connection, "getMetaData");
		Hashtable info = new Hashtable();
		for (String[] detail : DETAILS) {
			Object value = invoke(meta, detail[1]);
			// A null detail is left out, since a Hashtable takes no null value.
			if (value != null) {
				info.put(detail[0], value.toString());
			}
		}
		return info;
	}

	private static Object invoke(Object target, String name) throws Exception {
		Method method = target.getClass().getMethod(name);
		// This lets the call go through where the implementing class is not public.
		method.setAccessible(true);
		return method.invoke(target, TraceUtils.NO_ARGS);
	}
}
