package com.eg.btm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

/**
 * The agent's two loggers: logger writes to the BTM log and debugLogger to the BTM debug log, through
 * the appenders LogConfigurator starts.
 */
public class AppLogger {

	/**
	 * The names come from LogConfigurator, so these are the loggers its appenders are attached to.
	 */
	public static final Logger logger = LoggerFactory.getLogger(LogConfigurator.LOG_NAME);

	public static final Logger debugLogger = LoggerFactory.getLogger(LogConfigurator.DEBUG_NAME);
}
