/*
 * Maps each memory pool's name to "type#managers" text, such as "Heap memory#A,B", read from every
 * java.lang MemoryPool bean on the server connection. This is the same layout JvmMemoryInfo uses
 * for pool managers. The returned list holds the table as its only element only when the whole
 * loop completes. It is empty when there is no connection or any read throws, because the table is
 * added after the loop.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.logging.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JvmMemoryPoolInfo extends MetricFlattener {

	private static final long serialVersionUID = 1L;

	@Override
	public ArrayList pollMeasures() {
		MBeanServerConnection mbs = JvmUtils.getMBeanServerConnection();
		ArrayList objectsToSend = new ArrayList();
		if(mbs == null) {
			return objectsToSend;
		}
		Hashtable poolManagersHT = new Hashtable();
		try {
			ObjectName ObjName = new ObjectName("java.lang:type=MemoryPool,*");
			Set beanNames = mbs.queryNames(ObjName,null);
			Iterator beanIter = beanNames.iterator();

			while(beanIter.hasNext()) {
				ObjectName bean = (ObjectName) beanIter.next();
				MemoryPoolMXBean mbean = ManagementFactory.newPlatformMXBeanProxy(mbs,bean.toString(),MemoryPoolMXBean.class);
				if(mbean != null) {
					String name = mbean.getName();
					String type = mbean.getType().toString();

					// Names are comma-joined with the trailing comma removed; a pool with no
					// managers gets nothing after the "#".
					String[] memoryManagerNames = mbean.getMemoryManagerNames();
					StringBuffer managersBuffer = new StringBuffer();
					for(int i = 0;i<memoryManagerNames.length;i++) {
						managersBuffer.append(memoryManagerNames[i]+",");
					}

					String poolManagers = managersBuffer.toString();

					if(poolManagers.endsWith(",")) {
						poolManagers = poolManagers.substring(0,poolManagers.length()-1);
					}
					poolManagersHT.put(name,type+"#"+poolManagers);

				} //end if
			} //end while
			objectsToSend.add(poolManagersHT); 
		} //end try
		catch(Exception e) {
			AppLogger.error("[JVMMemoryPoolInfo] - Exception occured. " + e.getMessage());
		}
		return objectsToSend;
	}

}
