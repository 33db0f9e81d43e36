/*
 * Reads the open and maximum file descriptor counts from the operating system MBean, through the
 * connection JvmUtils provides, and returns them as one table keyed by attribute name. With no
 * connection, or on any error, the list is empty.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;

public class JVMFileDescriptorInfo extends MetricFlattener {

	private static final long serialVersionUID = 1L;

	public JVMFileDescriptorInfo() {

	}

	@Override
	public ArrayList pollMeasures() {
		ArrayList fileDescList = new ArrayList();
		MBeanServerConnection mbeanServerConn = JvmUtils
				.getMBeanServerConnection();

		if (mbeanServerConn == null) {
			return fileDescList;
		} else {
			try {
				Hashtable fileDescAttributes = new Hashtable();

				// getAttributes leaves out any attribute it cannot read, so on a platform without
				// these counters the table can be empty but is still added.
				AttributeList resultList = mbeanServerConn.getAttributes(
						JvmUtils.getOperatingSystemObjectName(),
						new String[] { "OpenFileDescriptorCount",
								"MaxFileDescriptorCount" });

				for (int i = 0; i < resultList.size(); i++) {
					Attribute attribute = (Attribute) resultList.get(i);
					fileDescAttributes.put(attribute.getName(), attribute.getValue());
				}

				fileDescList.add(fileDescAttributes);

			} catch (Exception ex) {
				AppLogger.logger.error("[JVMFileDescriptorInfo] - Exception occured. "
						+ ex.getMessage());
			}
		}
		/*
		 * Return blank arraylist if there is no measure of file descriptor in
		 * jvm
		 */
		return fileDescList;
	}
}
