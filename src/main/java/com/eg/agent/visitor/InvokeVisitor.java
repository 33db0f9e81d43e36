package com.eg.agent.visitor;

import com.eg.agent.adapter.InvokeAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting invoke/call/handleMessage methods.
 *
 * <p>This visitor detects "invoke", "call", and "handleMessage" methods
 * and instruments them using InvokeAdapter.</p>
 */
public class InvokeVisitor extends AbstractVisitor {

    /**
     * Creates the visitor.
     */
    public InvokeVisitor(){
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }
        // A '$' at index 0 is allowed; only names with '$' later on are skipped.
        int dollarIndex = name.indexOf("$");
        if (name.equals("<clinit>") || name.equals("<init>") || dollarIndex > 0) {
            return mv;
        }
        if (mv != null) {
            // Instrument invoke(), call(), and handleMessage()
            if ("invoke".equals(name) || "call".equals(name) || "handleMessage".equals(name)) {
                mv = new InvokeAdapter(access, mv, name, desc, className, instrumentationId);
            }
        }
        return mv;
    }
}
