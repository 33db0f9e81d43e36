package com.eg.agent.visitor;

import com.eg.agent.adapter.GenericMethodAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor that instruments every non-native, non-abstract method
 * (except constructors, static initializers and names containing '$')
 * with GenericMethodAdapter.
 */
public class DefaultMethodVisitor extends AbstractVisitor {

    /**
     * Creates the visitor.
     */
    public DefaultMethodVisitor() {
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        try {

            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
                return mv;
            }
            // A '$' at index 0 does not cause a skip; only a later '$' does.
            int dollarIndex = name.indexOf("$");
            if (name.equals("<clinit>") || name.equals("<init>") || dollarIndex > 0) {
                return mv;
            }
            if (mv != null) {
                // Every remaining method gets the generic adapter; unlike the other visitors
                // nothing filters by name or descriptor.
                mv = new GenericMethodAdapter(access, mv, name, desc, className, instrumentationId);
            }
            return mv;
        } catch (DefaultVisitException ex) {
        }
        // Reached only after a swallowed DefaultVisitException.
        return null;
    }
}
