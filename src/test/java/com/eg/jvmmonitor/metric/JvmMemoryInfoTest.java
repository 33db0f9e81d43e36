package com.eg.jvmmonitor.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The heap analysis runs the configured Java home's jmap against this JVM; the heap dump test writes
 * its dump file.
 */
class JvmMemoryInfoTest {

	@TempDir
	Path dir;

	@Test
	void histogramOfThisJvmFromJavaHomeJmap() {
		// java.home of the running JVM, so jmap comes from the JDK being examined.
		ArrayList out = new JvmMemoryInfo(System.getProperty("java.home")).jmapHistogram();
		List lines = (List) out.get(0);
		assertTrue(lines.size() > 10 && lines.get(0).toString().contains("class name"), out.toString());
	}

	@Test
	void aJmapWritingMuchToStderrStillGivesItsHistogram() throws Exception {
		// Fake jmap at <home>/bin/jmap. It writes 20000 stderr lines, about 109 KB, then one
		// header line on stdout. It needs a POSIX file system.
		Path jmap = Files.createDirectories(dir.resolve("bin")).resolve("jmap");
		Files.write(jmap, Arrays.asList("#!/bin/sh", "seq 20000 >&2", "echo ' num     #instances         #bytes  class name'"));
		Files.setPosixFilePermissions(jmap, PosixFilePermissions.fromString("rwxr-xr-x"));
		// If stderr is not drained while stdout is read, the full pipe blocks the script for good.
		// The preemptive timeout turns that into a failure.
		ArrayList out = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> new JvmMemoryInfo(dir.toString()).jmapHistogram());
		assertEquals(1, ((List) out.get(0)).size());
		// The first list holds the stdout lines and the second the stderr lines.
		assertEquals(20000, ((List) out.get(1)).size());
	}

	@Test
	void eachHeapDumpPollSucceeds() {
		JvmMemoryLeakInfo leak = new JvmMemoryLeakInfo(dir.toString(), "heap.hprof", null);
		assertEquals(true, ((Hashtable) leak.pollMeasures().get(0)).get("HeapDumpSuccess"));
		// The second dump goes to a file name already written and must still report success.
		assertEquals(true, ((Hashtable) leak.pollMeasures().get(0)).get("HeapDumpSuccess"));
	}
}
