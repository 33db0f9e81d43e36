package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

/**
 * Redis connection adapter. sendCommand: redisSendCommandMethodBegin allows it inside a trace,
 * and on return redisSendCommandMethodEnd(this, command, status) notes the command sent; the
 * reply getters: redisReadCommandMethodBegin(this) opens a REDIS block from the noted command,
 * closed by methodEnd. sendCommand(Command) hands on to sendCommand(Command, byte[]...), so only an
 * overload that takes the command's arguments notes it.
 */
public class RedisReplyAdapter extends TraceAdapter {

	private final boolean sendCommand;

	private final boolean notesCommand;

	public RedisReplyAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, boolean sendCommand, boolean getReply) {
		super(access, mv, name, desc, className);
		this.sendCommand = sendCommand;
		// More than one argument marks the (Command, byte[]...) overload; the one-argument form
		// hands on to it, so noting both would note each command twice.
		this.notesCommand = sendCommand && Type.getArgumentTypes(desc).length > 1;
	}

	@Override
	protected boolean begin() {
		if (sendCommand) {
			if (!notesCommand) {
				// The one-argument form keeps no status, so exit emits nothing for it.
				return false;
			}
			call("redisSendCommandMethodBegin", "()Z");
		} else {
			loadThis();
			names();
			call("redisReadCommandMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		}
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (!sendCommand) {
			end("methodEnd", "", opcode);
		} else if (notesCommand && opcode != ATHROW) {
			loadThis();
			loadArg(0);
			loadLocal(status);
			call("redisSendCommandMethodEnd", "(Ljava/lang/Object;Ljava/lang/Object;Z)V");
		}
	}
}
