package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Declaration; filled in by the instrumentation work.
 */
public class JmsAdapter extends MethodVisitor {

	public JmsAdapter(int access, MethodVisitor mv, String name, String desc, String className, boolean runnable, int instrumentationId) {
		super(Opcodes.ASM7, mv);
	}
}
