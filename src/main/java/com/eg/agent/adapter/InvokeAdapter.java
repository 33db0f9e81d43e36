package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

/**
 * Web service adapter: call(message, endpoint) → soapWebServiceMethodBegin(this, endpoint), invoke
 * → axisWebServiceMethodBegin(this), handleMessage → apacheCxfEntryWebServiceMethodBegin; each
 * block closed by methodEnd. A static method gets no block.
 */
public class InvokeAdapter extends TraceAdapter {

	public InvokeAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		// A static method has no this to hand over.
		if ((methodAccess & ACC_STATIC) != 0) {
			return false;
		}
		if (methodName.equals("call")) {
			Type[] args = Type.getArgumentTypes(methodDesc);
			// Requires exactly two parameters whose second is an array or object, since a
			// primitive cannot be passed as an Object; e.g. call(Object, int) gets no block.
			if (args.length != 2 || args[1].getSort() < Type.ARRAY) {
				return false;
			}
			loadThis();
			loadArg(1);
			names();
			call("soapWebServiceMethodBegin", "(Ljava/lang/Object;Ljava/lang/Object;" + NAMES + ")Z");
		} else if (methodName.equals("invoke")) {
			loadThis();
			names();
			call("axisWebServiceMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		} else {
			names();
			call("apacheCxfEntryWebServiceMethodBegin", "(" + NAMES + ")Z");
		}
		return true;
	}

	@Override
	protected void exit(int opcode) {
		// Methods whose begin was skipped have nothing to end.
		if (status >= 0) {
			end("methodEnd", "", opcode);
		}
	}
}
