/*
 * Exposes the logback logger context over JMX. After a one-minute sleep, this daemon thread
 * registers a JMXConfigurator MBean under a fixed ObjectName on the platform MBean server, unless
 * that name is already registered. Any failure is logged, and the thread then ends.
 */
package com.eg.btm;

import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.jmx.JMXConfigurator;
import com.eg.ch.qos.logback.classic.jmx.MBeanUtil;
import com.eg.org.slf4j.LoggerFactory;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class LoggerRegistrationThread extends Thread {
    
	
    public LoggerRegistrationThread(){
	// Daemon, so the pending sleep never keeps the JVM from exiting.
	this.setDaemon(true);
    }
    
    /*
     * Waits a minute, then exposes the BTM loggers over JMX unless they are already registered.
     */
    public void run(){
	boolean start = true;
	try {
	    Thread.sleep(60000);
	} catch (Exception ex) {
	    // An interrupted or failed sleep skips registration entirely.
	    start=false;
	} 
	
	if(start){
	try {
		  MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		    ObjectName on = new ObjectName("com.eg.ch.qos.logback.classic.jmx:type=BTMLogging");
		    // Checking first avoids the InstanceAlreadyExistsException that registerMBean throws
		    // when the name is already taken.
		    if (!MBeanUtil.isRegistered(mbs, on)) {
			LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
			JMXConfigurator mbean = new JMXConfigurator(loggerContext, mbs, on);
			try {
			    mbs.registerMBean(mbean,on);
			    AppLogger.debugLogger.info("Loggers related to BTM are registered in MBeanServer successfully!!!");
			} catch (Exception ex) {
			    AppLogger.debugLogger.warn("*********** Failure in Logger Registration ************ {} ", ex);
			}
		    }
		} catch (MalformedObjectNameException e) {
		    AppLogger.debugLogger.warn("*********** Failure in Logger Registration ************ {}", e);
		} 
		catch (NullPointerException e) {
		    AppLogger.debugLogger.warn("*********** Failure in Logger Registration ************ {} ", e);
		} catch (Exception e) {
		    AppLogger.debugLogger.warn("*********** Failure in Logger Registration ************ {}", e);
		}
	}
    }
    
}
