package com.eg.btm;

/**
 * Per-thread gate of the SQL blocks: SQL is recorded while it is armed and not done.
 */
public class SqlBlock {

	/**
	 * Starts false and only setDone changes it, so a finished thread's gate stays closed.
	 */
	private boolean done = false;
	private boolean tracked = false;

	public boolean isDone() {
		return done;
	}

	/**
	 * Closes the gate when the thread's transaction finishes.
	 */
	void setDone() {
		done = true;
	}

	public void setTracked(boolean tracked) {
		this.tracked = tracked;
	}
}
