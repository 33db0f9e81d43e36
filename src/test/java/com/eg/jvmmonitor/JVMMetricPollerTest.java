package com.eg.jvmmonitor;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class JVMMetricPollerTest {

	/**
	 * Polls one test by name. It fails, with the name as message, when the poll gives null or no
	 * table.
	 */
	private static Hashtable first(String test) {
		ArrayList tables = new JVMMetricPoller(test).collect();
		assertTrue(tables != null && !tables.isEmpty(), test);
		return (Hashtable) tables.get(0);
	}

	@Test
	void eachTestNameGivesItsTable() {
		assertTrue((Double) first("JvmClassInfoTest").get("NumberOfClassesLoaded") > 0);
		assertTrue((Double) first("JvmThreadTest").get("ThreadCount") >= 1);
		assertTrue((Integer) first("JvmCpuTest").get("processors") >= 1);
		assertTrue(first("JvmUptimeTest").containsKey("jvm"));
		assertTrue(!first("JvmGCDetailsTest").isEmpty());
		assertTrue(!first("JvmMemoryPoolsTest").isEmpty());
		assertTrue(first("JvmExtraTest").toString().contains("Heap"));
	}

	@Test
	void unknownNameGivesNull() {
		// A name the poller does not know gives null, not an empty list.
		assertNull(new JVMMetricPoller("NoSuchTest").collect());
	}
}
