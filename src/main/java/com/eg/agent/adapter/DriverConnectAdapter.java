package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * Driver.connect adapter (and, through DataSourceAdapter, the DataSource getters): a JDBC block
 * from jdbcConnectionMethodBegin to jdbcConnectionMethodEnd, which takes the returned connection
 * and arms the SQL gate; recordSQLException on the athrow path.
 */
public class DriverConnectAdapter extends TraceAdapter {

	public DriverConnectAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
	}

	@Override
	protected boolean begin() {
		// No this is passed; the begin gets only the names.
		names();
		call("jdbcConnectionMethodBegin", "(" + NAMES + ")Z");
		return true;
	}

	@Override
	protected void exit(int opcode) {
		record("recordSQLException", opcode);
		// The returned connection is pushed for the end call, which arms the SQL gate with it.
		returned(opcode);
		end("jdbcConnectionMethodEnd", "Ljava/lang/Object;", opcode);
	}
}
