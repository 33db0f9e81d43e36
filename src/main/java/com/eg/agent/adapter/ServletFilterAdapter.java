package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

/**
 * Servlet filter adapter: doFilter(request, response, ...) starts and finishes the top component
 * (the transaction's entry), with recordEntryPointException on the athrow path; init hands its
 * argument to initMethodEnd on return.
 */
public class ServletFilterAdapter extends TraceAdapter {

	/** The tier of the top component a filter starts. */
	static final String TIER = "SERVLET";

	private static final String REQ_RESP_TARGET = "Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;";

	private final boolean doFilter;

	public ServletFilterAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
		Type[] args = Type.getArgumentTypes(desc);
		// Both leading arguments must be objects, since they are loaded as request and response; a
		// doFilter of another shape is not instrumented.
		doFilter = name.equals("doFilter") && args.length >= 2 && args[0].getSort() == Type.OBJECT && args[1].getSort() == Type.OBJECT;
	}

	@Override
	protected boolean begin() {
		if (!doFilter) {
			return false;
		}
		loadArg(0);
		loadArg(1);
		loadThis();
		names();
		// An empty string goes ahead of the tier in the begin call's arguments.
		push("");
		push(TIER);
		call("topComponentMethodBegin", "(" + REQ_RESP_TARGET + NAMES + "Ljava/lang/String;Ljava/lang/String;)Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (doFilter) {
			// Acts only on the athrow path; its dup leaves the throwable for the rethrow.
			record("recordEntryPointException", opcode);
			loadArg(0);
			loadArg(1);
			loadThis();
			names();
			push(TIER);
			loadLocal(status);
			push(opcode);
			call("topComponentMethodEnd", "(" + REQ_RESP_TARGET + NAMES + "Ljava/lang/String;ZI)V");
		} else if (methodName.equals("init")) {
			loadThis();
			// Null when init takes no object argument, as in a no-argument init().
			argOrNull(0);
			names();
			call("initMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;" + NAMES + ")V");
		}
	}
}
