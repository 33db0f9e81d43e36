package com.eg.agent.visitor;

import com.eg.agent.adapter.GenericMethodAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the agent's class visitors: the class's details, and the POJO adapter for a method.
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

	/**
	 * Hands a visitor made without arguments its delegate and the class's details; the transformer
	 * calls it before the class is read.
	 */
	public AbstractVisitor wire(ClassVisitor cv, String className, ArrayList interfaceList, HashMap methodMap, ClassLoader classLoader, int instrumentationId) {
		// A visitor built without a delegate forwards nothing to a next visitor until this sets
		// cv.
		this.cv = cv;
		this.className = className;
		this.interfaceList = interfaceList;
		this.methodMap = methodMap;
		this.classLoader = classLoader;
		this.instrumentationId = instrumentationId;
		return this;
	}

	/**
	 * Wraps a POJO method in the generic adapter.
	 */
	MethodVisitor instrumentMethod(int access, MethodVisitor mv, String name, String desc) {
		// Takes className and instrumentationId as wire set them; before wire runs they are null
		// and 0.
		return new GenericMethodAdapter(access, mv, name, desc, className, instrumentationId);
	}
}
