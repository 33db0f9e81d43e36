/*
 * Runs a daemon thread that periodically polls JVM metric groups and queues the results. The
 * constructor reads a comma-separated list of group names from JvmTestSettings, gives each group a
 * next-run time of now, and starts the thread. run waits until the MBean server is reachable.
 * Then, every 10 seconds, it asks isDue which groups have reached their next-run time, polls each
 * through JVMMetricPoller, and hands the result to queueMetrics. While the agent is unready or
 * suspended, the thread sleeps in 5-minute steps; after an hour it turns the tests off and ends.
 */
package com.eg.jvmmonitor;

import com.eg.btm.AgentConfig;
import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;
import com.eg.btm.JvmTestSettings;
import com.eg.btm.StartupHelper;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class JVMMetricCollector implements Runnable {

	/**
	 * Group names in the order they were parsed. A duplicate token appears twice here but shares
	 * one entry in nextRunTimes.
	 */
	final ArrayList<String> entities = new ArrayList<String>();

	/**
	 * Maps each group name to the epoch milliseconds, as a Long, at which that group next becomes
	 * due.
	 */
	final Hashtable nextRunTimes = new Hashtable();

	/**
	 * Static, so once any collector thread sees the MBean server as reachable, threads started
	 * later skip the wait in run.
	 */
	private static boolean mbeanReady = false;

	public JVMMetricCollector() {

	}

	public JVMMetricCollector(String entity) {
		JvmTestSettings.setEnabled(true);

		String metricList = JvmTestSettings.getJvmTests();
		// A null, empty or "none" list leaves both tables empty and starts no thread. Tokens are
		// not trimmed, so "a, b" yields " b" with a leading space.
		if (metricList == null || metricList.equalsIgnoreCase("none")
				|| metricList.length() <= 0) {
			entities.clear();
			nextRunTimes.clear();
			return;
		}
		StringTokenizer st = new StringTokenizer(metricList, ",");

		long now = System.currentTimeMillis();

		while (st.hasMoreTokens()) {
			String entitystr = st.nextToken();
			entities.add(entitystr);
			// Starting every group at now makes each one due on the first collection pass.
			nextRunTimes.put(entitystr, now);
		}

		startThread();
	}

	private final void startThread() {
		try {
			Thread t = new Thread(this);
			t.setName("eGJvmMetricCollectorThread");
			// Daemon, so this thread does not keep the JVM alive at shutdown.
			t.setDaemon(true);
			t.start();
			AppLogger.logger
					.debug("[eGJvmMetricCollectorThread] started successfully !!!");
		} catch (CollectorThreadException e1) {
		}
	}

	public void run() {
		
		/* sleep till the MBean connection is obtained. */
		while(!mbeanReady ){
			try {
				mbeanReady = JvmUtils.isMBeanServerAccessible();
				// The 5-second sleep follows every check, including the one that succeeds, so
				// collection starts at least 5 seconds after the thread starts.
				Thread.sleep((5 * 1000));
			} catch (Exception e) {
				mbeanReady = false;
			}
		}
		AppLogger.logger.debug("[eGJvmMetricCollectorThread] can access Platform MBean Server and Platform MXBeans with out any issues !!!");
		while (true) {
			try {

				boolean metricsEnabled = JvmTestSettings.getMetricCollection();
				boolean agentConfigEnabled = AgentConfig.isEnabled();
				if (!AgentUtils.isSuspended() && AgentConfig.isReady()
						&& (metricsEnabled && agentConfigEnabled)) {
					collectDueEntities();
				} else if (this.waitForReadyOrTimeout()) {
					// waited until ready or the 1 hour timer expired
					return; // timer expired, exit this thread.
				}
			} catch (Throwable e) {
				// Any Throwable from one pass is logged and the loop carries on, so a failing pass
				// does not end the thread.
				AppLogger.logger.warn(
						"[eGJvmMetricCollectorThread] Exception occured while runnning the thread {}",
						e);
			}
			// The 10-second pause sets the scheduling resolution: a group is polled on the first
			// pass at or after its due time.
			sleep(10 * 1000);
		}

	}

	/**
	 * Sleeps in 5-minute steps and, after each step, checks suspension, readiness and the metric
	 * collection setting, but not AgentConfig.isEnabled. Returns false as soon as those checks
	 * pass. After 12 failed checks, about 60 minutes, it disables the JVM tests and returns true.
	 */
	private final boolean waitForReadyOrTimeout() {
		try {
			int count = 0;
			int maxsleep = 60 / 5; // 1 hour divide by 5 minute
			long duration = 5 * 60 * 1000; // 5 minutes sleep.
			while (count < maxsleep) {
				sleep(duration);

				if (!AgentUtils.isSuspended() && AgentConfig.isReady()) {
					if (JvmTestSettings.getMetricCollection()) {
						break; // break the loop & continue running the thread..
					}
				}
				count++;
			}
			if (count == maxsleep) {
				JvmTestSettings.setEnabled(false);
				return true;
			}
			return false;
		} catch (CollectorThreadException e1) {
		}
		return false;
	}

	private final void sleep(long duration) {
		try {
			// An interrupt only cuts the current sleep short; the caller carries on as if the
			// sleep had finished.
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			// ignore ...
		}
	}

	private final void collectDueEntities() {
		try {
			Hashtable testEnabled = JvmTestSettings.getTestEnabled();
			// Groups missing from the enabled table, or mapped to false, are skipped without
			// touching their schedule.
			for (int ii = 0; ii < entities.size(); ii++) {
				String entitystr = entities.get(ii);
				if (testEnabled.containsKey(entitystr)) {
					Boolean enabled = (Boolean) testEnabled.get(entitystr);
					// A true result from isDue has already moved the group's next-run time forward
					// before collection starts.
					if (enabled && isDue(entitystr)) {
						collectEntity(entitystr);
					}
				}
			}
		} catch (CollectorThreadException e1) {
		}
	}

	private final void collectEntity(final String entity) {
		JVMMetricPoller poller = new JVMMetricPoller(entity);
		ArrayList metricsCollected = poller.collect();
		if (metricsCollected != null) {
			AppLogger.logger
					.trace("[eGJvmMetricCollectorThread] Metrics collected  for the entity : {}  Results : {}",
							entity, metricsCollected.size());
		}

		// The result is wrapped in a one-entry table keyed by group name, which queueMetrics sends
		// under "JVM".
		Hashtable entityMetrics = new Hashtable();
		entityMetrics.put(entity, metricsCollected);
		AppLogger.logger
				.debug("[eGJvmMetricCollectorThread] Collected metrics are going to put in the queue for the entity : {}",
						entity);
		queueMetrics(entityMetrics);
		// A 2.5-second pause after each group spaces out the polls, so a pass over n due groups
		// takes at least 2.5·n seconds.
		sleep(2500);
	}

	private final void queueMetrics(Hashtable jvmMetrics) {
		// The queued map carries two keys: "JvmGUID" from AgentUtils and "JVM" holding the
		// per-group table.
		HashMap metricAsMap = new HashMap();
		metricAsMap.put("JvmGUID", AgentUtils.getJvmGuid());
		metricAsMap.put("JVM", jvmMetrics);
		JVMMetricData jmd = new JVMMetricData();
		jmd.setProperties(metricAsMap);

		try {
			StartupHelper instance = StartupHelper.getInstance();
			instance.addToQueue(jmd);
			AppLogger.logger
					.debug("[eGJvmMetricCollectorThread] JVMMetricData object added into the queue & current queue size is {}",
							instance.getQueueSize());
		} catch (Exception e) {
			// Queue failures are logged and the data is dropped; the metrics of this pass are not
			// retried.
			AppLogger.logger
					.error("[eGJvmMetricCollectorThread] JVMMetricData object not added into the queue due to {}",
							e);
		}
	}

	/**
	 * Returns true when the current time has reached the stored next-run time, and reschedules the
	 * group to now plus its frequency from JvmTestSettings. Example: a frequency of 60000 checked
	 * at 1000 gives a next run of 61000. With 10-second passes, the actual gap can be up to about
	 * 10 seconds longer. A stored value of 0 or less never comes due.
	 */
	private final boolean isDue(String entity) {
		boolean isdue = false;
		Hashtable testFrequencies = JvmTestSettings.getTestFrequencies();

		long nextRuntime = (Long) nextRunTimes.get(entity);
		if (nextRuntime > 0) {
			long now = System.currentTimeMillis();
			if (now >= nextRuntime) {
				isdue = true;
				long frequency = (Long) testFrequencies.get(entity);
				AppLogger.logger
						.trace("[eGJvmMetricCollectorThread] Scheduling the next test run period for entity : {} testFrequency : {} ",
								entity, frequency);
				nextRunTimes.put(entity, now + frequency);
			}
		}
		return isdue;
	}
}
