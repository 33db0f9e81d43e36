package com.eg.btm;

import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Test helper: saves the agent's home and settings when made and puts them back on close, so a test
 * leaves the shared settings as it found them.
 */
final class SavedSettings implements AutoCloseable {

	private final String homePath = AgentUtils.homePath;
	private final String configDir = AgentUtils.configDir;
	/**
	 * A copy, so changes the test makes to the shared settings do not reach the saved state.
	 */
	private final Properties saved = (Properties) settings().clone();

	public void close() {
		// Refilled in place, so keys a test added are dropped and holders of this object see the
		// restored values.
		settings().clear();
		settings().putAll(saved);
		AgentUtils.homePath = homePath;
		AgentUtils.configDir = configDir;
	}

	private static Properties settings() {
		try {
			// The field is private, so it is read through reflection.
			Field field = AgentUtils.class.getDeclaredField("settings");
			field.setAccessible(true);
			return (Properties) field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
