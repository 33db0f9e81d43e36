package com.eg.btm;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Home, settings and limits of the agent (declaration; filled in by the start-up work).
 */
public class AgentUtils {

	static String homePath;
	public static String configDir;
	public static Hashtable serverTypes = new Hashtable();

	static long getAgentSwitchoverCutoff() { return 0L; }
	public static int getExceptionLimit() { return 0; }
	public static String getJvmGuid() { return null; }
	public static int getMaxCount() { return 0; }
	public static int getMaxDepth() { return 0; }
	public static int getMaxTracked() { return 0; }
	static String getProperty(String key) { return null; }
	public static boolean isAgentEnabled() { return false; }
	static boolean isDesignatedAgentSpecified() { return false; }
	public static boolean isEntryClass(String className) { return false; }
	public static boolean isSqlClass(String className) { return false; }
	public static boolean isSuspended() { return false; }
	static void processAgentData(ArrayList data, String entity) { }
	static void setBtThresholds(Hashtable thresholds) { }
	static void setKbtThresholds(Hashtable thresholds) { }
}
