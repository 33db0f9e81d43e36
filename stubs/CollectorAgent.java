/**
 * Stand-in for the collector agent (an outside program that pulls the agent's data over its socket).
 * It sends one request as the collector protocol says and prints the reply:
 *
 *   java [-Dlocal=<address>] -cp agent/target/btm-agent-1.0.0.jar stubs/CollectorAgent.java <host> <port> <entity> [KEY=VALUE ...]
 *
 * SLOW=<ms> and STALLED=<ms> go into the thresholds table, every other KEY=VALUE into the request
 * list; -Dlocal binds the connection to that local address (e.g. 127.0.0.2).
 */
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.eg.jvmmonitor.JVMMetricData;

public class CollectorAgent {

	public static void main(String[] args) throws Exception {
		ArrayList<String> request = new ArrayList<String>();
		request.add("BTM");
		request.add(args[2]);
		Hashtable<String, String> thresholds = new Hashtable<String, String>();
		for (int i = 3; i < args.length; i++) {
			String key = args[i].substring(0, Math.max(0, args[i].indexOf('=')));
			if (key.equals("SLOW") || key.equals("STALLED")) {
				thresholds.put(key, args[i].substring(key.length() + 1));
			} else {
				request.add(args[i]);
			}
		}
		try (Socket socket = new Socket()) {
			if (System.getProperty("local") != null) {
				socket.bind(new InetSocketAddress(System.getProperty("local"), 0));
			}
			socket.connect(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			out.writeObject(request);
			out.writeObject(thresholds);
			out.flush();
			Object reply = new ObjectInputStream(socket.getInputStream()).readObject();
			if (!(reply instanceof Map)) {
				System.out.println(reply);
				return;
			}
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) reply).entrySet()) {
				if (entry.getValue() instanceof List) {
					List<?> items = (List<?>) entry.getValue();
					System.out.println(entry.getKey() + ": " + items.size());
					for (Object item : items) {
						System.out.println("  " + (item instanceof JVMMetricData ? ((JVMMetricData) item).getProperties() : item));
					}
				} else {
					System.out.println(entry.getKey() + ": " + entry.getValue());
				}
			}
		} catch (EOFException e) {
			System.out.println("No reply: the agent closed the connection");
		}
	}
}
