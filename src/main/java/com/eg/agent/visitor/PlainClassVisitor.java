package com.eg.agent.visitor;

import com.eg.btm.DependencyRegistry;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;

/**
 * Simple ClassVisitor that instruments all non-constructor methods as POJOs.
 *
 * <p>It instruments all non-native, non-abstract methods that aren't in the
 * method map.</p>
 */
public class PlainClassVisitor extends AbstractVisitor {

    /** Flag to skip instrumentation if there's no class loader (boot classes) */
    private boolean skip = false;

    /**
     * Creates the visitor.
     */
    public PlainClassVisitor() {
        // No delegate is given here; cv must be set before visiting or visitMethod throws.
        super(Opcodes.ASM7);
    }

    /**
     * Visits the class and determines dependencies.
     */
    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        // classLoader and className come from the inherited state, so they must be set before
        // visit() is called.
        skip = (classLoader == null);

        // Unlike InstrumentationClassVisitor, dependencies are looked up at visit time even when
        // the class will be skipped.
        dependencies = DependencyRegistry.getInstance().findDependencies(super.className);
        if (dependencies != null && dependencies.size() > 0) {
            hasDependencies = true;

        }
        if (cv != null) {
            cv.visit(version, access, name, signature, superName, interfaces);
        }
    }

    /**
     * Visits methods and applies POJO instrumentation to non-constructor methods.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        try {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // A class with no loader is passed through untouched, delegate result included.
            if (skip) {
                return mv;
            }
            // Skip native and abstract methods
            if (((access & Opcodes.ACC_NATIVE) == 0) && ((access & Opcodes.ACC_ABSTRACT) == 0)) {
                // Skip constructors and static initializers
                if (name.equals("<init>") || name.equals("<clinit>")) {
                    return mv;
                }
            } else {
                return mv;
            }

            // Check if method is in the method map
            boolean addDetour = true;
            // Only an exact name and descriptor entry in methodMap opts a method out; other
            // overloads are still instrumented.
            if (methodMap != null && methodMap.containsKey(name)) {
                ArrayList methodList = (ArrayList) methodMap.get(name);
                if (methodList != null && methodList.contains(desc)) {
                    addDetour = false;
                }
            }
            if (addDetour) {
                // A null delegate means the method is dropped downstream, so there is nothing to
                // wrap.
                if (mv != null) {
                    mv = instrumentMethod(access, mv, name, desc);
                }
            }
            return mv;
        } catch (PlainVisitException ex) {
        }
        // Reached only after a swallowed PlainVisitException.
        return null;
    }
}
