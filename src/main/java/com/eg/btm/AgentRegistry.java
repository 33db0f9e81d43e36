package com.eg.btm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * What the agent hands the collector agent (declaration; filled in by the collector exchange work).
 */
public class AgentRegistry {

	static void exchangeTestData(ObjectOutputStream oos, ObjectInputStream ois, boolean initial, String entity) throws IOException { }
	static InetAddress getDesignatedAgent() { return null; }
	public static long getSlowThreshold() { return 0L; }
	static boolean isDesignatedAgentUpdated() { return false; }
	static void resetDesignatedAgentUpdated() { }

	/**
	 * Takes one finished transaction record from the tracer.
	 */
	public static void registerTransaction(Hashtable record) {
		AppLogger.AppLogger.debug("Finished transaction handed to AgentRegistry : {}", record);
	}
}
