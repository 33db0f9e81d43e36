package com.eg.btm;

/**
 * Pid, host and container facts of this JVM, filled in by ContainerDiscovery.
 */
public class ProcessDetails {

	private String pid;
	private String hostName;
	private String containerId;
	private boolean runningOnDocker = false;
	private boolean runningOnKubernetes = false;

	String getPid() {
		return pid;
	}

	void setPid(String pid) {
		this.pid = pid;
	}

	String getHostName() {
		return hostName;
	}

	void setHostName(String hostName) {
		this.hostName = hostName;
	}

	String getContainerId() {
		return containerId;
	}

	void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	boolean isRunningOnDocker() {
		return runningOnDocker;
	}

	/**
	 * Reads the same flag as isRunningOnDocker.
	 */
	boolean isDockerContainer() {
		return runningOnDocker;
	}

	void setRunningOnDocker(boolean runningOnDocker) {
		this.runningOnDocker = runningOnDocker;
	}

	boolean isKubernetesPod() {
		return runningOnKubernetes;
	}

	void setRunningOnKubernetes(boolean runningOnKubernetes) {
		this.runningOnKubernetes = runningOnKubernetes;
	}
}
