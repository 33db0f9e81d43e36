package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Statement adapter of the MySQL driver's plain statements (com/mysql/jdbc/): the same blocks as
 * StatementAdapter.
 */
public class MysqlStatementAdapter extends StatementAdapter {

	public MysqlStatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		// Adds nothing: MySQL's plain statements get StatementAdapter's blocks unchanged.
		super(access, mv, name, desc, className, instrumentationId);
	}
}
