package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * PreparedStatement adapter: the argument-less executeQuery / executeUpdate open an SQL block with
 * the SQL the statement was prepared with (jtdsCallableOrPreparedStatmentMethodBegin / ...End);
 * the rest as StatementAdapter.
 */
public class PreparedStatementAdapter extends StatementAdapter {

	public PreparedStatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className, instrumentationId);
		// Only the no-argument forms take the prepared SQL; executeQuery(String) and the others
		// keep StatementAdapter's handling.
		if ((name.equals("executeQuery") || name.equals("executeUpdate")) && desc.startsWith("()")) {
			kind = PREPARED;
		}
	}
}
