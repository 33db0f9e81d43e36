package com.sap.mw.jco;

import java.util.Properties;

/**
 * Test stand-in for SAP JCO (the vendor library cannot be had): a client with the getters the agent
 * reads by reflection, and execute.
 */
public class JCO {

	public static class Client {

		private final Properties p;
		public String executed;

		public Client(Properties p) {
			this.p = p;
		}

		/**
		 * Only records the last function name. Nothing is sent.
		 */
		public void execute(String function) {
			executed = function;
		}

		/**
		 * Each getter gives null when its key is missing from the properties.
		 */
		public String getASHost() { return p.getProperty("ashost"); }
		public String getClient() { return p.getProperty("client"); }
		public String getGWHost() { return p.getProperty("gwhost"); }
		public String getGWServ() { return p.getProperty("gwserv"); }
		public String getMSHost() { return p.getProperty("mshost"); }
		public String getGroup() { return p.getProperty("group"); }
		/**
		 * Reads r3name, not a key named after the getter.
		 */
		public String getSystemID() { return p.getProperty("r3name"); }
		public String getSystemNumber() { return p.getProperty("sysnr"); }
		public String getTPName() { return p.getProperty("tpname"); }
		public String getURL() { return p.getProperty("url"); }
		public String getUser() { return p.getProperty("user"); }
	}
}
