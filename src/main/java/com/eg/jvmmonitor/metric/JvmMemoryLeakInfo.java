/*
 * Writes a heap dump of the current JVM's reachable objects to a configured file and reports only
 * whether the dump succeeded. The HotSpot diagnostic bean is loaded by class name and called by
 * reflection through a proxy on the platform MBean server, so com.sun.management is not needed at
 * compile time.
 */
package com.eg.jvmmonitor.metric;

import com.eg.jvmmonitor.MetricFlattener;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;

public class JvmMemoryLeakInfo extends MetricFlattener {
  	private static final String HOTSPOT_DIAGNOSTIC_NAME = "com.sun.management:type=HotSpotDiagnostic";
	private MBeanServerConnection server;
	/**
	 * The directory and file name are joined with an OS-specific separator to form the dump path.
	 */
	String dumpDir =null;
	String dumpFileName = null;
	String dumpSuffix = null;

  	public JvmMemoryLeakInfo() {
  		server = ManagementFactory.getPlatformMBeanServer();
  	}
  	
	public JvmMemoryLeakInfo(String dumpDir, String dumpFileName, String dumpSuffix) {
		server = ManagementFactory.getPlatformMBeanServer();
		this.dumpDir = dumpDir;
		this.dumpFileName = dumpFileName;
		this.dumpSuffix = dumpSuffix;
		
    }



	/**
	 * Returns a one-element list holding a table. Its HeapDumpSuccess entry is true only when
	 * dumpHeap returned without an exception. Failures are printed to stderr, not logged.
	 */
	@Override
	public ArrayList pollMeasures() {
		ArrayList objectsToSend = new ArrayList();
		Hashtable heapDump = new Hashtable();
		int count = 0;
		
		String full_dump_file_name = null;
		// Windows gets a backslash and every other OS a forward slash, so directory /tmp and name
		// app.hprof give /tmp/app.hprof.
		String os = System.getProperty("os.name").toLowerCase();
		String fileSeparator = "/";
		if(os.startsWith("win")) {
			fileSeparator ="\\";
		}
		full_dump_file_name = dumpDir+fileSeparator+dumpFileName;
		// Passed as dumpHeap's live flag, which limits the dump to objects still reachable.
		boolean live = true;

		try{
			boolean dumpSuccess = false;
			try{
				 Class heapClass = Class.forName ("com.sun.management.HotSpotDiagnosticMXBean");
			     Object hotspotMBean = ManagementFactory.newPlatformMXBeanProxy(server, HOTSPOT_DIAGNOSTIC_NAME, heapClass);
				 Method dumpMethod = heapClass.getMethod("dumpHeap", new Class[] {String.class, boolean.class});
				 dumpMethod.setAccessible(true);
				 // dumpHeap fails if the target file already exists, so each poll replaces the
				 // previous dump.
				 new File(full_dump_file_name).delete();
				 dumpMethod.invoke(hotspotMBean,new Object[] {full_dump_file_name,  new Boolean (live) } );
				 dumpSuccess = true;
				 hotspotMBean = null;
				 
			 } 
			 catch(Exception e) {
				 System.err.println("[JVMMemoryLeakInfo] - Exception occured while invoking heap dump "+e.getMessage());
				 dumpSuccess = false;
			 }
			 
			 heapDump.put("HeapDumpSuccess",dumpSuccess);

			
			
		}
		catch(Exception e) {
			System.err.println("[JVMMemoryLeakInfo] - Exception occured "+e.getMessage());
		} 
		
		objectsToSend.add(heapDump);
		return objectsToSend;
  	

	}
}
