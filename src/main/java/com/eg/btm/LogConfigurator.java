/*
 * Builds two logback outputs at run time, one for the logger named LOG_NAME and one for
 * DEBUG_NAME. Each output is a size-triggered RollingFileAppender with a fixed window of numbered
 * files, wrapped in an AsyncAppender that is attached to the named logger. Levels, history counts,
 * sizes, queue size, discarding threshold and the log file name are static fields read once at
 * start, so the setters must run before an appender is built. The started flags make a second
 * start do nothing. Restart and reconfigure clear the flag, stop and detach the old async
 * appender, and then build a fresh chain.
 */
package com.eg.btm;

import com.eg.ch.qos.logback.classic.AsyncAppender;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.ch.qos.logback.core.util.FileSize;
import com.eg.org.slf4j.LoggerFactory;

public class LogConfigurator {

	public static final String LOG_NAME = "BTMLog";
	public static final String DEBUG_NAME = "BTMDebug";

	/**
	 * While set, the matching start method returns without building anything.
	 */
	private static boolean logStarted = false;
	private static boolean debugStarted = false;

	private static AsyncAppender logAsyncAppender;
	private static AsyncAppender debugAsyncAppender;

	/**
	 * Must be set before startLogAppender; the debug file name is fixed instead.
	 */
	private static String logFileName;

	/**
	 * Refreshed from AgentConfig on every startLogAppender call; startDebugAppender uses whatever
	 * value it last held.
	 */
	private static String fileSeparator = Defaults.FILE_SEPARATOR;

	private static Level logLevel;
	private static int logMaxHistory;
	private static int logMaxFileSize;
	/**
	 * Set only at the end of a successful startLogAppender, and reused by both restart methods,
	 * including the debug restart.
	 */
	private static String logDirectory;
	/**
	 * Shared by both async appenders; a change takes effect only when an appender is rebuilt.
	 */
	private static int queueSize;
	private static int discardingThreshold;

	private static Level debugLevel;
	private static int debugMaxHistory;
	private static int debugMaxFileSize;

	private static final String DEBUG_FILE_NAME = "BTMDebug.log";

	/**
	 * Starts the rolling, asynchronous appender of the BTM log.
	 * 
	 * @param logDirectory
	 */

	private static void startLogAppender(String logDirectory) {
		// Runs even when the log appender is already started.
		fileSeparator = AgentConfig.getFileSeparator(true);

		if (!logStarted) {

			LoggerContext context = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			RollingFileAppender appender = new RollingFileAppender();
			appender.setContext(context);
			appender.setFile(logDirectory + fileSeparator + getLogFileName());

			FixedWindowRollingPolicy logPolicy = new FixedWindowRollingPolicy();
			logPolicy.setContext(context);
			logPolicy.setFileNamePattern(logDirectory + fileSeparator + LOG_NAME
					+ "-%i.log");
			logPolicy.setMinIndex(1);
			// Example: a logMaxHistory of 3 keeps BTMLog-1.log to BTMLog-3.log beside the active
			// file, and the oldest is dropped on each roll.
			logPolicy.setMaxIndex(logMaxHistory);

			// The rolling policy needs its parent appender to know which active file to rename.
			logPolicy.setParent(appender);
			logPolicy.start();

			SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
			// Example: a logMaxFileSize of 10 gives "10MB", so a roll happens once the active file
			// passes that size.
			triggeringPolicy.setMaxFileSize(FileSize.valueOf(logMaxFileSize
					+ "MB"));

			triggeringPolicy.start();
			PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
			logEncoder.setContext(context);
			logEncoder.setPattern("%date %-5level - %msg%n");
			logEncoder.start();
			appender.setEncoder(logEncoder);
			appender.setRollingPolicy(logPolicy);
			appender.setTriggeringPolicy(triggeringPolicy);
			appender.start();

			logAsyncAppender = new AsyncAppender();
			logAsyncAppender.setContext(context);
			logAsyncAppender.setName("BTMAsync");
			logAsyncAppender.addAppender(appender);
			// The threshold and queue size must be set before start, when AsyncAppender creates
			// its queue. With a positive threshold, logback drops TRACE, DEBUG and INFO events
			// once the remaining capacity falls below it.
			logAsyncAppender.setDiscardingThreshold(discardingThreshold);
			logAsyncAppender.setQueueSize(queueSize);
			logAsyncAppender.start();

			Logger customLogger = context.getLogger(LOG_NAME);
			customLogger.addAppender(logAsyncAppender);
			customLogger.setLevel(logLevel);
			// Additive, so events also reach any appenders on parent loggers.
			customLogger.setAdditive(true);
			logStarted = true;

			// Recorded only after the chain is running, so a failed build leaves the old directory
			// for restarts.
			LogConfigurator.logDirectory = logDirectory;

		}
	}

	/**
	 * Restart the log file appender.
	 */

	public static void restartLogAppender() {
		if (logStarted) {
			// The flag is cleared first because startLogAppender does nothing while it is set.
			logStarted = false;
			stopLogAppender();
			startLogAppender(logDirectory);
		}
	}

	/**
	 * Restart the debug file appender.
	 */

	public static void restartDebugAppender() {
		if (debugStarted) {
			debugStarted = false;
			stopDebugAppender();
			// logDirectory is recorded only by startLogAppender, so the debug chain is rebuilt in
			// the main log's directory.
			startDebugAppender(logDirectory);
		}
	}

	/**
	 * Sets the debug log level.
	 */

	public static void applyDebugLevel(Level level) {

		try {
			LoggerContext context = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			Logger customDebug = context.getLogger(DEBUG_NAME);
			// The level is also stored, so a later start or restart of the debug appender applies
			// it again.
			setDebugLevel(level);
			customDebug.setLevel(level);

			AppLogger.debugLogger.debug("BTMDebugLogger Log Level is  : {} ",
					level.toString());

		} catch (LoggingException e) {
		}
	}


	/**
	 * Sets the log level.
	 */

	public static void applyLogLevel(Level level) {

		try {
			LoggerContext context = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			Logger customLogger = context.getLogger(LOG_NAME);
			// Same as applyDebugLevel, but for the LOG_NAME logger and logLevel.
			setLogLevel(level);
			customLogger.setLevel(level);
			AppLogger.debugLogger.debug("BTMLogger Log Level is  : {} ",
					level.toString());
		} catch (LoggingException e) {
		}
	}

	/**
	 * Starts the rolling, asynchronous appender of the BTM debug log.
	 * 
	 * @param logDirectory
	 */

	private static void startDebugAppender(String logDirectory) {
		if (!debugStarted) {
			LoggerContext context = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			RollingFileAppender appender = new RollingFileAppender();
			appender.setContext(context);
			// Unlike the main log, the debug file name is fixed.
			appender.setFile(logDirectory + fileSeparator + DEBUG_FILE_NAME);

			FixedWindowRollingPolicy debugPolicy = new FixedWindowRollingPolicy();
			debugPolicy.setContext(context);
			debugPolicy.setFileNamePattern(logDirectory + fileSeparator
					+ DEBUG_NAME + "-%i.log");
			debugPolicy.setMinIndex(1);
			debugPolicy.setMaxIndex(debugMaxHistory);
			debugPolicy.setParent(appender);
			debugPolicy.start();

			SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
			triggeringPolicy.setMaxFileSize(FileSize.valueOf(debugMaxFileSize
					+ "MB"));

			triggeringPolicy.start();
			PatternLayoutEncoder debugEncoder = new PatternLayoutEncoder();
			debugEncoder.setContext(context);
			debugEncoder.setPattern("%date %-5level - %msg%n");
			debugEncoder.start();
			appender.setEncoder(debugEncoder);
			appender.setRollingPolicy(debugPolicy);
			appender.setTriggeringPolicy(triggeringPolicy);
			appender.start();

			debugAsyncAppender = new AsyncAppender();
			debugAsyncAppender.setContext(context);
			debugAsyncAppender.setName("BTMDebugAsync");
			debugAsyncAppender.addAppender(appender);
			debugAsyncAppender.setDiscardingThreshold(discardingThreshold);
			debugAsyncAppender.setQueueSize(queueSize);
			debugAsyncAppender.start();

			Logger customDebugger = context.getLogger(DEBUG_NAME);
			customDebugger.addAppender(debugAsyncAppender);
			// A null debugLevel makes logback's logger inherit its parent's effective level.
			customDebugger.setLevel(debugLevel);
			customDebugger.setAdditive(true);
			debugStarted = true;
		}
	}

	/**
	 * Resetting the logger settings.
	 */

	public static void resetLogging() {
		try {
			LoggerContext context = (LoggerContext) LoggerFactory
					.getILoggerFactory();
			// Reset removes every appender in the context but leaves logStarted and debugStarted
			// set, so the restart methods still treat the appenders as running. reconfigureLog and
			// reconfigureDebug clear the flags themselves.
			context.reset();
		} catch (LoggingException e) {
		}
	}

	/**
	 * Reconfigure the log file.
	 * 
	 * @param logDirectory
	 */

	public static void reconfigureLog(String logDirectory) {

		try {
			// Unlike restartLogAppender, this rebuilds whether or not the appender was started,
			// and it can move the log to a new directory.
			logStarted = false;
			stopLogAppender();
			startLogAppender(logDirectory);
		} catch (LoggingException e) {
		}
	}

	/**
	 * Reconfigure the debug file.
	 * 
	 * @param logDirectory
	 */
	public static void reconfigureDebug(String logDirectory) {

		try {
			// Rebuilds the debug chain unconditionally, like reconfigureLog does for the main log.
			debugStarted = false;
			stopDebugAppender();
			startDebugAppender(logDirectory);
		} catch (LoggingException e) {
		}
	}

	/**
	 * stops the asynchronous appender for the log file.
	 */
	private static void stopLogAppender() {

		if (logAsyncAppender != null) {
			// Stopped before it is detached. logAsyncAppender still points at the stopped instance
			// until the next start replaces it.
			if (logAsyncAppender.isStarted()) {
				logAsyncAppender.stop();
			}
			((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(LOG_NAME).detachAppender(logAsyncAppender);
		}
	}

	/**
	 * stops the asynchronous appender for the debug file.
	 */
	private static void stopDebugAppender() {
		if (debugAsyncAppender != null) {
			if (debugAsyncAppender.isStarted()) {
				debugAsyncAppender.stop();
			}
			((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger(DEBUG_NAME).detachAppender(debugAsyncAppender);
		}
	}

	/**
	 * Returns the log file name.
	 */

	public static String getLogFileName() {
		return logFileName;
	}

	/**
	 * Sets the log file name.
	 * 
	 * @param logFileName
	 */

	public static void setLogFileName(String logFileName) {
		LogConfigurator.logFileName = logFileName;
	}

	/**
	 * Returns the log level.
	 */
	public static Level getLogLevel() {
		return logLevel;
	}

	/**
	 * Sets the log level.
	 * 
	 * @param logLevel
	 */

	public static void setLogLevel(Level logLevel) {
		LogConfigurator.logLevel = logLevel;
	}

	/**
	 * Returns the number of rolled log files.
	 */

	public static int getLogMaxHistory() {
		return logMaxHistory;
	}

	public static void setLogMaxHistory(int logMaxHistory) {
		LogConfigurator.logMaxHistory = logMaxHistory;
	}

	/**
	 * Returns the max log file size in MB.
	 */
	public static int getLogMaxFileSize() {
		return logMaxFileSize;
	}

	/**
	 * Sets the max log file size in MB.
	 * 
	 * @param logMaxFileSize
	 */
	public static void setLogMaxFileSize(int logMaxFileSize) {
		LogConfigurator.logMaxFileSize = logMaxFileSize;
	}

	/**
	 * Returns the debug level.
	 */

	public static Level getDebugLevel() {
		return debugLevel;
	}

	/**
	 * Sets the debug level.
	 * 
	 * @param debugLevel
	 */

	public static void setDebugLevel(Level debugLevel) {
		LogConfigurator.debugLevel = debugLevel;
	}

	/**
	 * Returns the number of rolled debug log files.
	 */
	public static int getDebugMaxHistory() {
		return debugMaxHistory;
	}

	/**
	 * Sets the debug log file count.
	 * 
	 * @param debugLogMaxHistory
	 */
	public static void setDebugMaxHistory(int debugLogMaxHistory) {
		LogConfigurator.debugMaxHistory = debugLogMaxHistory;
	}

	/**
	 * Returns the max debug log file size in MB.
	 */
	public static int getDebugMaxFileSize() {
		return debugMaxFileSize;
	}

	/**
	 * Sets the max debug log file size.
	 * 
	 * @param debugMaxFileSize
	 */

	public static void setDebugMaxFileSize(int debugMaxFileSize) {
		LogConfigurator.debugMaxFileSize = debugMaxFileSize;
	}

	/**
	 * Sets the queue size.
	 * 
	 * @param size
	 */
	static void setQueueSize(int size) {
		queueSize = size;

	}

	/**
	 * Sets the discarding threshold.
	 * 
	 * @param threshold
	 */

	static void setDiscardingThreshold(int threshold) {
		discardingThreshold = threshold;

	}

	/**
	 * Gets the Queue Size.
	 */
	static int getQueueSize() {
		return queueSize;
	}

	/**
	 * Gets the discarding Threshold
	 */

	static int getDiscardingThreshold() {
		return discardingThreshold;
	}

	/**
	 * For each async appender, prints its allocated queue size, the events currently queued and
	 * the remaining capacity to standard output, using the same label for both. A null field means
	 * that appender has never been built.
	 */
	public static void printAppenderStatus() {

		if (logAsyncAppender != null) {

			int elementsInArrayBlockingQueue = 0, remainingCapacity = 0, allocatedQueueSize = 0;

			elementsInArrayBlockingQueue = logAsyncAppender
					.getNumberOfElementsInQueue();
			remainingCapacity = logAsyncAppender.getRemainingCapacity();
			allocatedQueueSize = logAsyncAppender.getQueueSize();

			System.out.println(" asyncAppender Details :" + allocatedQueueSize
					+ " " + elementsInArrayBlockingQueue + "  "
					+ remainingCapacity);

		} else {

			System.out.println(" asyncAppender is NULL ");
		}
		if (debugAsyncAppender != null) {

			int elementsInDebugArrayBlockingQueue = 0, remDebugCapacity = 0, debugQueueSize = 0;

			elementsInDebugArrayBlockingQueue = debugAsyncAppender
					.getNumberOfElementsInQueue();
			remDebugCapacity = debugAsyncAppender.getRemainingCapacity();
			debugQueueSize = debugAsyncAppender.getQueueSize();

			System.out.println(" asyncAppender Details :" + debugQueueSize
					+ " " + elementsInDebugArrayBlockingQueue + "  "
					+ remDebugCapacity);

		} else {

			System.out.println(" asyncAppender is NULL ");
		}
	}

}
