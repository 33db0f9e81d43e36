package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Declaration; filled in by the instrumentation work.
 */
public class ServletResponseAdapter extends MethodVisitor {

	public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		this(access, mv, name, desc, className, instrumentationId, 0);
	}

	public ServletResponseAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, int mode) {
		super(Opcodes.ASM7, mv);
	}
}
