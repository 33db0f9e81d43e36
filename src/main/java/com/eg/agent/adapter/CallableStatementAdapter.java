package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * CallableStatement adapter: the same blocks as PreparedStatementAdapter.
 */
public class CallableStatementAdapter extends PreparedStatementAdapter {

	public CallableStatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		// Adds nothing: PreparedStatementAdapter's handling, including the no-argument executes,
		// applies as is.
		super(access, mv, name, desc, className, instrumentationId);
	}
}
