package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JvmTestSettings.loadSettings takes enabled flags and frequencies (seconds to ms) from config.props.
 */
class JvmTestSettingsTest {

	@TempDir
	Path home;

	@Test
	void flagsAndFrequenciesComeFromConfigProps() throws Exception {
		// Copies of the static tables, taken before loadSettings replaces their contents, for the
		// finally block.
		Hashtable<String, Boolean> enabled = new Hashtable<String, Boolean>(JvmTestSettings.getTestEnabled());
		Hashtable<String, Long> frequencies = new Hashtable<String, Long>(JvmTestSettings.getTestFrequencies());
		String tests = JvmTestSettings.getJvmTests();
		try (SavedSettings saved = new SavedSettings()) {
			Files.createDirectories(home.resolve("config"));
			// JvmCpuTestFrequency is given as "7s", which is not a plain number of seconds.
			Files.write(home.resolve("config").resolve("config.props"), Arrays.asList("JVM_TESTS=JvmThreadTest,JvmCpuTest",
					"JvmThreadTest=true", "JvmCpuTest=false", "JvmThreadTestFrequency=7", "JvmCpuTestFrequency=7s", "AuxiliaryMetricsTestFrequency=9",
					"Java_Home=None", "Thread_Dump_Limit=0"));
			AgentUtils.loadSettings(home.toString());
			JvmTestSettings.loadSettings();

			assertEquals("JvmThreadTest,JvmCpuTest", JvmTestSettings.getJvmTests());
			assertEquals(true, JvmTestSettings.getTestEnabled().get("JvmThreadTest"));
			assertEquals(false, JvmTestSettings.getTestEnabled().get("JvmCpuTest"));
			// Frequencies are given in seconds: 7 becomes 7000 ms.
			assertEquals(7000L, JvmTestSettings.getTestFrequencies().get("JvmThreadTest"));
			// The value that does not parse falls back to the 300000 ms default.
			assertEquals(300000L, JvmTestSettings.getTestFrequencies().get("JvmCpuTest"));
			// AuxiliaryMetricsTest is read even though JVM_TESTS does not list it.
			assertEquals(9000L, JvmTestSettings.getTestFrequencies().get("AuxiliaryMetricsTest"));
			// a test without a frequency setting keeps its five-minute default, in ms as well
			assertEquals(300000L, JvmTestSettings.getTestFrequencies().get("JvmExtraTest"));
		} finally {
			JvmTestSettings.setTestEnabled(enabled);
			JvmTestSettings.setTestFrequencies(frequencies);
			JvmTestSettings.setJvmTests(tests);
		}
	}
}
