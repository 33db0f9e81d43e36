package com.ibm.mq;

/**
 * Test stand-in for IBM MQ's distribution list: put.
 */
public class MQDistributionList extends MQDestination {

	public MQDistributionList(MQQueueManager manager) {
		// A distribution list has no name here, so getName gives null.
		super(manager, null);
	}

	public void put(Object message) {
		messages.add(message);
	}
}
