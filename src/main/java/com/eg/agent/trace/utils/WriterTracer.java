package com.eg.agent.trace.utils;

import com.eg.btm.TraceBlock;

/**
 * What the response writer produced (declaration; filled in by the trace engine work).
 */
public class WriterTracer {

	public enum ParseStatus { PARSE_ERROR }

	public static void recordWrite(TraceBlock tr, String text) { }
}
