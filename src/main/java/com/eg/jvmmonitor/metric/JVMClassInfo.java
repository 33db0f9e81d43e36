/*
 * Reports the current, unloaded and total loaded class counts from the class loading MXBean as one
 * table. The list is empty when the bean is null or reading fails.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMClassInfo extends MetricFlattener {
	private long classCount;

	public JVMClassInfo() {
	}

	@Override
	public ArrayList pollMeasures() {
		ArrayList classInfoList = new ArrayList();
		try {
			ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();
			if (!isNull(cl)) {
				Hashtable classDetails = new Hashtable();
				// Counts are stored as Double, although the bean returns int and long values.
				classDetails.put("NumberOfClassesLoaded",
						new Double(cl.getLoadedClassCount()));
				classDetails.put("NumberOfClassesUnloaded",
						new Double(cl.getUnloadedClassCount()));
				classDetails.put("TotalNumberOfClassesLoaded",
						new Double(cl.getTotalLoadedClassCount()));
				classInfoList.add(classDetails);
			} else
				AppLogger.logger.debug("[JVMClassInfo] ClassLoadingMXBean is Null!!!");

		} catch (Exception e) {
			AppLogger.logger.error(
					"[JVMClassInfo.pollMeasures()] /t Error while polling measures. {} ",
					e.getMessage());
		}
		return classInfoList;
	}

}
