/*
 * Gathers per-collector garbage collection data. For each collector bean it records the collection
 * count, a flattened table of its last GC details, and its name. The result is a one-element list
 * holding a table whose "collectorNames" entry maps each collector name to that record. The list
 * is empty when there is no server connection. The table is empty when the local pool list is
 * empty or an error occurs before any collector is read.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jtm.logging.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JvmMemoryPoolGcInfo extends MetricFlattener {


	public JvmMemoryPoolGcInfo() {
		super();
	}


	@Override
	public ArrayList pollMeasures() {
		ArrayList objectsToSend = new ArrayList();
		Hashtable poolHT = new Hashtable();
		MBeanServerConnection mbs = JvmUtils.getMBeanServerConnection();
		if(mbs == null) {
			return objectsToSend;
		}

		Hashtable gcCollector = new Hashtable();
		try {


			// The local pool list decides only whether the collector query runs and how many
			// times; each pass reads the same collectors and replaces their entries by name.
			List memPool = ManagementFactory.getMemoryPoolMXBeans();

			if(!isNullOrEmpty(memPool)) {

				mbs.queryNames(null,null);

				for (int j = 0; j < memPool.size(); j++) {

					ObjectName objName = new ObjectName("java.lang:type=GarbageCollector,*");
					Set objNames = mbs.queryNames(objName,null);

					Iterator gcNameIter = objNames.iterator();
					while(gcNameIter.hasNext()) {
						ObjectName bean = (ObjectName) gcNameIter.next();
						MBeanInfo beanInfo = mbs.getMBeanInfo(bean);  	     
						MBeanAttributeInfo[] attInfo = beanInfo.getAttributes();

						Hashtable fullGClastgc=new Hashtable();
						Hashtable collectorInfo=new Hashtable();
						String collectorName = "";
						long count = 0;

						// Attributes are matched by name, ignoring case, from the bean's
						// MBeanInfo. A collector without LastGcInfo keeps an empty table, and one
						// without CollectionCount reports 0.
						for(int i=0;i<attInfo.length;i++) {
							String name = attInfo[i].getName();
							if(name.equalsIgnoreCase("LastGcInfo")) {
								try{
									// flattenValue is inherited from MetricFlattener. Any
									// exception while reading or flattening leaves an empty table
									// for this collector.
									fullGClastgc = (Hashtable)flattenValue(new Hashtable(), name, mbs.getAttribute(bean,name));
								}
								catch (Exception e) {
									fullGClastgc = new Hashtable();
								}

							}
							else if(name.equalsIgnoreCase("Name")) {
								collectorName =(String)mbs.getAttribute(bean,name);
							}
							else if(name.equalsIgnoreCase("CollectionCount")) {
								count = ((Long)mbs.getAttribute(bean,name)).longValue();
							}                           

						}

						// A copy of the GC table is stored, not the working table.
						collectorInfo.put("CollectionCount",new Long(count));
						collectorInfo.put("fullGcTable",new Hashtable(fullGClastgc));
						collectorInfo.put("collectorName",new String(collectorName));

						// Collectors that report the same name share one entry, and the last one
						// read wins.
						gcCollector.put(collectorName,collectorInfo);
						poolHT.put("collectorNames",gcCollector);

					} //end while
				}// end for  
			} //end if
		} //end try
		catch(Exception e) {
			AppLogger.error("[JVMMemoryPoolGCInfo]- Exception occured "+e.getMessage());
		} //end catch
		objectsToSend.add(poolHT);
		return objectsToSend ;

	}

}
