package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Process adapter, each block closed by methodEnd. Mode 0: Runtime.exec(String[], ...) →
 * runtimePointCutMethodBegin(commands), a RUNTIME block; 1: ProcessBuilder.start →
 * processBuilderPointCutMethodBegin(this), a RUNTIME block unless exec opened one; 2:
 * Process.waitFor → waitForPointCutMethodBegin, a WAITFOR block.
 */
public class ProcessAdapter extends TraceAdapter {

	/**
	 * Selects what begin hooks: 0 for Runtime.exec, 1 for ProcessBuilder.start, any other value
	 * for Process.waitFor.
	 */
	private final int mode;

	public ProcessAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, int mode) {
		super(access, mv, name, desc, className);
		this.mode = mode;
	}

	@Override
	protected boolean begin() {
		if (mode == 0) {
			loadArg(0);
			names();
			call("runtimePointCutMethodBegin", "([Ljava/lang/String;" + NAMES + ")Z");
		} else if (mode == 1) {
			// Only a ProcessBuilder is handed on as one.
			if (!className.equals("java/lang/ProcessBuilder")) {
				// Returning false keeps no status local, so no athrow handler is added and exit
				// emits nothing.
				return false;
			}
			loadThis();
			names();
			call("processBuilderPointCutMethodBegin", "(Ljava/lang/ProcessBuilder;" + NAMES + ")Z");
		} else {
			names();
			call("waitForPointCutMethodBegin", "(" + NAMES + ")Z");
		}
		return true;
	}

	@Override
	protected void exit(int opcode) {
		// Only a block that begin opened is closed.
		if (status >= 0) {
			end("methodEnd", "", opcode);
		}
	}
}
