package com.eg.jvmmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import com.eg.btm.AgentUtils;
import com.eg.btm.JvmTestSettings;
import com.eg.btm.StartupHelper;

import org.junit.jupiter.api.Test;

/**
 * One pass of the collector thread polls only the listed tests that are enabled and due, and queues
 * their results for the collector exchange.
 */
class JVMMetricCollectorTest {

	/**
	 * Runs a no-argument method declared on type itself, private ones too. getDeclaredMethod does
	 * not find inherited methods.
	 */
	private static Object call(Object target, Class type, String method) throws Exception {
		Method m = type.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}

	@Test
	void pollsEnabledDueTestsAndQueuesTheirData() throws Exception {
		JVMMetricCollector collector = new JVMMetricCollector();
		long now = System.currentTimeMillis();
		collector.entities.add("JvmThreadTest");
		collector.nextRunTimes.put("JvmThreadTest", now);
		collector.entities.add("JvmCpuTest");
		collector.nextRunTimes.put("JvmCpuTest", now);
		collector.entities.add("JvmClassInfoTest");
		// Due a minute from now, so neither pass polls it.
		collector.nextRunTimes.put("JvmClassInfoTest", now + 60000);
		// put returns the previous setting, and the finally block puts it back.
		Boolean cpu = JvmTestSettings.getTestEnabled().put("JvmCpuTest", false);
		Boolean thread = JvmTestSettings.getTestEnabled().put("JvmThreadTest", true);
		StartupHelper queue = StartupHelper.getInstance();
		try {
			// Drains whatever earlier work queued, so only these two passes are counted.
			call(queue, StartupHelper.class, "takeQueued");
			call(collector, JVMMetricCollector.class, "collectDueEntities");
			// the thread test ran just now, so it is not due in the next pass
			call(collector, JVMMetricCollector.class, "collectDueEntities");

			ArrayList queued = (ArrayList) call(queue, StartupHelper.class, "takeQueued");
			// Two passes give one entry: the CPU test is disabled, and the thread test is due only
			// once.
			assertEquals(1, queued.size());
			Map data = ((JVMMetricData) queued.get(0)).getProperties();
			assertEquals(AgentUtils.getJvmGuid(), data.get("JvmGUID"));
			Hashtable jvm = (Hashtable) data.get("JVM");
			assertEquals(1, jvm.size());
			Hashtable threads = (Hashtable) ((ArrayList) jvm.get("JvmThreadTest")).get(0);
			assertTrue((Double) threads.get("ThreadCount") >= 1);
			assertFalse(collector.nextRunTimes.get("JvmThreadTest").equals(now));
		} finally {
			JvmTestSettings.getTestEnabled().put("JvmCpuTest", cpu);
			JvmTestSettings.getTestEnabled().put("JvmThreadTest", thread);
		}
	}
}
