/*
 * Reports static facts about the running JVM in one table: VM name, version and vendor, JIT
 * compiler, input arguments, class, library and boot class paths, maximum heap, Java version, data
 * model and start time. Unlike the other pollers here, it returns null, not an empty list, when
 * the runtime bean is null or any read fails.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;

import java.lang.management.CompilationMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Hashtable;

public class JVMConfigInfo extends MetricFlattener {
	public JVMConfigInfo() {
		super();
	}

	@Override
	public ArrayList pollMeasures() {
		try {

			RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
			CompilationMXBean cb = ManagementFactory.getCompilationMXBean();
			
			if (!isNull(rb)) {
				
				String bootClassPath;
				
				Hashtable configDetails = new Hashtable();
				ArrayList jvm = new ArrayList();
				configDetails.put("jvm", new String(rb.getVmName()));
				configDetails.put("version", new String(rb.getVmVersion()));
				configDetails.put("vendor", new String(rb.getVmVendor()));
				/* store JIT compiler name */
				if (cb != null) {
					configDetails.put("JITCompiler", new String(cb.getName()));
				} else {
					// A JVM without a JIT compiler reports "-", so the key is still present.
					configDetails.put("JITCompiler", new String("-"));
				}
				// The argument list is copied into a new ArrayList and stored as one unflattened
				// value.
				configDetails.put("vmArguments", new ArrayList(
						rb.getInputArguments()));
				configDetails.put("classPath", new String(rb.getClassPath()));
				configDetails
						.put("libraryPath", new String(rb.getLibraryPath()));

				// BootClassPath
				if (rb.isBootClassPathSupported()) {
					try {
						bootClassPath = rb.getBootClassPath();
					} catch (java.lang.SecurityException e) {
						AppLogger.logger
								.error("[JVMConfigInfo] :[RuntimeMXBean.getBootClassPath] security manager exists and the caller does not have ManagementPermission(\"monitor\") ",
										e.getMessage());
						bootClassPath = "Unavailable";
					}
				} else {
					bootClassPath = "Unavailable";
				}

				configDetails.put("bootClassPath", new String(bootClassPath));
				MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
				if (mem != null) {
					// The heap maximum is -1 when the JVM defines no limit.
					configDetails.put("max_heap_size", new Long(mem
							.getHeapMemoryUsage().getMax()));
				} else {
					// just put value instead of null.
					configDetails.put("max_heap_size", new Long(0));
				}
				configDetails.put("javaVersion", new String(rb
						.getSystemProperties().get("java.version")));
				configDetails.put("javaArch", new String(rb
						.getSystemProperties().get("sun.arch.data.model")));
				configDetails.put("startTime", new Long(rb.getStartTime()));
				jvm.add(configDetails);
				return jvm;

			} else {
				AppLogger.logger
						.debug("[JVMConfigInfo] - RuntimeMXBean object is null!!!");
			}

		} catch (Exception e1) {
			AppLogger.logger.error("[JVMConfigInfo] - Exception occured. {}",
					e1.getMessage());
			return null;
		}
		return null;
	}
}
