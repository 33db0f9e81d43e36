package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.eg.jtm.discovery.ServerDiscoveryThread;
import com.eg.jtm.discovery.ServerInfo;
import com.eg.jtm.discovery.WebSphereDetectionThread;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * ServerInfo.startDetection with the launcher premain passes: Tomcat and JBoss through their MBeans,
 * any other program as a plain JVM, and an end when the MBean server cannot be built.
 */
class ServerDetectionTest {

	/**
	 * Standard MBean: the lowercase getters expose attributes named serverInfo and address, which
	 * detection reads.
	 */
	public interface ServerMBean {
		String getserverInfo();

		String getaddress();
	}

	public static class Server implements ServerMBean {
		public String getserverInfo() { return "Apache Tomcat/9.0.99"; }

		public String getaddress() { return "localhost"; }
	}

	public interface ConnectorMBean {
		String getprotocol();

		String getscheme();
	}

	/**
	 * Detection takes the port from the object name key port=18080, not from an attribute.
	 */
	public static class Connector implements ConnectorMBean {
		public String getprotocol() { return "HTTP/1.1"; }

		public String getscheme() { return "http"; }
	}

	public interface JBossServerMBean {
		String getVersionNumber();
	}

	public static class JBossServer implements JBossServerMBean {
		public String getVersionNumber() { return "4.2.3.GA"; }
	}

	public interface InvokerMBean {
		String getInvokerURL();
	}

	public static class Invoker implements InvokerMBean {
		public String getInvokerURL() { return "http://127.0.0.1:8083"; }
	}

	@AfterEach
	void forgetTheServer() {
		// ServerInfo keeps what it found in static fields; clearing them lets each test detect
		// afresh.
		ServerInfo.setServerName(null);
		ServerInfo.setServerNameVersion(null);
		ServerInfo.setServerIp(null);
		ServerInfo.setServerPort(null);
		ServerInfo.setSchemeType(null);
		ServerInfo.setMBeanServer(null);
		ServerInfo.setClassNameDiscoveryCompleted(false);
	}

	@Test
	void anyOtherProgramIsAPlainJvm() {
		ServerInfo.startDetection("com.acme.Main");
		// A main class that no detection rule knows is reported as a plain JVM.
		assertEquals("Java_virtual_machine", ServerInfo.getServerName());
	}

	@Test
	void jbossIsDetectedThroughItsMBeans() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName server = new ObjectName("jboss.system:type=Server");
		ObjectName invoker = new ObjectName("jboss:service=invoker,type=http");
		try {
			mbs.registerMBean(new JBossServer(), server);
			mbs.registerMBean(new Invoker(), invoker);
			System.setProperty("org.jboss.boot.log.file", "server.log");
			// The JDK's own builder, so an MBean server can be built in this JVM.
			System.setProperty("javax.management.builder.initial", "javax.management.MBeanServerBuilder");

			// an invoker URL without a path: its port is taken whole
			ServerInfo.startDetection("org.jboss.Main");
			// Detection finishes on another thread; polls up to 100 × 50 ms = 5 s.
			for (int i = 0; i < 100 && !ServerInfo.isClassNameDiscoveryCompleted(); i++) {
				Thread.sleep(50);
			}
			assertEquals("Jboss_server", ServerInfo.getServerName());
			assertEquals("Jboss 4.2.3.GA", ServerInfo.getServerNameVersion());
			assertEquals("8083", ServerInfo.getServerPort());
		} finally {
			// Unregistered so the platform MBean server holds no test beans afterwards.
			mbs.unregisterMBean(server);
			mbs.unregisterMBean(invoker);
			System.clearProperty("org.jboss.boot.log.file");
			System.clearProperty("javax.management.builder.initial");
		}
	}

	/** The child JVM: Tomcat and WebSphere detection where the MBean server cannot be built. */
	public static class NoMBeanServer {
		public static void main(String[] args) throws Exception {
			// 60 s waits: a detection thread that sat them out would still be alive at the check 3
			// s later.
			AgentUtils.setProperty("SERVER_START_TIME", "60000");
			AgentUtils.setProperty("DISCOVERY_TIMEOUT", "60000");
			ServerInfo.startDetection("org.apache.catalina.startup.Bootstrap");
			ServerInfo.startDetection("com.ibm.ws.runtime.WsServer");
			// Gives the detection threads 3 s to give up before the check.
			Thread.sleep(3000);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread instanceof ServerDiscoveryThread || thread instanceof WebSphereDetectionThread) {
					System.out.println("RUNNING " + thread.getClass().getSimpleName());
				}
			}
			// exit ends the child even if a detection thread is still alive; the test expects
			// status 0.
			System.exit(0);
		}
	}

	@Test
	void detectionEndsAfterItsWaitWhenTheMBeanServerCannotBeBuilt() throws Exception {
		// A separate JVM, so the unbuildable builder setting and any threads left behind do not
		// reach this JVM.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djavax.management.builder.initial=no.such.Builder", "-Dcatalina.home=.", "-Dderby.system.home=.",
				"-cp", System.getProperty("java.class.path"), NoMBeanServer.class.getName()).redirectErrorStream(true).start();
		// Reads until the child closes its output; stderr is merged so failures show in the
		// message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// A RUNNING line would mean a detection thread outlived its wait.
		assertFalse(out.contains("RUNNING"), out);
	}

	@Test
	void tomcatIsDetectedThroughItsMBeans() throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName server = new ObjectName("Catalina:type=Server");
		ObjectName connector = new ObjectName("Catalina:type=Connector,port=18080");
		String command = System.getProperty("sun.java.command");
		Hashtable details = ContainerDiscovery.getDiscoveredDetails();
		Hashtable before = new Hashtable(details);
		try (SavedSettings saved = new SavedSettings()) {
			mbs.registerMBean(new Server(), server);
			mbs.registerMBean(new Connector(), connector);
			System.setProperty("catalina.home", System.getProperty("java.io.tmpdir"));
			System.setProperty("javax.management.builder.initial", "javax.management.MBeanServerBuilder");
			// Set before AgentUtils.getLauncher() is read below; put back to the saved command in
			// finally.
			System.setProperty("sun.java.command", "org.apache.catalina.startup.Bootstrap start");
			AgentUtils.setProperty("SERVER_START_TIME", "120000");
			AgentUtils.setProperty("SERVER_DISCOVERY_MAX_WAIT", "120000");

			// with the shipped waits, completed as soon as the MBean server and the details are read
			ServerInfo.startDetection(AgentUtils.getLauncher());
			for (int i = 0; i < 100 && !ServerInfo.isClassNameDiscoveryCompleted(); i++) {
				Thread.sleep(50);
			}
			assertTrue(ServerInfo.isClassNameDiscoveryCompleted());
			assertEquals("Tomcat_server", ServerInfo.getServerName());
			assertEquals("Apache Tomcat/9.0.99", ServerInfo.getServerNameVersion());
			assertEquals("18080", ServerInfo.getServerPort());

			// Copies the detection results into the shared details table.
			ContainerDiscovery.updateClassNameDiscoveryDetails();
			assertEquals("18080", details.get("CONTAINER_PORT"));
			assertEquals("Tomcat_server", details.get("CONTAINER_SERVER_NAME"));
			assertEquals("Apache Tomcat/9.0.99", details.get("CONTAINER_SERVER_VERSION_NAME"));
			assertEquals("DISCOVERED", details.get("DISCOVERED"));
		} finally {
			mbs.unregisterMBean(server);
			mbs.unregisterMBean(connector);
			System.clearProperty("catalina.home");
			System.clearProperty("javax.management.builder.initial");
			System.setProperty("sun.java.command", command);
			// Refilled in place, as the table object is shared.
			details.clear();
			details.putAll(before);
		}
	}
}
