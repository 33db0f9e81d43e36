package com.ibm.mq;

/**
 * Test stand-in for IBM MQ's topic (the agent looks the class up).
 */
public class MQTopic extends MQDestination {

	/**
	 * It has no put or get, unlike queue and distribution list.
	 */
	public MQTopic(MQQueueManager manager, String name) {
		super(manager, name);
	}
}
