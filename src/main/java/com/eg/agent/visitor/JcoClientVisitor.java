package com.eg.agent.visitor;

import com.eg.agent.adapter.JcoClientAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting JCO Client methods.
 *
 * <p>This visitor detects the JCO$Client class and instruments
 * its methods using JcoClientAdapter for JCO (Java Connector for SAP) tracking.</p>
 */
public class JcoClientVisitor extends AbstractVisitor {

    /** Flag indicating the class is JCO$Client */
    private boolean isJcoClient = false;

    /**
     * Creates the visitor.
     */
    public JcoClientVisitor(){
        super(Opcodes.ASM7);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        // Only the exact nested class name matches; subclasses are not instrumented.
        if(super.className.equals("com/sap/mw/jco/JCO$Client")){
            isJcoClient = true;
        }

        if (cv != null) {
            cv.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // The try covers the whole method so a JcoVisitException yields a null visitor instead of
        // propagating.
        try{
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }

        if (name.equals("<clinit>") || name.equals("<init>")) {
            return mv;
        }
        if (mv != null) {
            if (isJcoClient) {
                // Every non-native, non-abstract method of JCO$Client is wrapped, not just
                // selected ones.
                mv = new JcoClientAdapter(access, mv, name, desc, super.className, super.instrumentationId);
            }
        }
        return mv;
        }catch(JcoVisitException ex) {}
    return null;
    }
}
