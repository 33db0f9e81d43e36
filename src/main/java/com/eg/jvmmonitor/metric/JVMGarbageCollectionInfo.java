/*
 * Reports garbage collector statistics as a list of two tables. The first maps each collector name
 * to its name, collection count and total collection time. The second holds JVM uptime under
 * "gcUptime". Both tables are added even when reading the collectors fails, so their positions in
 * the list stay fixed.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class JVMGarbageCollectionInfo extends MetricFlattener {

	public JVMGarbageCollectionInfo() {

	}

	@Override
	public ArrayList pollMeasures() {

		Hashtable collectors = new Hashtable();
		Hashtable gcUpTime = new Hashtable();
		ArrayList gc_ArrayList = new ArrayList();

		try {
			List gcList = ManagementFactory.getGarbageCollectorMXBeans();
			if (!isNull(gcList)) {

				Iterator iList = gcList.iterator();
				while (iList.hasNext()) {
					GarbageCollectorMXBean gcbean = (GarbageCollectorMXBean) iList
							.next();
					String key = gcbean.getName();
					Hashtable gcInfo = new Hashtable();
					gcInfo.put("collectionName", new String(gcbean.getName()));
					// Count and time are -1 when the collector does not report them.
					gcInfo.put("gcCount", new Long(gcbean.getCollectionCount()));
					gcInfo.put("collectionTime",
							new Long(gcbean.getCollectionTime()));
					// A collector name that repeats overwrites the earlier entry.
					collectors.put(key, gcInfo);
				}

			} else {
				AppLogger.logger
						.debug("[JVMGarbageCollectionInfo]-GarbageCollectorMXBean Object is null!!");
			}

		} catch (Exception ex) {
			AppLogger.logger
					.error("[JVMGarbageCollectionInfo] - Exception occured. "
							+ ex.getMessage());
		}

		RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
		if (rb != null) {
			gcUpTime.put("gcUptime", new Long(rb.getUptime()));
		}
		gc_ArrayList.add(collectors);
		gc_ArrayList.add(gcUpTime);

		return gc_ArrayList;
	}
}
