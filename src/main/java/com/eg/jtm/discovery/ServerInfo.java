/*
 * Static holder for the discovered application server's identity and endpoints, shared by every
 * discovery thread. startDetection picks one discovery thread from the launch command line. Those
 * threads call initMBeanServer and getAttribute to reach the platform MBean server, then record
 * results through the setters, each of which logs the new value. The private constructor prevents
 * instances, and the static block sets every field to its default when the class loads.
 */
package com.eg.jtm.discovery;

import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public final class ServerInfo
{

	private static String  serverName;  
    private static String  serverNameVersion;  
    private static String  serverIp;   
    private static String  schemeType; 
    private static String  serverPort;
    private static String  httpsPort;
    private static String  managementHttpPort;
    private static String  managementHttpsPort;
    private static String  jmxPort;
    private static boolean ready;
    /**
     * When this system property is set, initMBeanServer connects at once instead of waiting for
     * JVM uptime.
     */
    private static final String 	BUILDER_PROPERTY = "javax.management.builder.initial";
    /**
     * Null until initMBeanServer succeeds or setMBeanServer is called. getAttribute and the
     * collectDetails methods read it.
     */
    private static MBeanServerConnection mbeanServer;
    /**
     * Set by ServerDiscoveryThread once its collection loop ends, whether details were found or
     * not.
     */
    private static boolean classNameDiscoveryCompleted;
    
    //Initialize application server caches
    static{
        try {
           serverName = null;  
           serverNameVersion = null;  
           serverIp = null;   
           schemeType = null;
           serverPort = null;
           httpsPort=null;
           managementHttpPort=null;
           managementHttpsPort=null;
           jmxPort=null;
           ready = false;
           mbeanServer = null;
           classNameDiscoveryCompleted = false;
        }                         
        catch(ServerInfoException e) {               
        }
    }

    private ServerInfo()
    {
    
    }
    
    /**
     * Starts at most one discovery thread and returns without waiting for it. The thread fills
     * this class in the background, so the getters may still return null right after this call.
     */
    public static void startDetection(String cmdLine)
    {
    	try {        	
	    	// An unmapped command line gives the plain JVM type (the serverTypes default).
	    	ServerType type = (ServerType)AgentUtils.serverTypes.get(cmdLine);
	    	
	    	// Each case only starts its thread. The default case is the only one that records a
	    	// result right away, naming the server as a plain JVM.
	    	switch(type) {    	
		        case TOMCAT :{
		        	new TomcatDiscovery().start();
		        	break;
		        }
		        
		        case JBOSS :{
		        	new JBossDiscovery().start();
		        	break;
		        }
		          
		        case WEBLOGIC:{
		        	new WebLogicDiscovery().start();
		        	break;
		        }
		        
		        case WEBSPHERE:{
		        	new WebSphereDetectionThread().start();
		        	break;
		        }
		        case WILDFLY:{
		        	new JbossEapDetector().start();
		        	break;
		        }
		        case GLASSFISH:{
		            new GlassFishDiscovery().start();
		            break;		        	
		        }
		        case LIBERTY:{
		        	new WebSphereLibertyDiscovery().start();
		        	break;
		        }	
		        default :{
		        	 setServerName("Java_virtual_machine");
		        	break;
		        }
		    }	
	    } catch(ServerInfoException ex) {	    	
	    }
    }	
    
    /**
     *
     * Initialize MBean server
     *
     */    
	public static boolean initMBeanServer() {
		// Connects when the builder property is present or the JVM has been up more than 20
		// seconds. For example, at 15 seconds of uptime with no builder property this returns
		// false; the base loop sleeps 10 seconds and succeeds on the retry at about 25 seconds.
		if (System.getProperty(BUILDER_PROPERTY) != null
				|| ManagementFactory.getRuntimeMXBean().getUptime() > 20000) {						
			// The platform server is written to the field directly and again through
			// setMBeanServer; both write the same field.
			mbeanServer = ManagementFactory.getPlatformMBeanServer();
			if (mbeanServer != null) {
				setMBeanServer(mbeanServer);
				return true;
			}
		}
		return false;
	}
	
		
	/**
	 * Returns null on any failure: an unknown MBean, an absent attribute, or no MBean server yet
	 * (the resulting NullPointerException is caught too). The msg label only tags the warning.
	 */
	public static Object getAttribute(
		String msg,ObjectName mbeanObjectName,String mbeanObjectAttributeName)
	{
		Object obj=null;
		try {
			obj=getMBeanServer().getAttribute(mbeanObjectName,mbeanObjectAttributeName);
		}
		catch(Exception ex){
			AppLogger.logger.warn("unable to locate attribute Name [{}] in available server Mbean list : {} ",mbeanObjectAttributeName,msg);
		}
		return obj;
	}
		    
	/**
     *
     * check system property
     * @param prop
     *
     * Returns whether the specified property is set
     *
     */
    public static boolean hasSystemProperty(String prop)
    {
        return System.getProperty(prop) != null;
    }
	
    /**
     *
     * Returns Server IP Address
     *
     */
    public static String getServerIp()
    {
    	return serverIp;
    }
    
    /**
     *
     * Returns Server Port
     *
     */
    public static String getServerPort()
    {
    	return serverPort;
    }
    
    /**
     *
     * set Server IP Address
     *
     */ 
    public static void setServerIp(String serverIp)
    {
        // Overwrites any earlier IP. ServerDiscoveryThread's collection loop stops once this and
        // the version are both non-null.
        try {
        	ServerInfo.serverIp = serverIp;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] Server IP : " + getServerIp());
        } catch(ServerInfoException ex) {
        	
        }
    }

    /**
     *
     * set Server Port
     *
     */    
    public static void setServerPort(String serverPort)
    {
        // Later connectors or retries overwrite the value, so the last writer wins.
        try {
        	ServerInfo.serverPort = serverPort;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] Server Port : " + getServerPort());
        } catch(ServerInfoException ex) {
        	
        }        
    }
    
    /**
     *
     * Returns ready flag
     *
     */
    public static boolean isReady()
    {
        return ready;
    }

    /**
     *
     * Set ready
     *
     */
    public static void setReady(boolean b)
    {
        ready = b;
    }
    
    /**
     *
     * Returns Server Type name
     *
     */
    public static String getServerName()
    {
         return serverName;
    }


    /**
     *
     * set server name
     *
     */     
    public static void setServerName(String appServerName)
    {      
        try {
        	// Each call replaces the previous name. Tomcat detection, for instance, may set a
        	// generic name and then a more specific one within the same check.
        	serverName = appServerName;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] Server Name : " + getServerName());            
        } catch(ServerInfoException ex) {
            
        }
    }

    /**
     *
     * Returns MBean server
     *
     */
    public static MBeanServerConnection getMBeanServer()
    {
        return mbeanServer;
    }
    
    /**
     *
     * set MBean server
     *
     */
    public static void setMBeanServer(MBeanServerConnection mbeanServerCon)
    {
        // getAttribute uses whichever connection was stored last.
        mbeanServer = mbeanServerCon;
    }
        
    /**
     *
     * Returns server scheme type
     *
     */
    public static String getSchemeType()
    {
        return schemeType;
    }

    /**
     *
     * set scheme type
     *
     */ 
    public static void setSchemeType(String serverScheme)
    {
        try {
        	// JBoss discovery stores the invoker URL scheme, and Tomcat stores the scheme of each
        	// matching connector, the last one winning.
        	schemeType = serverScheme;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] Server Scheme Type : " + getSchemeType());
        } catch(ServerInfoException ex) {
            
        }
    }  

    /**
     *
     * Returns server version and name
     *
     */
    public static String getServerNameVersion()
    {
        return serverNameVersion;
    }

    /**
     *
     * set server version and name
     *
     */ 
    public static void setServerNameVersion(String serverVersion)
    {
        try {
        	// Together with serverIp this forms the stop condition of the collection loop, so
        	// setting it alone does not end discovery.
        	serverNameVersion = serverVersion;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] Server Name-Version : " + getServerNameVersion());
        } catch(ServerInfoException ex) {
            
        }
    }
    
    /**
     *
     * Returns server HTTPS Port
     *
     */
    public static String getHttpsPort()
    {
        return httpsPort;
    }
    
    /**
     *
     * Returns server Management Http Port
     *
     */   
    public static String getManagementHttpPort()
    {
         return managementHttpPort;
    }
    
    /**
     *
     * Returns server Management Https Port
     *
     */    
    public static String getManagementHttpsPort()
    {
         return managementHttpsPort;
    }

    /**
     *
     * set server HTTPS Port
     *
     */ 
    public static void setHttpsPort(String httpsPort)
    {
        try {
        	// Tomcat sets this from an https connector and GlassFish from http-listener-2, where
        	// it may be "-" if the port could not be read.
        	ServerInfo.httpsPort = httpsPort;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery] HTTPS Server Port : " + getHttpsPort());
        } catch(ServerInfoException ex) {
            
        }
    }
    
    /**
     *
     * set server Management Http Port
     *
     */ 
    public static void setManagementHttpPort(String managementHttpPort)
    {
        try {
        	// GlassFish discovery sets it from the admin listener port, possibly as "-".
        	ServerInfo.managementHttpPort = managementHttpPort;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery]  Managment HTTP Server Port : " + getManagementHttpPort());
        } catch(ServerInfoException ex) {
            
        }        
    }
    
    /**
     *
     * set server Management Https Port
     *
     */ 
    public static void setManagementHttpsPort(String managementHttpsPort)
    {
        try {
            ServerInfo.managementHttpsPort = managementHttpsPort;
            AppLogger.logger.warn("INFO:- [Server Type Discovery]  Managment HTTPS Server Port : " + getManagementHttpsPort());
        } catch(ServerInfoException ex) {
            
        }
    } 
    
    /**
     *
     * return JavaManagement Extension
     *
     */ 
    public static String getJmxPort()
    {
        return jmxPort;
    }
    
    
    /**
     *
     * set JavaManagement Extension
     *
     */ 
    public static void setJmxPort(String jmxPort)
    {
        try {
        	// Stored as text, as "-" when the JMX connector port could not be read.
        	ServerInfo.jmxPort = jmxPort;
        	AppLogger.logger.warn("INFO:- [Server Type Discovery]  Java Management Extensions (JMX) Port : " + getJmxPort());
        } catch(ServerInfoException ex) {
            
        }
    }

    
    
    /**
	 * setClassNameDiscoveryCompleted
	 *
	 * Marks whether class name discovery has completed
	 * @param isClassNameDiscoveryCompleted
	 */  
	public static void setClassNameDiscoveryCompleted(boolean isClassNameDiscoveryCompleted) {
		// Only a true value is logged; passing false just clears the flag.
		classNameDiscoveryCompleted = isClassNameDiscoveryCompleted;
		if(isClassNameDiscoveryCompleted) {
			AppLogger.logger.warn("INFO:- isClassNameDiscoveryCompleted : true");
		}
	}
    
    public static boolean isClassNameDiscoveryCompleted() {
		return classNameDiscoveryCompleted;
	}
	
    /**
     * sleepQuietly
     * 
     * @param millis
     */
	public static void sleepQuietly(long millis) {
		// An interrupt ends the sleep early and is only logged. Thread.sleep clears the interrupt
		// status when it throws, so callers carry on as though the full time had passed.
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
			AppLogger.logger.error("exception while trying to sleep using Thread.sleep method");
		}
	}
}
