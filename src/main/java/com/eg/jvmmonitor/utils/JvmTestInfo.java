package com.eg.jvmmonitor.utils;

/**
 * Names of the JVM tests, as JVM_TESTS and the per-test settings spell them; JvmTestSettings reads
 * them by index.
 */
public class JvmTestInfo {

	/**
	 * Order differs from MetricTypes.TYPES; inserting or moving a name here shifts the index of
	 * every later test.
	 */
	public static final String[] TESTS = { "JvmClassInfoTest", "JvmThreadTest", "JvmUptimeTest", "JvmMemPoolGCTest",
			"JvmHeapDumpTest", "AuxiliaryMetricsTest", "JvmGCDetailsTest", "JvmCpuTest", "JvmFileDescriptorTest",
			"JvmMemoryPoolsTest", "JvmExtraTest" };
}
