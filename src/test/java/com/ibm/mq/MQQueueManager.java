package com.ibm.mq;

/**
 * Test stand-in for IBM MQ's queue manager: its name.
 */
public class MQQueueManager {

	/**
	 * Holds just the name. Constructing it opens no connection.
	 */
	private final String name;

	public MQQueueManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
