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
			// The server name is set to IBMWLP only after the version has been read.
			Object     version = ServerInfo.getAttribute("IBM WebSphere Liberty",new ObjectName("WebSphere:feature=kernel,name=ServerInfo"),"LibertyVersion");			
			if(version != null) {
				ServerInfo.setServerName("IBMWLP");			
				ServerInfo.setServerNameVersion("IBM WebSphere Liberty/"+version);
			}
			ObjectName  objectInstance=new ObjectName("WebSphere:feature=channelfw,type=endpoint,name=defaultHttpEndpoint");
			Object      address = ServerInfo.getAttribute("IBM WebSphere Liberty",objectInstance,"Host");
			Object		port = ServerInfo.getAttribute("IBM WebSphere Liberty",objectInstance,"Port");
			
			 String adminaddress=(address != null)?String.valueOf(address):"-";	
			 String adminport=(port != null)?String.valueOf(port):"-";
						
			 // The IP is left null when no host is found, so polling continues; the port is always
			 // set, possibly to "-".
			 if(!adminaddress.equals("-"))
				 ServerInfo.setServerIp(adminaddress);
			 
			 ServerInfo.setServerPort(adminport);
		} catch(Exception ex) {				
			AppLogger.logger.error("exception while checking Platform MBean Server and Platform MXBeans for Liberty {} ",ex);
		}
	}
	
	protected boolean isServerPresent() {
		if("com.ibm.ws.kernel.boot.jmx.internal.PlatformMBeanServerBuilder".equalsIgnoreCase(System.getProperty("javax.management.builder.initial")) 
			|| "com.ibm.ws.kernel.boot.logging.WsLogManager".equalsIgnoreCase(System.getProperty("java.util.logging.manager"))) {
			ServerInfo.setServerName("IBMWLP");
			return true;
		}				
		return false;
	}

}
