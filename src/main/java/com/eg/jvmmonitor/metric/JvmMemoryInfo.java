/*
 * Collects one memory snapshot of the monitored JVM and returns it as a list whose entries are
 * read by position. pollMeasures takes one of two paths. On a Zing JVM that exposes its own memory
 * beans, it returns two entries built by queryZingMxBean, each a table paired with the string
 * "true" or "false". Otherwise it returns heap and non-heap totals, per-pool usage and managers,
 * an optional jmap histogram from jmapHistogram, and the Zing flag. Usage values travel as
 * "#"-joined strings in label#init#used#committed#max order, and the javaHome given at
 * construction decides which jmap binary runs.
 */
package com.eg.jvmmonitor.metric;

import com.eg.btm.JvmTestSettings;
import com.eg.jtm.logging.AppLogger;
import com.eg.jvmmonitor.MetricFlattener;
import com.eg.jvmmonitor.utils.JvmUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JvmMemoryInfo extends MetricFlattener {
	
	/**
	 * JDK home used only by jmapHistogram to locate jmap; the value "none", in any case, means
	 * jmap is run from the PATH. The no-arg constructor leaves it null.
	 */
	String javaHome = null;
	String unusedName = null;
	String unusedValue = null;
	String unusedLabel = null;
	/**
	 * Joins a label to each number in every usage string, and joins a pool's type to its manager
	 * list.
	 */
	String fieldSeparator ="#";
	String sentinelValue = "-5.0";

	public JvmMemoryInfo(String javaHome) {
		super();
		this.javaHome = javaHome;

	}

	public JvmMemoryInfo() {
		super();
	}


	/**
	 * Returns an empty list when there is no MBean server connection. In the standard path,
	 * exceptions are logged and the four slots are still filled with whatever was gathered. A
	 * failure before the pool loop ends leaves memoryPoolHT without its entry and the histogram
	 * list empty.
	 */
	@Override
	public ArrayList  pollMeasures()
	{
		MBeanServerConnection mbs = JvmUtils.getMBeanServerConnection();
		ArrayList objectsToSend = new ArrayList();
		if(mbs == null) {
			return objectsToSend;
		}
		// Heap and non-heap totals come from this JVM's own bean, while the pool loop below reads
		// pools through mbs, this JVM's platform MBean server.
		MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();

		Hashtable poolManagersHT = new Hashtable();

		Hashtable memoryPoolHT = new Hashtable();
		Hashtable poolHT = new Hashtable();

		ArrayList poolObjectList = new ArrayList();
		ArrayList jmapMeasureList = new ArrayList();

		Hashtable memoryUsages = new Hashtable();
		boolean isZing = false;	
		// A Zing JVM with Zing beans returns early with only two entries. One without them falls
		// through to the standard beans with isZing set, so the fourth slot tells the two cases
		// apart.
		if(JvmUtils.isZingJvm() ) {
			if(JvmUtils.hasZingMxBeans()) {
				Hashtable jvsToSend = null;
				Hashtable jvspToSend = null;
				ArrayList jvsObjectList = new ArrayList();
				ArrayList jvspObjectList = new ArrayList();
				ObjectName jvsName = null;
				ObjectName jvspName = null;
				// If either name fails to build, the error is logged and the query below still
				// runs with a null name.
				try {
					jvsName = new ObjectName("com.azul.zing:type=Memory");
					jvspName = new ObjectName("com.azul.zing:type=MemoryPool,*");
				}
				catch (Exception e) {
					AppLogger.error("[JVMMemoryInfo] - Exception occured while Fetching the ObjectName. " + e.getMessage());
				}
				jvsToSend = queryZingMxBean(jvsName,true,mbs);
				jvspToSend = queryZingMxBean(jvspName,false,mbs);	
				jvsObjectList.add(jvsToSend);
				// The marker string after each table says which layout it has: "true" for
				// attribute-name keys, "false" for per-pool lists.
				jvsObjectList.add("true");
				
				jvspObjectList.add(jvspToSend);
				jvspObjectList.add("false");

				objectsToSend.add(jvsObjectList);
				objectsToSend.add(jvspObjectList);
				
				return objectsToSend;
			} //end if
			else {
				isZing = true;
			} //end else
		} //end if

		try {
			// MemoryUsage reports bytes, with max -1 when undefined. For example, init 268435456,
			// used 10485760, committed 268435456 and no max give "Heap
			// Memory:Total#268435456#10485760#268435456#-1".
			MemoryUsage memsHeapUsage = memBean.getHeapMemoryUsage();
			StringBuffer heapMem = new StringBuffer();
			String heapLabel = "Heap Memory:Total";
			long initinHeap = memsHeapUsage.getInit();
			long usedinHeap = memsHeapUsage.getUsed();
			long committedInHeap = memsHeapUsage.getCommitted();
			long maxInHeap = memsHeapUsage.getMax();
			heapMem.append(heapLabel).append(fieldSeparator);
			heapMem.append(initinHeap).append(fieldSeparator);
			heapMem.append(usedinHeap).append(fieldSeparator);
			heapMem.append(committedInHeap).append(fieldSeparator);
			heapMem.append(maxInHeap);
			memoryUsages.put("HeapMemoryUsage",heapMem.toString());



			MemoryUsage memsNonHeapUsage = memBean.getNonHeapMemoryUsage();
			String nonHeapLabel = "Non-Heap Memory:Total";
			StringBuffer nonHeapMem = new StringBuffer();
			long initinNHeap = memsNonHeapUsage.getInit();
			long usedinNHeap = memsNonHeapUsage.getUsed();
			long committedInNHeap = memsNonHeapUsage.getCommitted();
			long maxInNHeap = memsNonHeapUsage.getMax();
			nonHeapMem.append(nonHeapLabel).append(fieldSeparator);
			nonHeapMem.append(initinNHeap).append(fieldSeparator);
			nonHeapMem.append(usedinNHeap).append(fieldSeparator);
			nonHeapMem.append(committedInNHeap).append(fieldSeparator);
			nonHeapMem.append(maxInNHeap);
			memoryUsages.put("NonHeapMemoryUsage",nonHeapMem.toString());


			// Wildcard pattern matching every memory pool bean in the java.lang domain.
			ObjectName ObjName = new ObjectName("java.lang:type=MemoryPool,*");


			Set beanNames = mbs.queryNames(ObjName, null);

			Iterator beanIter = beanNames.iterator();

			while(beanIter.hasNext()) {
				ObjectName bean = (ObjectName) beanIter.next();
				// Each pool is read through a typed proxy, so every attribute access goes over
				// mbs.
				MemoryPoolMXBean mbean = ManagementFactory.newPlatformMXBeanProxy(mbs,bean.toString(),MemoryPoolMXBean.class);
				if(mbean != null) {


					String name = mbean.getName();

					java.lang.management.MemoryType type = mbean.getType();
					String typeString = type.toString();

					String[] memoryManagerNames = mbean.getMemoryManagerNames();
					StringBuffer managersBuffer = new StringBuffer();
					// Manager names are comma-joined and the trailing comma is stripped, so
					// managers A and B give "A,B". A pool with no managers gives an empty string.
					for(int i = 0;i<memoryManagerNames.length;i++) {
						managersBuffer.append(memoryManagerNames[i]+",");
					}

					String poolManagers = managersBuffer.toString();

					if(poolManagers.endsWith(",")) {
						poolManagers = poolManagers.substring(0,poolManagers.length()-1);
					}
					// Keyed by pool name, with a value such as "Heap memory#A,B". A repeated pool
					// name replaces the earlier entry.
					poolManagersHT.put(name,typeString+fieldSeparator+poolManagers);

					MemoryUsage memoryUs = mbean.getUsage();

					// A pool whose usage is null still has a managers entry but gets no usage row.
					if(memoryUs != null) {
						
						String poolLabel = null;
						// MemoryType text is "Heap memory" or "Non-heap memory", so only heap
						// pools match this prefix.
						if(typeString.toLowerCase().startsWith("heap")) {
							poolLabel = "Heap Memory:Memory Pool "+name;
						}
						else {
							poolLabel = "Non-Heap Memory:Memory Pool "+name;
						}
						StringBuffer memoryMem = new StringBuffer();
						long initinMemory = memoryUs.getInit();
						long usedinMemory = memoryUs.getUsed();
						long committedInMemory = memoryUs.getCommitted();
						long maxInMemory = memoryUs.getMax();
						memoryMem.append(poolLabel).append(fieldSeparator);
						memoryMem.append(initinMemory).append(fieldSeparator);
						memoryMem.append(usedinMemory).append(fieldSeparator);
						memoryMem.append(committedInMemory).append(fieldSeparator);
						memoryMem.append(maxInMemory);
						poolHT.put(poolLabel,memoryMem.toString());
					}

				}
			}

			// Managers go at index 0 and usage rows at index 1 of the list stored under
			// "memoryPool_cf".
			poolObjectList.add(poolManagersHT); 
			poolObjectList.add(poolHT); 

			memoryPoolHT.put("memoryPool_cf" ,poolObjectList);

			// A histogram is taken only when it is not disabled and heap analysis is switched on.
			// Otherwise an empty list keeps the third slot present.
			if(!isHistogramDisabled()) {
				if(JvmTestSettings.getHeapAnalysis() ) {
						jmapMeasureList = jmapHistogram();
				} // end if
				else {
					jmapMeasureList = new ArrayList();
				}
			}
			else {
				jmapMeasureList = new ArrayList();
			}

		}
		catch(Exception e) {
			AppLogger.error("[JVMMemoryInfo] - Exception occured. " + e.getMessage());
		}
		// Fixed slot order: usage totals, pool tables, histogram (either [stdout, stderr] or
		// empty), then the Zing flag as a Boolean.
		objectsToSend.add(memoryUsages);
		objectsToSend.add(memoryPoolHT);
		objectsToSend.add(jmapMeasureList);
		objectsToSend.add(isZing);

		return objectsToSend ;
	}





	/**
	 * Runs jmap -histo against this process and returns a list holding the stdout lines, then the
	 * stderr lines. It returns an empty list when jmap is flagged unavailable, or when starting or
	 * reading the process throws, so the caller gets no histogram instead of an error.
	 */
	public ArrayList jmapHistogram() 
	{

		ArrayList stdoutList = null;
		ArrayList stderrorList = null;
		ArrayList outList = new ArrayList();
		ArrayList blankList = new ArrayList();
		String commandPrefix = "";
		String commandSuffix ="";
		String os = JvmUtils.getOsName();
		if(JvmUtils.isJmapUnavailable()) {
			return blankList;
		}
		String pid = null;
		String jvmName=JvmUtils.getJvmName();
		String theCommand = null;
		// the runtime name has the form pid@host
		pid = jvmName.substring(0,jvmName.indexOf("@"));

		// With "none", jmap is taken from the PATH; otherwise the JDK's bin directory is used, and
		// on Windows the executable path is wrapped in quotes.
		if(javaHome.equalsIgnoreCase("none") ) {
			if(os.startsWith("win")) {
				theCommand = "jmap -histo "+ pid;
			}
			else {
				theCommand = "jmap -histo " +pid;
			}
		}//end if
		else {
			if(os.startsWith("win")) {
				theCommand = "\""+javaHome+"/bin/jmap" + "\"" +" -histo "+ pid;	
			}
			else {
				theCommand = javaHome+"/bin/jmap -histo "+pid;	
			} // end else		
		} //end else
		try {
			stdoutList = new ArrayList();
			stderrorList = new ArrayList();

			
			Process p = Runtime.getRuntime().exec(theCommand);

			BufferedReader stdError = new BufferedReader (new InputStreamReader (p.getErrorStream()));

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String temp = null;
			// Stderr is read while stdout is, so jmap cannot fill the stderr pipe and block.
			CompletableFuture<List> errors = CompletableFuture.supplyAsync(() -> stdError.lines().collect(Collectors.toList()));
			while((temp = stdInput.readLine()) != null) {
				stdoutList.add(temp);
			}
			// Blocks until the stderr reader finishes after stdout ends, so both lists are
			// complete before the process is awaited.
			stderrorList.addAll(errors.get());
			stdInput.close();
			stdError.close();
			p.getOutputStream().close();
			// Both output streams are already drained, so this wait does not stall on a full pipe.
			p.waitFor();

			outList.add(stdoutList);
			outList.add(stderrorList);			
			return outList;
		}
		catch(Exception e) {
			AppLogger.error("[JVMMemoryInfo] - Exception occured while fetching the data for Jmap. " + e.getMessage());
			return new ArrayList();

		}

	}




	/**
	 * With isSingle true, it copies the seven listed attributes of each matched bean into a table
	 * keyed by attribute name, so a later match overwrites an earlier one. Otherwise it adds one
	 * entry per non-SYSTEM pool, keyed by the same Heap/Non-Heap label scheme as the standard
	 * path. An exception from any read ends the query and is logged, and the entries built so far
	 * are returned; no match returns an empty table.
	 */
	private final Hashtable queryZingMxBean(ObjectName mbean,boolean isSingle,MBeanServerConnection mbs) {
		String attrsList[] = { "JavaHeapMemoryUsage" , "NonJavaHeapMemoryUsage" , "JavaHeapUsingMoreMemoryThanInitiallyReserved" , "PercentJavaHeapOccupiedAfterCollection" , "ApplicationObjectHeapUse" , "ApplicationObjectHeapUsableMemory" , "ApplicationObjectHeapMemoryPercentInUse"};

		String memPoolattrsList[] = {"Type" ,"Name" ,"MemoryPoolSizeType" ,"InitialReserved" ,"CurrentSize" ,"CurrentUse"};
		Hashtable retToSendHT = new Hashtable();
		try {

			Set beanSet = mbs.queryNames(mbean,null);
			if((beanSet != null) && (beanSet.size() >0) )
			{
				Iterator jvsIter = beanSet.iterator();
				if(isSingle) {
					while(jvsIter.hasNext()) {
						ObjectName on = (ObjectName) jvsIter.next();

						for (int i=0;i<attrsList.length;i++)
						{
							String anAttribute = attrsList[i];

							Object result = mbs.getAttribute(on,anAttribute);
							retToSendHT.put(anAttribute,result);

						}

					}//end while
				} //end if
				else
				{
					//Handling memory Pool
					while(jvsIter.hasNext()) {
						ObjectName objName = (ObjectName) jvsIter.next();
						String type = (String)mbs.getAttribute(objName,memPoolattrsList[0]);
						if (type!=null) {
								// Pools whose type is SYSTEM, in any case, are left out.
								if(type.equalsIgnoreCase("SYSTEM")) {
									continue;
								}
						} //end if
						String memName = (String)mbs.getAttribute(objName,memPoolattrsList[1]);
						String sizeType = (String)mbs.getAttribute(objName,memPoolattrsList[2]);
						Object initReserved = mbs.getAttribute(objName,memPoolattrsList[3]);
						Object currentSize = mbs.getAttribute(objName,memPoolattrsList[4]);
						Object currentUse = mbs.getAttribute(objName,memPoolattrsList[5]);

						String compositeKey = "Memory Pool_"+memName+ " ("+type+")";
						
						String poolLabel = null;
						if(type.toLowerCase().startsWith("heap")) {
							poolLabel = "Heap Memory:Memory Pool "+memName;
						}
						else {
							poolLabel = "Non-Heap Memory:Memory Pool "+memName;
						}

						// List order is InitialReserved, MemoryPoolSizeType, CurrentSize,
						// CurrentUse; the size type sits between the two size values.
						ArrayList measuresList = new ArrayList();
						measuresList.add(initReserved);
						measuresList.add(sizeType);
						measuresList.add(currentSize);						
						measuresList.add(currentUse);						
						retToSendHT.put(poolLabel,measuresList);

					}//end while
				}// end else
			}
		} //end try
		catch (Exception e) {
			AppLogger.error("[JVMMemoryInfo] - Exception occured while querying MBeans on the method \"queryZingMxBean\"" + e.getMessage());
		} //end catch
		return retToSendHT;
	}



}  //end JvmMemoryInfo class definition
