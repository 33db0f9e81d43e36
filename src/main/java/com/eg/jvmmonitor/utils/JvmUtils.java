package com.eg.jvmmonitor.utils;

import com.eg.btm.JvmTestSettings;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Facts about this JVM read from the platform MXBeans and MBean server, shared by the collectors.
 */
public class JvmUtils {

	public JvmUtils() {
	}

	public static MBeanServerConnection getMBeanServerConnection() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * True once an attribute of the runtime bean can be read through the MBean server.
	 */
	public static boolean isMBeanServerAccessible() {
		try {
			// Any failure, whether a bad name, a refused read or an unreachable server, makes this
			// false rather than throwing.
			return getMBeanServerConnection().getAttribute(new ObjectName(ManagementFactory.RUNTIME_MXBEAN_NAME),
					"Uptime") != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static ObjectName getOperatingSystemObjectName() throws MalformedObjectNameException {
		return new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
	}

	/**
	 * CPU time used by this process in nanoseconds, or null where the JVM does not report it.
	 */
	public static Long getProcessCpuTime() {
		try {
			// ProcessCpuTime is not on the standard OperatingSystemMXBean interface, so it is read
			// by name; a missing attribute or a value that is not a Long ends in the catch and
			// gives null.
			return (Long) getMBeanServerConnection().getAttribute(getOperatingSystemObjectName(), "ProcessCpuTime");
		} catch (Exception e) {
			return null;
		}
	}

	public static int getAvailableProcessors() {
		return ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
	}

	/**
	 * The runtime name, pid@host.
	 */
	public static String getJvmName() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}

	public static String getOsName() {
		// Lower-cased so callers can test plain lower-case prefixes such as "win".
		return System.getProperty("os.name").toLowerCase();
	}

	public static boolean isIBMJvm() {
		// The empty defaults keep contains from being called on null when a property is unset.
		return System.getProperty("java.vm.vendor", "").contains("IBM")
				|| System.getProperty("java.vm.name", "").contains("J9");
	}

	public static boolean isZingJvm() {
		return System.getProperty("java.vm.name", "").contains("Zing");
	}

	public static boolean hasZingMxBeans() {
		try {
			// Any bean registered under the com.azul.zing domain counts; a failed query counts as
			// none.
			return !ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("com.azul.zing:*"), null)
					.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * jmap is missing when the configured Java home (or, with "none", this JVM's home) has no
	 * bin/jmap.
	 */
	public static boolean isJmapUnavailable() {
		String home = JvmTestSettings.getJavaHome();
		// A null setting or "none" in any letter case means this JVM's own java.home.
		if (home == null || home.equalsIgnoreCase("none")) {
			home = System.getProperty("java.home");
		}
		// On Windows the file only exists with the .exe suffix, so isFile would miss it without
		// the suffix.
		String jmap = getOsName().startsWith("win") ? "jmap.exe" : "jmap";
		return !new File(home + File.separator + "bin" + File.separator + jmap).isFile();
	}

	/**
	 * IBM JVMs have no class histogram through jmap.
	 */
	protected boolean isHistogramDisabled() {
		return isIBMJvm();
	}

	protected boolean isNull(Object value) {
		return value == null;
	}

	protected boolean isNullOrEmpty(List list) {
		return list == null || list.isEmpty();
	}
}
