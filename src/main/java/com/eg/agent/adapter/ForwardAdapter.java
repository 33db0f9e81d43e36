package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * RequestDispatcher.forward adapter: requestDispatcherMethodBegin marks the current transaction
 * dispatched; it starts no block, so nothing is finished.
 */
public class ForwardAdapter extends TraceAdapter {

	public ForwardAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		loadThis();
		names();
		call("requestDispatcherMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		// The result is dropped from the stack; no block is open, so nothing needs ending.
		pop();
		return false;
	}
}
