package com.eg.btm;

/**
 * The tracing settings of config.props that the tracer's helpers read (section "Tracing").
 */
public class TraceSettings {

	/**
	 * Whether an entry component's custom tag is read (TAG_CAPTURE_ENABLED, default true).
	 */
	public static boolean isCaptureEnabled() {
		return AgentUtils.getBooleanProperty("TAG_CAPTURE_ENABLED", true);
	}

	/**
	 * URL patterns that give a transaction its MATCH (URL_PATTERNS; '*' stands for any text).
	 */
	public static String[] getUrlPatterns() {
		return list("URL_PATTERNS");
	}

	/**
	 * Class-name prefixes of threads that are never linked to a transaction (SKIPPED_THREAD_CLASSES).
	 */
	public static String[] getSkippedThreadClasses() {
		return list("SKIPPED_THREAD_CLASSES");
	}

	/**
	 * How many characters of the response text a transaction keeps (RESPONSE_CAPTURE_LIMIT).
	 */
	public static int getResponseLimit() {
		return AgentUtils.getIntProperty("RESPONSE_CAPTURE_LIMIT", 2048);
	}

	/**
	 * A comma-separated setting as its trimmed items.
	 */
	private static String[] list(String key) {
		String value = AgentUtils.getProperty(key);
		// Unset or empty gives no items. Example: "a , b,c" gives {"a", "b", "c"}.
		return value == null || value.length() == 0 ? new String[0] : value.split("\\s*,\\s*");
	}
}
