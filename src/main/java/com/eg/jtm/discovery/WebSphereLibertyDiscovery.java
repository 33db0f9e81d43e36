/*
 * Discovers WebSphere Liberty details for the base discovery loop. Presence is shown by the
 * Liberty MBean server builder property or log manager property. collectDetails then reads the
 * kernel version and the default HTTP endpoint's host and port over JMX.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AppLogger;

import javax.management.ObjectName;

public class WebSphereLibertyDiscovery extends ServerDiscoveryThread
{

	public void run() {
		super.run();
	}
	
	protected void collectDetails() {
		try {    	
			// The server name is set again, with the version, only when the version can be read.
			Object     version = ServerInfo.getAttribute("IBM WebSphere Liberty",new ObjectName("WebSphere:feature=kernel,name=ServerInfo"),"LibertyVersion");			
			if(version != null) {
				ServerInfo.setServerName("IBMWLP");			
				ServerInfo.setServerNameVersion("IBM WebSphere Liberty/"+version);
			}
			ObjectName  endpointName=new ObjectName("WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint");
			Object      address = ServerInfo.getAttribute("IBM WebSphere Liberty",endpointName,"Host");
			Object		port = ServerInfo.getAttribute("IBM WebSphere Liberty",endpointName,"Port");
			
			 // The host is stored only when it could be read; the port is stored even as "-".
			 String hostAddress=(address != null)?String.valueOf(address):"-";	
			 String httpPort=(port != null)?String.valueOf(port):"-";
						
			 if(!hostAddress.equals("-"))
				 ServerInfo.setServerIp(hostAddress);
			 
			 ServerInfo.setServerPort(httpPort);
		} catch(Exception ex) {				
			AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans for Liberty {} ",ex);
		}
	}
	
	protected boolean isServerPresent() {
		// Both comparisons ignore case. When the builder property matches, initMBeanServer also
		// connects without waiting for JVM uptime.
		if("com.ibm.ws.kernel.boot.jmx.internal.PlatformMBeanServerBuilder".equalsIgnoreCase(System.getProperty("javax.management.builder.initial")) 
			|| "com.ibm.ws.kernel.boot.logging.WsLogManager".equalsIgnoreCase(System.getProperty("java.util.logging.manager"))) {
			ServerInfo.setServerName("IBMWLP");
			return true;
		}				
		return false;
	}

}
