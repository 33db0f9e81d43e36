package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * Declaration; filled in by the instrumentation work.
 */
public class RedisReplyAdapter extends MethodVisitor {

	public RedisReplyAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, boolean sendCommand, boolean getReply) {
		super(Opcodes.ASM7, mv);
	}
}
