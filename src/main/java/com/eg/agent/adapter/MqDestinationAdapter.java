package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * IBM MQ queue / topic adapter: put and get only (the begin reads getName and the queue manager by
 * reflection, so wrapping those would recurse) → ibmMQMethodBegin(this), a JMS block whose queue
 * is manager/queue, closed by methodEnd.
 */
public class MqDestinationAdapter extends TraceAdapter {

	private final String interceptor;

	public MqDestinationAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		this(access, mv, name, desc, className, "ibmMQMethodBegin");
	}

	/**
	 * Lets the distribution list subclass reuse the put/get filter with its own begin.
	 */
	MqDestinationAdapter(int access, MethodVisitor mv, String name, String desc, String className, String interceptor) {
		super(access, mv, name, desc, className);
		this.interceptor = interceptor;
	}

	@Override
	protected boolean begin() {
		// getName and the queue manager getter stay unwrapped, since the begin calls them.
		if (!hasThis() || !(methodName.equals("put") || methodName.equals("get"))) {
			return false;
		}
		loadThis();
		names();
		call(interceptor, "(Ljava/lang/Object;" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (status >= 0) {
			end("methodEnd", "", opcode);
		}
	}
}
