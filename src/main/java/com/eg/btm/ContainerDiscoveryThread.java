/*
 * Runs one container-related task on its own thread, chosen by the DiscoveryAction passed to the
 * constructor. The constructor names the thread, marks it daemon and starts it at once. Three
 * actions are simple jobs: submitting discovered details at startup, opening up the log folder,
 * and cleaning log files. The other actions first check whether the process runs in a Docker
 * container. They then either store the host IP or collect container and pod identity into the
 * ContainerDiscovery maps. Callers poll isDone and isSucceeded, which only run writes.
 */
package com.eg.btm;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public class ContainerDiscoveryThread extends Thread {

	/**
	 * Both flags are volatile, so a polling thread sees the writes made in run().
	 */
	private volatile boolean done = false;

	private volatile boolean succeeded = false;
	
	/**
	 * Static, so it is shared by every instance. Once one thread has run the Docker check, later
	 * threads skip it and reuse the result kept in ContainerDiscovery.processDetails.
	 */
	private static boolean containerCheckDone = false;

	private DiscoveryAction action = DiscoveryAction.NONE;

	private static final String LOG_PREFIX = "[CONTAINER DISCOVERY HELPER] ";
	
	public ContainerDiscoveryThread(DiscoveryAction action) {

		String threadName = "Acme_BTM_" + action;
		setName(threadName);
		// Daemon, so a thread still waiting or discovering does not keep the JVM alive at exit.
		setDaemon(true);
		// Must stay before start(): run() reads action, and Thread.start makes writes done before
		// it visible to the new thread.
		this.action = action;
		start();
		AppLogger.logger.info("{} Thread - {} initiated",LOG_PREFIX,threadName);
	}

	final boolean isDone() {
		return done;
	}

	public boolean isSucceeded() {

		return succeeded;
	}
	
	
	
	/**
	 * Submit an Discovered details if present onto startup details if startup discovery
	 * enabled.
	 * 
	 */
	private final void submitStartupDiscovery() {
		// Does nothing when startup discovery is off. Otherwise it waits 30 seconds first; an
		// interrupt during that wait, or any failure below, is logged and the submission is
		// skipped.
		if(AgentConfig.isStartupDiscoveryEnabled()) {
			try {
				Thread.sleep(30000);

				// submit discovery details into startup details
				ContainerDiscovery.updateClassNameDiscoveryDetails();
				Hashtable details = ContainerDiscovery.getDiscoveredDetails();
				// Submits only when the map holds a DISCOVERED key. The whole discovered map is
				// then wrapped under STARTUP_DISCOVERY_DETAILS.
				if (details != null && details.containsKey("DISCOVERED")) {
					HashMap startup = new HashMap();
					startup.put("STARTUP_DISCOVERY_DETAILS", details);
					StartupHelper.getInstance().submitDetails(startup);
					AppLogger.logger.info("{} Discovered details are submitted on the startup successfully !!!",LOG_PREFIX);
				} else {
					AppLogger.logger.warn("{} Due to absence of discovered details, skipping startup discovery submission !!!",LOG_PREFIX);
				}
			} catch (Exception ex) {
				AppLogger.logger.warn("{} Exception during startup discovery submission due to {} ",LOG_PREFIX, ex);
			}
		}
	}

    /**
     *  Store the Container Host IP Address 
     *  
     *  
     */
	private final void storeHostIp() {
		// A DiscoveryActionException from the lookup or the store is swallowed; a null or empty IP
		// stores nothing. Other exceptions reach the catch in run().
		try {
			String hostip = ContainerDiscovery.getDockerHostIp();
			AppLogger.logger.info("{} Found DOCKER Host IP Address {}",LOG_PREFIX, hostip);
			if (hostip != null && hostip.length() > 0) {

				// Store the host IP address into config.props file
				AgentConfig.storeConfigProperty("AGENT_CONTAINER_IP",
						hostip);
				AppLogger.logger.info(
						"{} DOCKER Host IP Address Stored into config.props",LOG_PREFIX);
			}
		} catch (DiscoveryActionException de) {
		}
	}
	
	
	public void run() {

		// These three actions skip the Docker check and always report success. The first two
		// helpers catch their own exceptions, so a failure inside them still ends with
		// succeeded=true.
		if (action == DiscoveryAction.SUBMIT_DISCOVERD_CONTAINER_DETAILS) {			
			submitStartupDiscovery();
			succeeded = true;
			done = true;
			return;			
		}
		else if(action == DiscoveryAction.GRANT_BTM_LOGS_FILE_ACCESS) {
			grantLogFileAccess();
			succeeded = true;
			done = true;
			return;			
		}
		else if(action == DiscoveryAction.DELETE_BTM_LOG_FILES){
			LogCleaner.cleanLogFiles();
			succeeded = true;
			done = true;
			return;
		}
		

		
		try {

		    
		    
		    // Once the flag is set, later threads skip the probe and read its result back from
		    // processDetails below.
		    if (!containerCheckDone) {
				ContainerDiscovery.isRunningInDocker();
				containerCheckDone = true;
			}

		    AppLogger.logger.debug("{} DOCKER Container Check Done? {}",LOG_PREFIX,containerCheckDone);
		    AppLogger.logger.debug("{} ContainerDiscovery.discoveryDetails.isDockerContainer() - {}",LOG_PREFIX, ContainerDiscovery.processDetails.isDockerContainer());
		    AppLogger.logger.debug("{} ContainerDiscovery.discoveryDetails.isKubernetesPOD() - {}",LOG_PREFIX, ContainerDiscovery.processDetails.isKubernetesPod());

		    
			boolean dockerContainer = ContainerDiscovery.processDetails.isDockerContainer();
			AppLogger.logger.info("{} Acme BTM Running on DOCKER Container? {}",LOG_PREFIX, dockerContainer);

			// Outside Docker, every action falls to the else branch and only marks the process
			// standalone. Inside Docker, an action other than the two below does nothing more than
			// report success.
			if (dockerContainer) {
				if (action == DiscoveryAction.DISCOVER_CONTAINER_HOST_IP) {
					storeHostIp();
				} else if (action == DiscoveryAction.DISCOVER_FULL_CONTAINER_DETAILS) {
					// Either source may report Kubernetes; the processDetails flag is consulted
					// only when the direct check says no.
					boolean isKubernetes = ContainerDiscovery.isRunningInKubernetes();
					if (!isKubernetes) {
						isKubernetes = ContainerDiscovery.processDetails.isKubernetesPod();
					}

					ContainerDiscovery.printLog("INFO","[CONTAINER DISCOVERY HELPER]  Is this DOCKER Container? "+dockerContainer+" & Is this POD? "+isKubernetes);
					AppLogger.logger.info("{} Is Acme BTM Running on DOCKER Container inside of POD? {}",
							LOG_PREFIX,isKubernetes);
					String containerId = "NONE";
					String podName = "NONE";
					String podNamespace = "NONE";
					// In a pod, the container ID comes from the cgroup data and the pod name from
					// the hostname. Outside a pod, the hostname is taken as the container ID and
					// both pod fields stay NONE.
					if (isKubernetes) {
						containerId = ContainerDiscovery.getContainerIdFromCgroup();
						if (containerId != null && containerId.length() > 0) {
							containerId = containerId.trim();
							// An ID of 64 or more characters after trimming is cut to its first 12
							// characters; shorter IDs are kept whole.
							if (containerId.length() >= 64) {
								containerId = containerId.trim().substring(0, 12);
							}
						}

						podName = ContainerDiscovery.readHostname();
						if (podName != null && podName.length() > 0) {
							podName = podName.trim();
						}

						podNamespace = ContainerDiscovery.readNamespace();
						if (podNamespace != null && podNamespace.length() > 0) {
							podNamespace = podNamespace.trim();
						}
					} else {
						containerId = ContainerDiscovery.readHostname();
						if (containerId != null && containerId.length() > 0) {
							containerId = containerId.trim();
						}
					}
					
					ContainerDiscovery.processDetails.setContainerId(containerId);
					String containerIp = ContainerDiscovery.getDockerContainerIp();

					// Hashtable rejects null values, so a null ID, name, namespace or IP throws
					// NullPointerException here and the outer catch reports succeeded=false. The
					// container name reuses the ID, and the pod IP reuses the container IP.
					Hashtable disocveredDetails = new Hashtable();
					disocveredDetails.put("IS_CONTAINER", "true");
					disocveredDetails.put("IS_KUBERNETES", isKubernetes?"true":"false");
					disocveredDetails.put("CONTAINER_ID", containerId);
					disocveredDetails.put("CONTAINER_NAME", containerId);
					disocveredDetails.put("CONTAINER_IP", containerIp);
					disocveredDetails.put("POD_NAME", podName);
					disocveredDetails.put("POD_NAME_SPACE", podNamespace);
					disocveredDetails.put("POD_IP", containerIp);

					// The same entries go into both the startup map and the discovered map, so
					// both hold identical values.
					ContainerDiscovery.getStartupDetails().putAll(disocveredDetails);
					ContainerDiscovery.getDiscoveredDetails().putAll(disocveredDetails);

					if (AppLogger.logger.isInfoEnabled()) {
						AppLogger.logger.info("{} DOCKER ID                  : {}",LOG_PREFIX, containerId);
						AppLogger.logger.info("{} DOCKER CONTAINER_IP        : {}",LOG_PREFIX, containerIp);
						AppLogger.logger.info("{} DOCKER POD NAME            : {}",LOG_PREFIX, podName);
						AppLogger.logger.info("{} DOCKER POD NAMESPACE      : {}",LOG_PREFIX,podNamespace);
						AppLogger.logger.info("{} DOCKER Discovery Details   : {}",LOG_PREFIX,ContainerDiscovery.getStartupDetails());
					    ContainerDiscovery.printLog("INFO","DOCKER ID             : "+ containerId);
						ContainerDiscovery.printLog("INFO","DOCKER CONTAINER_IP   : "+containerIp);
						ContainerDiscovery.printLog("INFO","DOCKER POD NAME       : "+podName);
						ContainerDiscovery.printLog("INFO","DOCKER POD NAMESPACE  : "+podNamespace);
						ContainerDiscovery.printLog("INFO","On Memory Docker ID   : "+ ContainerDiscovery.processDetails.getContainerId());
					}
				}
			} else {
				ContainerDiscovery.putDiscoveredDetail("IS_STANDALONE", "true");
			}
			// Both flags are set before the short sleep, so an interrupt there leaves succeeded
			// true.
			succeeded = true;
			done = true;

			Thread.sleep(5);
		} catch (InterruptedException ie) {
			done = true;
		} catch (Exception ex) {
			AppLogger.logger.warn("DOCKER Discovery Failure due to ", ex);
			done = true;
			succeeded = false;
		}
	}
	
	 /**
     * Gives every user full access to the BTM log folder (chmod -R 777), when the folder exists,
     * so that the log files can be cleaned.
     * 
     * 
     */
	private final void grantLogFileAccess() {
		
		try {
		    
		    // A null path makes the File constructor throw, which the catch below logs. A folder
		    // that does not exist is only logged at debug level.
		    String btmLogFilePath = AgentConfig.getBtmLogFilePath();
		    
		    AppLogger.logger.info("{} Granting permission for cleaning BTM log files to Acme Users/Groups {} ",LOG_PREFIX, btmLogFilePath);
			File file = new File(btmLogFilePath);
		    if(file.exists())
		    ContainerDiscovery.grantFilePermissions(btmLogFilePath);
			else
				AppLogger.logger.debug("{} {} Does not exist, Skipping file permission granting process.",LOG_PREFIX, btmLogFilePath);
			
		} catch (Exception ex) {
			AppLogger.logger.warn("{} Exception during Granting permission for cleaning BTM log files ",LOG_PREFIX, ex);
		}
	}
	
	
	
	
}
