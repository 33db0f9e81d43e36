package com.eg.btm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A node of a transaction's call tree: one traced call with its type (the tier), tags and times.
 */
public class MethodInfo {

	private final int id;
	private MethodInfo parent;
	private String type;
	private final String className;
	private final String methodName;
	private final String methodDesc;
	private final long startTime;
	/** -1 while the call runs. */
	private long executionTime = -1;
	private boolean error;
	private final HashMap properties = new HashMap();
	/** Ids of the child nodes. */
	private final List<Integer> children = new ArrayList<Integer>();

	MethodInfo(int id, MethodInfo parent, String type, String className, String methodName, String methodDesc, long startTime, Map tags) {
		this.id = id;
		this.parent = parent;
		this.type = type;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.startTime = startTime;
		if (tags != null) {
			properties.putAll(tags);
		}
		if (parent != null) {
			// Linking happens here, so making a node with a parent is enough to put it in the
			// parent's child ids.
			parent.children.add(id);
		}
	}

	/**
	 * Moves a node under this one: it leaves its former parent and is put back in the tree if it
	 * had been cleared from it.
	 */
	public void addToChildInfo(TraceBlock.CallTree tree, MethodInfo child) {
		if (child.parent != null) {
			// The cast makes this remove the id by value; remove(int) would remove by position.
			child.parent.children.remove((Integer) child.id);
		}
		child.parent = this;
		children.add(child.id);
		// contains compares by identity, since equals is not overridden, and scans the whole list.
		if (!tree.nodes.contains(child)) {
			tree.nodes.add(child);
		}
	}

	/**
	 * Drops every node below this one from the tree.
	 */
	public void clearAllChildInfos(TraceBlock.CallTree tree) {
		// Iterates a copy because nodes leave tree.nodes in the loop; each child's own children
		// are dropped before it.
		for (MethodInfo node : new ArrayList<MethodInfo>(tree.nodes)) {
			if (node.parent == this) {
				node.clearAllChildInfos(tree);
				tree.nodes.remove(node);
			}
		}
		children.clear();
	}

	public List getChildIds() {
		return children;
	}

	public String getClassName() {
		return className;
	}

	/**
	 * The call's time in ms; a call still running counts up to now.
	 */
	public long getExecutionTime() {
		// Started at 1000 and unfinished at 1250 gives 250.
		return executionTime >= 0 ? executionTime : NameUtils.getCurrentTime() - startTime;
	}

	/**
	 * Fixes the call's time: a call still running is given its time up to now.
	 */
	public void setExecutionTime() {
		// Fixes the value, so later calls return it instead of a growing time.
		executionTime = getExecutionTime();
	}

	void finish(long time, boolean error) {
		// time is a timestamp in ms, not a duration.
		executionTime = time - startTime;
		this.error = error;
	}

	public int getId() {
		return id;
	}

	public MethodInfo getParent() {
		return parent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isStartComponent() {
		return parent == null;
	}

	/**
	 * The node's tags, which callers may add to.
	 */
	public HashMap getProperties() {
		return properties;
	}

	public void setProperties(HashMap properties) {
		// Merges into the existing tags: equal keys are overwritten, none removed.
		this.properties.putAll(properties);
	}

	/**
	 * The node as the transaction record holds it.
	 */
	Hashtable toRecord() {
		Hashtable node = new Hashtable();
		node.put("ID", id);
		// A root gets PARENT_ID 0.
		node.put("PARENT_ID", parent == null ? 0 : parent.id);
		node.put("TYPE", TraceBlock.text(type));
		node.put("CLASS", TraceBlock.text(className));
		node.put("METHOD", TraceBlock.text(methodName));
		node.put("DESC", TraceBlock.text(methodDesc));
		node.put("START_TIME", startTime);
		// A node still running is recorded with its time so far.
		node.put("TIME", getExecutionTime());
		node.put("ERROR", error);
		node.put("TAGS", TraceBlock.table(properties));
		return node;
	}
}
