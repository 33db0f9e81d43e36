package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * IBM MQ distribution list adapter: put and get → ibmMQDistributionMethodBegin(this), a JMS block
 * whose queue is manager/*, closed by methodEnd.
 */
public class MqDistributionListAdapter extends MqDestinationAdapter {

	public MqDistributionListAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		// The same put/get filter; only the begin interceptor differs.
		super(access, mv, name, desc, className, "ibmMQDistributionMethodBegin");
	}
}
