package com.eg.btm;

/**
 * Per-thread gate of the POJO blocks, armed when an entry transaction starts.
 */
public class ServerType {

	/**
	 * Starts false and only setDone changes it, so a closed gate never reopens.
	 */
	private boolean done = false;

	public boolean isDone() {
		return done;
	}

	/**
	 * Closes the gate when the thread's transaction finishes.
	 */
	void setDone() {
		done = true;
	}
}
