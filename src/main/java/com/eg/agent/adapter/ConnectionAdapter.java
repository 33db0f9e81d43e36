package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

/**
 * Connection adapter, each call a JDBC block: commit / rollback → jdbcCommitCloseRollbackMethodBegin
 * and close → jdbcCloseMethodBegin, closed by methodEnd; the prepare calls →
 * jdbcPrepareCallPreparedStatmentMethodBegin / ...End, which keeps the returned statement's SQL
 * argument. recordSQLException on the athrow path.
 */
public class ConnectionAdapter extends TraceAdapter {

	private final boolean prepare;

	public ConnectionAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
		// Catches prepareStatement and prepareCall.
		prepare = name.contains("repare");
	}

	@Override
	protected boolean begin() {
		// A static method has no this to hand over, so it gets no block.
		if (!hasThis()) {
			return false;
		}
		loadThis();
		names();
		// prepare takes precedence over the close and commit/rollback begins.
		call(prepare ? "jdbcPrepareCallPreparedStatmentMethodBegin" : methodName.equals("close") ? "jdbcCloseMethodBegin" : "jdbcCommitCloseRollbackMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (status < 0) {
			return;
		}
		record("recordSQLException", opcode);
		if (!prepare) {
			end("methodEnd", "", opcode);
			return;
		}
		returned(opcode);
		names();
		Type[] args = Type.getArgumentTypes(methodDesc);
		// The SQL is passed only when the first parameter is a String, e.g.
		// prepareStatement(String, int); otherwise null.
		if (args.length > 0 && args[0].getDescriptor().equals("Ljava/lang/String;")) {
			loadArg(0);
		} else {
			visitInsn(ACONST_NULL);
		}
		// status is the local holding the begin's result, and it is passed on with the exit
		// opcode.
		loadLocal(status);
		push(opcode);
		call("jdbcPrepareCallPreparedStatmentMethodEnd", "(Ljava/lang/Object;" + NAMES + "Ljava/lang/String;ZI)V");
	}
}
