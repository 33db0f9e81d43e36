package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings' fallback rules (missing file, missing or malformed values) and the write back into
 * config.props.
 */
class AgentSettingsTest {

	@TempDir
	Path home;

	/**
	 * Settings changed by a test are put back after each test.
	 */
	private final SavedSettings saved = new SavedSettings();

	@AfterEach
	void restore() {
		saved.close();
	}

	private Path writeConfig(String... lines) throws Exception {
		// loadSettings reads home/config/config.props, so each write reloads the settings at once.
		Path config = Files.createDirectories(home.resolve("config")).resolve("config.props");
		Files.write(config, Arrays.asList(lines));
		AgentUtils.loadSettings(home.toString());
		return config;
	}

	@Test
	void missingFileGivesEveryDefault() {
		AgentUtils.loadSettings(home.toString());
		// With no file, logs go to home/logs.
		assertEquals(home + java.io.File.separator + "logs", AgentConfig.getBtmLogFilePath());
		assertEquals(10, AgentUtils.getMaxDepth());
		assertEquals(120000L, AgentConfig.getStartTime());
		assertTrue(AgentConfig.isEnabled());
		assertFalse(AgentUtils.isSuspended());
		assertTrue(AgentConfig.isStartupDiscoveryEnabled());
		assertEquals(java.lang.management.ManagementFactory.getRuntimeMXBean().getName(), AgentConfig.getNodeId());
	}

	@Test
	void malformedOrEmptyValuesGiveTheDefault() throws Exception {
		// Expected results: "ten" and "5x" fall back to 10 and 300000; "maybe" counts as false; an
		// empty LOG_FOLDER gives "logs"; " 7 " is trimmed to 7; class names are trimmed after the
		// comma, and a nested class matches its outer one.
		writeConfig("EXCEPTION_MAX_DEPTH=ten", "DISCOVERY_TIMEOUT=5x", "BTM_SUSPENDED=maybe", "LOG_FOLDER=",
				"EXCEPTION_MAX_COUNT= 7 ", "ENTRY_EXCEPTION_CLASSES=a.B, c.D");
		assertEquals(10, AgentUtils.getMaxDepth());
		assertEquals(300000L, AgentConfig.getDiscoveryTimeout());
		assertFalse(AgentUtils.isSuspended());
		assertEquals("logs", AgentConfig.getLogFolderPath());
		assertEquals(7, AgentUtils.getMaxCount());
		assertTrue(AgentUtils.isEntryClass("c.D$Inner"));
		assertFalse(AgentUtils.isEntryClass("x.Y"));
	}

	@Test
	void storeConfigPropertyWritesTheKeyIntoConfigProps() throws Exception {
		// An existing key is replaced in place, a new key is appended, and comments and other
		// lines are kept.
		Path config = writeConfig("# agent", "AGENT_CONTAINER_IP=", "LOG_LEVEL=INFO");
		AgentConfig.storeConfigProperty("AGENT_CONTAINER_IP", "10.1.2.3");
		AgentConfig.storeConfigProperty("NODE_ID", "node7");
		assertEquals(Arrays.asList("# agent", "AGENT_CONTAINER_IP=10.1.2.3", "LOG_LEVEL=INFO", "NODE_ID=node7"),
				Files.readAllLines(config));
		AgentUtils.loadSettings(home.toString());
		assertEquals("node7", AgentConfig.getNodeId());

		// With in-memory writes on, only the value in memory changes; the file keeps node7.
		AgentConfig.setConfigVariable("IN_MEMORY_CONFIG_WRITE", "true");
		AgentConfig.storeConfigProperty("NODE_ID", "node8");
		assertEquals("node8", AgentConfig.getNodeId());
		List<String> lines = Files.readAllLines(config);
		assertEquals("NODE_ID=node7", lines.get(3));
	}

	@Test
	void classDependenciesComeFromTheirSetting() {
		// Expected: entries split on ';', the first ':' separates the class from its comma list,
		// and dots become slashes. "bad entry" has no ':' and yields nothing, so Cart has no
		// dependencies and gives null.
		AgentUtils.setProperty("CLASS_DEPENDENCIES", "com.acme.Shop:com.acme.Cart, com/acme/Stock;bad entry");
		DependencyRegistry registry = new DependencyRegistry();
		assertEquals(Arrays.asList("com/acme/Cart", "com/acme/Stock"), registry.findDependencies("com/acme/Shop"));
		assertEquals(null, registry.findDependencies("com/acme/Cart"));
	}
}
