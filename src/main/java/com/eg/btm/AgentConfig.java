package com.eg.btm;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The agent's settings as its parts read them, each from config/config.props (through AgentUtils)
 * with its default, plus the start-up state premain and discovery set.
 */
public class AgentConfig {

	/**
	 * Turns true once premain has set every part of the agent going.
	 */
	static volatile boolean ready = false;

	private static InetAddress agentAddress;
	private static String agentIp;
	private static boolean agentIpConfigured = false;

	static String getApplicationName() {
		return AgentUtils.getStringProperty("APPLICATION_NAME", "Java Application");
	}

	/**
	 * The folder of the BTM log files: home + the log folder.
	 */
	static String getBtmLogFilePath() {
		// homePath already ends with a separator: home /opt/agent with LOG_FOLDER unset gives
		// /opt/agent/logs.
		return AgentUtils.homePath + getLogFolderPath();
	}

	/**
	 * Milliseconds the WebSphere detection may wait for the MBean server (less one minute).
	 */
	public static long getDiscoveryTimeout() {
		return AgentUtils.getLongProperty("DISCOVERY_TIMEOUT", 300000L);
	}

	/**
	 * The flag has no effect; the platform separator is always returned.
	 */
	static String getFileSeparator(boolean flag) { return Defaults.FILE_SEPARATOR; }

	/**
	 * The learning folder under the config folder, starting with a separator.
	 */
	public static String getLearningPath() {
		return Defaults.FILE_SEPARATOR + AgentUtils.getStringProperty("LEARNING_FOLDER", "learning");
	}

	/**
	 * The log folder, relative to the home folder.
	 */
	static String getLogFolderPath() {
		return AgentUtils.getStringProperty("LOG_FOLDER", "logs");
	}

	/**
	 * Milliseconds a server detection keeps asking the server's MBeans for its details.
	 */
	public static long getMaxWaitTime() {
		return AgentUtils.getLongProperty("SERVER_DISCOVERY_MAX_WAIT", 120000L);
	}

	/**
	 * The node id of this agent; without a setting, the JVM's runtime name (pid@host).
	 */
	static String getNodeId() {
		// The default is worked out on every call, even when NODE_ID is set.
		return AgentUtils.getStringProperty("NODE_ID", ManagementFactory.getRuntimeMXBean().getName());
	}

	/**
	 * Milliseconds an application server takes to start: a server detection waits for the MBean
	 * server for this time less one minute.
	 */
	public static long getStartTime() {
		return AgentUtils.getLongProperty("SERVER_START_TIME", 120000L);
	}

	static String getTierName() {
		return AgentUtils.getStringProperty("TIER_NAME", "Default");
	}

	public static boolean isEnabled() {
		return AgentUtils.isAgentEnabled();
	}

	/**
	 * When true, storeConfigProperty changes the setting in memory only and leaves config.props
	 * alone.
	 */
	static boolean isInMemoryConfigWriteEnabled() {
		return AgentUtils.getBooleanProperty("IN_MEMORY_CONFIG_WRITE", false);
	}

	static boolean isIpDiscoveryEnabled() {
		return AgentUtils.getBooleanProperty("IP_DISCOVERY_ENABLED", false);
	}

	public static boolean isReady() {
		return ready;
	}

	static boolean isStartupDiscoveryEnabled() {
		return AgentUtils.getBooleanProperty("STARTUP_DISCOVERY_ENABLED", true);
	}

	static synchronized void setAgentAddress(InetAddress address) {
		agentAddress = address;
	}

	static synchronized void setAgentIp(String ip) {
		agentIp = ip;
	}

	static synchronized void setAgentIpConfigured(boolean configured) {
		agentIpConfigured = configured;
	}

	/**
	 * Changes a setting in memory.
	 */
	static void setConfigVariable(String key, String value) {
		AgentUtils.setProperty(key, value);
	}

	/**
	 * Changes a setting in memory and writes it into config.props: its line is replaced, or added
	 * at the end.
	 */
	static synchronized void storeConfigProperty(String key, String value) {
		// The in-memory value changes first, so it applies even when writing the file fails.
		setConfigVariable(key, value);
		if (isInMemoryConfigWriteEnabled()) {
			return;
		}
		File file = AgentUtils.getConfigFile();
		try {
			// A missing file starts as no lines and is created by the write below.
			List<String> lines = file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
			// Leading blanks and either '=' or ':' are allowed; quote keeps the key literal, and a
			// key A does not match a line for AB.
			Pattern keyLine = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*[=:].*");
			boolean found = false;
			for (int i = 0; i < lines.size(); i++) {
				if (keyLine.matcher(lines.get(i)).matches()) {
					// Every matching line is replaced, so a key listed twice gets the new value on
					// both lines.
					lines.set(i, key + "=" + value);
					found = true;
				}
			}
			if (!found) {
				lines.add(key + "=" + value);
			}
			// Rewrites the whole file; other lines, comments included, are written back as read.
			Files.write(file.toPath(), lines);
		} catch (Exception e) {
			AppLogger.logger.warn("Unable to store the setting {} into {} : {}", key, file, e.toString());
		}
	}
}
