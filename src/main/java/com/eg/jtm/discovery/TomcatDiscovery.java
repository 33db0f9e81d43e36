/*
 * Discovers Tomcat details for the base discovery loop. isServerPresent checks the catalina system
 * properties and refines the server name from further properties. collectDetails reads the version
 * and address from the Catalina Server MBean. It takes the ports and scheme from every HTTP/1.1
 * connector registered in any JMX domain.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AppLogger;

import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class TomcatDiscovery extends ServerDiscoveryThread {

	public void run() {	
		super.run();
	}
	
	protected void collectDetails() {	
		try { 
			MBeanServerConnection mbsc = ServerInfo.getMBeanServer();
			ObjectName serverON=new ObjectName("Catalina:type=Server");	
			Object tomcatVersion = ServerInfo.getAttribute("[Tomcat_server]",serverON,"serverInfo");
			String tomcat_Version = (tomcatVersion!=null)? String.valueOf(tomcatVersion):"-";			
			if(!tomcat_Version.equals("-")) {
			ServerInfo.setServerNameVersion(tomcat_Version);
			}
									
			// Matches connectors whose protocol is exactly HTTP/1.1 or contains Http11 anywhere,
			// so both plain and class-style protocol names qualify.
			QueryExp qExp = Query.or(Query.match(Query.attr("protocol"), Query.value("HTTP/1.1" )),
					        Query.anySubString(Query.attr("protocol"),Query.value("Http11")));

			// The wildcard domain also catches connectors registered under domains other than
			// Catalina.
			ObjectName connectorONs=new ObjectName("*:type=Connector,*");	
			Set connectorNames = mbsc.queryNames(connectorONs, qExp);
			Iterator iterator =connectorNames.iterator();
			
			while (iterator.hasNext()) {
				ObjectName connectorON =(ObjectName) iterator.next();
				Object schemeAttr = ServerInfo.getAttribute("SpringBoot [Tomcat_server]",connectorON,"scheme");
				String scheme = (schemeAttr!=null)? String.valueOf(schemeAttr):"-";
				// The port comes from the ObjectName key rather than an attribute, so it is null
				// when the name has no port key.
				String port = connectorON.getKeyProperty("port");
				// Connectors are visited in Set order. With several plain HTTP connectors, the
				// last one visited decides serverPort, and the scheme ends as that of the last
				// connector.
				if(scheme.equalsIgnoreCase("https")) {
					ServerInfo.setHttpsPort(port);
				} else {
					ServerInfo.setServerPort(port);
				}
				ServerInfo.setSchemeType(scheme);
			}
			
			// Read after the connectors. If the address attribute is missing, the IP stays unset
			// and the base loop keeps retrying until its time limit.
			Object addressAttr = ServerInfo.getAttribute("[Tomcat_server]",serverON,"address");
			String address = (addressAttr!=null)? String.valueOf(addressAttr):"-";
			if(!address.equals("-")) {			    
				ServerInfo.setServerIp(address.toString());
			}
		} catch(Exception ex) {
			AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans for Tomcat {} ",ex);
		}
	}
		 
	protected boolean isServerPresent() {
		// Check for Tomcat
		if(ServerInfo.hasSystemProperty("catalina.home") || ServerInfo.hasSystemProperty("catalina.base")) {
			String cmdLine = System.getProperty("sun.java.command");
			if(cmdLine != null && cmdLine.indexOf("org.apache.catalina.startup.Bootstrap") > -1) {
				ServerInfo.setServerName("Tomcat_server");			
			} 
			// The checks run in order and each match overwrites the name, so the last one wins;
			// egurkhaInstallDir overrides both earlier names. Presence is reported true
			// regardless.
			if(ServerInfo.hasSystemProperty("atlassian.plugins.startup.options") || ServerInfo.hasSystemProperty("atlassian.plugins.enable.wait") || 
					ServerInfo.hasSystemProperty("synchrony.enable.xhr.fallback") || ServerInfo.hasSystemProperty("confluence.context.path") ||
					ServerInfo.hasSystemProperty("atlassian.org.osgi.framework.bootdelegation")) {
				ServerInfo.setServerName("Atlassian_Confluence");
			}
			if(ServerInfo.hasSystemProperty("egurkhaInstallDir")) {
				ServerInfo.setServerName("Acme_Manager");
			}
			return true;
		}
		return false;
	}
}
