package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * DataSource getConnection / getPooledConnection / getXAConnection adapter: the same JDBC block
 * as Driver.connect.
 */
public class DataSourceAdapter extends DriverConnectAdapter {

	public DataSourceAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		// Only the constructor is declared; the DataSource getters share Driver.connect's block.
		super(access, mv, name, desc, className, instrumentationId);
	}
}
