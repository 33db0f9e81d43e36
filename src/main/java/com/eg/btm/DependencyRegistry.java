package com.eg.btm;

import java.util.List;

/**
 * Classes a class depends on (declaration; filled in by the start-up work).
 */
public class DependencyRegistry {

	private static final DependencyRegistry INSTANCE = new DependencyRegistry();

	public static DependencyRegistry getInstance() { return INSTANCE; }
	public List findDependencies(String className) { return null; }
}
