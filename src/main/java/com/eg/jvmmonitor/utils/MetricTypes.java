package com.eg.jvmmonitor.utils;

/**
 * The JVM tests in the order JVMMetricPoller registers their collectors; the same names as
 * JvmTestInfo.TESTS.
 */
public class MetricTypes {

	/**
	 * Order differs from JvmTestInfo.TESTS; both lists must keep holding the same eleven names.
	 */
	public static final String[] TYPES = { "JvmClassInfoTest", "JvmExtraTest", "JvmThreadTest", "JvmMemPoolGCTest",
			"JvmHeapDumpTest", "AuxiliaryMetricsTest", "JvmGCDetailsTest", "JvmCpuTest", "JvmFileDescriptorTest",
			"JvmUptimeTest", "JvmMemoryPoolsTest" };
}
