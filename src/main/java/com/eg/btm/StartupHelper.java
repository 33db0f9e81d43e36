package com.eg.btm;

import com.eg.agent.ClassTransformer;
import com.eg.ch.qos.logback.classic.Level;
import com.eg.jtm.discovery.ServerInfo;
import com.eg.jtm.learning.LearningConfig;
import com.eg.jvmmonitor.JVMMetricCollector;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The agent's start (premain, attached with -javaagent:<jar>=<home>) and its outgoing queue, which
 * holds what the JVM metric collector and the start-up discovery hand to the collector exchange.
 */
public class StartupHelper {

	private static final StartupHelper INSTANCE = new StartupHelper();

	/**
	 * Made on first use by queue(), so its capacity is read from OUTGOING_QUEUE_SIZE only then,
	 * with 100 as the default.
	 */
	private ArrayBlockingQueue queue;

	public static StartupHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads the settings of the home folder given as argument and sets every part of the agent going;
	 * a failure is logged and the host program runs on.
	 */
	public static void premain(String args, Instrumentation inst) {
		// The agent jar joins the boot class path, so that the JDK classes the transformer rewrites
		// reach RootTracer; the boot loader's copy of this class then starts the agent, so that every
		// agent class is loaded once, from there.
		if (StartupHelper.class.getClassLoader() != null) {
			try {
				// The jar is the one this class was loaded from, found through its code source.
				inst.appendToBootstrapClassLoaderSearch(new java.util.jar.JarFile(new java.io.File(StartupHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
				// A null loader names the boot loader. Its copy of this class sees a null class
				// loader and skips this block, so the call does not recurse.
				Class.forName(StartupHelper.class.getName(), true, null).getMethod("premain", String.class, Instrumentation.class).invoke(null, args, inst);
				// This copy starts nothing itself; the boot copy has done it all.
				return;
			} catch (Throwable t) {
				// On failure the agent still starts below, from this class loader.
				System.err.println("BTM agent not on the boot class path, JDK classes are not traced : " + t);
			}
		}
		try {
			// logback's default console appender goes first, so the agent writes nothing to the host
			// program's console.
			LogConfigurator.resetLogging();
			// Settings come before startLogging, which reads its levels and sizes from them.
			AgentUtils.loadSettings(args);
			// Logging starts before the remaining steps so that their failures reach the BTM log.
			startLogging();
			new LoggerRegistrationThread().start();
			JvmTestSettings.loadSettings();
			LearningConfig.getInstance();
			ClassTransformer.install(inst);
			DependencyRegistry.getInstance();
			LogCleaner.cleanLogFiles();
			ClientListener.startListener();
			ContainerDiscovery.startDiscovery();
			ContainerDiscovery.logJvmInfo();
			ServerInfo.startDetection(AgentUtils.getLauncher());
			new JVMMetricCollector("JVM");
			// Set only after every step above has returned; a throw on the way leaves it unset.
			AgentConfig.ready = true;
			AppLogger.logger.info("BTM agent started for {}", AgentUtils.getLauncher());
			AppLogger.debugLogger.info("BTM agent started, JVM GUID {}", AgentUtils.getJvmGuid());
		} catch (Throwable t) {
			// The failure may come before startLogging, so the logger itself may not work;
			// standard error is the fallback.
			try {
				AppLogger.logger.error("BTM agent start failed, the program runs on without it", t);
			} catch (Throwable e) {
				System.err.println("BTM agent start failed : " + t);
			}
		}
	}

	/**
	 * Starts the BTMLog and BTMDebug appenders under <home>/<log folder> with the Logging settings.
	 */
	static void startLogging() {
		// Level.toLevel gives the default for a null or unknown name, so LOG_LEVEL=bogus yields
		// INFO.
		LogConfigurator.setLogLevel(Level.toLevel(AgentUtils.getProperty("LOG_LEVEL"), Level.INFO));
		LogConfigurator.setDebugLevel(Level.toLevel(AgentUtils.getProperty("DEBUG_LEVEL"), Level.INFO));
		LogConfigurator.setLogMaxFileSize(AgentUtils.getIntProperty("LOG_MAX_FILE_SIZE", 10));
		LogConfigurator.setDebugMaxFileSize(AgentUtils.getIntProperty("DEBUG_MAX_FILE_SIZE", 10));
		LogConfigurator.setLogMaxHistory(AgentUtils.getIntProperty("LOG_MAX_HISTORY", 5));
		LogConfigurator.setDebugMaxHistory(AgentUtils.getIntProperty("DEBUG_MAX_HISTORY", 5));
		LogConfigurator.setQueueSize(AgentUtils.getIntProperty("LOG_QUEUE_SIZE", 256));
		LogConfigurator.setDiscardingThreshold(AgentUtils.getIntProperty("LOG_DISCARDING_THRESHOLD", 0));
		LogConfigurator.setLogFileName(AgentUtils.getStringProperty("LOG_FILE_NAME", "BTMLog.log"));
		// Both appenders take the same folder.
		LogConfigurator.reconfigureLog(AgentConfig.getBtmLogFilePath());
		LogConfigurator.reconfigureDebug(AgentConfig.getBtmLogFilePath());
		AppLogger.logger.info("BTM agent home {} , settings {} (found : {})", AgentUtils.homePath, AgentUtils.getConfigFile(),
				AgentUtils.getConfigFile().isFile());
		AppLogger.logger.info("Logging : level {} , debug level {} , file size {} MB , {} rolled files , queue {}",
				LogConfigurator.getLogLevel(), LogConfigurator.getDebugLevel(), LogConfigurator.getLogMaxFileSize(),
				LogConfigurator.getLogMaxHistory(), LogConfigurator.getQueueSize());
	}

	/**
	 * Synchronized so that two threads calling at once cannot each create a queue.
	 */
	private synchronized ArrayBlockingQueue queue() {
		if (queue == null) {
			queue = new ArrayBlockingQueue(AgentUtils.getIntProperty("OUTGOING_QUEUE_SIZE", 100));
		}
		return queue;
	}

	/**
	 * Queues an item for the collector exchange; a full queue refuses it (IllegalStateException).
	 */
	public void addToQueue(Object item) {
		queue().add(item);
	}

	public int getQueueSize() {
		return queue().size();
	}

	/**
	 * Queues the start-up discovery details for the collector exchange.
	 */
	void submitDetails(HashMap details) {
		addToQueue(details);
	}

	/**
	 * Copies the agent's own start-up facts into ContainerDiscovery's startup details, which the
	 * start-up discovery submits.
	 */
	static void updateStartupDetails() {
		ContainerDiscovery.putDiscoveredDetail("NODE_ID", AgentConfig.getNodeId());
		ContainerDiscovery.putDiscoveredDetail("APPLICATION_NAME", AgentConfig.getApplicationName());
		ContainerDiscovery.putDiscoveredDetail("TIER_NAME", AgentConfig.getTierName());
		ContainerDiscovery.putDiscoveredDetail("JVM_GUID", AgentUtils.getJvmGuid());
		ContainerDiscovery.putDiscoveredDetail("PID", ContainerDiscovery.processDetails.getPid());
		ContainerDiscovery.putDiscoveredDetail("HOST_NAME", ContainerDiscovery.processDetails.getHostName());
	}

	/**
	 * Hands out everything queued so far and empties the queue.
	 */
	ArrayList takeQueued() {
		ArrayList items = new ArrayList();
		// Takes only what is queued at this moment; items added during the drain wait for the next
		// call.
		queue().drainTo(items);
		return items;
	}
}
