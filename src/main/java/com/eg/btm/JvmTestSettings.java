/*
 * Keeps JVM test settings in static fields: an enabled flag and a frequency in milliseconds for
 * each name in JvmTestInfo.TESTS, plus Java home, heap analysis, metric collection and a thread
 * dump limit. The static block gives every test a default, and loadSettings overwrites these from
 * AgentUtils.getProperty values, but only when JVM_TESTS is non-empty. Each private per-test
 * setter writes one fixed index of TESTS, so the order of TESTS and these hard-coded positions
 * must stay in step. The parse helpers turn missing or malformed property text into fixed
 * fallbacks instead of throwing, so loading a partial configuration never stops midway.
 */
package com.eg.btm;

import com.eg.jvmmonitor.utils.JvmTestInfo;

import java.util.Hashtable;

public class JvmTestSettings {
	
    /**
     * Stays "None" until loadSettings stores the Java_Home property.
     */
    private static String javaHome = "None";
    /**
     * false until loadSettings reads Heap_Analysis; a missing or non-"true" value keeps it false.
     */
    private static boolean heapAnalysis;
    
    private static boolean metricCollection;
    /**
     * Zero before any load, and -1 after a load in which Thread_Dump_Limit is missing or not an
     * integer.
     */
    private static int threadDumpLimit;

    /*
     * Enabled flags and frequencies of the JVM tests, keyed by test name.
     */
    private static Hashtable<String, Boolean> testEnabled = new Hashtable<String, Boolean>();

    /**
     * Values are in milliseconds; the seconds-based Frequency setters multiply by 1000 before
     * storing.
     */
    private static Hashtable<String, Long> testFrequencies = new Hashtable<String, Long>();
    /**
     * Starts true; loadSettings does not change it, only setEnabled does.
     */
    private static boolean enabled = true;
    /**
     * Raw JVM_TESTS property text. The field is public, so it can also be written without
     * setJvmTests.
     */
    public static String jvmTests;

    static {
	int testCount = JvmTestInfo.TESTS.length;
	for (int i = 0; i < testCount; i++) {
	    // Every test starts enabled, whatever its position.
	    testEnabled.put(JvmTestInfo.TESTS[i], true);
	    // Default of 300 seconds, except TESTS[4], which gets 3600. Both are stored multiplied by
	    // 1000, so 300000 ms and 3600000 ms.
	    long frequency = 300L;
	    if (i == 4) {
		frequency = 3600L;
	    }
	    testFrequencies.put(JvmTestInfo.TESTS[i], frequency * 1000);
	}
    }


    /***************************************************************************************
     * Returns the configured JVM tests.
     **************************************************************************************/

    public static String getJvmTests() {
	return jvmTests;
    }

    /**************************************************************************************
     * Sets the configured JVM tests.
     **************************************************************************************/

    public static void setJvmTests(String jvmTests) {
	JvmTestSettings.jvmTests = jvmTests;
    }

    public static boolean getMetricCollection() {
	return metricCollection;
    }	
    private static void setMetricCollection(boolean metricCollection) {

	JvmTestSettings.metricCollection = metricCollection;
    }
    
    /**************************************************************************************
     * Gets the testEnabled hashtable with the enabled flag of each test.
     **************************************************************************************/

    public static Hashtable<String, Boolean> getTestEnabled() {
	// Returns the live table, so a caller's put changes the settings directly.
	return testEnabled;
    }

    /**************************************************************************************
     * Sets the testEnabled hashtable with the enabled flag of each test.
     **************************************************************************************/

    public static void setTestEnabled(Hashtable<String, Boolean> testEnabled) {
	// Replaces the whole table, and later per-test setters write into the new one, so the argument
	// must be non-null.
	JvmTestSettings.testEnabled = testEnabled;
    }

    /**************************************************************************************
     * Gets the testFrequencies hashtable with information about frequency of each test.
     **************************************************************************************/

    public static Hashtable<String, Long> getTestFrequencies() {
	// Returns the live table of millisecond values, not a copy.
	return testFrequencies;
    }

    /**************************************************************************************
     * Sets the testFrequencies hashtable with information about frequency of each test.
     **************************************************************************************/

    public static void setTestFrequencies(Hashtable<String, Long> testFrequencies) {
	// Same rule as setTestEnabled: the per-test frequency setters put into whatever table is set
	// here.
	JvmTestSettings.testFrequencies = testFrequencies;
    }

    /**************************************************************************************
     * Gets the javaHome
     **************************************************************************************/

    public static String getJavaHome() {
    
	return javaHome;
    }

    /**************************************************************************************
     * Sets the javaHome
     **************************************************************************************/

    public static void setJavaHome(String javaHome) {

	JvmTestSettings.javaHome = javaHome;
    }
    
    /**************************************************************************************
     * Gets the heap analysis flag
     **************************************************************************************/

    public static boolean getHeapAnalysis() {

        return heapAnalysis; 
    }
    
    /**************************************************************************************
     * Gets the thread dump limit
     **************************************************************************************/

    public static int getThreadDumpLimit() {

        return threadDumpLimit; 
    }

    /**************************************************************************************
     * Sets the thread dump limit
     **************************************************************************************/

    public static void setThreadDumpLimit(int threadDumpLimit){

        JvmTestSettings.threadDumpLimit = threadDumpLimit;
    }

    /**************************************************************************************
     * Gets the enabled
     **************************************************************************************/

    public static boolean getEnabled() {

	return enabled ;
    }
    /**************************************************************************************
     * Sets the enabled
     **************************************************************************************/

    public static void setEnabled(boolean enabled){
		JvmTestSettings.enabled = enabled ;
   
	}
    /**************************************************************************************
     * Sets the heap analysis flag
     **************************************************************************************/

   
    private static void setHeapAnalysis(boolean heapAnalysis){

        JvmTestSettings.heapAnalysis = heapAnalysis;
    }

    /***************************************************************************************
     * Set the enabled flag of AuxiliaryMetricsTest.
     **************************************************************************************/

    private static void setJvmAuxTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 5;
	    // Writes position 5 of TESTS; loadSettings fills this same slot through
	    // setJvmAuxTestEnabledFromConfig.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }

    /**************************************************************************************
     * Set the frequency of AuxiliaryMetricsTest
     **************************************************************************************/

    private static void setJvmAuxTestFrequencyRaw(long testFrequenc) {
	try {
	    int testPos = 5;
	    // Unlike the other frequency setters, this one stores the value as given, with no
	    // seconds-to-milliseconds conversion, so the caller must pass milliseconds.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequenc);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the enabled flag of JvmClassInfoTest.
     **************************************************************************************/

    private static void setJvmClassInfoTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 0;
	    // Position 0 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the enabled flag of JvmThreadTest.
     **************************************************************************************/

    private static void setJvmThreadTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 1;
	    // Position 1 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    
    
    /***************************************************************************************
     * Set the enabled flag of JvmUptimeTest.
     **************************************************************************************/

    private static void setJvmUptimeTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 2;
	    // Position 2 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the enabled flag of JvmMemPoolGCTest.
     **************************************************************************************/

    private static void setJvmMemPoolGCTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 3;
	    // Position 3 of TESTS. Position 4 has no setter in this class, so it keeps the
	    // static-block defaults of enabled and 3600000 ms.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the enabled flag of JvmGCDetailsTest.
     **************************************************************************************/

    private static void setJvmGCDetailsTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 6;
	    // Position 6 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the enabled flag of JvmCpuTest.
     **************************************************************************************/

    private static void setJvmCpuTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 7;
	    // Position 7 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
  
    /***************************************************************************************
     * Set the enabled flag of AuxiliaryMetricsTest from the loaded settings.
     **************************************************************************************/

    private static void setJvmAuxTestEnabledFromConfig(boolean testEnabl) {
	
	try {
	    int testPos = 5;
	    // Same slot as setJvmAuxTestEnabled (position 5); this is the variant loadSettings calls.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
        
    }
    
    /***************************************************************************************
     * Set the enabled flag of JvmFileDescriptorTest.
     **************************************************************************************/

    private static void setJvmFileDescriptorTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 8;
	    // Position 8 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the enabled flag of JvmExtraTest.
     **************************************************************************************/

    private static void setJvmExtraTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 10;
	    // Position 10, the highest index used, so TESTS must hold at least eleven names for
	    // loadSettings to finish. This test has no frequency setter here and keeps 300000 ms.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }	
    
    /***************************************************************************************
     * Set the enabled flag of JvmMemoryPoolsTest.
     **************************************************************************************/

    private static void setJvmMemoryPoolsTestEnabled(boolean testEnabl) {
	try {
	    int testPos = 9;
	    // Position 9 of TESTS.
	    testEnabled.put(JvmTestInfo.TESTS[testPos], testEnabl);
	} catch (SettingsException e) {

	}
    }	
    
    /***************************************************************************************
     * Set the frequency of JvmClassInfoTest
     **************************************************************************************/

    private static void setJvmClassInfoTestFrequency(long testFrequenc) {
	try {
	    int testPos = 0;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Example: 60 seconds is stored as 60000, and parseLongSetting's fallback of 300 becomes
	    // 300000. Zero or negative input is stored without any check.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the frequency of JvmAuxTest
     **************************************************************************************/

    private static void setJvmAuxTestFrequency(long testFrequenc) {
	try {
	    int testPos = 5;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // parseLongSettingWithDefault falls back to 3600, so a missing
	    // AuxiliaryMetricsTestFrequency stores 3600000 ms at position 5.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmThreadTest
     **************************************************************************************/

    private static void setJvmThreadTestFrequency(long testFrequenc) {
	try {
	    int testPos = 1;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 1 of TESTS, converted from seconds like the others.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    
    /***************************************************************************************
     * Set the frequency of JvmUptimeTest
     **************************************************************************************/

    private static void setJvmUptimeTestFrequency(long testFrequenc) {
	try {
	    int testPos = 2;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 2 of TESTS.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmMemPoolGCTest
     **************************************************************************************/

    private static void setJvmMemPoolGCTestFrequency(long testFrequenc) {
	try {
	    int testPos = 3;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 3 of TESTS.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmGCDetailsTest
     **************************************************************************************/

    private static void setJvmGCDetailsTestFrequency(long testFrequenc) {
	try {
	    int testPos = 6;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 6 of TESTS.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmCpuTest
     **************************************************************************************/

    private static void setJvmCpuTestFrequency(long testFrequenc) {
	try {
	    int testPos = 7;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 7 of TESTS.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmFileDescriptorTest
     **************************************************************************************/


    private static void setJvmFileDescriptorTestFrequency(long testFrequenc) {
	try {
	    int testPos = 8;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 8 of TESTS.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }
    
    /***************************************************************************************
     * Set the frequency of JvmMemoryPoolsTest.
     **************************************************************************************/

    private static void setJvmMemoryPoolsTestFrequency(long testFrequenc) {
	try {
	    int testPos = 9;
	    //Converting Seconds to Milliseconds
	    long testFrequency = (testFrequenc * 1000);
	    // Position 9 of TESTS; loadSettings reads its value from the JvmMemoryPools_cfFrequency
	    // key.
	    testFrequencies.put(JvmTestInfo.TESTS[testPos], testFrequency);
	} catch (SettingsException e) {

	}
    }	
    
    /***************************************************************************************
     * Loads the JVM test settings from the agent properties.
     **************************************************************************************/
    
    public static void loadSettings() {
	
	// Nothing below runs when JVM_TESTS is missing or empty, so every flag, frequency and other
	// setting keeps its current value, either the defaults or an earlier load.
	String tests = AgentUtils.getProperty("JVM_TESTS");
	
	if(tests != null && tests.length() > 0){
	
	setJvmTests(tests);
	
	// Enabled flags use the test names themselves as property keys. Because parseBooleanSetting
	// yields false for a missing key, a load disables any test whose property is absent, even
	// though the static defaults had it enabled.
	setJvmClassInfoTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[0])));
	setJvmThreadTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[1])));
	setJvmUptimeTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[2])));
	setJvmMemPoolGCTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[3])));
	setJvmAuxTestEnabledFromConfig(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[5])));
	setJvmGCDetailsTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[6])));
	setJvmCpuTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[7])));
	setJvmFileDescriptorTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[8])));
	setJvmMemoryPoolsTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[9])));
	setJvmExtraTestEnabled(parseBooleanSetting(AgentUtils.getProperty(JvmTestInfo.TESTS[10])));
	
	// Frequency keys are fixed strings, separate from the TESTS names. Each value is read as
	// seconds and converted by its setter.
	setJvmClassInfoTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmClassInfoTestFrequency")));
	setJvmUptimeTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmUptimeTestFrequency")));
	// Only this frequency falls back to 3600 seconds instead of 300.
	setJvmAuxTestFrequency(parseLongSettingWithDefault(AgentUtils.getProperty("AuxiliaryMetricsTestFrequency"), true));
	setJvmMemPoolGCTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmMemPoolGCTestFrequency")));
	setJvmGCDetailsTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmGCDetailsTestFrequency")));
	setJvmCpuTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmCpuTestFrequency")));
	setJvmFileDescriptorTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmFileDescriptorTestFrequency")));
	setJvmMemoryPoolsTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmMemoryPools_cfFrequency")));
	setJvmThreadTestFrequency(parseLongSetting(AgentUtils.getProperty("JvmThreadTestFrequency")));
	
	// As with the test flags, anything other than "true" in any letter case leaves heap analysis
	// off.
	setHeapAnalysis(parseBooleanSetting(AgentUtils.getProperty("Heap_Analysis")));
	    
		// Stored as returned, without parsing.
		setJavaHome(AgentUtils.getProperty("Java_Home"));
	  
		setMetricCollection(parseBooleanSetting(AgentUtils.getProperty("JVM_METRIC_COLLECTION")));
		
		// An unparsable or missing limit stores -1.
		setThreadDumpLimit(parseIntSetting(AgentUtils.getProperty("Thread_Dump_Limit")));
	}
   }
    
    /***************************************************************************************
     * Converts the string into boolean.
     **************************************************************************************/
		
    private static boolean parseBooleanSetting(String testEnabled){
	try{
			
	    // Boolean.parseBoolean does not throw. It returns true only for "true" in any letter case,
	    // so null, empty or other text gives false, the same result as the catch path.
	    return Boolean.parseBoolean(testEnabled);
			
	}
	catch(Exception e){
			
	    AppLogger.debugLogger.warn("Error while converting the value {} , Assigining default value ",testEnabled);
			
	    return false;

	}
		
		
    }		
    
    
    private static long parseLongSetting(String frequency){
	try{
				
	    // Long.parseLong throws NumberFormatException for null, empty or non-numeric text, which
	    // gives the 300-second fallback; for example, "abc" ends as 300000 ms after the setter's
	    // conversion.
	    return Long.parseLong(frequency);
			
	}
	catch(Exception e){
			
	    AppLogger.debugLogger.warn("Error while converting the value {} , Assigining default value ",frequency);
			
	    return 300L;

	}
		
	
    }
    
    
    private static long parseLongSettingWithDefault(String frequency, boolean auxTest){
	try{
				
	    // Same parse as parseLongSetting, but the fallback is 3600 seconds.
	    return Long.parseLong(frequency);
			
	}
	catch(Exception e){
			
	    AppLogger.debugLogger.warn("Error while converting the value {} , Assigining default value ",frequency);
			
	    return 3600L;

	}
		
    }
    
    /***************************************************************************************
     * Converts the string into integer.
     **************************************************************************************/
	
    private static int parseIntSetting(String threadDumpLimit){
	try{
			
	    // Integer.parseInt throws NumberFormatException for null or non-integer text, giving -1;
	    // values outside the int range fail the same way.
	    return Integer.parseInt(threadDumpLimit);
	
	}
	catch(Exception e){
			
	    AppLogger.debugLogger.warn("Error while converting the value {} , Assigining default value ",threadDumpLimit);
	
	    return -1;
	 }	
	
    }
}
