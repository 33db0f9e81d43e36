/*
 * Discovers GlassFish details over JMX for the polling loop inherited from ServerDiscoveryThread.
 * isServerPresent detects the server from system properties. collectDetails makes sure the AMX
 * domain is registered, booting it through the amx-support MBean if needed. It then copies the
 * version, admin address and listener and JMX ports into ServerInfo. It uses the MBean server
 * connection already stored in ServerInfo, so it relies on the base class having set it first.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AppLogger;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class GlassFishDiscovery extends ServerDiscoveryThread {

	public void run() {
		super.run();
	}

	protected void collectDetails() {

		ObjectName domainRoot,httpListenerONAdmin,httpListenerON1,httpListenerON2,jmxONsys;
		boolean domainPresent = false;
						
		try {		   
			MBeanServerConnection mbsc = ServerInfo.getMBeanServer();		
			domainPresent = hasAmxDomain(mbsc);
			// If the amx domain is missing, bootAMX is invoked once per call and the domains are
			// scanned again. A failure is logged and leaves domainPresent false, so the base loop
			// may retry on its next pass.
			if(!domainPresent) {
				try{
					ObjectName bootAmx = new ObjectName("amx-support:type=boot-amx");
					mbsc.invoke(bootAmx, "bootAMX", new Object[]{}, new String[]{});
					domainPresent = hasAmxDomain(mbsc);
				}catch(Exception e){
					AppLogger.logger.error("exception while invkoing bootAMX mbean to load domain in GlassFish Server {} ",e);
				}
			}

			if(domainPresent) {
				domainRoot = new ObjectName("amx:pp=,type=domain-root");
				httpListenerONAdmin 	= new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=admin-listener");
				httpListenerON1 		= new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=http-listener-1");
				httpListenerON2 		= new ObjectName("amx:pp=/domain/configs/config[server-config]/network-config/network-listeners,type=network-listener,name=http-listener-2");
				jmxONsys 				= new ObjectName("amx:pp=/domain/configs/config[server-config]/admin-service,type=jmx-connector,name=system");
		
				// ServerInfo.getAttribute returns null for any missing MBean or attribute, so each
				// value read below may be null.
				Object appServerVersion     = ServerInfo.getAttribute("[GlassFish Server]",domainRoot,"ApplicationServerFullVersion");
				if(appServerVersion != null)
					ServerInfo.setServerNameVersion(appServerVersion.toString());
				Object address    			= ServerInfo.getAttribute("[GlassFish Server]",httpListenerONAdmin,"Address");
				Object adminHttpPort		= ServerInfo.getAttribute("[GlassFish Server]",httpListenerONAdmin,"Port");
				Object httpPort1			= ServerInfo.getAttribute("[GlassFish Server]",httpListenerON1,"Port");
				Object httpPort2			= ServerInfo.getAttribute("[GlassFish Server]",httpListenerON2,"Port");
				Object jmxPort				= ServerInfo.getAttribute("[GlassFish Server]",jmxONsys,"Port");
				             
				// Missing values become "-". The address is stored only when present, but every
				// port is stored even as "-". The base loop stops only once both version and IP
				// are set, so a missing admin address keeps it retrying until its time limit.
				String instanceAddr    		= (address != null)?String.valueOf(address):"-";
				String adminHttpPortAddr    = (adminHttpPort != null)?String.valueOf(adminHttpPort):"-";
				String hp1                  = (httpPort1 != null)?String.valueOf(httpPort1):"-";
				String hp2             		= (httpPort2 != null)?String.valueOf(httpPort2):"-";
				String jmxPortAddr          = (jmxPort != null)?String.valueOf(jmxPort):"-";
				
				if(!instanceAddr.equals("-"))
					ServerInfo.setServerIp(instanceAddr);
				// Mapping: the admin-listener port becomes the management HTTP port,
				// http-listener-1 the server port, http-listener-2 the HTTPS port, and the system
				// JMX connector the JMX port.
				ServerInfo.setManagementHttpPort(adminHttpPortAddr);
				ServerInfo.setServerPort(hp1);
				ServerInfo.setHttpsPort(hp2);
				ServerInfo.setJmxPort(jmxPortAddr);
			} else {
				AppLogger.logger.error("domain AMX is not available at this point for GlassFish Server");
			}		
		} catch(Exception ex) {
				AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans GlassFish {} ",ex);
		}
	}
	
	/**
	 * Returns true only when a domain named amx, in any case, is registered. Seeing amx-support or
	 * boot-amx does not count, but it sets the server name. A failure while listing domains is
	 * logged and yields false, keeping any name already set.
	 */
	private final boolean hasAmxDomain(MBeanServerConnection mbsc)
	{
		boolean domainPresent = false;
		try
		{
			String domains[] = mbsc.getDomains();
			for(int i = 0; i < domains.length; i++)
			{
				if(domains[i].equalsIgnoreCase("amx"))
				{
					domainPresent = true;
					continue;	
				} 
				else if(domains[i].equalsIgnoreCase("amx-support")) {
					ServerInfo.setServerName("GlassFish_server");
					continue;
				} 
				else if(domains[i].equalsIgnoreCase("boot-amx")){
					ServerInfo.setServerName("GlassFish_server");
					continue;
				}						
			}
		} catch(Exception ex) {
				AppLogger.logger.error("exception while checking domain name availability in GlassFish server {} ",ex);
		}
		return domainPresent;
	}	
		
	/**
	 * isServerPresent
	 * 
	 * return boolean (yes or no)
	 */
	protected boolean isServerPresent() {	
		// Check for presence of GlassFish
		if(ServerInfo.hasSystemProperty("org.glassfish.additionalOSGiBundlesToStart") ||  
				ServerInfo.hasSystemProperty("felix.fileinstall.dir") ||
						ServerInfo.hasSystemProperty("felix.fileinstall.dir")) {
			
			// Either property alone makes this return true. The server name is set here only when
			// the launch command names one of the two GlassFish main classes; otherwise
			// hasAmxDomain may set it later.
			String cmdLine = System.getProperty("sun.java.command");
			// sun.java.command is not guaranteed to be set
			if(cmdLine != null && (cmdLine.indexOf("com.sun.enterprise.glassfish.bootstrap.ASMain") > -1 || cmdLine.indexOf("com.sun.enterprise.admin.cli.AdminMain") > -1)) {
				ServerInfo.setServerName("GlassFish_server");
			}			
			return true;
		}
		return false;
	}	

}
