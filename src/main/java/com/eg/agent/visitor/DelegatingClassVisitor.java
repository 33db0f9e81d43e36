package com.eg.agent.visitor;

import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor that delegates all calls to the next visitor in the chain.
 *
 * <p>It simply passes through all ASM ClassVisitor calls to the underlying
 * visitor without modification.</p>
 *
 */
public class DelegatingClassVisitor extends ClassVisitor {

    /**
     * Constructs a DelegatingClassVisitor wrapping another visitor.
     *
     * @param cv the ClassVisitor to delegate calls to
     */
    public DelegatingClassVisitor(ClassVisitor cv) {
        // Adds no overrides, so every call reaches cv unchanged using the same ASM API level as
        // the other visitors.
        super(Opcodes.ASM7, cv);
    }
}
