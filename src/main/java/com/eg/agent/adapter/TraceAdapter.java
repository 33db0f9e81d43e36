package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.Label;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.AdviceAdapter;
import com.eg.org.objectweb.asm.commons.Method;

/**
 * Shared base of the adapters. On entry it lets the adapter call a RootTracer begin interceptor and
 * keeps the returned status flag in a new local; before every return it lets the adapter call the
 * matching end with the return opcode. Where a status is kept, a handler around the whole body
 * takes every throwable that leaves the method: the adapter's end runs with opcode 191 (athrow)
 * and the throwable on the stack, then it is thrown on.
 */
public abstract class TraceAdapter extends AdviceAdapter {

	/** The class and method names every interceptor takes after its own arguments. */
	protected static final String NAMES = "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;";

	private static final Type TRACER = Type.getObjectType("com/eg/agent/trace/RootTracer");

	/** The class name (internal, slash form), method name and descriptor handed to the interceptors. */
	protected final String className, methodName, methodDesc;

	/** The local holding the begin interceptor's status flag; -1 when none is kept. */
	protected int status = -1;

	private final Label start = new Label();

	protected TraceAdapter(int access, MethodVisitor mv, String name, String desc, String className) {
		super(Opcodes.ASM9, mv, access, name, desc);
		this.className = className;
		this.methodName = name;
		this.methodDesc = desc;
	}

	/**
	 * Emits the entry code; returns true when it leaves a status flag on the stack.
	 */
	protected boolean begin() {
		return false;
	}

	/**
	 * Emits the exit code before a return (its opcode, the returned value on the stack) or, with
	 * opcode 191, on the athrow path (the throwable on the stack); either stays on the stack.
	 */
	protected void exit(int opcode) {
	}

	@Override
	protected void onMethodEnter() {
		if (begin()) {
			// The flag is taken from the stack into a fresh local, so later code can reload it.
			status = newLocal(Type.BOOLEAN_TYPE);
			storeLocal(status);
			// The handler range starts after the begin call, so a throwable from the begin
			// interceptor itself is not caught by it.
			mark(start);
		}
	}

	@Override
	protected void onMethodExit(int opcode) {
		// An athrow inside the body is skipped here, because the handler added in visitMaxs runs
		// exit for every throwable; handling both would run the end twice.
		if (opcode != ATHROW) {
			exit(opcode);
		}
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals) {
		if (status >= 0) {
			// Registered last, so the method's own handlers keep their precedence.
			Label handler = new Label();
			// A null type catches every Throwable.
			visitTryCatchBlock(start, handler, handler, null);
			mark(handler);
			exit(ATHROW);
			// Rethrows the throwable that exit left on the stack.
			throwException();
		}
		// The handler code must be emitted before the maxima are computed.
		super.visitMaxs(maxStack, maxLocals);
	}

	/**
	 * Pushes the class name, method name and descriptor.
	 */
	protected void names() {
		push(className);
		push(methodName);
		push(methodDesc);
	}

	/**
	 * Calls a RootTracer interceptor.
	 */
	protected void call(String method, String desc) {
		invokeStatic(TRACER, new Method(method, desc));
	}

	/**
	 * Calls an end interceptor taking (names, status, opcode) after what is already pushed.
	 */
	protected void end(String method, String args, int opcode) {
		names();
		// This needs a kept status; with status -1 there is no local to load.
		loadLocal(status);
		push(opcode);
		call(method, "(" + args + NAMES + "ZI)V");
	}

	/**
	 * On the athrow path, hands the throwable to an exception recorder (throwable, names, status).
	 */
	protected void record(String method, int opcode) {
		if (opcode == ATHROW) {
			dup();
			names();
			loadLocal(status);
			call(method, "(Ljava/lang/Object;" + NAMES + "Z)V");
		}
	}

	/**
	 * Whether the method has a this to hand to the interceptors that take the target.
	 */
	protected boolean hasThis() {
		return (methodAccess & ACC_STATIC) == 0;
	}

	/**
	 * Pushes the returned object on an areturn exit, else null.
	 */
	protected void returned(int opcode) {
		if (opcode == ARETURN) {
			// dup keeps the returned object for the return itself.
			dup();
		} else {
			visitInsn(ACONST_NULL);
		}
	}

	/**
	 * Pushes argument i, or null when the method has no such object argument.
	 */
	protected void argOrNull(int i) {
		Type[] args = Type.getArgumentTypes(methodDesc);
		// Only ARRAY and OBJECT sorts are loaded as objects; a primitive or missing argument gives
		// null.
		if (i < args.length && args[i].getSort() >= Type.ARRAY) {
			loadArg(i);
		} else {
			visitInsn(ACONST_NULL);
		}
	}
}
