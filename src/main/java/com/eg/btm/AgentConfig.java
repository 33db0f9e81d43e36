package com.eg.btm;

import java.net.InetAddress;

/**
 * The agent's settings (declaration; filled in by the start-up work).
 */
public class AgentConfig {

	static String getApplicationName() { return null; }
	static String getBtmLogFilePath() { return null; }
	public static long getDiscoveryTimeout() { return 0L; }
	static String getFileSeparator(boolean flag) { return Defaults.FILE_SEPARATOR; }
	public static String getLearningPath() { return null; }
	static String getLogFolderPath() { return null; }
	public static long getMaxWaitTime() { return 0L; }
	static String getNodeId() { return null; }
	public static long getStartTime() { return 0L; }
	static String getTierName() { return null; }
	public static boolean isEnabled() { return false; }
	static boolean isInMemoryConfigWriteEnabled() { return false; }
	static boolean isIpDiscoveryEnabled() { return false; }
	public static boolean isReady() { return false; }
	static boolean isStartupDiscoveryEnabled() { return false; }
	static void setAgentAddress(InetAddress address) { }
	static void setAgentIp(String ip) { }
	static void setAgentIpConfigured(boolean configured) { }
	static void setConfigVariable(String key, String value) { }
	static void storeConfigProperty(String key, String value) { }
}
