package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * HttpServletResponse adapter. Mode 0: sendError/setStatus(int[, String]) hand the status and
 * message to responseMethodBegin on entry; mode 1: getWriter and mode 2: getOutputStream hand the
 * returned writer or stream to getWriterMethodEnd / getOutputStreamMethodEnd.
 */
public class ServletResponseAdapter extends TraceAdapter {

	private final int mode;

	public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		this(access, mv, name, desc, className, instrumentationId, 0);
	}

	public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, int mode) {
		super(access, mv, name, desc, className);
		this.mode = mode;
	}

	@Override
	protected boolean begin() {
		// Only the overloads whose first argument is the int status; argOrNull(1) gives null where
		// there is no message argument.
		if (mode == 0 && methodDesc.startsWith("(I")) {
			loadThis();
			loadArg(0);
			argOrNull(1);
			names();
			push(ServletFilterAdapter.TIER);
			call("responseMethodBegin", "(Ljava/lang/Object;ILjava/lang/Object;" + NAMES + "Ljava/lang/String;)Z");
			// It starts no block, so there is nothing to finish.
			pop();
		}
		// Always false, so no status local or athrow handler exists, and exit sees status -1.
		return false;
	}

	@Override
	protected void exit(int opcode) {
		// Only a normal areturn; dup keeps the writer or stream on the stack for the return
		// itself.
		if (mode != 0 && opcode == ARETURN) {
			dup();
			names();
			call(mode == 1 ? "getWriterMethodEnd" : "getOutputStreamMethodEnd", "(Ljava/lang/Object;" + NAMES + ")V");
		}
	}
}
