package com.eg.btm;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes rolled BTM log files (BTMLog-N.log, BTMDebug-N.log) whose index is past the configured
 * history, which the rolling policy no longer reaches; getCleanUpCode tells what the last clean-up
 * did.
 */
public class LogCleaner {

	private static final Pattern ROLLED_FILE = Pattern
			.compile("(" + LogConfigurator.LOG_NAME + "|" + LogConfigurator.DEBUG_NAME + ")-(\\d{1,9})\\.log");

	private static String cleanUpCode = "NOT_RUN";

	static synchronized void cleanLogFiles() {
		try {
			File[] files = new File(AgentConfig.getBtmLogFilePath()).listFiles();
			// listFiles gives null when the folder is missing or cannot be read.
			if (files == null) {
				cleanUpCode = "NO_LOG_FOLDER";
				return;
			}
			int deleted = 0;
			int failed = 0;
			for (File file : files) {
				Matcher matcher = ROLLED_FILE.matcher(file.getName());
				if (matcher.matches()) {
					int history = matcher.group(1).equals(LogConfigurator.LOG_NAME) ? LogConfigurator.getLogMaxHistory()
							: LogConfigurator.getDebugMaxHistory();
					// With history 5, BTMLog-6.log is deleted and BTMLog-5.log stays.
					if (Integer.parseInt(matcher.group(2)) > history) {
						if (file.delete()) {
							deleted++;
						} else {
							failed++;
						}
					}
				}
			}
			// Three files deleted and one not give DELETED_3_FAILED_1; nothing matched gives
			// DELETED_0.
			cleanUpCode = "DELETED_" + deleted + (failed > 0 ? "_FAILED_" + failed : "");
		} catch (Exception e) {
			cleanUpCode = "FAILED";
			AppLogger.logger.warn("Unable to clean the BTM log files : {}", e.toString());
		}
	}

	static String getCleanUpCode() {
		return cleanUpCode;
	}
}
