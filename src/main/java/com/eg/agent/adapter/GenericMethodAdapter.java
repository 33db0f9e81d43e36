package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * POJO adapter: pojoMethodBegin on entry, pojoMethodEnd on every exit, and recordPOJOException with
 * the throwable on the athrow path.
 */
public class GenericMethodAdapter extends TraceAdapter {

	public GenericMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		names();
		call("pojoMethodBegin", "(" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		// The exception is recorded while the block is still open, then every exit ends it.
		record("recordPOJOException", opcode);
		end("pojoMethodEnd", "", opcode);
	}
}
