package com.eg.agent.visitor;

import com.eg.agent.adapter.GenericMethodAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the agent's class visitors (declaration; filled in by the instrumentation work).
 */
public abstract class AbstractVisitor extends ClassVisitor {

	protected String className;
	protected ClassLoader classLoader;
	protected ArrayList interfaceList;
	protected HashMap methodMap;
	protected List dependencies;
	protected boolean hasDependencies;
	protected int instrumentationId;

	public AbstractVisitor(int api) {
		super(api);
	}

	public AbstractVisitor(int api, ClassVisitor cv) {
		super(api, cv);
	}

	MethodVisitor instrumentMethod(int access, MethodVisitor mv, String name, String desc) {
		return new GenericMethodAdapter(access, mv, name, desc, className, instrumentationId);
	}
}
