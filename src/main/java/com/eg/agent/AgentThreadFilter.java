package com.eg.agent;

/**
 * Thread classes the tracer leaves alone (declaration; filled in by the trace engine work).
 */
public class AgentThreadFilter {

	public static boolean isSkipped(String threadClassName) { return false; }
}
