/*
 * Reports one table holding process CPU time, JVM uptime, processor count, whether the JVM is
 * IBM's, and the runtime name under "pid". Any exception is logged and an empty list is returned
 * instead.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMCPUInfo extends MetricFlattener {
	public JVMCPUInfo() {

	}

	@Override
	public ArrayList pollMeasures() {
		Hashtable cpuMetricTable = new Hashtable();
		ArrayList metricDataList = new ArrayList();
		try {
			Long processTime = JvmUtils.getProcessCpuTime();

			/*
			 * cpu usage can return null ...
			 */
			if (processTime == null) {
				// A missing CPU time is reported as 0, so the key is still present.
				processTime = new Long(0l);
			}

			RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
			String runtimeName = mxbean.getName();

			cpuMetricTable.put("processtime", processTime);
			cpuMetricTable.put("isIBMJvm", JvmUtils.isIBMJvm());
			cpuMetricTable.put("cpuUptime", new Long(mxbean.getUptime()));
			cpuMetricTable.put("processors", new Integer(
					JvmUtils.getAvailableProcessors()));
			// The runtime MXBean name is stored as given, without parsing a number out of it.
			cpuMetricTable.put("pid", new String(runtimeName));

			metricDataList.add(cpuMetricTable);

		} catch (Exception e) {
			/*
			 * return blank arraylist . its okay , dont throw exception or any
			 * thing .
			 */
			AppLogger.logger.error("[JVMCPUInfo] - Exception occured."
					+ e.getMessage());
		}
		return metricDataList;
	}
}
