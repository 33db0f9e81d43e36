package com.eg.btm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.eg.jtm.discovery.ServerInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * ServerInfo.startDetection with the launcher premain passes: Tomcat through its MBeans, any other
 * program as a plain JVM.
 */
class ServerDetectionTest {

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

	public static class Connector implements ConnectorMBean {
		public String getprotocol() { return "HTTP/1.1"; }

		public String getscheme() { return "http"; }
	}

	@AfterEach
	void forgetTheServer() {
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
		assertEquals("Java_virtual_machine", ServerInfo.getServerName());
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
			details.clear();
			details.putAll(before);
		}
	}
}
