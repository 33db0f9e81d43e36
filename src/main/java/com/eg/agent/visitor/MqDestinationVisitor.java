package com.eg.agent.visitor;

import com.eg.agent.adapter.MqDestinationAdapter;
import com.eg.agent.adapter.MqDistributionListAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

/**
 * ClassVisitor for instrumenting IBM MQ Destination classes.
 *
 * <p>This visitor detects MQDestination implementations and instruments
 * them using MqDestinationAdapter or MqDistributionListAdapter.</p>
 */
public class MqDestinationVisitor extends AbstractVisitor {

    /** Flag indicating the class is an MQQueueManager */
    private boolean isQueueManager = false;
    /** Flag indicating the class is an MQDestination */
    private boolean isDestination = false;
    /** Flag indicating the class is an MQQueue */
    private boolean isQueue = false;
    /** Flag indicating the class is an MQTopic */
    private boolean isTopic = false;
    /** Flag indicating the class is an MQDistributionList */
    private boolean isDistributionList = false;

    /**
     * Creates the visitor.
     */
    public MqDestinationVisitor() {
        super(Opcodes.ASM7);
    }

    /**
     * className and interfaceList come from inherited state and must be set before visit(), or the
     * comparisons throw.
     */
    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        // Order matters: the first match wins, so a class matching several MQ types gets only the
        // first flag.
        if(super.className.equals("com/ibm/mq/MQQueueManager") || interfaceList.contains("com/ibm/mq/MQQueueManager")){
            // A queue manager sets its flag, but visitMethod never reads it, so its methods are
            // not wrapped.
            isQueueManager = true;
        }else if(super.className.equals("com/ibm/mq/MQDistributionList") || interfaceList.contains("com/ibm/mq/MQDistributionList")){
            isDistributionList = true;
        }else if(super.className.equals("com/ibm/mq/MQQueue") || interfaceList.contains("com/ibm/mq/MQQueue")){
            isQueue = true;
        }else if(super.className.equals("com/ibm/mq/MQTopic") || interfaceList.contains("com/ibm/mq/MQTopic")){
            isTopic = true;
        }else if(super.className.equals("com/ibm/mq/MQDestination") || interfaceList.contains("com/ibm/mq/MQDestination")){
            isDestination = true;
        }
        if (cv != null) {
            cv.visit(version, access, name, signature, superName, interfaces);
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }

        if (name.equals("<clinit>") || name.equals("<init>")) {
            return mv;
        }
        if (mv != null) {
            // A distribution list wraps every eligible method with its own adapter, regardless of
            // method name.
            if (isDistributionList) {
                mv = new MqDistributionListAdapter(access, mv, name, desc, super.className, super.instrumentationId);
            } else {
                // Destination, queue and topic classes share one adapter that wraps every eligible
                // method.
                if (isDestination || isQueue || isTopic) {
                    mv = new MqDestinationAdapter(access, mv, name, desc, super.className, super.instrumentationId);
                }
            }
        }
        return mv;
    }
}
