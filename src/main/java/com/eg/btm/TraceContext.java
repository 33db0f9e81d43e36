package com.eg.btm;

import com.eg.agent.trace.RootTracer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The current transaction of each thread. An entry begin with no current transaction starts one,
 * a THREAD begin on a thread registered by its parent starts a child one, and nested begins and
 * ends push and pop nodes of its call tree. When the root ends, the record goes to AgentRegistry.
 */
public class TraceContext {

	/**
	 * Holds nothing between transactions, because close removes it when the root ends.
	 */
	private static final ThreadLocal<TraceBlock> CURRENT = new ThreadLocal<TraceBlock>();

	/**
	 * Threads started inside a transaction, by thread id: {node, parent GUID, base GUID, uuid}. A
	 * thread whose run is never traced is forgotten once a thousand newer ones wait.
	 */
	static final Map<Long, String[]> THREADS = Collections.synchronizedMap(new LinkedHashMap<Long, String[]>() {
		protected boolean removeEldestEntry(Map.Entry<Long, String[]> eldest) {
			// Insertion order makes the eldest the first registered. Example: the 1001st
			// registration evicts the oldest still waiting.
			return size() > 1000;
		}
	});

	public static TraceBlock getCurrentTrace() {
		return CURRENT.get();
	}

	/**
	 * Starts an entry transaction when there is none (the params give URL and request tags, match
	 * the URL pattern it matched), else a nested block.
	 */
	public static boolean startBlockWithMatch(TraceBlock tr, Map params, String tier, String className, String methodName, String methodDesc, long time, String match, Object target, Object resp, Object req) {
		if (tr != null) {
			return startBlock(tr, params, tier, className, methodName, methodDesc, time, null);
		}
		if (AgentUtils.isSuspended()) {
			return false;
		}
		// A copy, so removing URL leaves the caller's map unchanged.
		Map tags = params == null ? new HashMap() : new HashMap(params);
		Object url = tags.remove("URL");
		String node = AgentConfig.getNodeId();
		// Example: with an empty or null node id the GUID is "<random uuid>#~#1".
		String guid = UUID.randomUUID() + "#~#" + (node == null || node.length() == 0 ? "1" : node);
		begin(new TraceBlock(guid, url == null ? null : url.toString(), match, null, tier, className, methodName, methodDesc, time, tags));
		return true;
	}

	/**
	 * Starts a nested block; with no transaction only a THREAD block on a registered thread starts
	 * one (a child of the transaction that started the thread).
	 */
	public static boolean startBlock(TraceBlock tr, Map params, String tier, String className, String methodName, String methodDesc, long time, Object arg) {
		if (tr == null) {
			// Removing it means a registration starts at most one child transaction.
			String[] link = "THREAD".equals(tier) ? THREADS.remove(Thread.currentThread().getId()) : null;
			// When the agent is suspended the registration is still used up.
			if (link == null || AgentUtils.isSuspended()) {
				return false;
			}
			// The child's GUID is "<base GUID>#~#<node>"; the parent GUID stays in link for the
			// record.
			begin(new TraceBlock(link[2] + "#~#" + link[0], null, null, link, tier, className, methodName, methodDesc, time, params));
			return true;
		}
		if (tr.isFinished()) {
			return false;
		}
		tr.push(params, tier, className, methodName, methodDesc, time);
		return true;
	}

	private static void begin(TraceBlock tr) {
		CURRENT.set(tr);
		// A new gate for each transaction, so a closed gate from an earlier transaction on this
		// thread is not reused.
		RootTracer.pojoBlockLocal.set(new ServerType());
	}

	public static void finishBlock(TraceBlock tr, boolean exception, long time) {
		close(tr, exception, time, false);
	}

	/**
	 * Drops the block now running from the call tree instead of finishing it.
	 */
	public static void abortBlock(TraceBlock tr, boolean exception, long time) {
		close(tr, exception, time, true);
	}

	/**
	 * Finishes an entry block; a transaction with no status set takes the response's.
	 */
	public static void finishBlockWithContext(TraceBlock tr, boolean exception, long time, Object target, Object resp, Object req) {
		// 0 means no status has been set; a status set by an interceptor takes precedence over the
		// response's.
		if (tr != null && resp != null && tr.getStatusCode() == 0) {
			try {
				tr.setStatusCode(((Number) resp.getClass().getMethod("getStatus").invoke(resp)).intValue());
			} catch (Exception e) {
				AppLogger.logger.debug("No status read from the response {} : {}", resp, e.toString());
			}
		}
		close(tr, exception, time, false);
	}

	/**
	 * Finishes a block that ended by throwing; an SQL one flags the transaction's SQL.
	 */
	public static void finishBlockWithObject(TraceBlock tr, boolean exception, long time, Object obj) {
		if (tr != null && exception && tr.getCurrentMethod() != null && "SQL".equals(tr.getCurrentMethod().getType())) {
			tr.setSqlFlagged();
		}
		close(tr, exception, time, false);
	}

	/**
	 * Finishes a prepare block, keeping the SQL of the statement it made.
	 */
	public static void finishPreparedBlock(TraceBlock tr, boolean exception, long time, Object statement, String sql) {
		if (!exception && statement != null && sql != null) {
			TraceBlock.recordStatement(statement, sql);
		}
		close(tr, exception, time, false);
	}

	private static void close(TraceBlock tr, boolean exception, long time, boolean drop) {
		// The isFinished check stops a late end after the root from popping an empty stack. Only
		// the root's end goes past this line.
		if (tr == null || tr.isFinished() || !tr.pop(exception, time, drop)) {
			return;
		}
		// Clears the thread's current transaction only when it is this one.
		if (CURRENT.get() == tr) {
			CURRENT.remove();
		}
		ServerType pojo = RootTracer.pojoBlockLocal.get();
		if (pojo != null) {
			pojo.setDone();
		}
		SqlBlock sql = RootTracer.sqlBlockLocal.get();
		if (sql != null) {
			sql.setDone();
		}
		// Runs after the gates are closed, so no SQL or POJO block of this thread is recorded once
		// its transaction is finished.
		AgentRegistry.registerTransaction(tr.toRecord());
	}
}
