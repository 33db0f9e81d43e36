package com.eg.agent.trace.utils;

import com.eg.btm.TraceBlock;
import com.eg.btm.TraceSettings;

/**
 * Keeps what the response writer or output stream produced on the transaction, up to
 * RESPONSE_CAPTURE_LIMIT characters.
 */
public class WriterTracer {

	/**
	 * What became of the response text: kept, cut at the limit, or not readable.
	 */
	public enum ParseStatus { CAPTURED, TRUNCATED, PARSE_ERROR }

	public static void recordWrite(TraceBlock tr, String text) {
		if (tr == null || text == null) {
			return;
		}
		StringBuffer response = tr.getResponse();
		// Never negative, so a full response appends nothing: limit 100, 90 held and 25 written
		// keeps 10 and marks TRUNCATED.
		int room = Math.max(0, TraceSettings.getResponseLimit() - response.length());
		response.append(text, 0, Math.min(room, text.length()));
		if (text.length() > room) {
			tr.setParseStatus(ParseStatus.TRUNCATED);
		} else if (tr.getParseStatus() == null) {
			tr.setParseStatus(ParseStatus.CAPTURED);
		}
	}
}
