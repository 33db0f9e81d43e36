/*
 * Lazily builds one shared JAXBContext for LearningData, together with a learning file path made
 * of the config directory plus the configured learning path.
 */
package com.eg.jtm.learning;

import com.eg.btm.AgentConfig;
import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JaxbContextHolder {

	private static JAXBContext context = null;
	private static String learningPath = null;
	private static final String fileName = "learning.xml";

	private JaxbContextHolder() {

	}

	private static JAXBContext getContext() {

		try {

			// The second check, under the class lock, makes concurrent first calls build only
			// once. If newInstance throws, context and learningPath stay null, the error is
			// logged, and the next call tries again.
			if (context == null) {
				synchronized (JaxbContextHolder.class) {
					if (context == null) {
						context = JAXBContext.newInstance(LearningData.class);
						learningPath = AgentUtils.configDir + AgentConfig.getLearningPath();
					}
				}
			}
		} catch (JAXBException e) {
			AppLogger.logger.error("Exception while getting JAXBContext {}", e);
		}

		return context;
	}

}
