package com.ibm.mq;

/**
 * Test stand-in for IBM MQ's queue: put and get.
 */
public class MQQueue extends MQDestination {

	public MQQueue(MQQueueManager manager, String name) {
		super(manager, name);
	}

	public void put(Object message) {
		messages.add(message);
	}

	public Object get() {
		// An empty queue gives null, and nothing waits for a message.
		return messages.poll();
	}
}
