package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * SAP JCO client adapter: execute → sapConnectMethodBegin(this, function name: its String
 * argument, else null), a SAP JCO block tagged with the client's getters, closed by methodEnd.
 */
public class JcoClientAdapter extends TraceAdapter {

	public JcoClientAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		// Only instance execute methods get a block.
		if (!hasThis() || !methodName.equals("execute")) {
			return false;
		}
		loadThis();
		// A String first parameter is taken as the function name; otherwise null.
		if (methodDesc.startsWith("(Ljava/lang/String;")) {
			loadArg(0);
		} else {
			visitInsn(ACONST_NULL);
		}
		names();
		call("sapConnectMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (status >= 0) {
			end("methodEnd", "", opcode);
		}
	}
}
