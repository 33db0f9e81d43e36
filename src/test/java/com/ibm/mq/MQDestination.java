package com.ibm.mq;

import java.util.LinkedList;

/**
 * Test stand-in for IBM MQ's destination (the vendor library cannot be had): the name and queue
 * manager the agent reads by reflection, and the messages put on it.
 */
public class MQDestination {

	/**
	 * Package-private, so the put and get of the subclasses share one list. get takes from its
	 * head.
	 */
	final LinkedList<Object> messages = new LinkedList<>();
	private final MQQueueManager manager;
	private final String name;

	public MQDestination(MQQueueManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public MQQueueManager getConnectionReference() {
		return manager;
	}
}
