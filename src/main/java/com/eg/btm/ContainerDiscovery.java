/*
 * Finds out whether the JVM runs in a container and fills two shared tables of details about the
 * process, container and pod. A static initializer reads the process id and host name from the
 * runtime MXBean and seeds both tables with defaults, then sets the operating-system flags.
 * startDiscovery later runs bounded discovery threads, refreshes startup details and applies an
 * agent IP given as a system property. Container checks scan /proc/1/cgroup for marker strings
 * and, as a side effect, set the Docker and Kubernetes flags on the shared processDetails. Shell
 * helpers run commands through /bin/sh and collect their output lines.
 */
package com.eg.btm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ContainerDiscovery { 
	/**
	 * Markers searched for as plain substrings of each cgroup line; a line containing
	 * "kubepods.slice" also contains "kubepods", so it matches both of the last two markers.
	 */
	private static final String DOCKER_CGROUP_MARKER = "docker";
	private static final String CRIO_MARKER = "crio";
	private static final String KUBEPODS_SLICE_MARKER = "kubepods.slice";
	private static final String KUBEPODS_MARKER = "kubepods";
	private static final String CGROUP_FILE_PATH = "/proc/1/cgroup";
	private static final String HOSTNAME_FILE_PATH = "/etc/hostname";
	private static final String NAMESPACE_FILE_PATH = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
	
	/**
	 * Set once by the static initializer from the lower-cased os.name property; all stay false if
	 * reading it fails.
	 */
	static boolean isWindows = false;
	static boolean isSolaris = false;
	static boolean isLinux = false;
	static boolean isAix = false;
	static boolean isHpUx = false;
	
	/**
	 * Shared process facts: pid and host name from loadProcessDetails, plus the container flags
	 * that cgroupFileContains turns on.
	 */
	public static ProcessDetails processDetails = new ProcessDetails(); 
	/**
	 * Both tables start with the same default entries; startupDetails keeps them, while
	 * discoveredDetails is updated as discovery learns more.
	 */
	private static final Hashtable startupDetails = new Hashtable();
	private static final Hashtable discoveredDetails = new Hashtable();

	private static final String CONTAINER_DISCOVERY_TAG = "[CONTAINER DISCOVERY] ";
	
	static {
		// Runs before the OS flags are set, so nothing on this path may rely on isWindows or the
		// other flags.
		initDiscoveryDetails();
		
		String osName = System.getProperty("os.name").toLowerCase();
		try {
			isWindows = osName.startsWith("windows") && 
					osName.indexOf("windows") >= 0;
			
			isSolaris = osName.indexOf("sun") >= 0;
			isLinux = osName.indexOf("linux") >= 0;
			isAix = osName.indexOf("aix") >= 0;
			isHpUx = osName.indexOf("hp-ux") >= 0;
			
		} catch(Exception ex) {
			AppLogger.logger.warn("{} Exception due to {} " ,CONTAINER_DISCOVERY_TAG,ex);
		} 					
	}
	
	private ContainerDiscovery() {}
	
	/**
	 * Order matters: container IP probing first, then full container details, then the startup
	 * details are refreshed, then submission runs, and last the configured agent IP overrides any
	 * discovered one.
	 */
	static void startDiscovery() {
		
		if (AppLogger.logger.isInfoEnabled()) {
			AppLogger.logger.info("****************************************************************************************");
			AppLogger.logger.info("********************** Starting D I S C O V E R Y Process ******************************");
			AppLogger.logger.info("****************************************************************************************");
			AppLogger.logger.info("Acme Agent IP Address Discovery Enabled : {}", AgentConfig.isIpDiscoveryEnabled());
			AppLogger.logger.info("PID of this JAVA Process              : {}", processDetails.getPid());
			AppLogger.logger.info("PID + Hostname of this JAVA Process   : {} @ {}", processDetails.getPid(), processDetails.getHostName());
			AppLogger.logger.info("Acme BTM Log Folder Path                : {}", AgentConfig.getLogFolderPath());
			AppLogger.logger.info("*****************************************************************************************");
			AppLogger.logger.info("{} Name of the OS :{} , Windows :{}, Linux :{}, AIX :{}, HP-UX :{} , SOLARIS :{}",
					CONTAINER_DISCOVERY_TAG, System.getProperty("os.name"), ContainerDiscovery.isWindows, ContainerDiscovery.isLinux,ContainerDiscovery.isAix,ContainerDiscovery.isHpUx,ContainerDiscovery.isSolaris);
		}
		
		// Probe Discovery Details
		if (AgentConfig.isIpDiscoveryEnabled()) {
			// Waits about 5 polls of 50 ms, so at most roughly 250 ms, before interrupting the IP
			// discovery thread.
			runDiscoveryWithRetries(DiscoveryAction.DISCOVER_CONTAINER_HOST_IP, 5);    
		}
		// Allows about 10 polls, roughly 500 ms, before the full-detail thread is interrupted and
		// startup continues.
		runDiscoveryWithRetries(DiscoveryAction.DISCOVER_FULL_CONTAINER_DETAILS, 10);
		
		
		AppLogger.logger.info("{} Container startup discovery enabled {}", CONTAINER_DISCOVERY_TAG, AgentConfig.isStartupDiscoveryEnabled());
		
		
		// update startup discovery details
		StartupHelper.updateStartupDetails();

		// Submit Agent Startup Discovery Details
		if (AgentConfig.isStartupDiscoveryEnabled()) {
			runDiscoveryThread(DiscoveryAction.SUBMIT_DISCOVERD_CONTAINER_DETAILS);
		}

		// apply the agent IP given as system property to the config variables
		String ip = readAgentIpProperty();
		if (ip != null) {
			// Rereads the cgroup file to choose the key: inside Docker or kubepods the IP goes to
			// AGENT_CONTAINER_IP, otherwise to AGENT_IP.
			if (ContainerDiscovery.isRunningInDocker()) {
				AgentConfig.setConfigVariable("AGENT_CONTAINER_IP", ip);
			} else {
				AgentConfig.setConfigVariable("AGENT_IP", ip);
			}
			// Clearing the stored address before setting the IP means the configured IP, not an
			// old address, is used from now on.
			AgentConfig.setAgentAddress(null);
			AgentConfig.setAgentIp(ip);
			AgentConfig.setAgentIpConfigured(true);
		}

	}
	
	/**
	 * Returns the eg.agent.ip property only if it passes isValidIpAddress; an absent or malformed
	 * value yields null and no config change.
	 */
	private static String readAgentIpProperty() {
		try {
			String val = System.getProperty("eg.agent.ip");
			if (val != null && ContainerDiscovery.isValidIpAddress(val)) {
				return val;
			}
		} catch (Exception e) {
			AppLogger.logger.warn("{} - Found Invalid details for {} , {}", CONTAINER_DISCOVERY_TAG, "eg.agent.ip", e);
		}
		return null;
	}
	/**
	 * Returns true at the first line containing matchString and stops reading; the same call also
	 * records the container type on processDetails, so a check both answers and sets flags. A
	 * missing file gives false, and it is logged only off Windows.
	 */
	private static boolean cgroupFileContains(final String filePath, final String matchString) {
		boolean result = false;
		BufferedReader bufferedReader = null;
		try {
			 bufferedReader = new BufferedReader(new FileReader(filePath));
			 String line =null; 
			 while((line = bufferedReader.readLine())!=null) {
				 int index = line.indexOf(matchString);
				 if (index > -1) {
					 result = true;
					 
					 if (matchString.equals(DOCKER_CGROUP_MARKER)) {
						 processDetails.setRunningOnDocker(true);
					 }else if (matchString.equals(KUBEPODS_SLICE_MARKER)) {
						 processDetails.setRunningOnKubernetes(true);
					 }else if (matchString.equals(CRIO_MARKER)) {
						 processDetails.setRunningOnKubernetes(true);
						 processDetails.setRunningOnDocker(true);
					 }else if (matchString.equals(KUBEPODS_MARKER)) {
						 processDetails.setRunningOnKubernetes(true);
						 processDetails.setRunningOnDocker(true);
					 }
					 break;
				 }
			 }
		}catch(java.io.FileNotFoundException fnfex) {
			if(!isWindows) {
				AppLogger.logger.info("{} Unable to locate : {}", CONTAINER_DISCOVERY_TAG, filePath);	
			}			
		} catch(Exception ex) {
			AppLogger.logger.warn("{} Unable to read : {}, {}", CONTAINER_DISCOVERY_TAG, filePath, ex.getMessage());	
		}  finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception ex) {
			}
		}
		return result;		
	}
	
	/**
	 * Returns every line followed by "\n", so a one-line file such as a hostname comes back with a
	 * trailing newline; a missing or unreadable file gives an empty string, never null.
	 */
	private static String readFileContents(final String filePath) {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			 bufferedReader = new BufferedReader(new FileReader(filePath));
			 String line =null;
			 while((line=bufferedReader.readLine())!=null) {
				 stringBuilder.append(line).append("\n");				 
			 }
		}catch(FileNotFoundException fnfex) {
			if(!isWindows) {
				AppLogger.logger.info("{} Unable to locate : {}", CONTAINER_DISCOVERY_TAG, filePath);
			}
		}catch(Exception ex) {
			AppLogger.logger.warn("{} Unable to read : {}, {}", CONTAINER_DISCOVERY_TAG, filePath, ex.getMessage());
		}finally {
			try {
				if(bufferedReader!=null) bufferedReader.close();
			}catch(Exception ex) {
				
			}				
		}
		return stringBuilder.toString();
	}
	
	/**
	 * A Docker match is tried first; if none, a kubepods match also counts. Each call rereads the
	 * file and may set flags again.
	 */
	static boolean isRunningInDocker() {
		boolean inDocker = cgroupFileContains(CGROUP_FILE_PATH, DOCKER_CGROUP_MARKER);
		if (!inDocker) {
			inDocker = cgroupFileContains(CGROUP_FILE_PATH, KUBEPODS_MARKER);
		}
		return inDocker;
	}
	
	/**
	 * Same two-step search as isRunningInDocker but with the CRI-O marker first, so any kubepods
	 * cgroup also reports true here.
	 */
	static boolean isRunningInCrio() {
		boolean runningInCrio = cgroupFileContains(CGROUP_FILE_PATH, CRIO_MARKER);
		if (!runningInCrio) {
			runningInCrio = cgroupFileContains(CGROUP_FILE_PATH, KUBEPODS_MARKER);
		}
		return runningInCrio;
		
	}
	
	/**
	 * The kubepods.slice match is tried before the shorter kubepods marker; either one sets the
	 * Kubernetes flag.
	 */
	static boolean isRunningInKubernetes() {
		boolean inKubernetes = cgroupFileContains(CGROUP_FILE_PATH, KUBEPODS_SLICE_MARKER);
		if (!inKubernetes) {
			inKubernetes = cgroupFileContains(CGROUP_FILE_PATH, KUBEPODS_MARKER);
		}
		return inKubernetes;
	}
	
	/**
	 * The text is returned untrimmed, including its newline; callers that compare it must strip
	 * it.
	 */
	static String readHostname() {
		try {
			return readFileContents(HOSTNAME_FILE_PATH);	
		} catch (DiscoveryException e) {
			return null;
		}
	}
	
	static String readNamespace() {
		try {
			return readFileContents(NAMESPACE_FILE_PATH);	
		} catch (DiscoveryException e) {
			return null;
		}
	}
	
	/**
	 * Tries up to three shell pipelines over /proc/self/cgroup and stops at the first non-empty
	 * first line. The result is an empty string when none matches.
	 */
	static String getContainerIdFromCgroup() {

		// Default Container ID
		String containerId = "";
		String containerIdCmd = "";
		
		// container ID - docker
		containerIdCmd = "cat /proc/self/cgroup | grep -o  -e \"docker-.*.scope\" | head -n 1 | sed \"s/docker-\\(.*\\).scope/\\\\1/\"";
		containerId = runCommandForContainerId(containerIdCmd, "DOCKER");
		
		// container ID - crio
		if (containerId.length() == 0 ) {
			containerIdCmd = "cat /proc/self/cgroup | grep -o  -e \"crio-.*.scope\" | head -n 1 | sed \"s/crio-\\(.*\\).scope/\\\\1/\"";
			containerId = runCommandForContainerId(containerIdCmd, "CRI-O");
		}
		
		// container ID - last path element of the cgroup entry
		if (containerId.length() == 0 ) {
			// Fallback: the text after the last "/" on the first cgroup line, so
			// "0::/kubepods/pod1/abc123" yields "abc123"; a line ending in "/" gives an empty
			// string.
			containerIdCmd = "cat /proc/self/cgroup  | awk -F\"/\" '{print $NF}' | head -1";
			containerId = runCommandForContainerId(containerIdCmd, "AWS-EKS");
		}
		
		// if still not found, only log the root cgroup entry
		if (containerId.length() == 0 ) {
			// Only logs the first cgroup line to help diagnosis; its output is not used, so the ID
			// stays empty.
			containerIdCmd = "cat /proc/self/cgroup | head -1";
			runCommandForContainerId(containerIdCmd, "CONTAINER");
		}
		
		return containerId;
	} 
	
	/**
	 * Empty output, an empty first line or an exception all give an empty string, which lets
	 * getContainerIdFromCgroup move on to its next pipeline.
	 */
	private static String runCommandForContainerId(String command, String tag) {
		String containerId = "";
		try {
			// stderr is left out: an error line (e.g. a missing cgroup file) is no container ID
			ArrayList containerIdCommandOutput = ContainerDiscovery.runShellCommand("(" + command + ") 2>/dev/null");
			// Logged twice, once to the agent log and once to standard output through printLog.
			AppLogger.logger.info(tag+":- container ID by using {} & output : {}", command, containerIdCommandOutput);
			ContainerDiscovery.printLog("INFO", tag+":- cmd : " + command + ", outPut :" +containerIdCommandOutput);
			// Only the first line is used.
			if (containerIdCommandOutput != null && containerIdCommandOutput.size() >0) {
				String outputString = containerIdCommandOutput.get(0).toString();
				if (outputString != null && outputString.length()>0) {
					containerId = outputString;
				}
			}
		} catch(Exception ex) {
			AppLogger.logger.error(tag+":- Unable to get output for : {}", command );	
		}
		
		return containerId;
	}
	
	/** Runs "hostname -i" and returns the first output line if it is a valid IP address, else an empty string.
	* @return ip : String */

	public static String getDockerContainerIp()  {
		String ip = "";
		String command = "hostname -i";
		ArrayList output = ContainerDiscovery.runShellCommand(command);
		AppLogger.logger.info("{} DOCKER Container IP by using [{}] , output is {}", CONTAINER_DISCOVERY_TAG, command, output);
		if (output != null && output.size() >0) {
			String outputString = output.get(0).toString();
			if (ContainerDiscovery.isValidIpAddress(outputString)) {
				ip = outputString;				 
			}			
		}
		return ip;
	}

	static String getDockerHostIp()  {
		String ip = "";
		String command = "/sbin/ip route | awk '/default/ { print $3 }'";
		ArrayList hostIp = ContainerDiscovery.runShellCommand(command);
		AppLogger.logger.info("DOCKER Host IP by using {} & output : {}", command, hostIp);
		if (hostIp != null && hostIp.size() >0) {
			String outputString = hostIp.get(0).toString();
			if (ContainerDiscovery.isValidIpAddress(outputString)) {
				ip = outputString;				 
			}			
		}
		return ip;
	}
	
	/**
	 * Runs the command through /bin/sh -c so that pipes and quoting work. stdout lines come first,
	 * then stderr lines, in one list. On a failure the list holds the lines read before it (none
	 * if the command cannot start); it is never null.
	 */
	private static ArrayList runShellCommand(String localCommand) {
		// The output list is created before the try, so any failure returns the lines gathered so
		// far rather than null.
		Process process = null;
		BufferedReader outputReader = null;
		BufferedReader errorReader = null;
		InputStream stdout = null;
		OutputStream outWriter = null;
		InputStream stderr = null;
		String token;
		ArrayList output = new ArrayList();
		try {
			final String[] nixfinalCommand = { "/bin/sh", "-c", localCommand };
			process = Runtime.getRuntime().exec(nixfinalCommand);
			stdout = process.getInputStream();
			stderr = process.getErrorStream();
			outWriter = process.getOutputStream();
			outputReader = new BufferedReader(new InputStreamReader(stdout));// Reading output from the command
			errorReader = new BufferedReader(new InputStreamReader(stderr));// Reading error from the command
			// stderr is read while stdout is, so a command that writes much to stderr does not block
			final BufferedReader errors = errorReader;
			CompletableFuture<List> errorLines = CompletableFuture.supplyAsync(() -> errors.lines().collect(Collectors.toList()));
			//Collecting the output from the stdout
			while ((token = outputReader.readLine()) != null) {
				output.add(token);
			}
			
			// Collecting the error from the stderr
			output.addAll(errorLines.get());
		} catch(Exception ex) {
			AppLogger.logger.warn(" Unable to execute cmd {} in Runtime.getRuntime().exec(), {} ", localCommand, ex);	
		} finally {
			try {
				// Closing all streams and buffers
				if(process!=null) {											
					try {
						stdout.close();
					} catch(Exception ex) {
						// ignored
					}
					
					try {
						outWriter.close();
					} catch(Exception ex) {
						// ignored
					}
					
					try {
						stderr.close();
					}catch(Exception ex) {
						// ignored
					}
					// Streams are closed before destroy so the child process holds no open pipes;
					// each close is guarded on its own so one failure does not skip the others.
					process.destroy();
				}

				if(outputReader!=null) outputReader.close();
				if(errorReader!=null) errorReader.close(); 
			} catch(Exception ex) {
				AppLogger.logger.warn("Exception occured while closing streams & buffers {} - {}", localCommand, ex);
			}			
		}

		return output;
	}
		
	private static boolean isValidIpAddress(String str) {
		boolean valid = false;
		try {
			if( str==null ) return false;
			Pattern ipPattern = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
					+ "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
			
			Matcher matcher = ipPattern.matcher(str);
			valid = matcher.matches();
		} catch (DiscoveryException e) {
			return valid;
		}
		return valid;
	}
	
	/**
	 * Only constructs the discovery thread and returns at once, without waiting for it to finish.
	 */
	static void runDiscoveryThread(DiscoveryAction action) {
		try {
			new ContainerDiscoveryThread(action);
		} catch (DiscoveryException e) {
			return;
		}
	}
	
	/**
	 * Polls every 50 ms and counts each poll that finds the thread unfinished; when the count
	 * reaches retryCount the thread is interrupted. With retryCount 5 the fifth unfinished poll,
	 * after about 250 ms, triggers the interrupt.
	 */
	static void runDiscoveryWithRetries(DiscoveryAction action, final int retryCount) {
		
		try {
			ContainerDiscoveryThread cdThread = new ContainerDiscoveryThread(action);
			long sleepTime = 50L;
			int count = 0;
			while (true) {
				sleepQuietly(sleepTime);
	
				// Check if thread is completed
				if (cdThread.isDone()) {
					break;
				}
	
				// if not complete, increment & continue
				count++;
	
				if (count >= retryCount) {
					cdThread.interrupt();
					break;
				}
			}// Finished while loop
		}catch (Exception ex) {
			AppLogger.logger.warn("{} - Unable to get details for  {} due to {}", CONTAINER_DISCOVERY_TAG,action.toString(),ex );
		}
	}

	/**
	 * Interruption is swallowed here, so a pending interrupt does not end the polling loop early.
	 */
	private static void sleepQuietly(long sleepTime) {
		try {
			Thread.sleep(sleepTime);

		} catch (Exception e) {
			// ignored
		}		
	}
	/**
	 * Returns the host name taken from the runtime MXBean name, not the one read from
	 * /etc/hostname.
	 */
	public static String getContainerHostName() {
		try {
			return processDetails.getHostName();
		} catch (DiscoveryException e) {
			return null;
		}	
	}
	/**
	 * Reads the flag already stored on processDetails; unlike isRunningInDocker it does not reread
	 * the cgroup file, so it stays false until a cgroup check has run.
	 */
	public static boolean isRunningOnDocker() {
		try {
			return processDetails.isRunningOnDocker();
		} catch (DiscoveryException e) {
			return false;
		}	
	}
	
	/**
	 * Seeds both tables with the same defaults. Host-name-based entries use processDetails, so
	 * loadProcessDetails must run first.
	 */
	private static void initDiscoveryDetails() {
		
		try {
			loadProcessDetails();
			
			Hashtable initialDetails = new Hashtable();
			
			initialDetails.put("IS_STANDALONE", "false");
			initialDetails.put("IS_CONTAINER", "false");
			initialDetails.put("IS_KUBERNETES", "false");
			initialDetails.put("IS_OTHER_TYPES", "false");

			initialDetails.put("CONTAINER_NAME", "NONE");
			initialDetails.put("CONTAINER_ID", "NONE");

			initialDetails.put("CONTAINER_SERVER_NAME", "Java_virtual_machine");
			// This second put replaces the one before it, so the default server name is "Java
			// Application".
			initialDetails.put("CONTAINER_SERVER_NAME", "Java Application");

			initialDetails.put("CONTAINER_IP", processDetails.getHostName());
			initialDetails.put("CONTAINER_PORT", "0000");
			initialDetails.put("CONTAINER_SCHEME", "http");
			initialDetails.put("CONTAINER_VERSION", "NONE");
			initialDetails.put("CONTAINER_HOST_NAME", "NONE");
			
			initialDetails.put("CONTAINER_REQUESTED_IP", processDetails.getHostName());
			initialDetails.put("CONTAINER_REQUESTED_PORT", "0000");

			initialDetails.put("POD_NAME", "NONE");
			initialDetails.put("POD_NAME_SPACE", "NONE");
			initialDetails.put("POD_IP", processDetails.getHostName());
			
			initialDetails.put("CONTAINER_PID", processDetails.getPid());

			// Each table gets its own copy of the entries, so later updates to discoveredDetails
			// leave startupDetails unchanged.
			ContainerDiscovery.discoveredDetails.putAll(initialDetails);
			ContainerDiscovery.startupDetails.putAll(initialDetails);
			
		} catch (DiscoveryException e) {
			return;
		}
	}
	
	/**
	 * Returns the live shared table rather than a copy, so a caller's changes are seen by every
	 * other user.
	 */
	public static Hashtable getStartupDetails() {
		return ContainerDiscovery.startupDetails;
	}
	
	public static Hashtable getDiscoveredDetails() {
		return ContainerDiscovery.discoveredDetails;
	}
	
	/**
	 * Null keys or values are skipped because Hashtable rejects null and would throw.
	 */
	static void putDiscoveredDetail(final String key, final String value) {
		if (key != null && value != null) {
			ContainerDiscovery.discoveredDetails.put(key, value);
		}
	}
	
	/**
	 * Missing keys give an empty string instead of null, so callers can use the result directly.
	 */
	public static String getDiscoveredDetail(final String key) {
		String val = (String) ContainerDiscovery.discoveredDetails.get(key);
		return (val != null) ? val : "";
	}
	
	/**
	 * Logs at warn level so these lines appear even when info logging is turned off.
	 */
	static void logJvmInfo() {
		if (AppLogger.logger.isWarnEnabled()) {
			String prefix = "INFO :";
			AppLogger.logger.warn("{} {} PID of this JAVA Process       : {}", prefix,CONTAINER_DISCOVERY_TAG, processDetails.getPid());
			AppLogger.logger.warn("{} {} Current JVM GUID               : {}", prefix,CONTAINER_DISCOVERY_TAG, AgentUtils.getJvmGuid());
			AppLogger.logger.warn("{} {} Current Node ID                : {}", prefix,CONTAINER_DISCOVERY_TAG, AgentConfig.getNodeId());
			AppLogger.logger.warn("{} {} On-Memory config write enabled : {}", prefix,CONTAINER_DISCOVERY_TAG, AgentConfig.isInMemoryConfigWriteEnabled());
			AppLogger.logger.warn("{} {} Is JVM running on DOCKER       : {}", prefix,CONTAINER_DISCOVERY_TAG, processDetails.isRunningOnDocker());
			AppLogger.logger.warn("{} {} Acme BTM Log Folder Path         : {}", prefix,CONTAINER_DISCOVERY_TAG, AgentUtils.homePath
					+ AgentConfig.getLogFolderPath());
			AppLogger.logger.warn("{} {} Application Name | Service Name assigned as : {} ", prefix,CONTAINER_DISCOVERY_TAG, AgentConfig.getApplicationName());
			AppLogger.logger.warn("{} {} Tier Name | Group Name assigned as         : {} ", prefix,CONTAINER_DISCOVERY_TAG, AgentConfig.getTierName());
			AppLogger.logger.warn("{} {} Log Clean-Up code         : {} ", prefix,CONTAINER_DISCOVERY_TAG, LogCleaner.getCleanUpCode());
		}
	}
	
	/**
	 * Writes to standard output with the current date; a null or empty level becomes INFO, and
	 * null data prints nothing.
	 */
	static void printLog(String level, String data) {
		if(level==null||level.length()==0) level = "INFO";
		if(data!=null) {
			System.out.println(new Date() + " " + level + "  [Acme BTM] - " + data);	
		}		
	}
	
	/**
	 * The MXBean name is commonly "pid@host": "12345@node1" gives pid "12345" and host "node1".
	 * Without an "@" after the first character, the whole name is taken as the pid and the host
	 * comes from InetAddress. Any failure only logs, leaving the fields unset.
	 */
	private static void loadProcessDetails() {
		try {
		String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
		if (runtimeName != null && runtimeName.length() > 0) {
			int atIndex = runtimeName.indexOf("@");
			if ( atIndex > 0) {
				String hostName = runtimeName.substring(atIndex + 1);
				String pid = runtimeName.substring(0, atIndex);
				ContainerDiscovery.processDetails.setHostName(hostName);
				ContainerDiscovery.processDetails.setPid(pid);
			} else {
				ContainerDiscovery.processDetails.setHostName(InetAddress.getLocalHost().getHostName());
				ContainerDiscovery.processDetails.setPid(runtimeName);
			}
		}
		} catch (Exception e) {
			AppLogger.logger.warn("Exception while getting processDetails ", e);
		}
		
	}
	
	/**
	 * Recursively gives read, write and execute to everyone; the path is quoted so spaces or shell
	 * characters in it are not read by the shell.
	 */
	static void grantFilePermissions(String filePath) {
		try {
			String command = "chmod -R 777 " + quoteForShell(filePath);
			ArrayList output = ContainerDiscovery.runShellCommand(command);
			AppLogger.logger.info("Granting full file permission to [{}], cmd : {} & output : {}", filePath, command, output);
			
		} catch (Exception e) {
			AppLogger.logger.warn("Unable to change file permission : {}", filePath, e);
		}
	}
	
	// Wraps the value in single quotes so the shell treats it as one literal argument
	private static String quoteForShell(String value) {
		// A single quote ends the quoted part, adds an escaped quote and reopens it: O'Brien
		// becomes 'O'\''Brien'. A null value becomes the text 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	
	/**
	 * Runs only after class-name discovery reports completion, then copies non-empty port, JMX
	 * port, server name and version into the discovered details.
	 */
	public static void updateClassNameDiscoveryDetails() {
		try {
			// Get Discovered details
			Hashtable discoveredDetails = getDiscoveredDetails();

			boolean discoverPort = false;
			if (com.eg.jtm.discovery.ServerInfo.isClassNameDiscoveryCompleted()) {
				// Update Class Name Discovery Details
				Hashtable classNameDiscoveryDetails = new Hashtable();
				
				String port = com.eg.jtm.discovery.ServerInfo.getServerPort();
				if (port != null && port.length() > 0) {
					classNameDiscoveryDetails.put("CONTAINER_PORT", port);
					discoverPort = true;
				}
				
				String jmxPort = com.eg.jtm.discovery.ServerInfo.getJmxPort();
				// The JMX port needs at least two characters, while the server port above needs
				// only one.
				if (jmxPort != null && jmxPort.length() > 1) {
					classNameDiscoveryDetails.put("CONTAINER_JMX_PORT", jmxPort);
				}

				String serverName = com.eg.jtm.discovery.ServerInfo.getServerName();
				String serverVersionName = com.eg.jtm.discovery.ServerInfo
						.getServerNameVersion();

				if (serverName != null && serverName.length() > 0) {
					classNameDiscoveryDetails.put("CONTAINER_SERVER_NAME",
							serverName);
				}

				if (serverVersionName != null && serverVersionName.length() > 0) {
					classNameDiscoveryDetails.put(
							"CONTAINER_SERVER_VERSION_NAME", serverVersionName);
				}
				
				boolean runningOnDocker = ContainerDiscovery.processDetails.isRunningOnDocker();
				// DISCOVERED is added once, and only when startup discovery is on and the JVM is
				// either flagged as on Docker or a server port was found.
				if (discoveredDetails != null && !discoveredDetails.containsKey("DISCOVERED")) {
					if (AgentConfig.isStartupDiscoveryEnabled() && runningOnDocker) {
						classNameDiscoveryDetails.put("DISCOVERED", "DISCOVERED");
					} else if (AgentConfig.isStartupDiscoveryEnabled() && discoverPort) {
						classNameDiscoveryDetails.put("DISCOVERED", "DISCOVERED");	
					}
				}
				
				// Update the startup discovery details
				getDiscoveredDetails().putAll(classNameDiscoveryDetails);

				AppLogger.logger
						.debug("Startup Discovery Details updated with 'ClassName Discovery Details', updated details - {}",
								getDiscoveredDetails());
			}
		} catch (Exception e) {
			AppLogger.logger
					.warn("Unable to store class name discovered data to startup discovery details : ",
							e);
		}
	} 
}
