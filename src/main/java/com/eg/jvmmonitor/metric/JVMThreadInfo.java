package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reports live, peak, daemon, started and deadlocked thread counts as Doubles in one table.
 */
public class JVMThreadInfo extends MetricFlattener {

	public JVMThreadInfo() {
	}

	@Override
	public ArrayList pollMeasures() {
		ArrayList threadInfoList = new ArrayList();
		try {
			ThreadMXBean tb = ManagementFactory.getThreadMXBean();
			if (!isNull(tb)) {
				// The JDK returns null when no thread is deadlocked; that is counted as 0.
				long[] deadlocked = tb.findDeadlockedThreads();
				Hashtable threadDetails = new Hashtable();
				// Counts are reported as Doubles: for example, 42 threads gives 42.0.
				threadDetails.put("ThreadCount", new Double(tb.getThreadCount()));
				threadDetails.put("PeakThreadCount", new Double(tb.getPeakThreadCount()));
				threadDetails.put("DaemonThreadCount", new Double(tb.getDaemonThreadCount()));
				threadDetails.put("TotalStartedThreadCount", new Double(tb.getTotalStartedThreadCount()));
				threadDetails.put("DeadlockedThreadCount", new Double(deadlocked == null ? 0 : deadlocked.length));
				threadInfoList.add(threadDetails);
			} else
				AppLogger.logger.debug("[JVMThreadInfo] ThreadMXBean is Null!!!");
		} catch (Exception e) {
			// On failure the list is empty and the poll reports nothing.
			AppLogger.logger.error("[JVMThreadInfo.pollMeasures()] Error while polling measures. {} ", e.getMessage());
		}
		return threadInfoList;
	}
}
