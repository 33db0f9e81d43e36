package com.eg.jvmmonitor.metric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The heap analysis runs the configured Java home's jmap against this JVM.
 */
class JvmMemoryInfoTest {

	@Test
	void histogramOfThisJvmFromJavaHomeJmap() {
		ArrayList out = new JvmMemoryInfo(System.getProperty("java.home")).jmapHistogram();
		List lines = (List) out.get(0);
		assertTrue(lines.size() > 10 && lines.get(0).toString().contains("class name"), out.toString());
	}
}
