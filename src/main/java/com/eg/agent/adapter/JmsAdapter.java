package com.eg.agent.adapter;

import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.Map;

/**
 * JMS adapter. The create calls, allowed inside a trace by jmsMethodBegin, hand (returned object,
 * this, first object argument) to their end, which notes the provider or queue for what they made;
 * send(message) → jmsProducerMethodBegin, send(destination, message) → jms2ProducerMethodBegin and
 * receive / receiveNoWait → jmsConsumerMethodBegin open JMS blocks closed by methodEnd; close →
 * jmsCloseMethod(this). run is left to RunMethodAdapter.
 */
public class JmsAdapter extends TraceAdapter {

	/**
	 * Create method names mapped to their end interceptor; a name absent here falls through to the
	 * close, send or consumer handling.
	 */
	private static final Map<String, String> CREATE_ENDS = new HashMap<>();

	static {
		for (String name : new String[] {"createSession", "createQueueSession", "createTopicSession", "createContext"}) {
			CREATE_ENDS.put(name, "jmsConnectionMethodEnd");
		}
		CREATE_ENDS.put("createProducer", "jmsCreateProducerMethodEnd");
		CREATE_ENDS.put("createSender", "jmsCreateSenderOrCreateReceiverMethodEnd");
		CREATE_ENDS.put("createReceiver", "jmsCreateSenderOrCreateReceiverMethodEnd");
		for (String name : new String[] {"createSubscriber", "createDurableSubscriber", "createPublisher"}) {
			CREATE_ENDS.put(name, "jmsCreateSubscriberOrPublisherMethodEnd");
		}
		CREATE_ENDS.put("createConsumer", "jmsCreateConsumerMethodEnd");
	}

	private static final String OBJECT = "Ljava/lang/Object;";

	private final String createEnd;

	public JmsAdapter(int access, MethodVisitor mv, String name, String desc, String className, boolean runnable, int instrumentationId) {
		super(access, mv, name, desc, className);
		createEnd = CREATE_ENDS.get(name);
	}

	@Override
	protected boolean begin() {
		// run is handled by RunMethodAdapter, and static methods have no this.
		if (!hasThis() || methodName.equals("run")) {
			return false;
		}
		if (createEnd != null) {
			// The begin takes nothing, because the created object is only known at exit.
			call("jmsMethodBegin", "()Z");
			return true;
		}
		if (methodName.equals("close")) {
			loadThis();
			call("jmsCloseMethod", "(" + OBJECT + ")V");
			// close is a single call with no block.
			return false;
		}
		loadThis();
		if (methodName.equals("send")) {
			Type[] args = Type.getArgumentTypes(methodDesc);
			// A Destination first parameter marks send(destination, message); otherwise the first
			// argument is the message.
			if (args.length > 1 && args[0].getDescriptor().equals("Ljavax/jms/Destination;")) {
				loadArg(0);
				argOrNull(1);
				names();
				call("jms2ProducerMethodBegin", "(" + OBJECT + OBJECT + OBJECT + NAMES + ")Z");
			} else {
				argOrNull(0);
				names();
				call("jmsProducerMethodBegin", "(" + OBJECT + OBJECT + NAMES + ")Z");
			}
		} else {
			// Every remaining instance method that reaches here takes the consumer begin.
			names();
			call("jmsConsumerMethodBegin", "(" + OBJECT + NAMES + ")Z");
		}
		return true;
	}

	@Override
	protected void exit(int opcode) {
		if (status < 0) {
			return;
		}
		if (createEnd == null) {
			end("methodEnd", "", opcode);
			return;
		}
		// The end gets the returned object, this and the first argument or null, e.g.
		// createProducer(queue) passes producer, session, queue.
		returned(opcode);
		loadThis();
		argOrNull(0);
		end(createEnd, OBJECT + OBJECT + OBJECT, opcode);
	}
}
