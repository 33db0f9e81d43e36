package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

/**
 * Statement adapter: executeQuery / executeUpdate with the SQL text → an SQL block from
 * jtdsStatmentMethodBegin(this, sql) (opened only while a connection call has armed the SQL gate)
 * to jtdsStatmentMethodEnd; executeBatch → jdbcExecuteBatchMethodBegin/End (a JDBC block that
 * keeps the gate shut for the batch's own statements); the other listed methods → a JDBC block
 * from jdbcStatmentMethodBegin to methodEnd. recordSQLException on the athrow path.
 */
public class StatementAdapter extends TraceAdapter {

	/** What a call opens: an SQL block with the SQL argument, one with the prepared SQL, a batch, other. */
	static final int SQL = 0, PREPARED = 1, BATCH = 2, OTHER = 3;

	/**
	 * This constructor sets only SQL or BATCH, never PREPARED.
	 */
	protected int kind = OTHER;

	public StatementAdapter(int access, MethodVisitor mv, String name, String desc, String className, int instrumentationId) {
		super(access, mv, name, desc, className);
		Type[] args = Type.getArgumentTypes(desc);
		// Only an overload whose first argument is a String gets SQL; a no-argument executeQuery()
		// stays OTHER.
		if ((name.equals("executeQuery") || name.equals("executeUpdate")) && args.length > 0 && args[0].getDescriptor().equals("Ljava/lang/String;")) {
			kind = SQL;
		} else if (name.equals("executeBatch")) {
			kind = BATCH;
		}
	}

	@Override
	protected boolean begin() {
		// A static method has no this to load, so it keeps no status and exit returns at once.
		if (!hasThis()) {
			return false;
		}
		loadThis();
		if (kind == SQL) {
			loadArg(0);
			names();
			call("jtdsStatmentMethodBegin", "(Ljava/lang/Object;Ljava/lang/String;" + NAMES + ")Z");
		} else {
			names();
			call(kind == PREPARED ? "jtdsCallableOrPreparedStatmentMethodBegin" : kind == BATCH ? "jdbcExecuteBatchMethodBegin" : "jdbcStatmentMethodBegin", "(Ljava/lang/Object;" + NAMES + ")Z");
		}
		return true;
	}

	@Override
	protected void exit(int opcode) {
		// No status means no block to close.
		if (status < 0) {
			return;
		}
		record("recordSQLException", opcode);
		if (kind == SQL || kind == PREPARED) {
			String method = kind == SQL ? "jtdsStatmentMethodEnd" : "jtdsCallableOrPreparedStatmentMethodEnd";
			// On the athrow path the SQL end also takes the statement, loaded above the throwable.
			if (opcode == ATHROW) {
				loadThis();
				end(method, "Ljava/lang/Object;", opcode);
			} else {
				end(method, "", opcode);
			}
		} else {
			end(kind == BATCH ? "jdbcExecuteBatchMethodEnd" : "methodEnd", "", opcode);
		}
	}
}
