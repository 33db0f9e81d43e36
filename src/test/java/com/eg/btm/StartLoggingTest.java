package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.eg.ch.qos.logback.classic.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logging premain starts from the settings, and LogConfigurator's run-time actions on a started
 * agent.
 */
class StartLoggingTest {

	@TempDir
	Path home;

	/**
	 * JUnit makes a new instance per test, so each test saves and restores its own settings.
	 */
	private final SavedSettings saved = new SavedSettings();

	@AfterEach
	void restore() {
		// Logging is reset before the settings are restored, so no appender keeps writing into the
		// temporary home.
		LogConfigurator.resetLogging();
		saved.close();
	}

	/**
	 * Waits until the asynchronous appender has written the text.
	 */
	private static String waitFor(Path file, String text) throws Exception {
		// Polls up to 100 × 50 ms = 5 s, since writing is asynchronous.
		for (int i = 0; i < 100; i++) {
			// The file may not exist yet; it then counts as empty.
			String content = Files.isRegularFile(file) ? new String(Files.readAllBytes(file)) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(50);
		}
		throw new AssertionError(text + " not written to " + file);
	}

	private void start(String level) {
		// Reset first so each start builds logging from scratch with the new level.
		LogConfigurator.resetLogging();
		AgentUtils.loadSettings(home.toString());
		AgentUtils.setProperty("LOG_LEVEL", level);
		AgentUtils.setProperty("DEBUG_LEVEL", level);
		StartupHelper.startLogging();
	}

	@Test
	void startWritesBothLogsAtTheConfiguredLevel() throws Exception {
		Path log = home.resolve("logs").resolve("BTMLog.log");
		Path debug = home.resolve("logs").resolve("BTMDebug.log");
		start("WARN");
		AppLogger.logger.info("info one");
		AppLogger.debugLogger.info("debug info one");
		AppLogger.logger.warn("warn one");
		AppLogger.debugLogger.warn("debug warn one");
		// At WARN the info line is never written, even after the warn line appears.
		assertFalse(waitFor(log, "warn one").contains("info one"));
		assertFalse(waitFor(debug, "debug warn one").contains("debug info one"));

		// a second start with another level: the change shows in what is written
		start("INFO");
		AppLogger.logger.info("info two");
		AppLogger.debugLogger.info("debug info two");
		// The start message is written at INFO, so it shows after this second start.
		assertTrue(waitFor(log, "info two").contains("BTM agent home"));
		waitFor(debug, "debug info two");
	}

	@Test
	void runTimeActionsOnAStartedAgent() throws Exception {
		Path log = home.resolve("logs").resolve("BTMLog.log");
		Path debug = home.resolve("logs").resolve("BTMDebug.log");
		start("INFO");
		// Levels change at run time without a new start.
		LogConfigurator.applyLogLevel(Level.ERROR);
		LogConfigurator.applyDebugLevel(Level.ERROR);
		AppLogger.logger.warn("warn hidden");
		AppLogger.logger.error("error shown");
		AppLogger.debugLogger.warn("debug warn hidden");
		AppLogger.debugLogger.error("debug error shown");
		assertFalse(waitFor(log, "error shown").contains("warn hidden"));
		assertFalse(waitFor(debug, "debug error shown").contains("debug warn hidden"));

		LogConfigurator.restartLogAppender();
		LogConfigurator.restartDebugAppender();
		AppLogger.logger.error("after restart");
		AppLogger.debugLogger.error("debug after restart");
		waitFor(log, "after restart");
		waitFor(debug, "debug after restart");

		// The same file names are written under the new directory.
		LogConfigurator.reconfigureLog(home.resolve("other").toString());
		LogConfigurator.reconfigureDebug(home.resolve("other").toString());
		AppLogger.logger.error("after reconfigure");
		AppLogger.debugLogger.error("debug after reconfigure");
		waitFor(home.resolve("other").resolve("BTMLog.log"), "after reconfigure");
		waitFor(home.resolve("other").resolve("BTMDebug.log"), "debug after reconfigure");

		PrintStream out = System.out;
		ByteArrayOutputStream status = new ByteArrayOutputStream();
		// printAppenderStatus writes to System.out; it is captured and System.out is put back in
		// finally.
		System.setOut(new PrintStream(status));
		try {
			LogConfigurator.printAppenderStatus();
		} finally {
			System.setOut(out);
		}
		assertTrue(status.toString().contains("asyncAppender Details :" + LogConfigurator.getQueueSize()));

		LogConfigurator.resetLogging();
		AppLogger.logger.error("after reset");
		// A fixed wait, because the absence of a line cannot be polled for.
		Thread.sleep(300);
		assertFalse(new String(Files.readAllBytes(home.resolve("other").resolve("BTMLog.log"))).contains("after reset"));
	}
}
