/*
 * Discovers JBoss details for the base discovery loop. Presence comes from system properties.
 * collectDetails reads the server version and the HTTP invoker URL over JMX and splits that URL
 * into scheme, host and port for ServerInfo.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AppLogger;

import java.util.StringTokenizer;

import javax.management.ObjectName;

public class JBossDiscovery extends ServerDiscoveryThread
{
	
	public void run() {
		super.run();
	}
	
	protected void collectDetails() {							
		try {    	 				
            ObjectName   system = new ObjectName("jboss.system:type=Server");
            ObjectName   httpinvoder = new ObjectName("jboss:service=invoker,type=http");
            Object       versionNumber  = ServerInfo.getAttribute("[Jboss_server]",system,"VersionNumber");
            Object       invokerURL = ServerInfo.getAttribute("[Jboss_server]",httpinvoder,"InvokerURL");
          			 
            // The version is stored with a "Jboss " prefix, and only when the attribute could be
            // read.
            String version_Number = (versionNumber!=null)?String.valueOf(versionNumber):"-"; 
            if(!version_Number.equals("-")) {
            	ServerInfo.setServerNameVersion("Jboss "+version_Number.toString());
            }    		

            // invoker URL has the form scheme://host:port/path; without the invoker the tokenizing
            // throws, and only the version is recorded
            String invokerURL_val = (invokerURL!=null)? String.valueOf(invokerURL):"-"; 
            StringTokenizer st= new StringTokenizer(invokerURL_val,":");
            String  scheme = st.nextToken();
            String  address = st.nextToken().replaceAll("//","");
            String portWithPath = st.nextToken();
            // A port with no following path is taken whole.
            String port = portWithPath.indexOf("/") < 0 ? portWithPath : portWithPath.substring(0, portWithPath.indexOf("/"));
            ServerInfo.setServerIp(address);
    		ServerInfo.setServerPort(port);
    		ServerInfo.setSchemeType(scheme);
		} catch(Exception ex) {
				AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans Jboss {} ",ex);
		}
	}
		
	/**
	 * isServerPresent
	 * 
	 * return boolean (yes or no)
	 */	
	protected boolean isServerPresent() {
		try
		{
			// Any one of the four properties marks JBoss as present and sets the server name.
			if(!(ServerInfo.hasSystemProperty("org.jboss.boot.log.file") || ServerInfo.hasSystemProperty("org.jboss.resolver.warning") || 
					ServerInfo.hasSystemProperty("jboss.modules.policy-permissions")|| ServerInfo.hasSystemProperty("jboss.modules.system.pkgs"))) {
				return false;										
			}
			ServerInfo.setServerName("Jboss_server");
			return true;
		} catch(ServerDetectionException ex) {
			return false;
		}
	}
}
