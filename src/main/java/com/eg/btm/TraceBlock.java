package com.eg.btm;

import com.eg.agent.trace.utils.WriterTracer;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One transaction in progress on a thread: its call tree, the node of the call now running, and
 * what the interceptors noted on the way. TraceContext starts and finishes it; toRecord gives the
 * finished transaction as AgentRegistry takes it.
 */
public class TraceBlock {

	/**
	 * The nodes of the call tree, in the order the calls started.
	 */
	public static class CallTree {
		/**
		 * Index 0 is always the root, since pop never removes a node without a parent; toRecord
		 * relies on this.
		 */
		final List<MethodInfo> nodes = new ArrayList<MethodInfo>();
		private int lastId = 0;

		MethodInfo add(MethodInfo parent, String type, String className, String methodName, String methodDesc, long time, Map tags) {
			// Ids start at 1 and are never reused, even after a node is dropped.
			MethodInfo node = new MethodInfo(++lastId, parent, type, className, methodName, methodDesc, time, tags);
			nodes.add(node);
			return node;
		}
	}

	/**
	 * The transaction's URL and whether an exception marked it as an error URL.
	 */
	public static class UrlInfo {
		private final String url;
		private boolean errorURL = false;

		UrlInfo(String url) {
			this.url = url;
		}

		public void setErrorURL(boolean errorURL) {
			this.errorURL = errorURL;
		}
	}

	/**
	 * Says whether response writes are still taken: not once the response text is cut at its limit.
	 */
	public class WriteFilter {
		/**
		 * An inner class, so it reads the parseStatus of its own block.
		 */
		public boolean isExcluded() {
			return parseStatus == WriterTracer.ParseStatus.TRUNCATED;
		}
	}

	/** The SQL text of each prepared statement; statements outlive transactions. */
	private static final Map<Object, String> STATEMENTS = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	/** Names read from a connection object (Mongo, Redis), by connection. */
	private static final Map<Object, String[]> NAMES = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());
	/** Connection name of each JMS session and queue info of each producer or consumer. */
	private static final Map<Object, String> JMS_NAMES = Collections.synchronizedMap(new WeakHashMap<Object, String>());
	private static final Map<Object, String[]> JMS_INFO = Collections.synchronizedMap(new WeakHashMap<Object, String[]>());

	private final String guid;
	private final String match;
	/** {node, parent GUID, base GUID, uuid} of a thread's child transaction, else null. */
	private final String[] link;
	private final long startTime;
	private long endTime;
	/**
	 * Once true it is never reset; no node can be pushed or popped after that.
	 */
	private boolean finished = false;
	private boolean error = false;
	private final CallTree tree = new CallTree();
	/**
	 * The top is the call now running. The stack is empty only after the root has been popped.
	 */
	private final Deque<MethodInfo> stack = new ArrayDeque<MethodInfo>();
	private final UrlInfo urlInfo;
	private final WriteFilter writeFilter = new WriteFilter();

	private int statusCode = 0;
	private String statusMessage = "-";
	private boolean dispatched = false;
	private boolean entryException = false;
	private String topComponent;

	/**
	 * Identity keys keep two equal but distinct exceptions apart.
	 */
	private final Map<Object, MethodInfo> pojoExceptions = new IdentityHashMap<Object, MethodInfo>();
	private final Map<Object, MethodInfo> entryExceptions = new IdentityHashMap<Object, MethodInfo>();
	private int exceptionDepth = 0;
	private int exceptionCount = 0;
	private int trackedCount = 0;
	private boolean exceptionTracked = false;
	private boolean skipException = false;
	private boolean trackingStopped = false;
	private boolean sqlFlagged = false;

	private Object writerObject;
	private Object outputStreamObject;
	private StringBuffer tagBuffer;
	private final StringBuffer response = new StringBuffer();
	private WriterTracer.ParseStatus parseStatus;

	private final Hashtable measures = new Hashtable();
	private final Hashtable methodTimes = new Hashtable();
	/**
	 * Identity keys, so a connection closed twice counts once.
	 */
	private final Map<Object, Object> closedConnections = new IdentityHashMap<Object, Object>();
	private String lastThreadNode;
	private String nodeOrder;
	private int orders = 0;
	private final Map<String, String> externalUrls = new HashMap<String, String>();
	private final List<Map> redisCommands = new ArrayList<Map>();

	TraceBlock(String guid, String url, String match, String[] link, String tier, String className, String methodName, String methodDesc, long time, Map tags) {
		this.guid = guid;
		this.urlInfo = new UrlInfo(url);
		this.match = match;
		this.link = link;
		this.startTime = time;
		// The stack is empty here, so the root gets a null parent.
		push(tags, tier, className, methodName, methodDesc, time);
	}

	/**
	 * Starts a node under the call now running.
	 */
	void push(Map tags, String tier, String className, String methodName, String methodDesc, long time) {
		// Callers check isFinished first. A push after the root ended would add a second
		// parentless node.
		stack.push(tree.add(stack.peek(), tier, className, methodName, methodDesc, time, tags));
	}

	/**
	 * Ends the call now running, or drops it from the tree; true when it was the root, which
	 * finishes the transaction.
	 */
	boolean pop(boolean exception, long time, boolean drop) {
		// Callers must ensure the stack is not empty, or pop throws NoSuchElementException;
		// TraceContext.close checks isFinished for this.
		MethodInfo node = stack.pop();
		node.finish(time, exception);
		if (drop && node.getParent() != null) {
			// The Integer cast makes this a removal by value; on a List an int would remove by
			// position.
			node.getParent().getChildIds().remove((Integer) node.getId());
			tree.nodes.remove(node);
		}
		// Only the root's exception flag decides the transaction's error state.
		if (stack.isEmpty()) {
			finished = true;
			endTime = time;
			error = exception;
		}
		return finished;
	}

	public boolean startPojoTrace(String className, String methodName, String methodDesc, long time, Object arg, String type) {
		// False after the root has ended, so a finished tree gains no node.
		if (finished) {
			return false;
		}
		push(null, type, className, methodName, methodDesc, time);
		return true;
	}

	public String getGuid() {
		return guid;
	}

	public MethodInfo getCurrentMethod() {
		return stack.peek();
	}

	public CallTree getCallTree() {
		return tree;
	}

	public UrlInfo getUrlInfo() {
		return urlInfo;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * No measure is taken by a finished transaction or while the agent is suspended.
	 */
	public boolean isDisabled() {
		return finished || AgentUtils.isSuspended();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int code) {
		statusCode = code;
	}

	public void setStatusMessage(String message) {
		statusMessage = message;
	}

	public void setDispatched(boolean dispatched) {
		this.dispatched = dispatched;
	}

	public void setEntryException(boolean entryException) {
		this.entryException = entryException;
	}

	public String getTopComponent() {
		return topComponent;
	}

	public void setTopComponent(String component) {
		topComponent = component;
	}

	// ---- exceptions: where each came from, and the limits of how many are followed

	public MethodInfo findMethodInfo(Object t) {
		return pojoExceptions.get(t);
	}

	public void registerPojoException(Object t, MethodInfo minfo) {
		pojoExceptions.put(t, minfo);
	}

	public void removeInfo(Object t) {
		pojoExceptions.remove(t);
	}

	public MethodInfo findEntryException(Object t) {
		return entryExceptions.get(t);
	}

	public void registerEntryException(Object t) {
		// Keeps the call running when the exception is registered, not where it was thrown.
		entryExceptions.put(t, getCurrentMethod());
	}

	public int getExceptionDepth() {
		return exceptionDepth;
	}

	public void incrementDepth() {
		exceptionDepth++;
	}

	public int getExceptionCount() {
		return exceptionCount;
	}

	public void incrementExceptionCount() {
		exceptionCount++;
	}

	public int getTrackedCount() {
		return trackedCount;
	}

	public void incrementTracked() {
		trackedCount++;
	}

	public boolean isExceptionTracked() {
		return exceptionTracked;
	}

	public void setExceptionTracked(boolean tracked) {
		exceptionTracked = tracked;
	}

	public boolean isExceptionSkipped() {
		return skipException;
	}

	public void setSkipException(boolean skip) {
		skipException = skip;
	}

	public void setTrackingStopped(boolean stopped) {
		trackingStopped = stopped;
	}

	/**
	 * True once an SQL call of this transaction ended by throwing.
	 */
	public boolean isSqlFlagged() {
		return sqlFlagged;
	}

	void setSqlFlagged() {
		sqlFlagged = true;
	}

	// ---- JDBC

	/**
	 * The SQL a statement was prepared with, "-" when it is not known.
	 */
	public String getSqlFromStatement(Object statement) {
		String sql = statement == null ? null : STATEMENTS.get(statement);
		return sql == null ? "-" : sql;
	}

	static void recordStatement(Object statement, String sql) {
		STATEMENTS.put(statement, sql);
	}

	/**
	 * Counts the connections closed during the transaction.
	 */
	public void recordConnection(Object connection) {
		if (connection != null) {
			closedConnections.put(connection, connection);
		}
	}

	// ---- response writer

	public Object getWriterObject() {
		return writerObject;
	}

	public void setWriterObject(Object writer) {
		writerObject = writer;
	}

	public Object getOutputStreamObject() {
		return outputStreamObject;
	}

	public void setOutputStreamObject(Object stream) {
		outputStreamObject = stream;
	}

	public StringBuffer getTagBuffer() {
		return tagBuffer;
	}

	public void setTagBuffer(String tag) {
		tagBuffer = new StringBuffer(tag);
	}

	public WriteFilter getWriteFilter() {
		return writeFilter;
	}

	/**
	 * The response text kept so far.
	 */
	public StringBuffer getResponse() {
		return response;
	}

	public WriterTracer.ParseStatus getParseStatus() {
		return parseStatus;
	}

	public void setParseStatus(WriterTracer.ParseStatus status) {
		parseStatus = status;
	}

	// ---- measures and method times

	/**
	 * Adds values to a measure of the transaction; a value that cannot be sent as it is is kept as
	 * text.
	 */
	public void addMeasure(String measureId, List<Object> values) {
		// Hashtable refuses a null key, so a null measureId throws NullPointerException.
		List kept = (List) measures.get(measureId);
		if (kept == null) {
			kept = new ArrayList();
			measures.put(measureId, kept);
		}
		for (Object value : values) {
			// A null value fails instanceof and is kept as the text "null".
			kept.add(value instanceof Serializable ? value : String.valueOf(value));
		}
	}

	/**
	 * Adds a call's time to the total of its method name.
	 */
	public void recordMethodTime(String name, long time) {
		Long total = (Long) methodTimes.get(name);
		// Example: times 5 then 7 for one name give a total of 12. A null name throws, as
		// Hashtable refuses null keys.
		methodTimes.put(name, (total == null ? 0L : total) + time);
	}

	// ---- threads

	/**
	 * Registers a thread this transaction starts, so that its run becomes a child transaction
	 * under the given node.
	 */
	public void registerThread(String node, long threadId, String uuid, String baseGuid) {
		lastThreadNode = node;
		// THREADS is keyed by thread id, so a later registration of the same thread replaces the
		// earlier one.
		TraceContext.THREADS.put(threadId, new String[] {node, guid, baseGuid, uuid});
	}

	public String getLastThreadNode() {
		return lastThreadNode;
	}

	// ---- outgoing calls (HTTP, JMS)

	/**
	 * A new correlation key (node order) of an outgoing call: the GUID and the call's number.
	 */
	public String nextNodeOrder() {
		// The counter belongs to this transaction: its first call is "<guid>.1", its second
		// "<guid>.2".
		return guid + "." + (++orders);
	}

	/**
	 * Notes the correlation key (node order) and URL of the outgoing call now running.
	 */
	public void setExternalUrl(String order, String url) {
		// Only the latest order is current. URLs stay in externalUrls for the whole transaction.
		nodeOrder = order;
		externalUrls.put(order, url);
	}

	public String getNodeOrder() {
		return nodeOrder;
	}

	public String getExternalUrl(String order) {
		return externalUrls.get(order);
	}

	/**
	 * The outgoing call has ended: its node order no longer applies.
	 */
	public void finishHttpConnection() {
		nodeOrder = null;
	}

	// ---- names of connection objects (Mongo, Redis) and Redis commands

	public String[] getCachedNames(Object target) {
		return target == null ? null : NAMES.get(target);
	}

	public void setCachedNames(Object target, String[] names) {
		NAMES.put(target, names);
	}

	/**
	 * Queues the tags of a Redis command sent, until its reply is read.
	 */
	public void addRedisCommand(Map tags) {
		redisCommands.add(tags);
	}

	/**
	 * The tags of the oldest command waiting for its reply, or null.
	 */
	public Map getRedisMap() {
		// First in, first out: replies are matched to commands in the order the commands were
		// sent.
		return redisCommands.isEmpty() ? null : redisCommands.remove(0);
	}

	/**
	 * The tags of every command waiting for a reply, values of one key joined by ","; null when none
	 * waits. clear takes them off the queue.
	 */
	public Map getRedisMapAll(boolean clear) {
		if (redisCommands.isEmpty()) {
			return null;
		}
		Map all = new HashMap();
		for (Map tags : redisCommands) {
			for (Object key : tags.keySet()) {
				// Example: two commands with cmd=GET and cmd=SET give cmd="GET,SET". A key seen
				// only once keeps its value unjoined.
				all.put(key, all.containsKey(key) ? all.get(key) + "," + tags.get(key) : tags.get(key));
			}
		}
		if (clear) {
			redisCommands.clear();
		}
		return all;
	}

	// ---- JMS

	public void setProviderName(Object target, String name) {
		// Null targets and names are ignored, not stored.
		if (target != null && name != null) {
			JMS_NAMES.put(target, name);
		}
	}

	public String getProviderName(Object target) {
		return target == null ? null : JMS_NAMES.get(target);
	}

	public void setQueueInfo(Object target, String[] info) {
		if (target != null && info != null) {
			JMS_INFO.put(target, info);
		}
	}

	public String[] getQueueInfo(Object target) {
		return target == null ? null : JMS_INFO.get(target);
	}

	public void removeJmsObject(Object target) {
		JMS_NAMES.remove(target);
		JMS_INFO.remove(target);
	}

	// ---- the record

	/**
	 * The finished transaction as one record (the keys are listed in README, "Transaction record").
	 */
	public Hashtable toRecord() {
		Hashtable record = new Hashtable();
		// Never empty: the constructor pushes the root, and a dropped root stays in the tree.
		MethodInfo root = tree.nodes.get(0);
		record.put("GUID", guid);
		record.put("URL", text(urlInfo.url));
		record.put("TIER", text(root.getType()));
		record.put("START_TIME", startTime);
		// A block still running is measured up to now. Example: start 1000 and end 1250 give 250.
		record.put("RESPONSE_TIME", (finished ? endTime : NameUtils.getCurrentTime()) - startTime);
		record.put("STATUS_CODE", statusCode);
		record.put("STATUS_MESSAGE", text(statusMessage));
		// True when the root ended by throwing or an exception marked the URL.
		record.put("ERROR", error || urlInfo.errorURL);
		record.put("MATCH", text(match));
		record.put("REQUEST_TAGS", table(root.getProperties()));
		ArrayList calls = new ArrayList();
		Hashtable dbInfo = new Hashtable();
		for (MethodInfo node : tree.nodes) {
			calls.add(node.toRecord());
			Object url = node.getProperties().get("jdbcUrl");
			// Only URLs already in UrlCache add database details.
			if (url != null && UrlCache.cache().get(url.toString()) != null) {
				dbInfo.put(url.toString(), UrlCache.cache().get(url.toString()));
			}
		}
		record.put("CALL_TREE", calls);
		record.put("DB_INFO", dbInfo);
		// The tables themselves go into the record, so later changes to this block show in it.
		record.put("MEASURES", measures);
		record.put("METHOD_TIMES", methodTimes);
		record.put("RESPONSE", response.toString());
		record.put("PARSE_STATUS", text(parseStatus));
		record.put("DISPATCHED", dispatched);
		record.put("ENTRY_EXCEPTION", entryException);
		record.put("EXCEPTIONS_SKIPPED", skipException || trackingStopped);
		record.put("TOP_COMPONENT", text(topComponent));
		record.put("CONNECTIONS_CLOSED", closedConnections.size());
		// Only child transactions started on a registered thread carry a link.
		if (link != null) {
			record.put("PARENT_GUID", link[1]);
			record.put("ASYNC_ID", link[3]);
		}
		return record;
	}

	static String text(Object value) {
		// Null becomes "-", because Hashtable refuses null values.
		return value == null ? "-" : value.toString();
	}

	/**
	 * Tags as the record holds them: text values, "-" for null.
	 */
	static Hashtable table(Map tags) {
		Hashtable table = new Hashtable();
		for (Object key : tags.keySet()) {
			// Null keys are skipped, since Hashtable refuses them.
			if (key != null) {
				table.put(key.toString(), text(tags.get(key)));
			}
		}
		return table;
	}
}
