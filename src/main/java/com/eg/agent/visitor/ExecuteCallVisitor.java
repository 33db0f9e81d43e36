package com.eg.agent.visitor;

import com.eg.agent.adapter.ExecuteCallAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting executeCall methods.
 *
 * <p>This visitor detects methods named "executeCall()V" and
 * instruments them using ExecuteCallAdapter.</p>
 */
public class ExecuteCallVisitor extends AbstractVisitor {

    /**
     * Creates the visitor.
     */
    public ExecuteCallVisitor(){
        // The delegate cv and className must come from inherited state before any method is
        // visited.
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }
        if (mv != null) {
            // Only the exact no-argument void overload is matched; other executeCall overloads
            // pass through.
            if (name.equals("executeCall") && desc.equals("()V")) {
                mv = new ExecuteCallAdapter(access, mv, name, desc, className, instrumentationId);
            }
        }
        return mv;
    }
}
