package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The collector exchange through a real socket to the listener: pulls, first contact, queued items,
 * wrong peers and the designated/switchover rules.
 */
class CollectorExchangeTest {

	private static final String A = "127.0.0.1";
	private static final String B = "127.0.0.2";
	private static final String BT = "BusinessTransTest";
	private static final String KBT = "KBusinessTransTest";

	private static ServerSocket listener;

	@BeforeAll
	static void listen() {
		// Port 0 lets the listener bind any free port; send connects to the address the socket
		// actually got, so no fixed port is needed.
		AgentUtils.setProperty("LISTENER_PORT", "0");
		listener = ClientListener.startListener();
	}

	@AfterAll
	static void close() throws Exception {
		listener.close();
		// Port setting back to empty, so later tests do not inherit port 0.
		AgentUtils.setProperty("LISTENER_PORT", "");
	}

	/**
	 * ClientRequestHandler as right after a start; no records of other tests pending.
	 */
	@BeforeEach
	void freshStart() throws Exception {
		// Static handler state goes back to "no collector yet", so the first-contact and
		// switchover rules start as after a start and no test depends on the order tests run in.
		setHandlerField("registeredAgent", null);
		setHandlerField("lastContactTime", 0L);
		// A long cutoff keeps the first collector in place for the whole test; only the switchover
		// test lowers it.
		AgentUtils.setProperty("AGENT_SWITCHOVER_CUTOFF", "60000");
		// Records left by earlier tests are drained, so each pull sees only this test's records.
		AgentRegistry.takeTransactions(BT);
		AgentRegistry.takeTransactions(KBT);
	}

	@AfterEach
	void restore() {
		AgentUtils.setProperty("AGENT_SWITCHOVER_CUTOFF", "");
		AgentUtils.setProperty("DESIGNATED_AGENT", "");
		AgentUtils.setProperty("BTM_SUSPENDED", "");
		// Empty thresholds, so a later test does not mark records with this test's limits.
		AgentRegistry.setThresholds(BT, new Hashtable());
		AgentRegistry.setThresholds(KBT, new Hashtable());
	}

	@Test
	void pullsEachFinishedTransactionOncePerTestMarkedByItsThresholds() throws Exception {
		// BT marks from 1000 ms as SLOW and from 10000 ms as STALLED. So 10 ms is NORMAL, 5000 ms
		// is SLOW and 20000 ms is STALLED.
		send(A, request(BT), thresholds(1000, 10000));
		// KBT's limits lie above every response time below, so all three records come out NORMAL
		// for it.
		send(A, request(KBT), thresholds(100000, 200000));
		AgentRegistry.registerTransaction(record("/fast", 10));
		AgentRegistry.registerTransaction(record("/slow", 5000));
		AgentRegistry.registerTransaction(record("/stalled", 20000));

		assertEquals(Arrays.asList("/fast NORMAL", "/slow SLOW", "/stalled STALLED"), transactions(pull(A, BT)));
		// A record is handed to each test only once; a second pull by the same test is empty.
		assertEquals(List.of(), transactions(pull(A, BT)));
		// Taking records for BT does not remove them for KBT; each test gets its own copy with its
		// own mark.
		assertEquals(Arrays.asList("/fast NORMAL", "/slow NORMAL", "/stalled NORMAL"), transactions(pull(A, KBT)));
		// KBT's higher limits leave the slow threshold at BT's 1000.
		assertEquals(1000, AgentRegistry.getSlowThreshold());
	}

	@Test
	void firstContactAsksForConfigurationAndItemsAreApplied() throws Exception {
		// Only the first pull after a start asks the collector for its configuration.
		assertEquals(true, pull(A, BT).get("INIT_CONFIG_REQUIRED"));
		assertEquals(false, pull(A, BT).get("INIT_CONFIG_REQUIRED"));

		// Items after the test name are KEY=VALUE settings that the handler applies, here
		// suspending the agent.
		assertEquals(false, pull(A, KBT, "BTM_SUSPENDED=true").get("INIT_CONFIG_REQUIRED"));
		assertTrue(AgentUtils.isSuspended());
		assertEquals(false, pull(A, KBT).get("INIT_CONFIG_REQUIRED"));
	}

	@Test
	void queuedItemsArriveInTheNextReplyOnce() throws Exception {
		HashMap details = new HashMap();
		details.put("JvmGUID", AgentUtils.getJvmGuid());
		StartupHelper.getInstance().submitDetails(details);

		// An item queued before a pull travels in that pull's reply, whichever test asks.
		assertTrue(((List) pull(A, KBT).get("QUEUED")).contains(details));
		// Once delivered, the item is gone from the queue and is not sent again.
		assertFalse(((List) pull(A, BT).get("QUEUED")).contains(details));
	}

	@Test
	void wrongPeersAreRefused() throws Exception {
		// A request that is not a list is refused with a text reply, not a closed connection.
		assertTrue(String.valueOf(send(A, "no list", null)).startsWith("Invalid Request !!!!"));
		// The first list element must be "BTM"; any other value is an unknown agent.
		assertEquals("Invalid Agent !!!!", send(A, new ArrayList(Arrays.asList("EG", BT)), null));
		// a class outside the request is not read: the connection closes without a reply
		assertEquals(null, send(A, new Date(), null));
	}

	@Test
	void secondCollectorTakesOverOnlyAfterTheSwitchoverCutoff() throws Exception {
		// With a 1000 ms cutoff, a second collector is refused while the first has been heard from
		// within the last second.
		AgentUtils.setProperty("AGENT_SWITCHOVER_CUTOFF", "1000");
		pull(A, BT);
		assertEquals("Invalid Agent !!!!", send(B, request(BT), null));

		// 100 ms past the cutoff, so B's next request finds A silent for too long.
		Thread.sleep(1100);
		assertTrue(send(B, request(BT), null) instanceof Hashtable);
		// Only one collector is registered at a time; after B takes over, A is refused in turn.
		assertEquals("Invalid Agent !!!!", send(A, request(BT), null));
	}

	@Test
	void withADesignatedAgentOthersAreAlwaysRefused() throws Exception {
		AgentUtils.setProperty("DESIGNATED_AGENT", B);
		// A zero cutoff would let any quiet gap hand over, so A's refusal after the sleep comes
		// from the designated agent alone.
		AgentUtils.setProperty("AGENT_SWITCHOVER_CUTOFF", "0");
		assertFalse(send(A, request(BT), null) instanceof Hashtable);
		Thread.sleep(5);
		assertFalse(send(A, request(BT), null) instanceof Hashtable);
		assertTrue(send(B, request(BT), null) instanceof Hashtable);
	}

	@Test
	void aDesignatedAgentSentAtRunTimeTakesOver() throws Exception {
		// B sends the designation as an item; from then on A is accepted and B, the sender, is
		// refused.
		pull(B, BT, "DESIGNATED_AGENT=" + A);
		assertTrue(send(A, request(BT), null) instanceof Hashtable);
		assertFalse(send(B, request(BT), null) instanceof Hashtable);
	}

	private static Hashtable pull(String local, String entity, String... items) throws Exception {
		// An empty thresholds table; tests that set thresholds call send directly.
		return (Hashtable) send(local, request(entity, items), new Hashtable());
	}

	/**
	 * Sends one request from the local address and returns the reply (null when the connection is
	 * closed without one), once the handler is done.
	 */
	private static Object send(String local, Object request, Object thresholds) throws Exception {
		Object reply = null;
		try (Socket socket = new Socket()) {
			// The bound local address is what tells collectors A and B apart to the handler.
			socket.bind(new InetSocketAddress(local, 0));
			socket.connect(listener.getLocalSocketAddress());
			// Buffered, so request and thresholds leave together on the single flush.
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeObject(request);
			out.writeObject(thresholds);
			out.flush();
			// An EOFException while reading means the handler closed without replying; reply then
			// stays null.
			reply = new ObjectInputStream(socket.getInputStream()).readObject();
		} catch (EOFException e) {
		}
		// Waits up to 5 s for each handler thread to end, so the state a request changed is in
		// place before the next request or assertion.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BTM-ClientRequestHandler")) {
				thread.join(5000);
			}
		}
		return reply;
	}

	private static ArrayList request(String entity, String... items) {
		// Layout: "BTM" marker, then the test name, then any KEY=VALUE items.
		ArrayList request = new ArrayList(Arrays.asList("BTM", entity));
		request.addAll(Arrays.asList(items));
		return request;
	}

	private static Hashtable thresholds(long slow, long stalled) {
		Hashtable thresholds = new Hashtable();
		thresholds.put("SLOW", slow);
		// STALLED goes as text while SLOW is a number, so the handler must read either form.
		thresholds.put("STALLED", String.valueOf(stalled));
		return thresholds;
	}

	private static Hashtable record(String url, long responseTime) {
		Hashtable record = new Hashtable();
		record.put("URL", url);
		record.put(AgentRegistry.RESPONSE_TIME, responseTime);
		return record;
	}

	private static List<String> transactions(Hashtable reply) {
		List<String> found = new ArrayList<String>();
		for (Object record : (List) reply.get("TRANSACTIONS")) {
			found.add(((Hashtable) record).get("URL") + " " + ((Hashtable) record).get(AgentRegistry.MARK));
		}
		// Sorted by URL in natural order, because the assertions do not rely on the order the
		// reply lists records in.
		found.sort(null);
		return found;
	}

	private static void setHandlerField(String name, Object value) throws Exception {
		Field field = ClientRequestHandler.class.getDeclaredField(name);
		field.setAccessible(true);
		// null as target, since the handler fields are static.
		field.set(null, value);
	}
}
