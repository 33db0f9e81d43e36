/*
 * Detects WebLogic by system properties only: if any of nine is set, it records the server name in
 * ServerInfo. It extends Thread directly rather than ServerDiscoveryThread. So it never connects
 * to the MBean server, collects no version, address or ports, and does not mark class name
 * discovery complete.
 */
package com.eg.jtm.discovery;

public class WebLogicDiscovery extends Thread
{

	public void run() {
		detectServer();
	}

	private final void detectServer() {
		// Check for presence of WebLogic
		if(ServerInfo.hasSystemProperty("weblogic.Name") 
				|| ServerInfo.hasSystemProperty("weblogic.home") 
				|| ServerInfo.hasSystemProperty("wlw.iterativeDev") 
				|| ServerInfo.hasSystemProperty("platform.home")  
				|| ServerInfo.hasSystemProperty("weblogic.management.discover")	
				|| ServerInfo.hasSystemProperty("wls.home") 
				|| ServerInfo.hasSystemProperty("weblogic.ext.dirs")
				|| ServerInfo.hasSystemProperty("wlw.logErrorsToConsole")
				|| ServerInfo.hasSystemProperty("wlw.testConsole")) {
			ServerInfo.setServerName("WebLogic_server");			
		}
	}
}
