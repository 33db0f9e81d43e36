/*
 * Identifies a JBoss EAP or WildFly server and records its details in ServerInfo. isServerPresent
 * tests for any of four JBoss system properties and, on a hit, sets a generic JBoss server name.
 * collectDetails reads the product name, version, bound address and four socket-binding ports from
 * jboss.as MBeans, may rename the server to WildFly, and stores the results. run only defers to
 * the inherited run. Any exception in collectDetails is logged and ends collection, keeping
 * whatever was already stored.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AppLogger;

import java.util.StringTokenizer;

import javax.management.ObjectName;

public class JbossEapDetector extends ServerDiscoveryThread {

	@Override
	public void run() {
		super.run();
	}

	@Override
	protected void collectDetails() {
		try {

			ObjectName RuntimeName = new ObjectName("jboss.as:management-root=server");
			Object productName = ServerInfo.getAttribute("[WildFly/EAP Server]", RuntimeName, "productName");
			Object version = ServerInfo.getAttribute("[WildFly/EAP Server]", RuntimeName, "productVersion");

			// With both attributes present, a product WildFly Full and version 10.1 are stored as
			// WildFly Full/10.1. A product name containing wildfly in any case also sets the
			// server name to WildFly.
			if (productName != null && version != null) {
				ServerInfo.setServerNameVersion(productName.toString() + "/" + version.toString());
				if (productName.toString().toLowerCase().indexOf("wildfly") > -1) {
					ServerInfo.setServerName("WildFly");
				}
			} else {
				// This is the fallback when either attribute is missing. An absent releaseVersion
				// becomes "-", and then no name or version is stored at all.
				Object versionObj = ServerInfo.getAttribute("[WildFly/EAP Server]", RuntimeName, "releaseVersion");
				String jbversion = versionObj != null ? versionObj.toString() : "-";

				if (!jbversion.equals("-")) {

					StringTokenizer tokenizer = new StringTokenizer(jbversion, ".");

					// Only the first dot-separated token is read: 10.1.0 gives 10, which is above
					// 7, so WildFly/10.1.0 is stored, while 7.2.0 gives Jboss/7.2.0. A non-numeric
					// first token throws, and the outer catch then skips the port lookups as well.
					if (Integer.parseInt(tokenizer.nextToken()) > 7) {
						ServerInfo.setServerName("WildFly");
						ServerInfo.setServerNameVersion("WildFly" + "/" + jbversion);
					} else
						ServerInfo.setServerNameVersion("Jboss" + "/" + jbversion);
				}
			}

			// Getting bound address
			ObjectName managmentHttpName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=management-http");
			ObjectName managmentHttpsName = new ObjectName(
					"jboss.as:socket-binding-group=standard-sockets,socket-binding=management-https");
			ObjectName httpName = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=http");
			ObjectName httpsName = new ObjectName("jboss.as:socket-binding-group=standard-sockets,socket-binding=https");

			// Only the management-http binding is asked for the bound address.
			Object jbBoundAddress = ServerInfo.getAttribute("[WildFly/EAP Server]", managmentHttpName, "boundAddress");

			Object jbManagHttpPort = ServerInfo.getAttribute("[WildFly/EAP Server]", managmentHttpName, "boundPort");
			Object jbManagHttpsPort = ServerInfo.getAttribute("[WildFly/EAP Server]", managmentHttpsName, "boundPort");

			Object jbHttpPort = ServerInfo.getAttribute("[WildFly/EAP Server]", httpName, "boundPort");
			Object jbHttpsPort = ServerInfo.getAttribute("[WildFly/EAP Server]", httpsName, "boundPort");

			String boundAddress = jbBoundAddress != null ? jbBoundAddress.toString() : "-";
			String managHttpPort = jbManagHttpPort != null ? jbManagHttpPort.toString() : "-";
			String managHttpsPort = jbManagHttpsPort != null ? jbManagHttpsPort.toString() : "-";
			String httpPort = jbHttpPort != null ? jbHttpPort.toString() : "-";
			String httpsPort = jbHttpsPort != null ? jbHttpsPort.toString() : "-";

			// The address is stored only when it was found, but the four ports below are stored
			// even when they are "-".
			if (!boundAddress.equals("-"))
				ServerInfo.setServerIp(boundAddress);

			ServerInfo.setServerPort(httpPort);
			ServerInfo.setHttpsPort(httpsPort);
			ServerInfo.setManagementHttpPort(managHttpPort);
			ServerInfo.setManagementHttpsPort(managHttpsPort);

		} catch (Exception e) {
			AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans JbossEAP/WildFly {} ",
					e);
		}

	}

	@Override
	protected boolean isServerPresent() {
		// One property is enough; collectDetails can later replace this name with WildFly.
		if (ServerInfo.hasSystemProperty("org.jboss.boot.log.file")
				|| ServerInfo.hasSystemProperty("org.jboss.resolver.warning")
				|| ServerInfo.hasSystemProperty("jboss.modules.policy-permissions")
				|| ServerInfo.hasSystemProperty("jboss.modules.system.pkgs")) {

			ServerInfo.setServerName("JBoss_AS_server");
			return true;
		}
		return false;
	}

}
