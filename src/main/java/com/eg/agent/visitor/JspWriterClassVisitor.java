package com.eg.agent.visitor;

import com.eg.agent.adapter.JspWriteAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting JSP output writer classes.
 *
 * <p>This visitor instruments different methods based on the instrumentation mode:</p>
 * <ul>
 *   <li>Mode 0: write(String, int, int)</li>
 *   <li>Mode 1: getOut()</li>
 *   <li>Mode 2: write(String, int, int), write(char[], int, int) and write(int)</li>
 *   <li>Mode 3: write(byte[], int, int), write(byte[]) and print(String)</li>
 * </ul>
 */
public class JspWriterClassVisitor extends AbstractVisitor {

    // Method descriptors used by the instrumentation modes
    /** write with String, offset, length */
    private final static String STRING_RANGE_DESC = "(Ljava/lang/String;II)V";
    /** write with char array, offset, length */
    private final static String CHAR_RANGE_DESC = "([CII)V";
    /** write with single int */
    private final static String INT_DESC = "(I)V";
    /** JspWriter getOut() */
    private final static String GET_OUT_DESC = "()Ljavax/servlet/jsp/JspWriter;";
    /** write with byte array, offset, length */
    private final static String BYTE_RANGE_DESC = "([BII)V";
    /** write with byte array */
    private final static String BYTE_ARRAY_DESC = "([B)V";
    /** print with String */
    private final static String STRING_DESC = "(Ljava/lang/String;)V";

    /** The instrumentation mode for this visitor */
    private int mode = -1;

    /**
     * Creates the visitor.
     *
     * @param mode the instrumentation mode
     */
    public JspWriterClassVisitor(int mode) {
        // Mode stays -1 only if never assigned; any value other than 0 to 3 instruments nothing.
        super(Opcodes.ASM7);
        this.mode = mode;
    }

    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        if (cv != null) {
            cv.visit(version, access, name, signature, superName, interfaces);
        }
    }

    /**
     * The delegate visits first; every path returns its result, wrapped or not.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }

        // Names with '$' after the first character are skipped, which leaves synthetic helper
        // methods alone.
        if (name.equals("<clinit>") || name.equals("<init>") || name.indexOf("$") > 0) {
            return mv;
        }
        if (mv != null) {
            if (name.equals("write")) {
                // Instrument write() methods based on mode
                if (mode == 0) {
                    // write(String, int, int)
                    if (desc.equals(STRING_RANGE_DESC)) {
                        // In mode 0 only the String range overload is wrapped.
                        mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, mode);
                    }
                } else if (mode == 2) {
                    // write(String, int, int), write(char[], int, int) or write(int)
                    if (desc.equals(STRING_RANGE_DESC) || desc.equals(CHAR_RANGE_DESC)) {
                        mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, mode);
                    } else if (desc.equals(INT_DESC)) {
                        // write(int) is wrapped with adapter mode 5 instead of 2, so the adapter
                        // can tell the single-int write apart.
                        mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, 5);
                    }
                } else if (mode == 3) {
                    // write(byte[], int, int) or write(byte[])
                    if (desc.equals(BYTE_RANGE_DESC) || desc.equals(BYTE_ARRAY_DESC)) {
                        // Mode 3 covers byte-array writes, which suits byte streams rather than
                        // character writers.
                        mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, mode);
                    }
                }
            } else if (name.equals("getOut") && desc.equals(GET_OUT_DESC) && mode == 1) {
                // Instrument getOut()
                mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, mode);
            } else if (name.equals("print") && mode == 3 && desc.equals(STRING_DESC)) {
                // Instrument print(String)
                mv = new JspWriteAdapter(access, mv, name, desc, super.className, super.instrumentationId, 4);
            }
        }
        // print(String) in mode 3 uses adapter mode 4, separate from the byte writes.
        return mv;
    }
}
