/*
 * Detects an IBM WebSphere server in its own thread. run first checks a list of WebSphere and IBM
 * JVM system properties. Only if one is set does it poll ServerInfo.initMBeanServer every 10
 * seconds until that succeeds or the wait budget runs out. Then, if ServerInfo holds an MBean
 * server that exposes a websphere domain, it sets the server name and marks class-name discovery
 * completed.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AgentConfig;
import com.eg.btm.AppLogger;

public class WebSphereDetectionThread extends Thread {

	/**
	 * Ends the polling loop once initMBeanServer returns true.
	 */
	public boolean initialized = false;

	@Override
	public void run() {

		long timeOut = AgentConfig.getDiscoveryTimeout();
		// The wait budget is the discovery timeout less one minute. With 300000 ms the limit is
		// 240000, which gives at most 24 sleeps of 10 s and 25 attempts. A timeout of 60000 ms or
		// less allows one attempt and no sleep.
		long timeOutLimit = timeOut - 60000L;
		long timeLoop = 0;

		if (hasWebSphereSystemProperties()) {

			// wait for the MBean server until the time out is reached
			while (!initialized) {
				try {
					initialized = ServerInfo.initMBeanServer();
				} catch (Exception e) {
					// An exception counts as not initialized: the pass waits like any other.
					initialized = false;
				}
				AppLogger.logger.info(
						"connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",
						timeLoop);

				if (timeLoop < timeOutLimit) {
					timeLoop += 10000L;
					AppLogger.logger.info(
							"connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",
							timeLoop);
					ServerInfo.sleepQuietly(10000L);
				} else {
					AppLogger.logger.info("time out for Platform MBean Server and Platform MXBeans connection...");
					break;
				}
			}

			// This tests ServerInfo rather than the flag, so it runs whenever a server is held
			// there, even after a timeout.
			if (ServerInfo.getMBeanServer() != null) {
				AppLogger.logger.trace("connection to Platform MBean Server and Platform MXBeans "
						+ "is initialized collecting details...");

				if (hasWebSphereDomain()) {
					ServerInfo.setServerName("WebSphere_server");
					ServerInfo.setClassNameDiscoveryCompleted(true);
				}
			}

		}

	}

	/**
	 * True when any MBean domain equals websphere, ignoring case. Any exception, for instance when
	 * there is no MBean server, is logged and gives false.
	 */
	private final boolean hasWebSphereDomain() {

		boolean isWebSphere = false;

		try {
			String[] domains = ServerInfo.getMBeanServer().getDomains();

			for (int j = 0; j < domains.length; j++) {
				if (domains[j].equalsIgnoreCase("websphere")) {
					isWebSphere = true;
				}
			}

		} catch (Exception e) {
			AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans Jboss {} ", e);
		}

		return isWebSphere;
	}

	/**
	 * Any of the twelve properties makes this true, whether or not the launch command matches; the
	 * command check below only sets the server name early.
	 */
	private final boolean hasWebSphereSystemProperties() {
		if (ServerInfo.hasSystemProperty("was.install.root") || ServerInfo.hasSystemProperty("com.ibm.cpu.endian")
				|| ServerInfo.hasSystemProperty("com.ibm.security.jgss.debug")
				|| ServerInfo.hasSystemProperty("derby.system.home")
				|| ServerInfo.hasSystemProperty("com.ibm.jcl.checkClassPath")
				|| ServerInfo.hasSystemProperty("com.ibm.security.krb5.Krb5Debug")
				|| ServerInfo.hasSystemProperty("com.ibm.oti.vm.bootstrap.library.path")
				|| ServerInfo.hasSystemProperty("ibm.websphere.internalClassAccessMode")
				|| ServerInfo.hasSystemProperty("com.ibm.util.extralibs.properties")
				|| ServerInfo.hasSystemProperty("com.ibm.vm.bitmode")
				|| ServerInfo.hasSystemProperty("com.ibm.oti.configuration")
				|| ServerInfo.hasSystemProperty("osgi.configuration.area")) {

			// sun.java.command holds the main class and arguments on JVMs that set it, and may be
			// null.
			String cmd = System.getProperty("sun.java.command");

			if (cmd != null && (cmd.indexOf("com.ibm.wsspi.bootstrap.WSPreLauncher") > -1 || //
					cmd.indexOf("com.ibm.ws.bootstrap.WSLauncher") > -1 || //
					cmd.indexOf("com.ibm.ws.runtime.WsServer") > -1)) {

				ServerInfo.setServerName("WebSphere_server");
			}

			return true;
		}
		return false;
	}

}
