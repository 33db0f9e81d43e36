package com.eg.jtm.learning;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root element of the learning file.
 */
@XmlRootElement
public class LearningData {
}
