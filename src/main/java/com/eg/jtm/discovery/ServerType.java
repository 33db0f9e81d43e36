package com.eg.jtm.discovery;

/**
 * The application servers ServerInfo can detect; JVM is a plain Java program.
 */
public enum ServerType {
	/**
	 * The declaration order sets the ordinals; reordering changes ordinal() and compareTo.
	 */
	TOMCAT, JBOSS, WEBLOGIC, WEBSPHERE, WILDFLY, GLASSFISH, LIBERTY, JVM
}
