package com.eg.agent.visitor;

import com.eg.agent.adapter.JmsAdapter;
import com.eg.agent.adapter.RunMethodAdapter;
import com.eg.agent.adapter.ServletFilterAdapter;
import com.eg.agent.adapter.ServletResponseAdapter;
import com.eg.btm.AppLogger;
import com.eg.btm.DependencyRegistry;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main ClassVisitor for instrumenting various Java classes.
 *
 * <p>This class inspects the class interfaces and applies appropriate
 * instrumentation adapters based on what interfaces the class implements.
 * Supports instrumenting Servlet Filters, HttpServletResponse, JMS classes,
 * Runnable classes and POJOs.</p>
 *
 * <h2>Instrumentation Types:</h2>
 * <ul>
 *   <li>ServletFilter - javax.servlet.Filter implementations</li>
 *   <li>ServletResponse - HttpServletResponse implementations</li>
 *   <li>JMS - JMS Connection, Session, MessageProducer, MessageConsumer, JMSContext</li>
 *   <li>Runnable - java.lang.Runnable implementations</li>
 *   <li>POJO - Plain Old Java Objects (fallback)</li>
 * </ul>
 */
public class InstrumentationClassVisitor extends AbstractVisitor {

    /** Flag indicating the class is a Servlet Filter */
    private boolean servletFilter = false;

    /** Flag indicating the class is an HttpServletResponse */
    private boolean servletResponse = false;

    /** Flag indicating the class should be instrumented as a POJO */
    private boolean pojo = false;

    /** Flag indicating the class is a JMS implementation */
    private boolean jms = false;

    /** Flag indicating the class is a Runnable implementation */
    private boolean runnable = false;

    /** Flag indicating there is no class loader (e.g., boot classloader) */
    private boolean noLoader = false;

    /** Flag indicating the class is excluded */
    private boolean excluded = false;

    /** Flag indicating the current class is an interface */
    private boolean isInterface;

    /** The instrumentation point ID assigned to this class */
    private int instrumentationId;

    /** Map of JMS-related method names */
    private static HashMap<String, String> JMS_METHODS;

    static {
        // Only the values' keys are used; every entry maps to "JMS", and membership alone decides
        // whether a method of a JMS class is wrapped.
        try {
            JMS_METHODS = new HashMap<String, String>();
            JMS_METHODS.put("receive", "JMS");
            JMS_METHODS.put("receiveNoWait", "JMS");
            JMS_METHODS.put("createSession", "JMS");
            JMS_METHODS.put("createContext", "JMS");
            JMS_METHODS.put("createQueueSession", "JMS");
            JMS_METHODS.put("createTopicSession", "JMS");
            JMS_METHODS.put("createProducer", "JMS");
            JMS_METHODS.put("send", "JMS");
            JMS_METHODS.put("createConsumer", "JMS");
            JMS_METHODS.put("close", "JMS");
            JMS_METHODS.put("createSender", "JMS");
            JMS_METHODS.put("createReceiver", "JMS");
            JMS_METHODS.put("createSubscriber", "JMS");
            JMS_METHODS.put("createDurableSubscriber", "JMS");
            JMS_METHODS.put("createPublisher", "JMS");
            // A JMS class's run() goes through JmsAdapter, which leaves it to RunMethodAdapter.
            JMS_METHODS.put("run", "JMS");
        } catch (VisitException ex) {
        }
    }

    /**
     * Creates the visitor wrapping the given class visitor.
     *
     * @param cv the delegate class visitor
     * @param className the name of the class being visited
     * @param extraList not used by this visitor
     * @param interfaceList list of implemented interfaces
     * @param methodsMap map of methods that are not instrumented as POJO methods
     * @param excluded whether the class is excluded
     * @param loader the class loader
     * @param instrumentationId the instrumentation point ID
     */
    public InstrumentationClassVisitor(ClassVisitor cv, String className, ArrayList extraList, ArrayList interfaceList, HashMap methodsMap, boolean excluded, ClassLoader loader, int instrumentationId) {
        super(Opcodes.ASM7, cv);
        super.className = className;
        super.methodMap = methodsMap;
        this.instrumentationId = instrumentationId;


        // A null loader is treated as a class with no loader of its own, and such classes never
        // get POJO instrumentation.
        this.noLoader = (loader == null);

        this.excluded = excluded;
        // Dependencies are cleared first so an excluded class never carries a stale lookup result.
        dependencies = null;
        if (this.excluded) {
            super.hasDependencies = false;
        } else {
            dependencies = DependencyRegistry.getInstance().findDependencies(className);
            // A non-null but empty dependency list leaves the inherited flag false.
            if (dependencies != null && dependencies.size() > 0) {
                super.hasDependencies = true;
            }
        }

        // Determine instrumentation type based on interfaces
        if (interfaceList != null && interfaceList.size() > 0) {
            // Interface names are compared in internal slash form, so the list must hold names
            // like "javax/servlet/Filter", not dotted names.
            if (interfaceList.indexOf("javax/servlet/Filter") >= 0) {
                servletFilter = true;
            }
            if (interfaceList.indexOf("javax/servlet/http/HttpServletResponse") >= 0) {
                servletResponse = true;
            }
            if (interfaceList.indexOf("javax/jms/Connection") >= 0 || interfaceList.indexOf("javax/jms/Session") >= 0 ||
                    interfaceList.indexOf("javax/jms/MessageProducer") >= 0 || interfaceList.indexOf("javax/jms/MessageConsumer") >= 0 ||
                    interfaceList.indexOf("javax/jms/JMSContext") >= 0) {
                jms = true;
            }
            if (interfaceList.indexOf("java/lang/Runnable") >= 0) {
                runnable = true;
            }
            // Runnable is left out of this test on purpose: a plain Runnable still gets POJO
            // instrumentation for its other methods, and run() is skipped later.
            if (!servletFilter && !jms && !servletResponse) {
                pojo = true;
            } else {
                pojo = false;
            }
        } else {
            // A class with a null or empty interface list defaults to POJO instrumentation.
            pojo = true;
        }

        // Do not instrument excluded classes or classes with no loader as POJOs
        if (pojo && (excluded || noLoader)) {
            pojo = false;
        }
        AppLogger.logger.info("[EgOtherClassVisitor] : {} : \t {} : \t servletFilter : {} \t servletResponse : {} \t pojoFlag : {}  & Loader is {} ", className, interfaceList, servletFilter, servletResponse, pojo, loader);
    }

    public boolean isPojo() {
        return pojo;
    }

    /**
     * Visits the class header to determine if it's an interface.
     */
    @Override
    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        try {
            if (cv != null) {
                // The flag is only set when a delegate exists; with a null cv the class is never
                // treated as an interface.
                isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
                cv.visit(version, access, name, signature, superName, interfaces);
            }
        } catch (VisitException ex) {
        }
    }

    /**
     * Visits methods and applies appropriate instrumentation adapters based on
     * the interfaces this class implements.
     */
    @Override
    public MethodVisitor visitMethod(int access, String name, String desc,
                                     String signature, String[] exceptions) {
        try {
            // The delegate visits first and each adapter wraps the result, so adapters applied
            // later sit outermost in the chain.
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            if (mv == null) {
                return mv;
            }

            // Skip certain method types
            if (isInterface || ((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
                return mv;
            }
            // Constructors and static initializers are never wrapped.
            if (name.equals("<clinit>") || name.equals("<init>")) {
                return mv;
            }

            // Apply Servlet Filter instrumentation
            if (servletFilter && (name.equals("doFilter") || name.equals("init"))) {
                mv = new ServletFilterAdapter(access, mv, name, desc, super.className, instrumentationId);
            }

            // Apply HttpServletResponse instrumentation
            if (servletResponse) {
                if (name.equals("sendError") || name.equals("setStatus")) {
                    mv = new ServletResponseAdapter(access, mv, name, desc, super.className, instrumentationId);
                } else if (name.equals("getWriter") && desc.equals("()Ljava/io/PrintWriter;")) {
                    mv = new ServletResponseAdapter(access, mv, name, desc, super.className, instrumentationId, 1);
                } else if (name.equals("getOutputStream") && desc.equals("()Ljavax/servlet/ServletOutputStream;")) {
                    mv = new ServletResponseAdapter(access, mv, name, desc, super.className, instrumentationId, 2);
                }
            }
            // Apply JMS instrumentation
            if (jms && JMS_METHODS.containsKey(name)) {
                mv = new JmsAdapter(access, mv, name, desc, super.className, runnable, instrumentationId);
            }

            // Apply Runnable instrumentation (and a thread's start, which registers the thread)
            if (runnable && (name.equals("run") || (name.equals("start") && desc.equals("()V")))) {
                mv = new RunMethodAdapter(access, mv, name, desc, super.className, instrumentationId);
            }
            if (pojo) {
                boolean addDetour = true;
                // A method is skipped only when its exact name and descriptor pair is listed in
                // methodMap; other overloads of that name are still wrapped.
                if (super.methodMap != null && super.methodMap.containsKey(name)) {
                    ArrayList methodList = (ArrayList) super.methodMap.get(name);
                    if (methodList != null && methodList.contains(desc)) {
                        addDetour = false;
                    }
                }
                if (addDetour) {
                    // run() of a Runnable is left to RunMethodAdapter so it is not wrapped twice.
                    if (!runnable || (runnable && !(name.equals("run")))) {
                        mv = instrumentMethod(access, mv, name, desc);
                    }
                }
            }
            return mv;
        } catch (VisitException ex) {
        }
        // Reached only after a swallowed VisitException, and then the method gets a null visitor.
        return null;
    }

    /**
     * Returns whether the class has registered dependencies.
     *
     * @return the dependency flag the constructor set
     */

    public boolean hasDependencies() {
        return super.hasDependencies;
    }
}
