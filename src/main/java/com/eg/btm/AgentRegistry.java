package com.eg.btm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;

/**
 * What the agent hands the collector agent: the finished transaction records each test
 * (BusinessTransTest, KBusinessTransTest) has not pulled yet, marked by that test's thresholds, and
 * what StartupHelper queued.
 */
public class AgentRegistry {

	/**
	 * Record key of the response time (ms) the marks are taken from, and the key of the mark.
	 */
	static final String RESPONSE_TIME = "RESPONSE_TIME";
	static final String MARK = "MARK";

	/**
	 * Only these names are entities: the static block gives each its lists, and any other name
	 * makes takeTransactions and getThreshold throw a NullPointerException.
	 */
	private static final String[] ENTITIES = { "BusinessTransTest", "KBusinessTransTest" };

	/**
	 * Per test: finished records not pulled yet, and the thresholds ("SLOW", "STALLED" in ms) the
	 * collector agent sent last.
	 */
	private static final Hashtable<String, ArrayList<Hashtable>> pending = new Hashtable<String, ArrayList<Hashtable>>();
	private static final Hashtable<String, Hashtable> thresholds = new Hashtable<String, Hashtable>();

	/**
	 * The DESIGNATED_AGENT setting the registered designated agent was taken from.
	 */
	private static String designatedAgentUsed;

	static {
		for (String entity : ENTITIES) {
			pending.put(entity, new ArrayList<Hashtable>());
			thresholds.put(entity, new Hashtable());
		}
	}

	/**
	 * Writes the reply of one pull: INIT_CONFIG_REQUIRED, the entity's TRANSACTIONS since its last
	 * pull and everything QUEUED since any last pull.
	 */
	static void exchangeTestData(ObjectOutputStream oos, ObjectInputStream ois, boolean initial, String entity) throws IOException {
		ArrayList transactions = takeTransactions(entity);
		ArrayList queued = StartupHelper.getInstance().takeQueued();
		Hashtable reply = new Hashtable();
		reply.put("INIT_CONFIG_REQUIRED", initial);
		reply.put("TRANSACTIONS", transactions);
		reply.put("QUEUED", queued);
		oos.writeObject(reply);
		oos.flush();
		AppLogger.debugLogger.info("Sent {} transactions and {} queued items to the collector agent for {}", transactions.size(), queued.size(), entity);
	}

	/**
	 * Hands out the entity's pending records, each marked SLOW, STALLED or NORMAL by its thresholds.
	 */
	static ArrayList<Hashtable> takeTransactions(String entity) {
		ArrayList<Hashtable> list = pending.get(entity);
		ArrayList<Hashtable> taken;
		synchronized (list) {
			// Copy and clear under the list's lock, so a record registered meanwhile goes into
			// this pull or the next, never both.
			taken = new ArrayList<Hashtable>(list);
			list.clear();
		}
		long slow = getThreshold(entity, "SLOW");
		long stalled = getThreshold(entity, "STALLED");
		for (Hashtable record : taken) {
			Object time = record.get(RESPONSE_TIME);
			// A missing or non-numeric time counts as 0 and is marked NORMAL.
			long responseTime = time instanceof Number ? ((Number) time).longValue() : 0L;
			// Strictly greater, STALLED tested first: with 4000 and 60000, 4000 ms is NORMAL, 4001
			// SLOW, 60001 STALLED.
			record.put(MARK, responseTime > stalled ? "STALLED" : responseTime > slow ? "SLOW" : "NORMAL");
		}
		return taken;
	}

	/**
	 * The threshold the collector agent sent for the entity, else the DEFAULT_<name>_THRESHOLD
	 * setting.
	 */
	private static long getThreshold(String entity, String name) {
		Object value = thresholds.get(entity).get(name);
		try {
			if (value != null) {
				// Decimals are accepted and cut toward zero: "4500.9" gives 4500.
				return (long) Double.parseDouble(value.toString().trim());
			}
		} catch (NumberFormatException e) {
			AppLogger.debugLogger.warn("Malformed {} threshold {} from the collector agent for {}", name, value, entity);
		}
		// Without a setting: 4000 ms for SLOW, 60000 ms for any other name.
		return AgentUtils.getLongProperty("DEFAULT_" + name + "_THRESHOLD", name.equals("SLOW") ? 4000L : 60000L);
	}

	static void setThresholds(String entity, Hashtable values) {
		// Replaces the entity's whole table; Hashtable rejects a null table with a
		// NullPointerException.
		thresholds.put(entity, values);
	}

	/**
	 * The DESIGNATED_AGENT setting (host name or address) resolved; null when it does not resolve.
	 */
	static InetAddress getDesignatedAgent() {
		String agent = AgentUtils.getProperty("DESIGNATED_AGENT");
		try {
			// An unset or empty setting resolves to the loopback address here, not to null.
			return InetAddress.getByName(agent);
		} catch (IOException e) {
			AppLogger.debugLogger.warn("Unable to resolve the designated agent {} : {}", agent, e.toString());
			return null;
		}
	}

	/**
	 * The BusinessTransTest SLOW threshold in ms.
	 */
	public static long getSlowThreshold() {
		return getThreshold("BusinessTransTest", "SLOW");
	}

	static boolean isDesignatedAgentUpdated() {
		// At start nothing is recorded, so this is true only when DESIGNATED_AGENT is set.
		return !Objects.equals(designatedAgentUsed, AgentUtils.getProperty("DESIGNATED_AGENT"));
	}

	static void resetDesignatedAgentUpdated() {
		designatedAgentUsed = AgentUtils.getProperty("DESIGNATED_AGENT");
	}

	/**
	 * Takes one finished transaction record from the tracer: each test keeps its own copy until it
	 * pulls it; past MAX_PENDING_TRANSACTIONS per test a record is dropped.
	 */
	public static void registerTransaction(Hashtable record) {
		AppLogger.debugLogger.debug("Finished transaction handed to AgentRegistry : {}", record);
		// Read on each call, so a changed limit applies from the next record.
		int max = AgentUtils.getIntProperty("MAX_PENDING_TRANSACTIONS", 1000);
		for (String entity : ENTITIES) {
			ArrayList<Hashtable> list = pending.get(entity);
			synchronized (list) {
				if (list.size() < max) {
					// Each test gets its own shallow clone, so the MARK one test's pull puts does
					// not show in the other's record.
					list.add((Hashtable) record.clone());
				} else {
					AppLogger.debugLogger.debug("{} transactions wait for {} already, a finished transaction is dropped", max, entity);
				}
			}
		}
	}
}
