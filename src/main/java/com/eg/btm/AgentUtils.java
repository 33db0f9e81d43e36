package com.eg.btm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

/**
 * Home folder, settings (config/config.props) and limits of the agent.
 */
public class AgentUtils {

	static String homePath;
	public static String configDir;

	/**
	 * Launcher main class (from sun.java.command) to the application server it starts; values are
	 * com.eg.jtm.discovery.ServerType, and any launcher not listed is a plain JVM.
	 */
	public static Hashtable serverTypes = new Hashtable() {
		// Hashtable.get(null) throws, hence the check; a null or unknown launcher gives JVM, never
		// null.
		public synchronized Object get(Object launcher) {
			Object type = launcher == null ? null : super.get(launcher);
			return type == null ? com.eg.jtm.discovery.ServerType.JVM : type;
		}
	};

	static {
		serverTypes.put("org.apache.catalina.startup.Bootstrap", com.eg.jtm.discovery.ServerType.TOMCAT);
		serverTypes.put("org.jboss.Main", com.eg.jtm.discovery.ServerType.JBOSS);
		serverTypes.put("org.jboss.modules.Main", com.eg.jtm.discovery.ServerType.WILDFLY);
		// Jar names match java -jar launches, where getLauncher gives the jar's file name.
		serverTypes.put("jboss-modules.jar", com.eg.jtm.discovery.ServerType.WILDFLY);
		serverTypes.put("weblogic.Server", com.eg.jtm.discovery.ServerType.WEBLOGIC);
		serverTypes.put("com.ibm.wsspi.bootstrap.WSPreLauncher", com.eg.jtm.discovery.ServerType.WEBSPHERE);
		serverTypes.put("com.ibm.ws.bootstrap.WSLauncher", com.eg.jtm.discovery.ServerType.WEBSPHERE);
		serverTypes.put("com.ibm.ws.runtime.WsServer", com.eg.jtm.discovery.ServerType.WEBSPHERE);
		serverTypes.put("com.sun.enterprise.glassfish.bootstrap.ASMain", com.eg.jtm.discovery.ServerType.GLASSFISH);
		serverTypes.put("com.ibm.ws.kernel.boot.cmdline.EnvCheck", com.eg.jtm.discovery.ServerType.LIBERTY);
		serverTypes.put("ws-server.jar", com.eg.jtm.discovery.ServerType.LIBERTY);
	}

	private static final Properties settings = new Properties();

	/**
	 * Made once when the class loads, so it stays the same for the whole run.
	 */
	private static final String jvmGuid = UUID.randomUUID().toString();

	/**
	 * Takes the agent's home folder and reads its config/config.props; a missing file leaves every
	 * setting at its default.
	 */
	static void loadSettings(String home) {
		// A blank home means the working folder; the trailing separator lets paths be appended, as
		// /opt/agent/ + config.
		homePath = ((home == null || home.trim().length() == 0) ? "." : home.trim()) + File.separator;
		configDir = homePath + "config";
		// Cleared first, so a reload drops settings gone from the file and in-memory changes; a
		// failed read leaves every getter at its default.
		settings.clear();
		try (InputStream is = new FileInputStream(getConfigFile())) {
			settings.load(is);
		} catch (Exception e) {
			AppLogger.logger.warn("Unable to read the agent settings {} , defaults are used : {}", getConfigFile(), e.toString());
		}
	}

	static File getConfigFile() {
		return new File(configDir, "config.props");
	}

	public static String getProperty(String key) {
		String value = settings.getProperty(key);
		// Values are trimmed, so a value of only blanks reads as empty.
		return value == null ? null : value.trim();
	}

	/**
	 * Changes a setting in memory only; null removes it.
	 */
	static void setProperty(String key, String value) {
		if (value == null) {
			settings.remove(key);
		} else {
			settings.setProperty(key, value);
		}
	}

	/**
	 * A missing or empty setting gives the default.
	 */
	static String getStringProperty(String key, String defaultValue) {
		String value = getProperty(key);
		// Empty counts as missing, so an empty value always gives the default.
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	static int getIntProperty(String key, int defaultValue) {
		// Narrowing cast: a value outside int range wraps, 4294967297 giving 1.
		return (int) getLongProperty(key, defaultValue);
	}

	/**
	 * A missing setting gives the default; a malformed one gives the default and a warning.
	 */
	static long getLongProperty(String key, long defaultValue) {
		String value = getProperty(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			// Only whole numbers; "1.5" or "10 ms" give the default and a warning.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			AppLogger.logger.warn("Malformed value {} for the setting {} , default {} is used", value, key, defaultValue);
			return defaultValue;
		}
	}

	static boolean getBooleanProperty(String key, boolean defaultValue) {
		String value = getProperty(key);
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		// Only true or false, in any case; yes or 1 give the default and a warning.
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(value);
		}
		AppLogger.logger.warn("Malformed value {} for the setting {} , default {} is used", value, key, defaultValue);
		return defaultValue;
	}

	/**
	 * The launcher of this JVM, the serverTypes key: the first token of sun.java.command, a main
	 * class or, for java -jar, the jar's file name.
	 */
	static String getLauncher() {
		// "org.jboss.modules.Main -mp x" gives org.jboss.modules.Main, "/opt/x/jboss-modules.jar"
		// gives jboss-modules.jar; no property gives "", which maps to JVM.
		return new File(System.getProperty("sun.java.command", "").trim().split(" ")[0]).getName();
	}

	/**
	 * One id per JVM run.
	 */
	public static String getJvmGuid() {
		return jvmGuid;
	}

	public static boolean isAgentEnabled() {
		return getBooleanProperty("BTM_ENABLED", true);
	}

	public static boolean isSuspended() {
		return getBooleanProperty("BTM_SUSPENDED", false);
	}

	/**
	 * How many exceptions of one transaction are followed at all.
	 */
	public static int getMaxDepth() {
		return getIntProperty("EXCEPTION_MAX_DEPTH", 10);
	}

	/**
	 * How many exceptions of one transaction keep their full details.
	 */
	public static int getMaxCount() {
		return getIntProperty("EXCEPTION_MAX_COUNT", 5);
	}

	/**
	 * How many exceptions of one transaction are tagged in the short class?^?message form.
	 */
	public static int getMaxTracked() {
		return getIntProperty("EXCEPTION_MAX_TRACKED", 5);
	}

	/**
	 * How many stack lines an exception's details keep.
	 */
	public static int getExceptionLimit() {
		return getIntProperty("EXCEPTION_STACK_LIMIT", 10);
	}

	/**
	 * Exception classes thrown by entry components themselves (ENTRY_EXCEPTION_CLASSES,
	 * comma-separated prefixes).
	 */
	public static boolean isEntryClass(String className) {
		return matchesList("ENTRY_EXCEPTION_CLASSES", className);
	}

	/**
	 * Exception classes of the SQL path (SQL_EXCEPTION_CLASSES, comma-separated prefixes).
	 */
	public static boolean isSqlClass(String className) {
		return matchesList("SQL_EXCEPTION_CLASSES", className);
	}

	private static boolean matchesList(String key, String className) {
		String list = getProperty(key);
		if (list == null || className == null) {
			return false;
		}
		// Prefix match: com.foo matches com.foo.Bar and also com.foobar.X; empty items are
		// skipped, and an unset list matches nothing.
		for (String prefix : list.split(",")) {
			prefix = prefix.trim();
			if (prefix.length() > 0 && className.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * How long (ms) the registered collector agent may stay silent before another one takes over.
	 */
	static long getAgentSwitchoverCutoff() {
		return getLongProperty("AGENT_SWITCHOVER_CUTOFF", 300000L);
	}

	static boolean isDesignatedAgentSpecified() {
		String agent = getProperty("DESIGNATED_AGENT");
		return agent != null && agent.length() > 0;
	}

	/**
	 * Applies the KEY=VALUE items the collector agent sent to the settings in memory and reloads
	 * the settings read once.
	 */
	static void processAgentData(ArrayList data, String entity) {
		for (Object item : data) {
			String text = String.valueOf(item);
			int split = text.indexOf('=');
			// A leading '=' (empty key) or no '=' is rejected; the value may be empty or hold more
			// '=': "A=b=c" sets A to "b=c".
			if (split > 0) {
				setProperty(text.substring(0, split).trim(), text.substring(split + 1).trim());
				AppLogger.debugLogger.info("Setting {} applied from the collector agent for {}", text, entity);
			} else {
				AppLogger.debugLogger.warn("Item {} from the collector agent for {} is not KEY=VALUE, ignored", text, entity);
			}
		}
		// Runs once every item is applied, so the reload sees the whole batch.
		JvmTestSettings.loadSettings();
	}

	static void setBtThresholds(Hashtable thresholds) {
		AgentRegistry.setThresholds("BusinessTransTest", thresholds);
	}

	static void setKbtThresholds(Hashtable thresholds) {
		AgentRegistry.setThresholds("KBusinessTransTest", thresholds);
	}
}
