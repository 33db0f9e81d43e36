package com.eg.btm;

import com.eg.agent.trace.utils.WriterTracer;

import java.util.Map;

/**
 * One transaction in progress on a thread (declaration; filled in by the trace engine work).
 */
public class TraceBlock {

	public static class CallTree { }

	public static class UrlInfo {
		public void setErrorURL(boolean errorURL) { }
	}

	public static class WriteFilter {
		public boolean isExcluded() { return false; }
	}

	public MethodInfo findEntryException(Object t) { return null; }
	public MethodInfo findMethodInfo(Object t) { return null; }
	public void finishHttpConnection() { }
	public String[] getCachedNames(Object target) { return null; }
	public CallTree getCallTree() { return null; }
	public MethodInfo getCurrentMethod() { return null; }
	public int getExceptionCount() { return 0; }
	public int getExceptionDepth() { return 0; }
	public String getExternalUrl(String url) { return null; }
	public String getGuid() { return null; }
	public String getLastThreadNode() { return null; }
	public String getNodeOrder() { return null; }
	public Object getOutputStreamObject() { return null; }
	public String[] getQueueInfo(Object target) { return null; }
	public String getQueueName(Object target) { return null; }
	public Map getRedisMap() { return null; }
	public Map getRedisMapAll(boolean all) { return null; }
	public String getSqlFromStatement(Object statement) { return null; }
	public StringBuffer getTagBuffer() { return null; }
	public int getTrackedCount() { return 0; }
	public UrlInfo getUrlInfo() { return null; }
	public WriteFilter getWriteFilter() { return null; }
	public Object getWriterObject() { return null; }
	public void incrementDepth() { }
	public void incrementExceptionCount() { }
	public void incrementTracked() { }
	public boolean isDisabled() { return false; }
	public boolean isExceptionSkipped() { return false; }
	public boolean isExceptionTracked() { return false; }
	public boolean isFinished() { return false; }
	public boolean isSqlFlagged() { return false; }
	public void recordConnection(Object connection) { }
	public void recordMethodTime(String name, long time) { }
	public void registerEntryException(Object t) { }
	public void registerPojoException(Object t, MethodInfo minfo) { }
	public void registerThread(String node, long threadId, String uuid, String guid) { }
	public void removeInfo(Object minfo) { }
	public void removeJmsObject(Object target) { }
	public void setConnectionName(Object target, String name) { }
	public void setDispatched(boolean dispatched) { }
	public void setEntryException(boolean entryException) { }
	public void setExceptionTracked(boolean tracked) { }
	public void setOutputStreamObject(Object stream) { }
	public void setParseStatus(WriterTracer.ParseStatus status) { }
	public void setQueueInfo(Object target, String[] info) { }
	public void setSkipException(boolean skip) { }
	public void setStatusCode(int code) { }
	public void setStatusMessage(String message) { }
	public void setTagBuffer(String tag) { }
	public void setTrackingStopped(boolean stopped) { }
	public void setWriterObject(Object writer) { }
	public boolean startPojoTrace(String className, String methodName, String methodDesc, long time, Object arg, String type) { return false; }
}
