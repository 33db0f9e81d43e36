package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The outgoing queue is bounded by its setting, refuses items when full and hands out what it holds.
 */
class StartupQueueTest {

	@Test
	void fullQueueRefusesAndTakeQueuedEmptiesIt() {
		try (SavedSettings saved = new SavedSettings()) {
			// The bound of 2 is set before the helper is made.
			AgentUtils.setProperty("OUTGOING_QUEUE_SIZE", "2");
			StartupHelper helper = new StartupHelper();
			HashMap details = new HashMap();
			helper.addToQueue("metrics");
			// Submitted details share the bounded queue with plain items.
			helper.submitDetails(details);
			// A third item is refused with an exception and the queue keeps its two items.
			assertThrows(IllegalStateException.class, () -> helper.addToQueue("one too many"));
			assertEquals(2, helper.getQueueSize());
			// Items come out in the order added, and taking them empties the queue.
			assertEquals(Arrays.asList("metrics", details), helper.takeQueued());
			assertEquals(0, helper.getQueueSize());
		}
	}
}
