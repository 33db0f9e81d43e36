package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Declaration; filled in by the instrumentation work.
 */
public class StatementAdapter extends MethodVisitor {

	public StatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(Opcodes.ASM7, mv);
	}
}
