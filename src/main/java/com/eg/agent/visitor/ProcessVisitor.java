package com.eg.agent.visitor;

import com.eg.agent.adapter.ProcessAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting Java process execution classes.
 *
 * <p>Targets the public exec, start, and waitFor methods.</p>
 */
public class ProcessVisitor extends AbstractVisitor {

    // Method descriptors for different process methods
    /** exec(String[], String[], File) method descriptor */
    private final static String EXEC_DESC = "([Ljava/lang/String;[Ljava/lang/String;Ljava/io/File;)Ljava/lang/Process;";
    /** start() method descriptor */
    private final static String START_DESC = "()Ljava/lang/Process;";
    /** waitFor() method descriptor */
    private final static String WAIT_FOR_DESC = "()I";

    /**
     * Creates the visitor.
     */
    public ProcessVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Native and abstract methods are not filtered here; a public native exec, start or
        // waitFor would be wrapped too.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);

        // Only public methods qualify; non-public overloads with the same descriptor pass through.
        if ((access & Opcodes.ACC_PUBLIC) != 0) {
            // Instrument exec(String[], String[], File)
            if (name.equals("exec") && desc.equals(EXEC_DESC)) {
                // The last argument selects the adapter variant: 0 for exec, 1 for start, 2 for
                // waitFor.
                mv = new ProcessAdapter(access, mv, name, desc, super.className, super.instrumentationId, 0);
            }
            // Instrument start()
            else if (name.equals("start") && desc.equals(START_DESC)) {
                mv = new ProcessAdapter(access, mv, name, desc, super.className, super.instrumentationId, 1);
            }
            // Instrument waitFor() method
            else if (name.equals("waitFor") && desc.equals(WAIT_FOR_DESC)) {
                mv = new ProcessAdapter(access, mv, name, desc, super.className, super.instrumentationId, 2);
            }
        }

        return mv;
    }
}
