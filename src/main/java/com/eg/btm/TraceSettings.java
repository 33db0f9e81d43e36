package com.eg.btm;

/**
 * Trace capture switches (declaration; filled in by the trace engine work).
 */
public class TraceSettings {

	public static boolean isCaptureEnabled() { return false; }
}
