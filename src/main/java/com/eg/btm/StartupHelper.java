package com.eg.btm;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The agent's start and its outgoing queue (declaration; filled in by the start-up work).
 */
public class StartupHelper {

	private static final StartupHelper INSTANCE = new StartupHelper();

	public static StartupHelper getInstance() { return INSTANCE; }
	public void addToQueue(Object item) { }
	public int getQueueSize() { return 0; }
	void submitDetails(HashMap details) { }
	static void updateStartupDetails() { }
	ArrayList takeQueued() { return new ArrayList(); }
}
