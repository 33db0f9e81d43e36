package com.eg.btm;

import java.util.HashMap;
import java.util.List;

/**
 * A node of a transaction's call tree (declaration; filled in by the trace engine work).
 */
public class MethodInfo {

	public void addToChildInfo(TraceBlock.CallTree tree, MethodInfo child) { }
	public void clearAllChildInfos(TraceBlock.CallTree tree) { }
	public List getChildMinfos() { return null; }
	public String getClassName() { return null; }
	public long getExecutionTime() { return 0L; }
	public int getId() { return 0; }
	public MethodInfo getParent() { return null; }
	public String getType() { return null; }
	public boolean isStartComponent() { return false; }
	public void setExecutionTime() { }
	public void setProperties(HashMap properties) { }
	public void setType(String type) { }
}
