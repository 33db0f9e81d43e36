package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * RMI adapter on StreamRemoteCall.executeCall: rmiPointCutMethodBegin(this) opens an RMI block with
 * the remote endpoint, closed by methodEnd.
 */
public class ExecuteCallAdapter extends TraceAdapter {

	public ExecuteCallAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		// this is the StreamRemoteCall the endpoint is read from, which needs the java.rmi exports
		// added in install.
		loadThis();
		names();
		call("rmiPointCutMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		// begin always opens a block here, so every exit ends it.
		end("methodEnd", "", opcode);
	}
}
