/*
 * Serves one agent connection per instance. It reads a serialized ArrayList (tag, entity name,
 * then data items) and an optional Hashtable of thresholds through a class-filtered stream, and
 * accepts them only from the agent address held in static state. Accepted data goes to
 * AgentUtils.processAgentData, and then AgentRegistry.exchangeTestData talks back over the same
 * streams. registeredAgent, lastContactTime and the two reboot flags are static and shared by
 * every instance, so one connection's registration or switchover decides what later connections
 * may do. Thresholds are applied after the socket is closed, and only when no early return
 * happened.
 */
package com.eg.btm;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;

public class ClientRequestHandler implements Runnable {

	private Socket socket;

	/**
	 * When true, the registered address comes from AgentRegistry's designated agent rather than
	 * from the first address that connects.
	 */
	private boolean designated = false;
	private static final String AGENT_TAG = "BTM";
	/**
	 * Address whose requests are accepted. It is null until the first registration and is replaced
	 * on a designated-agent update or a timed switchover in shouldReject.
	 */
	private static InetAddress registeredAgent = null;
	/**
	 * Milliseconds of the last accepted contact, zero until a non-designated agent registers;
	 * shouldReject measures the registered agent's silence from it.
	 */
	private static long lastContactTime = 0;
	/**
	 * Set while no agent has registered in this JVM, so that the first data-less BusinessTransTest
	 * request asks for initial config; cleared after data is processed or that exchange runs.
	 */
	private static boolean businessTransRebooted = false;
	private static boolean kBusinessTransRebooted = false;
	// The collector agent sends an ArrayList of strings and a Hashtable of thresholds (their element
	// arrays are checked as Object and Map.Entry); no other class is read from the socket.
	private static final ObjectInputFilter REQUEST_CLASSES = ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.util.Hashtable;"
			+ "java.lang.Object;java.util.Map$Entry;java.lang.String;java.lang.Number;java.lang.Long;java.lang.Integer;java.lang.Double;!*");
	
	ClientRequestHandler(boolean designated, Socket socket) {
		this.socket = socket;
		this.designated = designated;
	

	}

	

	public void run() {
		try {
			// Both values still hold their initial state only before any agent has registered, so
			// both tests are marked as needing initial config.
			if (lastContactTime == 0 && registeredAgent == null) {
				businessTransRebooted = true;
				kBusinessTransRebooted = true;
				
			}
			handleRequest();
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so a failed request ends only this runnable.
			AppLogger.debugLogger.error("Exception while handling request from Agent (Test) {}" , e);
		}
	}

	final void handleRequest() throws IOException {
		ArrayList agentDataList = null;
		Hashtable thresholdInfo = null;
		InetAddress inetAddress = null;
		ObjectOutputStream oos = null;
    	ObjectInputStream ois = null;
    	String entityName = null;
    	Object thresholdObject = null;
		// Disables Nagle buffering so that the short replies are sent at once.
		socket.setTcpNoDelay(true);
		
		try{
		try {
			inetAddress = socket.getInetAddress();
			
			
			AppLogger.debugLogger.info("Socket connection has established from the client IP : {} ",inetAddress);
    		
    		// The output stream must come first: ObjectOutputStream writes its header when it is
    		// built, and the ObjectInputStream constructor blocks until it reads the peer's
    		// header. If both ends opened input first, each would wait on the other.
    		oos = new ObjectOutputStream(socket.getOutputStream());
    		ois = new ObjectInputStream(socket.getInputStream());
    		// The filter must be in place before the first readObject for it to apply.
    		ois.setObjectInputFilter(REQUEST_CLASSES);
    		Object o = ois.readObject();
			
    		// Anything other than an ArrayList gets a text reply and ends the request; the finally
    		// block still closes everything, and thresholds are skipped.
    		if(!(o instanceof ArrayList)){
    			AppLogger.debugLogger.warn(" Invalid Agent !!!! {} :==> {} Registered Agent is : {} " , inetAddress, agentDataList, registeredAgent);
				 
				    oos.writeObject(new String("Invalid Request !!!!"+ inetAddress+" ==> "+agentDataList));
					oos.flush();
					
					return;
			}
    		agentDataList = (ArrayList)o;
    		AppLogger.debugLogger.info("agentDataList :{} " , agentDataList);
			if ((agentDataList != null) && agentDataList.size() > 0) {
				// Removing the tag makes the entity name the new first element. A first element
				// that is not a String fails the cast, and the outer catch then returns.
				String tag = (String)agentDataList.remove(0);
				if (!AGENT_TAG.equals(tag)) {
					AppLogger.debugLogger.warn(" Invalid Agent !!! {} :==> {} Registered Agent is : {} " , inetAddress, agentDataList, registeredAgent);
				
					oos.writeObject(new String("Invalid Agent !!!!"));
					oos.flush();
					
					return;
				}
				// Because && binds tighter than ||, registration happens when nobody is registered
				// yet, or when this handler is designated and the registry reports a changed
				// designated agent; every other case goes through shouldReject.
				if (registeredAgent == null || designated && AgentRegistry.isDesignatedAgentUpdated()) {
					registerAgent(inetAddress);
				} else if (shouldReject(inetAddress)) {
					AppLogger.debugLogger.warn(" Invalid Agent !! {} :==> {} Registered Agent is : {} " , inetAddress, agentDataList, registeredAgent);
					
					oos.writeObject(new String("Invalid Agent !!!!"));
					oos.flush();
					
					return;
				}
				
				
			}
			
			
			
			if (agentDataList.size() > 0){
				// Example: a list of AGENT_TAG, "BusinessTransTest", d1, d2 is left as [d1, d2]
				// after the two removals, so dataCount below is 2.
				entityName = (String)agentDataList.remove(0);
			}try{
				
				// A non-Hashtable second object leaves thresholdInfo null, and a failed read is
				// only logged, so data handling below still goes ahead.
				thresholdObject = ois.readObject();
				if(thresholdObject instanceof Hashtable){
					thresholdInfo = (Hashtable)thresholdObject;
					AppLogger.debugLogger.info("Threshold information from eG Agent : {} " , thresholdInfo);
				
					
				}
				else {
					thresholdInfo = null;
				}
				
				
			}
			catch(Exception ex){
				
				AppLogger.debugLogger.error("Exception Occured while reading thresholdObject {}" , ex);
			}
        } catch (Exception e) {
			AppLogger.debugLogger.error("Error reading AgentData ArrayList from Test {}" , e);
			// Returning here still runs the finally block but skips the threshold update after it.
			return;
		}
			// Later reads during the data exchange give up after one second without input.
			socket.setSoTimeout(1000);
			AppLogger.debugLogger.info("Received request for data from agent : {} & Registered Agent is {} Entity : {}" , inetAddress , registeredAgent, entityName);
			
 			// Counted after the tag and the entity name are removed, so zero means the agent sent
 			// no data items.
 			int dataCount = agentDataList.size();
 			
 			if(entityName != null && entityName.length() > 0){
 			if(entityName.equals("BusinessTransTest")){
 				
 				// Data is processed only for the registered address, and processing clears the
 				// reboot flag, so later empty requests get a normal exchange.
 				if (agentDataList.size() > 0 && registeredAgent.equals(inetAddress)) {
 					AgentUtils.processAgentData(agentDataList,entityName);
 					businessTransRebooted = false;
 				}
 				if(registeredAgent.equals(inetAddress)){
 					// Example: the first request after startup carries only AGENT_TAG and
 					// "BusinessTransTest", so dataCount is 0 while the flag is set;
 					// exchangeTestData gets true and the flag is cleared.
 					if(businessTransRebooted && dataCount == 0){
 						AppLogger.debugLogger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} " , "BusinessTransTest");
 						AgentRegistry.exchangeTestData(oos,ois,true,entityName);
 						businessTransRebooted = false;
 					}
 					else{
 						AgentRegistry.exchangeTestData(oos,ois,false,entityName); 
 					}
 					
 				}
 			}
 			else if (entityName.equals("KBusinessTransTest")){
 				// Same steps as the BusinessTransTest branch, using kBusinessTransRebooted.
 				if(agentDataList.size() > 0 && registeredAgent.equals(inetAddress)){
 					AgentUtils.processAgentData(agentDataList,entityName);
 					kBusinessTransRebooted = false;
 				}
 				if(registeredAgent.equals(inetAddress)){
 					if(kBusinessTransRebooted && dataCount == 0){
 						AppLogger.debugLogger.warn("Web/Application server has rebooted, so it requires initial config data from eG Agent for the test {} " , "KBusinessTransTest");
 						AgentRegistry.exchangeTestData(oos,ois,true,entityName);
 						kBusinessTransRebooted = false;
 					}
 					else{
 						AgentRegistry.exchangeTestData(oos,ois,false,entityName); 
 					}
 				}
 			
			}
 			}
 			
		}
		finally {
		    try {
		       
		    	
		        // Closes input, output and socket in that order and ignores close errors. The
		        // socket field is set to null, so an instance serves one connection only.
		        if (agentDataList != null) {
		        	agentDataList.clear();
		        	agentDataList = null;
		        }
		        if (ois != null) {
					ois.close();
					ois = null;
				}
				if (oos != null) {
					oos.close();
					oos = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
		    } catch (Exception e) {}
		}
		// Runs after the socket is closed; the entity name decides which AgentUtils threshold
		// table is replaced, and an empty table changes nothing.
		if (thresholdInfo != null && thresholdInfo.size() > 0) {
			if (entityName.equals("BusinessTransTest")){
				AgentUtils.setBtThresholds(thresholdInfo);
			}
			else if(entityName.equals("KBusinessTransTest")){
				AgentUtils.setKbtThresholds(thresholdInfo);
				
			}
		 
		}
        
	}
	
	/**
	 * Returns true to refuse an address. With no designated agent configured, a different address
	 * takes over once the registered one has been silent longer than
	 * AgentUtils.getAgentSwitchoverCutoff(). For example, with a cutoff of 60000 and 90000 ms
	 * since the last contact, registeredAgent switches and the request is accepted. With a
	 * designated agent configured, a different address is refused. The registered address
	 * refreshes lastContactTime. A ClientException yields false, which accepts the request.
	 */
	private final boolean shouldReject(InetAddress inetAddress) {
        try {
        	boolean reject = false;
        	if (!registeredAgent.equals(inetAddress)) {
        		
        		 if (!AgentUtils.isDesignatedAgentSpecified()) {
        			 long millSecondsSinceContact = System.currentTimeMillis() - lastContactTime;
        			 
        			 AppLogger.debugLogger.info("Milliseconds since registered agent has contacted : {}" , millSecondsSinceContact);
        			 if (millSecondsSinceContact > AgentUtils.getAgentSwitchoverCutoff()) { // Switch registered agent
        				 registeredAgent = inetAddress;
        				 lastContactTime = System.currentTimeMillis();
        				 AppLogger.debugLogger.info("Since no designated agent was specified and registered agent switched over cutoff has exceeded, registered agent is now the currently active agent at : {} " , registeredAgent);
        				
        			 } 
        			 else {
        				 AppLogger.debugLogger.warn("Rejecting request from unregistered agent at {}  Registered IP is : {} " , inetAddress.toString(), registeredAgent);
        				
        				 reject = true;
        			 }
        		 }
        		 else {
        			 
        			 AppLogger.debugLogger.warn("Rejecting Request from Invalid Client !!! {}  Registered IP is : {} " , inetAddress.toString(), registeredAgent);
        				
        			 reject = true;
        		 }
        	}
        	else {
        		 
        		 lastContactTime = System.currentTimeMillis();
        	}
        	return reject;
	    } catch (ClientException e) {
		return false;
	    }
    }
    
	
    /**
     * In designated mode the address comes from AgentRegistry rather than from the caller.
     * resetDesignatedAgentUpdated keeps the next request from registering again, and this path
     * leaves lastContactTime unchanged. Otherwise only the first caller is registered, and its
     * contact time is recorded.
     */
    private final void registerAgent(InetAddress inetAddress) {
    	if (designated) {
    		if (registeredAgent == null || AgentRegistry.isDesignatedAgentUpdated()) {
    			registeredAgent = AgentRegistry.getDesignatedAgent();
    			AppLogger.debugLogger.info("Registered the designated agent {} " , registeredAgent.toString());
    			
	    		AgentRegistry.resetDesignatedAgentUpdated();
    		}
    	} 
		
	
    	else {
		
			// No designated agent specified, so register the first agent that contacts
			
			if (registeredAgent == null) {
				registeredAgent = inetAddress;
				lastContactTime = System.currentTimeMillis();
				AppLogger.debugLogger.info("Registering agent {} " , registeredAgent.toString());
				
			}
		}
	}
}
