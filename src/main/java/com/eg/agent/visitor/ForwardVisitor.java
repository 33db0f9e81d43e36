package com.eg.agent.visitor;

import com.eg.agent.adapter.ForwardAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting forward() methods.
 *
 * <p>This visitor detects forward methods with signature
 * "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V"
 * and instruments them using ForwardAdapter.</p>
 */
public class ForwardVisitor extends AbstractVisitor {

    /**
     * Creates the visitor.
     */
    public ForwardVisitor(){
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The delegate runs first so its result is what gets wrapped.
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }
        if (mv != null) {
            // Instrument forward() method with ServletRequest/ServletResponse parameters
            if (name.equals("forward") && desc.equals("(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V")) {
                mv = new ForwardAdapter(access, mv, name, desc, className, instrumentationId);
            }
        }
        return mv;
    }
}
