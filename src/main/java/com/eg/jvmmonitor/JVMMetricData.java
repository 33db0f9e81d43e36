/*
 * Serializable holder for the map that JVMMetricCollector builds and places on the StartupHelper
 * queue.
 */
package com.eg.jvmmonitor;

import java.io.Serializable;
import java.util.Map;

public class JVMMetricData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map properties = null;

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	public Map getProperties() {
		return this.properties;
	}

}
