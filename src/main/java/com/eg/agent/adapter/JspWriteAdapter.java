package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;
import com.eg.org.objectweb.asm.commons.Method;

import java.util.Arrays;

/**
 * Response writer adapter: on return hands what was written to WriterTracer's interceptors. Mode 0
 * JspWriter.write(String, int, int) → jspWriterWriteEnd; 1 PageContext.getOut → getOutEnd with
 * the returned writer; 2 PrintWriter.write(String|char[], int, int) → printWriterEnd; 5
 * PrintWriter.write(int) → intWriterEnd; 3 ServletOutputStream.write(byte[]...) →
 * outputStreamWriterEnd; 4 ServletOutputStream.print(String) → outputStreamPrintMethodEnd.
 */
public class JspWriteAdapter extends TraceAdapter {

	/**
	 * END and ARG are indexed by mode and must stay in the same order.
	 */
	private static final String[] END = {"jspWriterWriteEnd", "getOutEnd", "printWriterEnd", "outputStreamWriterEnd", "outputStreamPrintMethodEnd", "intWriterEnd"};

	private static final String[] ARG = {"Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/Object;", "Ljava/lang/Object;", "Ljava/lang/String;", "I"};

	private final int mode;

	public JspWriteAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId, int mode) {
		super(access, mv, name, desc, className);
		this.mode = mode;
	}

	@Override
	protected void exit(int opcode) {
		if (mode == 1) {
			// Only a returned writer is handed on; the throw path skips the call.
			if (opcode != ARETURN) {
				return;
			}
			// The copy goes to getOutEnd, and the original stays for the return.
			dup();
			loadThis();
		} else {
			// Pushes this and the first argument: a String, an array or, in mode 5, an int.
			loadThis();
			loadArg(0);
			Type[] args = Type.getArgumentTypes(methodDesc);
			if (args.length == 3) {
				// (buffer, offset, length): only the part written, not the whole buffer.
				loadArg(1);
				// Offset again, plus length, gives the end index.
				loadArg(1);
				loadArg(2);
				// E.g. write("hello", 1, 3) yields substring(1, 4) = "ell"; an array goes through
				// Arrays.copyOfRange with the same bounds.
				math(ADD, Type.INT_TYPE);
				if (args[0].getSort() == Type.OBJECT) {
					invokeVirtual(args[0], new Method("substring", "(II)Ljava/lang/String;"));
				} else {
					invokeStatic(Type.getType(Arrays.class), new Method("copyOfRange", "(" + args[0] + "II)" + args[0]));
				}
			}
		}
		names();
		call(END[mode], "(Ljava/lang/Object;" + ARG[mode] + NAMES + ")V");
	}
}
