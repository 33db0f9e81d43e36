/*
 * Loads learning and thread-pool settings once from btmOther.props in the config directory,
 * through a lazily created singleton. The private constructor parses each value and writes static
 * fields that the static getters read. As a result, the getters return the built-in defaults until
 * getInstance has been called at least once. Missing, unparsable or out-of-range values fall back
 * to those defaults, and an unreadable file leaves all of them in place.
 */
package com.eg.jtm.learning;

import com.eg.btm.AgentUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LearningConfig {
	private final Properties properties = new Properties();
	
	/**
	 * Built-in defaults, kept when the file or a key is missing.
	 */
	private static boolean learningMode = false;
	private static int slowMethodsPerRequest = 100;
	private static int fastMethodsPerRequest = 100;
	private static int slowMethodInvocationLimit = 25;
	
	
	private static int corePoolSize = 2;
	private static int maxPoolSize = 3;
	private static long keepAliveTime = 5000;
	private static int queueCapacity = 50;

	private LearningConfig() {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(AgentUtils.configDir + "/" + "btmOther.props"));
			properties.load(is);
			properties.keySet();

			learningMode = parseLearningMode();


			try {
				// A missing key gives null, which parseInt rejects, so the default applies. Zero
				// is accepted here, but negative values reset to 2.
				corePoolSize = Integer.parseInt(properties.getProperty("Core_Pool_Size"));
				if (corePoolSize < 0) {
					corePoolSize = 2;
				}

			} catch (Exception e) {
				corePoolSize = 2;
			}

			try {
				maxPoolSize = Integer.parseInt(properties.getProperty("Max_Pool_Size"));
				if (maxPoolSize < 0) {
					maxPoolSize = 3;
				}
			} catch (Exception e) {
				maxPoolSize = 3;
			}

			// Keeps max above core: core 4 with max 2 becomes max 5, and core 2 with max 2 becomes
			// max 3.
			if (maxPoolSize <= corePoolSize) {
				maxPoolSize = corePoolSize + 1;
			}

			try {
				keepAliveTime = Long.parseLong(properties.getProperty("Keep_Alive_Time"));
				if (keepAliveTime < 0) {
					keepAliveTime = 5000;
				}
			} catch (Exception e) {
				keepAliveTime = 5000;
			}

			try {
				queueCapacity = Integer.parseInt(properties.getProperty("Queue_Capacity"));
				// Zero is rejected as well, since an ArrayBlockingQueue needs a capacity of at
				// least 1.
				if (queueCapacity <= 0) {
					queueCapacity = 50;
				}
			} catch (Exception e) {
				queueCapacity = 50;
			}

			try {
				// These three settings have no range check, so negative numbers are kept.
				fastMethodsPerRequest = Integer.parseInt(properties.getProperty("Fast_Methods_Per_Request"));
			} catch (Exception e) {
				fastMethodsPerRequest = 100;
			}
			
			try {
				slowMethodsPerRequest = Integer.parseInt(properties.getProperty("Slow_Methods_Per_Request"));
			} catch (Exception e) {
				slowMethodsPerRequest = 100;
			}
			
			try {
				slowMethodInvocationLimit = Integer.parseInt(properties.getProperty("Slow_Method_Invocation_Limit"));
			} catch (Exception e) {
				slowMethodInvocationLimit = 25;
			}

		} catch (IOException e) {

		} finally {
			// is is still null when the file could not be opened, and the exception from close is
			// caught here.
			try {
				is.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Holder idiom: the JVM initializes this class, and so runs the constructor, once, on the
	 * first getInstance call.
	 */
	private static class InstanceHolder {
		private static final LearningConfig instance = new LearningConfig();
	}

	public static LearningConfig getInstance() {
		return InstanceHolder.instance;
	}

	private final String getProperty(String key) {
		try {
			return properties.getProperty(key);
		} catch (ConfigInitException e) {
			return null;
		}
	}

	private final boolean hasProperty(String key) {
		try {
			return properties.containsKey(key);
		} catch (ConfigInitException e) {
			return false;
		}
	}

	/**
	 * Case-insensitive: on, true or yes turn learning mode on. Any other value, such as 1, or a
	 * missing key leaves it off.
	 */
	private final boolean parseLearningMode() {
		String mode = properties.getProperty("Learning_Mode");

		boolean keepAndLearn = false;

		if (mode != null) {
			if (mode.equalsIgnoreCase("ON") || mode.equalsIgnoreCase("TRUE") || mode.equalsIgnoreCase("YES")) {
				keepAndLearn = true;

			}
		}
		return keepAndLearn;

	}

	public static int getSlowMethodsPerRequest() {
		return slowMethodsPerRequest;
	}

	public static int getFastMethodsPerRequest() {
		return fastMethodsPerRequest;
	}

	public static int getCorePoolSize() {
		return corePoolSize;
	}

	public static int getMaxPoolSize() {
		return maxPoolSize;
	}

	public static long getKeepAliveTime() {
		return keepAliveTime;
	}

	public static int getQueueCapacity() {
		return queueCapacity;
	}

	public static boolean isLearningMode() {
		return learningMode;
	}

	public static int getSlowMethodInvocationLimit() {
		return slowMethodInvocationLimit;
	}

}
