/*
 * Chooses the flattener for one named metric group and returns its polled measures. A static
 * registry maps each MetricTypes.TYPES entry to a shared flattener instance, and collect looks the
 * group up there by exact name. TYPES[5] and TYPES[4], matched ignoring case, instead get a fresh
 * instance per call, built with the Java home or with the stored host and credentials. An unknown
 * group, or any exception, yields null rather than a list.
 */
package com.eg.jvmmonitor;

import com.eg.btm.AppLogger;
import com.eg.btm.JvmTestSettings;
import com.eg.jvmmonitor.metric.JVMClassInfo;
import com.eg.jvmmonitor.metric.JVMConfigInfo;
import com.eg.jvmmonitor.metric.JVMCPUInfo;
import com.eg.jvmmonitor.metric.JVMFileDescriptorInfo;
import com.eg.jvmmonitor.metric.JVMGarbageCollectionInfo;
import com.eg.jvmmonitor.metric.JVMThreadInfo;
import com.eg.jvmmonitor.metric.JvmMemoryInfo;
import com.eg.jvmmonitor.metric.JvmMemoryLeakInfo;
import com.eg.jvmmonitor.metric.JvmMemoryPoolGcInfo;
import com.eg.jvmmonitor.metric.JvmMemoryPoolInfo;
import com.eg.jvmmonitor.utils.JvmUtils;
import com.eg.jvmmonitor.utils.MetricTypes;

import java.util.ArrayList;
import java.util.Hashtable;

public class JVMMetricPoller extends JvmUtils {

	/**
	 * this holds entity like memory,classloading
	 */
	private String metricType = null;

	/**
	 * host, userName and password are read only when collect builds the TYPES[4] flattener.
	 */
	private String host = null;

	private String userName = null;

	private String password = null;

	/**
	 * Instances here are shared by every poller and thread that uses the registry, so any state a
	 * flattener keeps in its fields carries over between polls.
	 */
	public static final Hashtable<String, MetricFlattener> collectors;

	static {

		collectors = new Hashtable<String, MetricFlattener>();
		try {
			/* class loader metrics */
			collectors.put(MetricTypes.TYPES[0],
					new JVMClassInfo());

			collectors.put(MetricTypes.TYPES[1],
					new JvmMemoryInfo());

			/* thread metrics */
			collectors.put(MetricTypes.TYPES[2],
					new JVMThreadInfo());

			/* memory metrics */
			collectors.put(MetricTypes.TYPES[3],
					new JvmMemoryPoolGcInfo());

			/* heap lost metrics */
			collectors.put(MetricTypes.TYPES[4],
					new JvmMemoryLeakInfo());

			collectors.put(MetricTypes.TYPES[5],
					new JvmMemoryInfo());

			/* garbage collection metrics */
			collectors.put(MetricTypes.TYPES[6],
					new JVMGarbageCollectionInfo());

			/* cpu metrics */
			collectors.put(MetricTypes.TYPES[7], new JVMCPUInfo());

			collectors
					.put(MetricTypes.TYPES[8], new JVMFileDescriptorInfo());

			collectors.put(MetricTypes.TYPES[9], new JVMConfigInfo());

			/* pool metrics */
			collectors.put(MetricTypes.TYPES[10],
					new JvmMemoryPoolInfo());

		} catch (CollectorRegistryException e) {
		}

	}

	public JVMMetricPoller(String entity) {
		metricType = entity;
	}

	public JVMMetricPoller(String entity, String host, String userName,
			String password) {
		this.metricType = entity;
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	public JVMMetricPoller(String entity, String ipaddress, String userName,
			String password, String port, String processId) {
		this.metricType = entity;
	}

	public ArrayList collect() {
		MetricFlattener cr = null;
		ArrayList metricDataList = null;

		try {

			// These two groups bypass the registry so that each poll gets its own instance with
			// per-call arguments. A null metricType throws here, which is logged and ends as a
			// null result.
			if (metricType
					.equalsIgnoreCase(MetricTypes.TYPES[5])) {
				cr = new JvmMemoryInfo(JvmTestSettings.getJavaHome());
			} else if (metricType
					.equalsIgnoreCase(MetricTypes.TYPES[4])) {
				cr = new JvmMemoryLeakInfo(userName, host, password);
			} else {
				cr = collectors.get(metricType);
			}

			// When no flattener is registered under the name, the method returns null without
			// logging.
			if (!isNull(cr)) {
				metricDataList = cr.pollMeasures();
			}

		} catch (Exception e) {
			AppLogger.logger.warn(
					"Exception while getting JVM metrics via JVMMetricPoller ",
					e);
		}
		return metricDataList;
	}
}
