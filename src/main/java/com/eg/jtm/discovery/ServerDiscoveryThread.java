/*
 * Template for server discovery threads. run first asks the subclass whether its server is
 * present. It then waits for the platform MBean server through ServerInfo.initMBeanServer,
 * retrying every 10 seconds. Next it calls the subclass collectDetails every 10 seconds until
 * ServerInfo holds both a version and an IP, or the configured maximum wait passes. If an MBean
 * server was obtained, it then marks class name discovery complete, whether or not details were
 * found.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AgentConfig;
import com.eg.btm.AppLogger;

public abstract class ServerDiscoveryThread extends Thread {

	protected boolean connected = false;
	
	public ServerDiscoveryThread() {   
    }    

    @SuppressWarnings("static-access")
	public void run() {
    	
    	// Connection attempts continue while the summed wait is below getStartTime() minus 60000.
    	// For example, 120000 gives a limit of 60000, so seven attempts with six 10-second sleeps;
    	// a value of 60000 or less allows a single attempt.
    	long timeOutLimit = AgentConfig.getStartTime()-60000;  
    	long waitTime = 0L;    
    	// If the server is absent, the thread ends without touching ServerInfo.
    	if(isServerPresent()) {	    		        		
			while(!connected) {
				try {
					connected = ServerInfo.initMBeanServer();
				} catch(Exception ex) {
					connected = false;					
				}		
				if(connected) break;
				if(waitTime < timeOutLimit) {
					waitTime = waitTime + 10000;
					AppLogger.logger.info("connection to Platform MBean Server and Platform MXBeans is not initialized waiting, wait time : {}",waitTime);
					ServerInfo.sleepQuietly(10000);
				} else {
					AppLogger.logger.info("time out for Platform MBean Server and Platform MXBeans connection...");
			    	break;
				}
			}
	    	// Skipped when the connection timed out with no MBean server stored; class name
	    	// discovery is then not marked complete.
	    	if(ServerInfo.getMBeanServer() != null) { 
	    		// If both version and IP were already set elsewhere, the loop body, and so
	    		// collectDetails, is never entered.
	    		long collectWaitTime = 0L;
				AppLogger.logger.warn("INFO:- connection to Platform MBean Server and Platform MXBeans is initialized = [{}] collecting details...",connected);			
				// Loops until both the version and the IP are set; it ends as soon as collectDetails
				// has set both, or after the maximum wait time.
				while(ServerInfo.getServerNameVersion() == null || ServerInfo.getServerIp() == null) {
					 collectDetails();
					if(ServerInfo.getServerNameVersion() != null && ServerInfo.getServerIp() != null) break;
					// For example, a maximum wait of 30000 gives collectDetails calls at about 0,
					// 10, 20 and 30 seconds before giving up.
					if(collectWaitTime >= AgentConfig.getMaxWaitTime() ) {						
						AppLogger.logger.warn("INFO:- connection to Platform MBean Server available but MBean object not initialized waited for = [{}] ms.",AgentConfig.getMaxWaitTime());	
						break;
					}				
					collectWaitTime = collectWaitTime + 10000;
					ServerInfo.sleepQuietly(10000);						
				}				
				ServerInfo.setClassNameDiscoveryCompleted(true);
	    	} 
    	}
    }
    
    /**
     * Check whteher Server type is present or not
     * 
     * @return
     */
    protected abstract boolean isServerPresent();
    

    /**
     * Server type Details collection 
     * 
     */
    protected abstract void collectDetails();
    
   
    
}
