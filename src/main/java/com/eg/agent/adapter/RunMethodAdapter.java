package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Thread adapter: run → threadRunMethodBegin/threadRunMethodEnd (a THREAD block); start →
 * threadStartMethodBegin, which registers the thread with the current trace in a THREAD_INIT block,
 * closed by methodEnd.
 */
public class RunMethodAdapter extends TraceAdapter {

	public RunMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		loadThis();
		names();
		// Every method other than start is treated as run.
		call(methodName.equals("start") ? "threadStartMethodBegin" : "threadRunMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (methodName.equals("start")) {
			// start ends its THREAD_INIT block with the plain methodEnd.
			end("methodEnd", "", opcode);
		} else {
			// run hands the thread to its end as well, ahead of the names.
			loadThis();
			end("threadRunMethodEnd", "Ljava/lang/Object;", opcode);
		}
	}
}
