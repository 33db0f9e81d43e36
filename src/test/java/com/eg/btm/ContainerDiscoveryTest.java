package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Container discovery as premain runs it (with the eg.agent.ip rule), its shell commands, and the
 * two log file actions.
 */
class ContainerDiscoveryTest {

	@TempDir
	Path home;

	@Test
	void discoveryRecordsDefaultsFindingsAndAValidAgentIp() {
		Hashtable details = ContainerDiscovery.getDiscoveredDetails();
		// A copy for the finally block, because discovery writes into this shared table.
		Hashtable before = new Hashtable(details);
		String ip = InetAddress.getLoopbackAddress().getHostAddress();
		try (SavedSettings saved = new SavedSettings()) {
			AgentUtils.setProperty("STARTUP_DISCOVERY_ENABLED", "false");
			// Discovery stores the address under a different key inside Docker.
			String key = ContainerDiscovery.isRunningInDocker() ? "AGENT_CONTAINER_IP" : "AGENT_IP";
			AgentUtils.setProperty(key, null);

			// 256 is not a valid octet, so the address is rejected and the key stays unset.
			System.setProperty("eg.agent.ip", "256.1.2.3");
			ContainerDiscovery.startDiscovery();
			assertNull(AgentUtils.getProperty(key));

			// A valid address is stored exactly as given.
			System.setProperty("eg.agent.ip", ip);
			ContainerDiscovery.startDiscovery();
			assertEquals(ip, AgentUtils.getProperty(key));

			assertEquals("Java Application", details.get("CONTAINER_SERVER_NAME"));
			// Exactly which flag is set depends on the host; the message shows the table if
			// neither is.
			assertTrue("true".equals(details.get("IS_STANDALONE")) || "true".equals(details.get("IS_CONTAINER")), details.toString());
			assertEquals(AgentUtils.getJvmGuid(), details.get("JVM_GUID"));
			assertEquals(AgentConfig.getNodeId(), details.get("NODE_ID"));
			assertEquals(ContainerDiscovery.processDetails.getPid(), details.get("PID"));
		} finally {
			System.clearProperty("eg.agent.ip");
			// Cleared and refilled in place, because the test holds the same table object the
			// class hands out.
			details.clear();
			details.putAll(before);
		}
	}

	@Test
	void aCommandWritingMuchToStderrStillEnds() throws Exception {
		// runShellCommand is private, so it is called through reflection.
		Method run = ContainerDiscovery.class.getDeclaredMethod("runShellCommand", String.class);
		run.setAccessible(true);
		// If stderr were left unread, the command could block once that pipe fills; the preemptive
		// timeout turns such a hang into a failure.
		List output = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> (List) run.invoke(null, "seq 20000 >&2; echo done"));
		// Standard output lines come first and stderr lines after. Here that is "done", then 1 to
		// 20000, so 20001 lines.
		assertEquals(Arrays.asList("done", "1"), output.subList(0, 2));
		assertEquals(20001, output.size());
	}

	@Test
	void logFileActionsGrantAccessAndDeleteRolledFilesPastTheHistory() throws Exception {
		int logHistory = LogConfigurator.getLogMaxHistory();
		int debugHistory = LogConfigurator.getDebugMaxHistory();
		try (SavedSettings saved = new SavedSettings()) {
			AgentUtils.loadSettings(home.toString());
			Path logs = Files.createDirectories(home.resolve("logs"));
			for (String name : new String[] { "BTMLog.log", "BTMLog-2.log", "BTMLog-3.log", "BTMDebug-1.log", "BTMDebug-4.log", "x-9.log" }) {
				// Files start owner-only, so the grant action's widening is visible.
				Files.createFile(logs.resolve(name), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			// History 2 for BTMLog and 3 for BTMDebug. So BTMLog-3 and BTMDebug-4 go, BTMLog-2 and
			// BTMDebug-1 stay, and x-9 is not a BTM log.
			LogConfigurator.setLogMaxHistory(2);
			LogConfigurator.setDebugMaxHistory(3);

			ContainerDiscoveryThread grant = new ContainerDiscoveryThread(DiscoveryAction.GRANT_BTM_LOGS_FILE_ACCESS);
			// Not started here; join waits up to 10 s for the action to end.
			grant.join(10000);
			assertTrue(grant.isSucceeded());
			assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(logs.resolve("BTMLog-3.log"))));

			new ContainerDiscoveryThread(DiscoveryAction.DELETE_BTM_LOG_FILES).join(10000);
			assertFalse(Files.exists(logs.resolve("BTMLog-3.log")));
			assertFalse(Files.exists(logs.resolve("BTMDebug-4.log")));
			for (String kept : new String[] { "BTMLog.log", "BTMLog-2.log", "BTMDebug-1.log", "x-9.log" }) {
				assertTrue(Files.exists(logs.resolve(kept)), kept);
			}
			// Two files deleted, which gives DELETED_2.
			assertEquals("DELETED_2", LogCleaner.getCleanUpCode());
		} finally {
			// The histories are static, so they are put back for other tests.
			LogConfigurator.setLogMaxHistory(logHistory);
			LogConfigurator.setDebugMaxHistory(debugHistory);
		}
	}
}
