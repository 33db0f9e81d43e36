package com.eg.agent.trace;

import com.eg.agent.AgentThreadFilter;
import com.eg.agent.trace.utils.DbInfoExtractor;
import com.eg.agent.trace.utils.ExceptionTracker;
import com.eg.agent.trace.utils.TraceUtils;
import com.eg.agent.trace.utils.WriterTracer;
import com.eg.btm.AgentRegistry;
import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;
import com.eg.btm.MethodInfo;
import com.eg.btm.NameUtils;
import com.eg.btm.ServerType;
import com.eg.btm.SqlBlock;
import com.eg.btm.TraceBlock;
import com.eg.btm.TraceContext;
import com.eg.btm.TraceSettings;
import com.eg.btm.UrlCache;
import com.eg.org.objectweb.asm.Opcodes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sun.rmi.transport.StreamRemoteCall;
import sun.rmi.transport.tcp.TCPEndpoint;

/**
 * This class has the definition for all interceptor methods.
 * 
 */
public class RootTracer {
	/**
	 * This holds a per-thread gate for POJO tracing. pojoMethodBegin does nothing while it is null
	 * or done, and clears it when no trace is active.
	 */
	public static ThreadLocal<ServerType> pojoBlockLocal = new ThreadLocal<ServerType>();
	/**
	 * This holds a per-thread gate for SQL blocks. The jtds and iBatis begin methods start an SQL
	 * block only while it holds an SqlBlock that is not done. Connection-level JDBC calls null it
	 * and re-arm it afterwards.
	 */
	public static ThreadLocal<SqlBlock> sqlBlockLocal = new ThreadLocal<SqlBlock>();

    private RootTracer() {
        // Keep constructor private.
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type object at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as object type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the trace block as string type.
     */
    public static final void measureMethodBegin(final Object value, String measureId, String traceGuid) {
    	// No measure value is stored when there is no trace or the trace is disabled.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // The value is wrapped in a single-element list because setMeasureValues takes a list for
        // every type.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Object; [Measure id = {}] : Value = {}", measureId, value);
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type String at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as string type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final String value, String measureId, String traceGuid) {
    	// To check if some trace is active and not disabled.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and set the measure value in it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type String; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type boolean at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as boolean type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final boolean value, String measureId, String traceGuid) {
    	// To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Boolean; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type byte at start of method. *****************************************************************************
     * 
     * @param value
     *            Represent the measure value as byte type.
     * @param measureId
     *            Represent the measure id of measure value as string type.
     * @param traceGuid
     *            Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final byte value, String measureId, String traceGuid) {
        // To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Byte; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type byte-array at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as byte array type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid  Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final byte[] value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Byte Array; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type char at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as char type. 
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final char value, String measureId, String traceGuid) {
    	//To check if some trace is active or not and also check if trace is disabled or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Char; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type integer at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as integer type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final int value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Int; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type long at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as long type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final long value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Long; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type short at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as short type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final short value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Short; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type double at start of method.
     * *****************************************************************************
     * @param value Represent the measure value as double type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final double value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Double; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Method to store measurevalue of type float at start method.
     * *****************************************************************************
     * @param value Represent the measure value as float type.
     * @param measureId Represent the measure id of measure value as string type.
     * @param traceGuid Represent the trace guid of the TraceBlock object as string type.
     */
    public static final void measureMethodBegin(final float value, String measureId, String traceGuid) {
    	//To check if some trace is active or not.
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.isDisabled()) {
            return;
        }
        // Create a List collection and add measure-value to it.
        List<Object> valueList = new ArrayList<Object>();
        valueList.add(value);
        AppLogger.logger.info("[IC_for_APM] Going to set value of type Float; [Measure id = {}] : Value = {}", measureId, value);
        // Set the value against measure id and trace guid.
        TraceUtils.setMeasureValues(valueList, measureId, traceGuid, tr);
    }

    /**
     * *****************************************************************************
     * Set writer object in TraceBlock instance. *****************************************************************************
     * @param target Represent the writer object returned by the intercepted method.
     * @param pageContext The page context getOut was called on (not used).
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void getOutEnd(final Object target, final Object pageContext, final String className, final String methodName, final String methodDesc) {
        if (target != null) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                // Writer and output stream are mutually exclusive on the trace. Setting one clears
                // the other, so later writes to the previous one stop being recorded.
                tr.setWriterObject(target);
                tr.setOutputStreamObject(null);
            }
        }
    }

    /**
     * *****************************************************************************
     * Adds content to response buffer. *****************************************************************************
     * @param target Represent the writer object on which this method is invoked.
     * @param str Represent the character-sequence that is added to response buffer.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void jspWriterWriteEnd(final Object target, final String str, final String className, final String methodName, final String methodDesc) {
    	//To check if trace is present and writer-object is as per requirement.
    	
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.getWriterObject() != target) {
            return;
        }

        // To check if this method is already write filtered or not.
        if (tr.getWriteFilter().isExcluded()) {
            return;
        }
        WriterTracer.recordWrite(tr, str);
    }

    /**
     * *****************************************************************************
     * Method to record writer object generated by this method in TraceBlock
     * instance. *****************************************************************************
     * @param target Represent the writer object returned by the intercepted method.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void getWriterMethodEnd(final Object target, final String className, final String methodName, final String methodDesc) {

        if (target != null) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {

                tr.setWriterObject(target);
                tr.setOutputStreamObject(null);
            }
        }
    }

    /**
     * *****************************************************************************
     * Method will update the tag builder content. *****************************************************************************
     * @param target Represent the writer object on which this method is invoked.
     * @param code Represent the ascii code of the character write to destination.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void intWriterEnd(final Object target, final int code, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.getWriterObject() != target) {
            return;
        }

        // Skip if writes are excluded for this trace.
        if (tr.getWriteFilter().isExcluded()) {
            return;
        }

        // Only ' ', '<', '/' and '>' are collected; '>' completes a tag.
        if (code == 32 || code == 60 || code == 47 || code == 62) {
            char ch = (char) code;
            // The first collected character only starts the buffer, so a '>' arriving first is
            // stored rather than flushed.
            if (tr.getTagBuffer() == null) {
                tr.setTagBuffer(String.valueOf(ch));
            } else {
                tr.getTagBuffer().append(String.valueOf(ch));
                if (code == 62) {
                    WriterTracer.recordWrite(tr, tr.getTagBuffer().toString());
                    // The buffer is reset to an empty string rather than null, so the next
                    // character takes the append branch.
                    tr.setTagBuffer("");
                }
            }
        }
    }

    /**
     * *****************************************************************************
     * Method will write the content to the destination. *****************************************************************************
     * @param target Represent the writer object on which this method is invoked.
     * @param obj Represent the string content, array of characters to print to the stream.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void printWriterEnd(final Object target, final Object obj, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.getWriterObject() != target) {
            return;
        }

        if (tr.getWriteFilter().isExcluded()) {
            return;
        }

        String text = null;
        if (obj instanceof String) {
            text = obj.toString();
        } else {
            // Any argument that is not a String is cast to char[]. Another type throws
            // ClassCastException out of the interceptor, and a null throws NullPointerException.
            text = new String((char[]) obj);
        }

        WriterTracer.recordWrite(tr, text);

    }

    /**
     * *****************************************************************************
     * Method will record the output stream object in TraceBlock instance. *****************************************************************************
     * @param target Represent the output stream object returned by the intercepted method.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void getOutputStreamMethodEnd(final Object target, final String className, final String methodName, final String methodDesc) {
        if (target != null) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                // This mirrors getWriterMethodEnd: the output stream becomes the tracked sink and
                // the writer is cleared.
                tr.setOutputStreamObject(target);
                tr.setWriterObject(null);
            }
        }
    }

    /**
     * *****************************************************************************
     * Method will write the content to the destination. *****************************************************************************
     * @param target Represents the output stream object on which this method is invoked.
     * @param obj Represent the byte[] content.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void outputStreamWriterEnd(final Object target, Object obj, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.getOutputStreamObject() != target) {
            return;
        } else if (tr.getWriteFilter().isExcluded()) {
            return;
        }

        try {
            byte[] b = (byte[]) obj;
            // The bytes are decoded with the platform default charset. A non-byte[] or null
            // argument lands in the catch and marks the trace PARSE_ERROR instead of recording
            // anything.
            WriterTracer.recordWrite(tr, new String(b));
        } catch (Exception ex) {
            AppLogger.logger.warn("Exception occurred while converting byte[] to String, So assiging PARSE_ERROR {} ", ex);
            tr.setParseStatus(WriterTracer.ParseStatus.PARSE_ERROR);
            return;
        }
    }

    /**
     * *****************************************************************************
     * Method will write the content to the destination. *****************************************************************************
     * @param target Represents the output stream object on which this method is invoked.
     * @param str Represent the string content to print to the stream.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     */
    public static final void outputStreamPrintMethodEnd(final Object target, final String str, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null) {
            return;
        } else if (tr.getOutputStreamObject() != target) {
            return;
        } else if (tr.getWriteFilter().isExcluded()) {
            return;

        }
        WriterTracer.recordWrite(tr, str);
    }

    /**
     * *****************************************************************************
     * This interceptor method marks the current trace block as dispatched. *****************************************************************************
     * @param target Represent the object on which this method is invoked.
     * @param className The name of the class being instrumented.
     * @param methodName The name of the method being instrumented.
     * @param methodDesc The description of the method being instrumented.
     * @return true if a trace is active.
     */
    public static final boolean requestDispatcherMethodBegin(final Object target, String className, String methodName, String methodDesc) {
    	//To get current executing TraceBlock object.
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
            // The trace is flagged as dispatched, and the return value tells the end interceptor
            // whether a trace was present.
            tr.setDispatched(true);
        } else {
            return false;
        }
        return true;
    }

    /*
     * Reads the request parameters, including the MATCH value, when no trace is active yet.
     */
    private static HashMap getRequestMap(final Object req, final Object resp, TraceBlock tr) {
        HashMap map = new HashMap();
        // Request parameters are read only when no trace exists, because only a new trace needs
        // them. Otherwise an empty map is returned.
        if (tr == null) {
            map = TraceUtils.getRequestParams(req, resp);
        }
        return map;
    }

    /**
     * *****************************************************************************
     * Exit interceptor of the init method.
     * *****************************************************************************
     * 
     * @param target
     *            Represent the object on which this method is invoked.
     * @param arg
     *            Represent the argument passed to the init method.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     */
    public static final void initMethodEnd(final Object target, final Object arg, final String className, final String methodName, final String methodDesc) {
    	// Init handling is delegated entirely and runs whether or not a trace is active.
    	TraceUtils.processInitMethod(target, arg);
    }

    /**
     * *****************************************************************************
     * This interceptor is added only for starting trace/tag recording. *****************************************************************************
     * 
     * @param req
     *            Represent the request object.
     * @param resp
     *            Represent the response object.
     * @param target
     *            Represents the object on which this method is invoked.
     * @param className
     *            The name of the class being instrumented.
     * @param methodName
     *            The name of the method being instrumented.
     * @param methodDesc
     *            The description of the method being instrumented.
     * @param customTagName
     *            Represents Custom-Tag name.
     * @param tier
     *            Represent the tier name by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean topComponentMethodBegin(final Object req, final Object resp, final Object target, String className, String methodName, String methodDesc, String customTagName, String tier) {
        if (!AgentUtils.isAgentEnabled()) {
            return false;
        }
        //To get current executing TraceBlock object.
        TraceBlock tr = TraceContext.getCurrentTrace();
        Map map = getRequestMap(req, resp, tr);
        String match = null;

        // MATCH is removed so it is passed as the match argument and not stored as a tag.
        if (map != null && map.containsKey("MATCH")) {
            match = (String) map.remove("MATCH");
        }

        boolean status = TraceContext.startBlockWithMatch(tr, map, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), match, target, resp, req);
        // An empty custom tag name means no custom tag. Otherwise the attribute is set only when
        // the block started and capture is enabled.
        if (customTagName.length() > 0) {
            if (status && TraceSettings.isCaptureEnabled()) {
                TraceUtils.setMethodAttribute(target, className, customTagName);
            }
        }
        return status;
    }

    /**
     * Exit interceptor method for the top component method. It records the top
     * component and finishes the block started by topComponentMethodBegin.
     * 
     * @param req
     *            Represent the request object.
     * @param resp
     *            Represent the response object.
     * @param target
     *            Represents the object on which this method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param tier
     *            Represent the tier name.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void topComponentMethodEnd(final Object req, final Object resp, final Object target, final String className, final String methodName, final String methodDesc, String tier, boolean status, int position) {
        if (status) {
        	//To get current executing TraceBlock object.
            TraceBlock tr = TraceContext.getCurrentTrace();
            // The top component is recorded before the block is finished, while the trace is still
            // current.
            TraceUtils.recordTopComponent(tr, req, target, tier, className, methodName, methodDesc, position);
            TraceContext.finishBlockWithContext(tr, position == Opcodes.ATHROW, NameUtils.getCurrentTime(), target, resp, req);
        }
    }

    /**
     * *****************************************************************************
     * Method record the status code and status message for response ended. *****************************************************************************
     * @param target Represent the object on which this method is invoked.
     * @param status int representing status code
     * @param msg String representing status message
     * @param className The name of the class being instrumented.
     * @param methodName The name of the method being instrumented.
     * @param methodDesc The description of the method being instrumented.
     * @param tier Represent the tier name.
     * @return Returns boolean (false).
     */
    public static final boolean responseMethodBegin(final Object target, final int status, final Object msg, String className, String methodName, String methodDesc, String tier) {
    	//To get current executing TraceBlock object.
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
            tr.setStatusCode(status);
            if (msg != null) {
                // The message is kept only when present, so an earlier message stays if this call
                // passes null.
                tr.setStatusMessage(msg.toString());
            }
            AppLogger.logger.debug("[RootTracer - responseMethodBegin] - {} : {} Status Code : {} Status Message : {} : {} : {} : {} : {}", tr.getGuid(), target, status, msg, className, methodName, methodDesc, tier);
        }
        // This always returns false, so the paired end interceptor has nothing to finish. The
        // status is only recorded on the trace.
        return false;
    }

    /**
     * *****************************************************************************
     * This method will marks the beginning of render method. *****************************************************************************
     * @param className The name of the class being instrumented.
     * @param methodName The name of the method being instrumented.
     * @param methodDesc The description of the method being instrumented.
     * @param tier Represents the tier name.
     * @return Returns boolean (true or false).
     */
    public static final boolean renderMethodBegin(String className, String methodName, String methodDesc, String tier) {
    	//To get current executing TraceBlock object.
        TraceBlock tr = TraceContext.getCurrentTrace();
        // Nested blocks start only inside an active trace that has not finished.
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, null, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * This method finishes the corresponding block started earlier in start method. *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status Represents the boolean true or false.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void methodEnd(String className, String methodName, String methodDesc, boolean status, int position) {
    	//If block is already started then finish the block for specified method.
        if (status) {
        	//To get current executing TraceBlock object.
            TraceBlock tr = TraceContext.getCurrentTrace();
            // The block is finished with the error flag set only when the method exited by
            // throwing.
            TraceContext.finishBlock(tr, position == Opcodes.ATHROW, NameUtils.getCurrentTime());
        }
    }

    /**
     * Record the mail endpoint information.
     * 
     * @param target
     *            Represent the object on which this method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return bolean
     */
    public static final boolean mailMethodBegin(final Object target, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String host = null;
            // For "send" the endpoint is not read, so the tag is "-".
            if (!methodName.equals("send")) {
                host = TraceUtils.getMailEndpoint(target);
            }
            if (host == null) {
                host = "-";
            }
            Map map = new HashMap();
            map.put("method", methodName);
            map.put("endPoint", host);
            return TraceContext.startBlock(tr, map, "EMAIL", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * This is to record POJO method as EXIT event. *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return bolean (true/false)
     */
    public static final boolean pojoMethodBegin(String className, String methodName, String methodDesc) {
    	// POJO blocks start only while the thread's POJO gate holds an entry that is not done.
    	ServerType block = pojoBlockLocal.get();
        if (block == null || block.isDone()) {
            return false;
        }

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
            return tr.startPojoTrace(className, methodName, methodDesc, NameUtils.getCurrentTime(), null, "POJO");
        } else {
            // With no trace on this thread the POJO gate is cleared, so later POJO calls return at
            // once.
            pojoBlockLocal.set(null);
        }
        return false;
    }

    /**
     * It finishes corresponding block started for POJO.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void pojoMethodEnd(String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlock(tr, position == Opcodes.ATHROW, NameUtils.getCurrentTime());
        }
    }

    /**
     * *****************************************************************************
     * Method records thread join method. *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean threadJoinMethodBegin(String className, String methodName, String methodDesc) {
    	//To check if some block is started or not when java.lang.Thread join method get called.
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, null, "THREAD_JOIN", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * It responsible for ending thread join. *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void threadJoinMethodEnd(String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
        	//To get current executing TraceBlock object.
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {
                // A join that returns normally is aborted rather than finished. Only an
                // exceptional exit finishes the block, with the error flag true.
                TraceContext.abortBlock(tr, false, NameUtils.getCurrentTime());
            }
        }
    }

    /**
     * *****************************************************************************
     * This is an entry interceptor method for jdbc case1. *****************************************************************************
     * Method starts the appropriate block for JDBC call.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return boolean (true)
     */
    public static final boolean jdbcConnectionMethodBegin(String className, String methodName, String methodDesc) {
    	
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	// Clearing the SQL gate means statement interceptors fired while the connection call
        	// runs cannot open SQL blocks inside this JDBC block.
        	sqlBlockLocal.set(null);
            return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * This arms the SQL gate with a new SqlBlock marked untracked. It replaces any previous value
     * on this thread.
     */
    private static void setSQLThreadLocal(){
    	SqlBlock sqlBlock = new SqlBlock();
    	sqlBlock.setTracked(false);
    	sqlBlockLocal.set(sqlBlock);
    }
    
    /**
     * *****************************************************************************
     * Finishes the JDBC connection block and updates the DB details on normal exit.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jdbcConnectionMethodEnd(final Object target, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            

            TraceBlock tr = TraceContext.getCurrentTrace();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {                
            	updateDBDetails(target);
            	TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());                
            }
            // The gate is re-armed with a fresh untracked SqlBlock after every started connection
            // block, whether it ended normally or by exception.
            setSQLThreadLocal();
        }
    }
    
    /**
     * A null target returns before the gate is touched, so the thread-local keeps whatever it
     * held.
     */
    private static void updateDBDetails(final Object target){
    	 if (target == null) {
             return;
         }
    	// The gate is cleared while the reflective getMetaData/getURL calls run, so JDBC
    	// interceptors they trigger do not start SQL blocks. It is re-armed at the end even when a
    	// Throwable is caught.
    	sqlBlockLocal.set(null);
    	try{
        	String dbUrl = "-";
    		Method method = target.getClass().getMethod("getMetaData");
    		method.setAccessible(true);
    		Object info = method.invoke(target, TraceUtils.NO_ARGS);
    		if(info != null){    			
    			method = info.getClass().getMethod("getURL");
    			method.setAccessible(true);
    			// The database URL is the key into UrlCache. DbInfoExtractor runs only for URLs
    			// not yet cached, and an empty or null result is not stored, so extraction is
    			// retried on the next call.
    			dbUrl = method.invoke(info, TraceUtils.NO_ARGS).toString();
    			if(UrlCache.cache().get(dbUrl) == null){
    				Hashtable  dbInfo = DbInfoExtractor.extractDbInfo(target);
    				if(dbInfo != null && dbInfo.size() > 0){
    					UrlCache.cache().put(dbUrl, dbInfo);
    				}
    			}
    		}
    	} catch (Throwable t) {
             AppLogger.logger.warn("Could not find DB information due to the following error {} ", t);
         } 
    	setSQLThreadLocal();
    }
    
    private static final boolean ldapEventStarted(final TraceBlock tr, final String host, final String className, final String methodName, final String methodDesc) {
    	
    	// The LDAP "method" tag joins class and method. For example, "a/B" and "search" give
    	// "a/B[*#*]search".
    	String methodTag = className + "[*#*]" + methodName;
        Map data = new HashMap();
        data.put("method", methodTag);
        data.put("endPoint", host);
        return TraceContext.startBlock(tr, data, "LDAP", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
    }

    /**
     * Records an LDAP call for point cut type 1 events.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean ldapPointCutType1MethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String host = TraceUtils.getLdapHost(target);
            return ldapEventStarted(tr, host, className, methodName, methodDesc);
        } else {
            return false;
        }
    }

    /**
     * Records an LDAP call for point cut type 2 events, using the target's
     * string form as endpoint.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean ldapPointCutType2MethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // The endpoint is the target's toString. If toString returns null, "-" is used
            // instead.
            String host = target.toString();
            if (host == null) {
                host = "-";
            }
            return ldapEventStarted(tr, host, className, methodName, methodDesc);
        } else {
            return false;
        }
    }
    /**
     * Ehcache  Instrumentation  Begin
     * 
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return the start time, or -1 if no trace is active
     */
    public static final long ehCachePointCutMethodBegin( final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        // -1 marks "no active trace"; the end interceptor only measures when startTime is above
        // zero.
        long startTime = -1;
        if (tr != null && tr.isFinished() == false) {
        	startTime = NameUtils.getCurrentTime();
        } 
        return startTime;
    } 
    
    /**
     * Ehcache  Instrumentation  Exit
     * 
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param startTime
     *            Represent the startTime of the method call.
     * @param position
     *            Represent the Exit or Return position.
     */
    public static final void ehCachePointCutMethodEnd( final String className, final String methodName, final String methodDesc, long startTime,
    		final int position) {
    	long methodExeTime = -1;
    	 if (startTime > 0) {
            //To get current executing TraceBlock object.
            TraceBlock tr = TraceContext.getCurrentTrace();
            if(tr != null) {
            	long currentTime = NameUtils.getCurrentTime();
                // The elapsed time is the current time minus the start time. For example, 1500 -
                // 1200 gives 300, recorded under the method name.
                methodExeTime = currentTime - startTime;
                AppLogger.logger.info(" className : {} methodName : {} methodExeTime : {} code : {} ", className, methodName, methodExeTime, position);
                tr.recordMethodTime(methodName, methodExeTime);
            }
        }
    }
    
    /**
     * Records an LDAP call for point cut type 3 events.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean ldapPointCutType3MethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String host = TraceUtils.getLdapServer(target);
            return ldapEventStarted(tr, host, className, methodName, methodDesc);
        } else {
            return false;
        }
    }

    /**
     * Records an LDAP call for point cut type 4 events.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean ldapPointCutType4MethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String host = TraceUtils.getLdapConnection(target, tr);
            return ldapEventStarted(tr, host, className, methodName, methodDesc);
        } else {
            return false;
        }
    }

    /**
     * Method to start custom point cut.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param tier
     *            Represent the tier name of the started block.
     * @return boolean
     */
    public static final boolean customPointCutMethodBegin(String className, String methodName, String methodDesc, String tier) {

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // This returns true whenever a trace is active, even if startBlock declined, so the
            // matching end call always runs finish.
            TraceContext.startBlock(tr, null, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wait for point cut method begin.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true, if successful
     */
    public static final boolean waitForPointCutMethodBegin(String className, String methodName, String methodDesc) {

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // As with custom point cuts, this returns true for any active, unfinished trace,
            // whatever startBlock returned.
            TraceContext.startBlock(tr, null, "WAITFOR", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Process builder point cut method begin.
     * 
     * @param builder
     *            the builder
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean processBuilderPointCutMethodBegin(ProcessBuilder builder, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // When the current method is java/lang/Runtime, the RUNTIME block was already started
            // by runtimePointCutMethodBegin, so a second one is not nested.
            if (tr.getCurrentMethod().getClassName().equals("java/lang/Runtime")) {
                return false;
            } else {
                StringBuffer command = new StringBuffer();
                List<String> args = builder.command();
                if (args != null) {
                    for (int i = 0; i < args.size(); i++) {
                        // Arguments are joined with two spaces each, including a trailing pair.
                        // For example, ["ls","-l"] gives "ls  -l  ".
                        command.append(args.get(i)).append("  ");
                    }
                }
                Map map = new HashMap();
                map.put("COMMAND", command.toString());

                // Starting block now.
                return TraceContext.startBlock(tr, map, "RUNTIME", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            }
        } else {
            return false;
        }
    }

    /**
     * Runtime point cut method begin.
     * 
     * @param commands
     *            the commands
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean runtimePointCutMethodBegin(String[] commands, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            StringBuffer buff = new StringBuffer();
            if (commands != null) {
                for (int i = 0; i < commands.length; i++) {
                    // Each command is followed by one space. For example, ["ls","-l"] gives "ls -l
                    // ".
                    buff.append(commands[i]);
                    buff.append(" ");
                }
            }
            Map map = new HashMap();
            map.put("COMMAND", buff.toString());

            // Starting block now.
            return TraceContext.startBlock(tr, map, "RUNTIME", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);

        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * Method starts the appropriate block for Mule call. *****************************************************************************
     * @param target
     *            Represent the object on which the method is invoked.
     * @param arg
     *            Represent the argument used to read the Mule parameters.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean mulePointCutMethodBegin(final Object target, final Object arg, final String className, final String methodName, final String methodDesc) {

        if (!AgentUtils.isAgentEnabled()) {
            return false;
        }
        TraceBlock tr = TraceContext.getCurrentTrace();
        // Mule parameters are required. A null map means no block, whether or not a trace exists.
        HashMap tags = TraceUtils.getMuleParams(arg);
        
        if (tags == null) {
            return false;
        } else {
            String match = null;
            if (tags.containsKey("MATCH")) {
                // MATCH is taken out of the tags and passed separately, as in
                // topComponentMethodBegin.
                match = (String) tags.remove("MATCH");
            }

            return TraceContext.startBlockWithMatch(tr, tags, "MULE", className, methodName, methodDesc, NameUtils.getCurrentTime(), match, null, null, null);
        }
    }

    /**
     * It finishes corresponding block started in start-event method.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void mulePointCutMethodEnd(String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlockWithContext(tr, position == Opcodes.ATHROW, NameUtils.getCurrentTime(),null,null,null);
        }
    }

    /**
     * ***************************************************************************** 
     *  - Starts the appropriate block for Rmi call, recording the remote endpoint.
     * ***************************************************************************
     * 
     * @param target
     *            Represent the remote call object.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */

    public static final boolean rmiPointCutMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            boolean isValidTarget = target instanceof StreamRemoteCall;
            Map map = new HashMap();
            if (isValidTarget) {
                // The endpoint is reached through the RMI transport's internal classes. A target
                // that is not a StreamRemoteCall starts the block with an empty map.
                TCPEndpoint tcpEp = (TCPEndpoint) ((StreamRemoteCall) target).getConnection().getChannel().getEndpoint();

                if (tcpEp != null) {
                    map = new HashMap();
                    map.put("host", tcpEp.toString());
                    map.put("protocol", "jrmp://");
                }
            }
            return TraceContext.startBlock(tr, map, "RMI", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    
    /**
     * ***************************************************************************** 
     *  - Starts the appropriate block for EJB call.
     * ***************************************************************************
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ejbExitCommonPointCutBegin(final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, null, "EJB", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    /**
     * ***************************************************************************** 
     *  - Starts the appropriate block for EJB call by recording name of EJB.
     * ***************************************************************************
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param address
     *            Represent the address argument.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ejbExitWebspherePointCutBegin(final Object target, final Object address, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, TraceUtils.getWebsphereEjbParams(target, address, tr), "EJB_HIDE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    /**
     * ***************************************************************************** 
     *  - Starts the appropriate block for EJB call by recording name of EJB.
     * ***************************************************************************
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param address
     *            Represent the address argument.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ejbExitWeblogicPointCutBegin(final Object target, final Object address, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	HashMap params = TraceUtils.getWeblogicEjbParams(target, address, tr);
        	 // When no EJB parameters can be read, no block is started, unlike the WebSphere and
        	 // JBoss variants, which start with whatever the helper returns.
        	 if (params == null || params.size() == 0) {
                 return false;
             }
            return TraceContext.startBlock(tr, params, "EJB_HIDE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    /**
     * ***************************************************************************** 
     *  - Starts the appropriate block for EJB call by recording name of EJB.
     * ***************************************************************************
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param obj
     *            Represent the first argument.
     * @param address
     *            Represent the address argument.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ejbExitJbossPointCutBegin(final Object target,final Object obj, final Object address, final String className, final String methodName, final String methodDesc) {
    	TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, TraceUtils.getJbossEjbParams(target,obj, address, tr), "EJB_HIDE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * Java.sql.Connection method begin.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */

    public static final boolean jdbcPrepareCallPreparedStatmentMethodBegin(final Object target, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	// DB details are refreshed before the JDBC block starts, so the URL cache is filled
        	// for the statement about to be created.
        	updateDBDetails(target);
            return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * This method will record ends of jdbcPrepareCallPreparedStatmentMethod call.
     * 
     * @param target
     *            represents the returned statement object.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param sql
     *            represents the SQL text the statement was prepared with.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jdbcPrepareCallPreparedStatmentMethodEnd(final Object target, String className, String methodName, String methodDesc, String sql, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishPreparedBlock(tr, true, NameUtils.getCurrentTime(), target, sql);
            } else {
                TraceContext.finishPreparedBlock(tr, false, NameUtils.getCurrentTime(), target, sql);
            }
        }
    }

    /**
     * Interceptor for java.sql.Connection interface commit, close and rollback methods.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean representing if block started or not
     */
    public static final boolean jdbcCommitCloseRollbackMethodBegin(final Object target, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	
        	// close does not query metadata, while commit and rollback refresh DB details before
        	// the block starts.
        	if(methodName != null && methodName.equals("close") == false){
        		updateDBDetails(target);
        	}
             return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * JDBC interceptor for the java.sql.Connection interface.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean jdbcCloseMethodBegin(final Object target, String className, String methodName, String methodDesc) {
        
        TraceBlock tr = TraceContext.getCurrentTrace();
        if(tr == null){
        	return false;
        }
        // The connection is recorded even when the trace is already finished. Only the block start
        // depends on isFinished.
        tr.recordConnection(target);
        // This is the same guard as the other JDBC begin methods, applied after the connection is
        // recorded.
        if (tr.isFinished()) {
            return false;
        } else {
            return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }

    }

    /**
     * Java.sql.Statment executeBatch method begin interceptor.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean jdbcExecuteBatchMethodBegin(final Object target, String className, String methodName, String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	// executeBatch clears the SQL gate, so the individual statements of the batch do not
        	// each open SQL blocks. jdbcExecuteBatchMethodEnd re-arms it.
        	sqlBlockLocal.set(null);
            return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * Java.sql.Statment.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean jdbcStatmentMethodBegin(final Object target,  String className, String methodName, String methodDesc) {

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, null, "JDBC", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * Java.sql.Statment.
     * 
     * @param target
     *            the target
     * @param sql 
     * 			  the sql
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean jtdsStatmentMethodBegin(final Object target,final String sql,  String className, String methodName, String methodDesc) {
    	SqlBlock sqlObj = sqlBlockLocal.get();
    	// This starts an SQL block only when a connection-level call has armed the gate and it is
    	// not yet done.
    	if(sqlObj == null || sqlObj.isDone()){
        	return false;
        } 
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
        	String dburl = getJdbcUrl(target);
            Map tags = new HashMap();
            tags.put("sqlStmt", sql);
		    tags.put("jdbcUrl", dburl);
		    tags.put("sqlError", "-");
            return TraceContext.startBlock(tr, tags, "SQL", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }else{
        	// Without an active trace the gate is cleared, so later statements on this thread skip
        	// tracing until a connection call re-arms it.
        	sqlBlockLocal.set(null);
        }
        return false;
    }

    private static final String getJdbcUrl(final Object target) {
    	// "-" is returned whenever the URL cannot be read through getConnection, getMetaData and
    	// getURL.
    	String dbUrl = "-";    	
    	try {
            Method m = target.getClass().getMethod("getConnection");
            m.setAccessible(true);
            Object conn = m.invoke(target, TraceUtils.NO_ARGS);
            
            // A null connection throws NullPointerException here. It is caught below and the
            // result stays "-".
            m = conn.getClass().getMethod("getMetaData");
			m.setAccessible(true);
			Object info = m.invoke(conn, TraceUtils.NO_ARGS);

			if (info != null) {
				m = info.getClass().getMethod("getURL");
				m.setAccessible(true);
				dbUrl = m.invoke(info, TraceUtils.NO_ARGS).toString();
				// On a cache miss the connection's DB details are extracted. That call also
				// re-arms the SQL gate on this thread.
				if(! UrlCache.cache().containsKey(dbUrl)){
					updateDBDetails(conn);
				}
			}
        } catch (Exception t) {
            AppLogger.logger.warn("Exception occured while getting JDBC URL from statment Object {}", t.getMessage());
            AppLogger.logger.error("{}", t);
        }
    	return dbUrl;
    }
    /**
     * Java.sql.Statment method end interceptor.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            represents the exit point.
     */
    public static final void jtdsStatmentMethodEnd(final String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            // This overload always finishes with the error flag false, whatever the exit position.
            TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
        }
    }
    /**
     * Java.sql.Statment executeBatch method end interceptor.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            represents the exit point.
     */
    public static final void jdbcExecuteBatchMethodEnd(final String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
            setSQLThreadLocal();
        }
    }
    

    /**
     * Java.sql.Statment method end interceptor that passes the target object.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            represents the exit point.
     */
    public static final void jtdsStatmentMethodEnd(final Object target, final String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            // The overload taking the target always finishes with the error flag true, whatever
            // the exit position.
            TraceContext.finishBlockWithObject(tr, true, NameUtils.getCurrentTime() , target);
        }
    }

    /**
     * Query callable or prepared statement method begin, this method will
     * capture start of executing prepared or callable method.
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean jtdsCallableOrPreparedStatmentMethodBegin(final Object target,  String className, String methodName, String methodDesc) {
    	SqlBlock sqlObj = sqlBlockLocal.get();
    	if(sqlObj == null || sqlObj.isDone()){
        	return false;
        } 
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
        	String sql = tr.getSqlFromStatement(target);
        	// "-" means the statement has no known SQL text, so no SQL block is started for it.
        	if(sql.equals("-")){
        		return false;
        	}
        	String dburl = getJdbcUrl(target);
            Map tags = new HashMap();
            tags.put("sqlStmt", sql);
		    tags.put("jdbcUrl", dburl);
		    tags.put("sqlError", "-");
            return TraceContext.startBlock(tr, tags, "SQL", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }else{
        	sqlBlockLocal.set(null);
        }
        return false;
    }

    /**
     * Query callable or prepared statement method ends
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            represents the exit point.
     */
    public static final void jtdsCallableOrPreparedStatmentMethodEnd(final String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
        }
    }
    
    /**
     * Query callable or prepared statement method ends
     * 
     * @param target
     *            the target
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            represents the exit point.
     */
    public static final void jtdsCallableOrPreparedStatmentMethodEnd(final Object target, final String className, String methodName, String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlockWithObject(tr, true, NameUtils.getCurrentTime() , target);
        }
    }

    /**
     * Mongo DB point cut method begin, This method will capture mongo DB
     * operation
     * 
     * @param target
     *            the target where the method was invoked
     * @param arg
     *            The argument as an object type
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean mongoDBPointCutMethodBegin(final Object target, final Object arg, final String className, final String methodName, final String methodDesc) {

        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr == null || tr.isFinished())
            return false;
        // Cached connection names are tried first. The Mongo lookup runs only on a cache miss, and
        // a null result from either step skips the block.
        String[] connection = tr.getCachedNames(target);
        if (connection == null) {
            connection = TraceUtils.getMongoNames(target, tr);
        }
        if (connection == null)
            return false;

        Map tags = TraceUtils.getMongoParams(target, arg, connection, methodName);
        if (tags == null)
            return false;

        return TraceContext.startBlock(tr, tags, "MONGODB", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);

    }

    /**
     * Mongo DB Drop collection point cut method begin, This method will capture mongo DB drop collection operation
     * 
     * @param target
     *            the target where the method was invoked
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean mongoDBPointCutDropMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        // Drop calls carry no argument, so the shared Mongo path is used with a null argument.
        return mongoDBPointCutMethodBegin(target, null, className, methodName, methodDesc);
    }

    /**
     * Method begin for Redis send command; allowed only when a trace is active.
     * 
     * @return boolean
     */
    public static final boolean redisSendCommandMethodBegin() {
    	
    	TraceBlock tr = TraceContext.getCurrentTrace();    
    	if (tr == null){
    		return false;
    	}
    	
    	// A true result only lets the end interceptor record the command. No block is started
    	// here.
    	return true;
    }


    /**
     * Method end for Redis send command; records the command for the connection.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param command
     *            Represent the sent command.
     * @param status
     *            true if the begin method allowed the call.
     */
    public static final void redisSendCommandMethodEnd(final Object target, final Object command, final boolean status) {
    	if(status){
    		TraceBlock tr = TraceContext.getCurrentTrace();
        	if (tr == null){
        		return;
        	}
        	// Names are taken from the trace cache when present, otherwise looked up. Without
        	// names the command is not recorded.
        	String[] connection = tr.getCachedNames(target);
            if (connection == null) {
                connection = TraceUtils.getRedisKeys(target, tr);
            }
            if(connection != null){
            	TraceUtils.recordRedisCommand(target, connection, command.toString(), tr);
            }                     
    	}
    }   
    
    /**
     * Method block begin for Redis read activity.
     * 
     * @param target
     *            Represent the object on which the method is invoked.
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return boolean
     */
    public static final boolean redisReadCommandMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {    
    	
    	TraceBlock tr = TraceContext.getCurrentTrace();    
    	if (tr == null){
    		return false;
    	}
    	Map map = null;
    	// getAll takes the joined tags of every waiting command and clears the queue (argument
    	// true), while other read methods take the oldest waiting command. A null map starts no
    	// block.
    	if(methodName.equals("getAll")){
    		map = tr.getRedisMapAll(true);
    	}else{
    		map = tr.getRedisMap();
    	}
    	if(map != null){
    		return TraceContext.startBlock(tr, map, "REDIS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);    	 
    	}  
    	return false;
    }
    
    /**
     * *****************************************************************************
     * Method starts the appropriate block for a SOAP web service call.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param endpoint Represents the endpoint argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean soapWebServiceMethodBegin(final Object target, final Object endpoint, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, TraceUtils.getSoapParams(target, endpoint), "WEBSERVICE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * Method starts the appropriate block for an Apache CXF web service exit call.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param conduit Represents the conduit argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean apacheCxfExitWebServiceMethodBegin(final Object target, final Object conduit, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, TraceUtils.getApacheCxfParams(target, conduit), "WEBSERVICE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method starts the appropriate block for an Apache CXF Web Service Entry call.
     * *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean apacheCxfEntryWebServiceMethodBegin(final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, null, "WEBSERVICE_ENTRY", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    
    /**
     * *****************************************************************************
     * Method starts the appropriate block for an Axis web service call.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean axisWebServiceMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            return TraceContext.startBlock(tr, TraceUtils.getAxisParams(target), "WEBSERVICE", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * Method block begin to capture HttpURLConnection error stream
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean httpOtherMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // To start the HTTP error stream activity
            return TraceContext.startBlock(tr, null, "HTTPErrorStream", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        } else {
            return false;
        }
    }

    /**
     * *****************************************************************************
     * Method block begin for HTTPUrlConnection class.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean httpUrlConnMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	Map tags = TraceUtils.getHttpUrlParams(target, tr);
        	
            if (tags == null) {
                return false;
            }
            // To differentiate between HTTP and HttpConn type.
            String tier = "HttpConn";
            // The helper's tags decide the tier: a "HTTP" key makes it HTTP, otherwise HttpConn.
            if (tags.containsKey("HTTP")) {
                tier = "HTTP";
            }
            return TraceContext.startBlock(tr, tags, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method block end that finishes the HTTP connection and the corresponding block.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void httpUrlConnMethodEnd(final Object target, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
        	TraceBlock tr = TraceContext.getCurrentTrace();
			// The connection is finished on the trace before the block ends, on both normal and
			// exceptional exits.
			tr.finishHttpConnection();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {
                TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
            }
        }
    }

	public static final void inputStreamEnd(final Object target, final String className, final String methodName, final String methodDesc, final boolean status, final int position) {
		if (status) {
			 TraceBlock tr = TraceContext.getCurrentTrace();
			 // The input stream is recorded before the block is finished, on both exit paths.
			 TraceUtils.recordInputStream(target, tr);
	            if (position == Opcodes.ATHROW) {
	                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
	            } else {
	                TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());  
	            }
	    }
	}

    /**
     * *****************************************************************************
     * This method will create the HTTP Stream block for a socket stream.
     * *****************************************************************************
     * 
     * @param target
     *            the socket object
     * @param className
     *            represents the class name
     * @param methodName
     *            represents the method name
     * @param methodDesc
     *            represents the method description
     * @return true if the block was started.
     */
    public static final boolean httpStreamMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        // A socket that is not an HTTP stream starts no block.
        if (tr == null || tr.isFinished()){
        	return false;
        }
                    
        if(! TraceUtils.isHttpStream(target)){
        	return false;
        }
        String tier = "HTTPStream";
        Map tags = null;
        // NODE_ORDER and EXTURL tags are added only when the trace has a node order with a
        // matching external URL. Otherwise the block starts with null tags.
        String order = tr.getNodeOrder();
        if(order != null){
        	String extUrl = tr.getExternalUrl(order);
        	if(extUrl != null){
        		 tags = new HashMap();
        		 tags.put("NODE_ORDER", order);
        		 tags.put("EXTURL", extUrl);
        	}
        }
        return TraceContext.startBlock(tr, tags, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
    }

    /**
     * *****************************************************************************
     * Method block begin for org.apache.http client requests.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param responseHandler Represents the second argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean apacheHttpRequestMethodBegin(final Object target, final Object responseHandler, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            Map tags = TraceUtils.getApacheHttpParams(target, responseHandler, tr);
			if (tags == null) {
                return false;
            }
            return TraceContext.startBlock(tr, tags, "HTTP", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method block begin for org.apache.http client URI requests.
     * *****************************************************************************
     * @param target Represents the request object.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean apacheHttpUriMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            // The URI variant passes the request as the second argument and null as the first, so
            // the shared helper reads the request object alone.
            Map tags = TraceUtils.getApacheHttpParams(null, target, tr);
			if (tags == null) {
                return false;
            }
            return TraceContext.startBlock(tr, tags, "HTTP", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    
    
    /**
     * *****************************************************************************
     * Method block begin for apache commons http client.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean apacheCommonHttpMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	Map tags = TraceUtils.getApacheCommonParams(target, tr);
            if (tags == null) {
                return false;
            }
            return TraceContext.startBlock(tr, tags, "HTTP", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method block end that finishes corresponding block for apache commons http client and records the response.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void apacheCommonHttpMethodEnd(final Object target, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {
            	 // The response is read only on normal exit. The flag false selects the
            	 // commons-client handling in the shared recorder.
            	 TraceUtils.recordApacheResponse(target, tr, false);
            	 TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
            }           
            
        }
    }
    
    
    /**
     * *****************************************************************************
     * Method block end that finishes corresponding block for org.apache.http client and records the response.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void apacheHttpMethodEnd(final Object target, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        
    	if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {
            	// The flag true selects the org.apache.http handling in the shared recorder.
            	TraceUtils.recordApacheResponse(target, tr, true);
            	TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
            }            
        }
    }
    /**
     * *****************************************************************************
     * Starts a THREAD block when a Thread's run method begins.
     * *****************************************************************************
     * 
     * @param target
     *            Represent the object on which this method is invoked.
     * @param className
     *            The name of the class being instrumented.
     * @param methodName
     *            The name of the method being instrumented.
     * @param methodDesc
     *            The description of the method being instrumented.
     * @return true if the block was started.
     */
    public static final boolean threadRunMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        if (!AgentUtils.isAgentEnabled()) {
            return false;
        }
        if (target instanceof Thread) {
            // The block is started with whatever the current trace is, which may be null, so
            // TraceContext decides whether a new trace begins on this thread.
            return TraceContext.startBlock(TraceContext.getCurrentTrace(), null, "THREAD", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Finishes the THREAD block started by threadRunMethodBegin.
     * *****************************************************************************
     * 
     * @param target
     *            Represent the object on which this method is invoked.
     * @param className
     *            The name of the class being instrumented.
     * @param methodName
     *            The name of the method being instrumented.
     * @param methodDesc
     *            The description of the method being instrumented.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void threadRunMethodEnd(final Object target, final String className, final String methodName, final String methodDesc, boolean status, int position) {

        if (status) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            TraceContext.finishBlockWithContext(tr, position == Opcodes.ATHROW, NameUtils.getCurrentTime(),null,null,null);
        }
    }

    /**
     * *****************************************************************************
     * Registers a started thread with the current trace and starts a THREAD_INIT block.
     * *****************************************************************************
     * 
     * @param target
     *            Represent the thread being started.
     * @param className
     *            The name of the class being instrumented.
     * @param methodName
     *            The name of the method being instrumented.
     * @param methodDesc
     *            The description of the method being instrumented.
     * @return true if the block was started.
     */
    public static final boolean threadStartMethodBegin(final Object target, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        // Threads started outside an active, unfinished trace are not linked to it.
        if (tr == null || tr.isFinished() == true) {
            return false;
        }
        
        if (target instanceof Thread) {
            try {
            	Thread thread = (Thread)target;
            	String threadClass = thread.getClass().getName();
                String threadName = thread.getName();
                long id = thread.getId();

                // Skip instrumentation for agent threads.
                if (threadClass.startsWith("com.eg.jtm")) {
                    AppLogger.logger.debug("Skipping the thread " + threadName + " id :" + id);
                    return false;
                } else if ((thread.getContextClassLoader() == null)) {
                    // Skipping threads with no thread context-class-loader.
                    AppLogger.logger.debug("Skipping the thread " + threadName + " id :" + id);
                    return false;
                }
                if (AgentThreadFilter.isSkipped(threadClass)) {
                    AppLogger.logger.debug("Skipping the thread " + threadName + " id :" + id);
                    return false;
                }
                try {
                    StackTraceElement[] traces = Thread.currentThread().getStackTrace();
                    if (traces != null) {
                        // Only stack frames 4 to 9 are checked. If the stack is shorter than ten
                        // frames, the array access throws, the catch below swallows it, and the
                        // thread is still registered.
                        for (int i = 4; i < 10; ++i) {
                            String clsName = traces[i].getClassName();
                            // A caller in the sun., com.sun.jndi.ldap. or java. packages anywhere
                            // in that window means the JDK or the LDAP provider started the
                            // thread, so no THREAD_INIT block is made. java.lang.Thread itself is
                            // let through, because it always shows up in these frames.
                            if ((clsName.startsWith("sun.")
                                    || clsName.startsWith("com.sun.jndi.ldap.") || clsName.startsWith("java.")) && (! clsName.equals("java.lang.Thread"))) {
                                AppLogger.logger.info("Skipping the thread : {}  id : {} ThreadGrandParent Class Name : {} ", threadName, id, clsName);
                                return false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                String uuid = UUID.randomUUID().toString();
            	String guid = tr.getGuid();
            	// A GUID without the "#~#" separator has no node id to derive child ids from, so
            	// the thread is not tracked at all.
            	if(guid.lastIndexOf("#~#") < 0){
            		return false;
            	}
           
            	// The separator is three characters, hence the +3. For example, "abc#~#7" gives
            	// baseGuid "abc" and nodeId "7".
            	String baseGuid = guid.substring(0, guid.lastIndexOf("#~#"));
            	String nodeId = guid.substring(guid.lastIndexOf("#~#") + 3);
            	String prev = tr.getLastThreadNode();
            	if(prev != null && prev.length() > 0){
            		// Only the last dot-separated part of the previous thread node is used as a
            		// counter. For example, prev "7.A.2" gives "2", so the next thread registers
            		// as nodeId + ".A.3".
            		String lastPart =  prev.substring(prev.lastIndexOf(".") + 1);
            		try{
            			// A last part that is not numeric throws NumberFormatException. It is
            			// logged, no thread is registered, but the THREAD_INIT block below still
            			// starts.
            			int counter = Integer.parseInt(lastPart);
            			counter = counter + 1;            			
            			tr.registerThread(nodeId + ".A." + counter,id, uuid, baseGuid);
            		}catch(Exception e){
            			AppLogger.logger.error("[threadStartMethodBegin] Exception Occured {} ", e);
            		}            		
            	}else{
            		// This is the first thread started from this node, so numbering begins at
            		// ".A.1". For example, nodeId "7" gives "7.A.1".
            		String threadNodeId = nodeId == null ? null : nodeId + ".A.1";
            		if(threadNodeId != null){
            			tr.registerThread(threadNodeId,id, uuid, baseGuid);
            		}
            		prev = tr.getLastThreadNode();
            	}
            	long sTime = NameUtils.getCurrentTime();
                // The description carries the thread name, thread id and the same UUID passed to
                // registerThread. For example: desc + "[#worker-42#] [ASYNC]-<uuid>".
                return TraceContext.startBlock(tr,  null, "THREAD_INIT", className, methodName, methodDesc + "[#" + threadName + "-" + id + "#] " + "[ASYNC]" + "-" +uuid, sTime, null);            
            } catch (Exception exp) {
                AppLogger.logger.error("Exception in threadStartMethodBegin {} ", exp);
            }
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method block begin for IBM MQ series.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ibmMQMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String provider = "IBM WebSphere MQ";
            String queue = "-";
            String destinationName = "-";
            // Tags are filled only inside the try. A failure there returns before they are used.
            HashMap tags = new HashMap();
            Class c = null;
            ClassLoader loader = target.getClass().getClassLoader();
            Object[] args = new Object[0];
            Method m = null;
            Object info = null;
            try {
                c = loader.loadClass("com.ibm.mq.MQDestination");
                m = c.getMethod("getName");
                m.setAccessible(true);
                info = m.invoke(target, args);
                if(info != null){
                	destinationName = info.toString().trim();
                }
                m = c.getMethod("getConnectionReference");
                m.setAccessible(true);
                info = m.invoke(target, args);
                c = loader.loadClass("com.ibm.mq.MQQueueManager");
                m = c.getMethod("getName");
                m.setAccessible(true);
                Object queueManagerName = m.invoke(info, args);                
                c = target.getClass();
                // This checks that MQQueue or MQTopic is assignable to the target's class.
                // Otherwise the queue stays "-" in the tags.
                boolean isValid1 = c.isAssignableFrom(loader.loadClass("com.ibm.mq.MQQueue"));
                boolean isValid2 = c.isAssignableFrom(loader.loadClass("com.ibm.mq.MQTopic"));
                if (isValid1) {
                    // The queue is named "manager/destination". For example, "QM1" and "ORDERS"
                    // give "QM1/ORDERS".
                    queue = queueManagerName + "/" + destinationName;
                } else if (isValid2) {
                    queue = queueManagerName + "/" + destinationName;
                }

                tags.put("JMS-QUEUE", queue);
                String type = "PRODUCER";
                
                // get reads from MQ, so it is tagged CONSUMER. Every other method is tagged
                // PRODUCER.
                if (methodName.equals("get")) {
                    type = "CONSUMER";
                }
                tags.put("TYPE", type);
                tags.put("JMS-PROVIDER", provider);
                // TFT_KEY joins provider, queue and type with "::". For example, "IBM WebSphere
                // MQ::QM1/ORDERS::PRODUCER".
                tags.put("TFT_KEY", provider + "::" + queue + "::" + type);
            } catch (Exception e) {                
                return false;
            }
            return TraceContext.startBlock(tr, tags,"JMS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Method block begin for IBM MQ series distribution.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean ibmMQDistributionMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String product = "IBM WebSphere MQ";
            String queue = "-";

            HashMap tags = new HashMap();
            Class c = null;
            ClassLoader loader = target.getClass().getClassLoader();
            Object[] args = new Object[0];

            Method m = null;
            Object info = null;
            try {
                String temp = "*";

                c = loader.loadClass("com.ibm.mq.MQDestination");
                m = c.getMethod("getConnectionReference");
                m.setAccessible(true);
                info = m.invoke(target, args);
                c = loader.loadClass("com.ibm.mq.MQQueueManager");
                m = c.getMethod("getName");
                m.setAccessible(true);
                Object queueManagerName = m.invoke(info, args);

                queue = queueManagerName + "/" + temp;
                String type = "PRODUCER";
                tags.put("JMS-QUEUE", queue);
                tags.put("TYPE", type);
                tags.put("JMS-PROVIDER", product);
                tags.put("TFT_KEY", product + "::" + queue + "::" + type);
            } catch (Exception e) {                
                return false;
            }
            return TraceContext.startBlock(tr, tags, "JMS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);         
        }
        return false;
    }

    /**
     * Allow to start the block for JMS methods.
     * 
     * @return the boolean
     */
    public static boolean jmsMethodBegin() {
        // This lets the JMS end interceptors run only when a trace exists on this thread.
        if (TraceContext.getCurrentTrace() != null) {
            return true;
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Exit interceptor that records the connection name for the target object.
     * *****************************************************************************
     * @param target Represents the object returned by the intercepted method.
     * @param arg Represents the connection (or JMSContext) whose metadata gives the JMS provider name.
     * @param obj Represents an additional argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the begin method allowed the call.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsConnectionMethodEnd(final Object target, final Object arg, Object obj, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            if (position == Opcodes.ATHROW) {
                // Nothing is recorded when the create call threw or when the connection or result
                // is null.
                return;
            } else if (arg == null) {
                return;
            } else if (target == null) {
                return;
            }
            String providerName = TraceUtils.getJmsProviderName(arg);
            TraceContext.getCurrentTrace().setProviderName(target, providerName);
        }
    }

    /**
     * *****************************************************************************
     * Exit interceptor on the createProducer method.
     * *****************************************************************************
     * @param target Represents the producer object.
     * @param arg Represents the session (or JMSContext) whose noted provider name is looked up.
     * @param destination Represents the destination argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the begin method allowed the call.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsCreateProducerMethodEnd(final Object target, final Object arg, Object destination, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            if (position == Opcodes.ATHROW) {
                return;
            } else if (arg == null) {
                return;
            } else if (target == null) {
                return;
            }
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                // With a destination, the full queue info is resolved. Without one, only the provider
                // name noted for the session is stored, as a single-element array.
                if (destination != null) {
                    tr.setQueueInfo(target, TraceUtils.getJmsQueueInfo(target, destination, tr.getProviderName(arg), true));
                } else {
                    String providerName = tr.getProviderName(arg);
                    String[] s = new String[1];
                    s[0] = providerName;
                    tr.setQueueInfo(target, s);
                }
            }
        }
    }

    /**
     * *****************************************************************************
     * Interceptor on the jms 2.0 producer send method.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param destination Represents the destination argument.
     * @param message Represents the message argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean jms2ProducerMethodBegin(final Object target, final Object destination, final Object message, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	// A send made inside a JMS block does not nest a second JMS block.
        	if(tr.getCurrentMethod().getType().equals("JMS")){
        		return false;
        	}
            boolean gotInfo = false;
            String provider = "-";
            String queue = "-";
            String type = "-";
            try {
                String[] info = tr.getQueueInfo(target);
                if (info == null) {
                    info = TraceUtils.getJmsFallbackInfo(target, message, tr);
                }
                if (info != null) {
                    // A single-element entry holds only the provider name, stored by
                    // jmsCreateProducerMethodEnd without a destination. It is expanded here into
                    // queue, type and provider using the send's destination argument.
                    if (info.length == 1) {
                        info = TraceUtils.getJmsQueueInfo(target, destination, info[0], true);
                    }
                    // The info layout is [queue, type, provider].
                    queue = info[0];
                    type = info[1];
                    provider = info[2];
                    gotInfo = true;
                }
            } catch (Exception ex) {
                AppLogger.logger.error("EXCEPTION - [jms2ProducerMethodBegin] {} ", ex);
            }
            if (gotInfo) {
                String key = TraceUtils.getJmsNodeOrder(message,tr, provider,queue ,type);
                // Without a node order key the message cannot be correlated, so no block is
                // started.
                if (key == null) {
                    return false;
                }
                HashMap tags = new HashMap();
                tags.put("JMS-PROVIDER", provider);
                tags.put("JMS-QUEUE", queue);
                tags.put("TYPE", type);
                tags.put("TFT_KEY", provider + "::" + queue + "::" + type);
                // NODE_ORDER links this producer block to the consumer side.
                tags.put("NODE_ORDER", key);                
                return TraceContext.startBlock(tr, tags,"JMS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            }
            return false;
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Interceptor on the JMS producer send method.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param message Represents the message argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean jmsProducerMethodBegin(final Object target, final Object message, final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
        	if(tr.getCurrentMethod().getType().equals("JMS")){
        		return false;
        	}
            boolean gotInfo = false;
            String provider = "-";
            String queue = "-";
            String type = "-";
            try {
                String[] info = tr.getQueueInfo(target);
                if (info == null) {
                    // When nothing is cached for the producer, its own destination is used, else the
                    // message's JMSDestination.
                    info = TraceUtils.getJmsFallbackInfo(target, message, tr);
                }
                if (info != null) {
                    queue = info[0];
                    type = info[1];
                    provider = info[2];
                    gotInfo = true;
                }
            } catch (Exception ex) {
                AppLogger.logger.error("EXCEPTION - [jmsProducerMethodBegin] {} ", ex);
            }
            if (gotInfo) {
                String key = TraceUtils.getJmsNodeOrder(message, tr,provider,queue,type);
                if (key == null) {
                    return false;
                }
                HashMap tags = new HashMap();
                tags.put("JMS-PROVIDER", provider);
                tags.put("JMS-QUEUE", queue);
                tags.put("TYPE", type);
                tags.put("TFT_KEY", provider + "::" + queue + "::" + type);
                tags.put("NODE_ORDER", key);      
                return TraceContext.startBlock(tr, tags,"JMS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            }
            return false;
        }
        return false;
    }

    /**
     * *****************************************************************************
     * Exit interceptor on the createSender / createReceiver methods.
     * *****************************************************************************
     * @param target Represents the sender or receiver object.
     * @param arg Represents the session (or JMSContext) whose noted provider name is looked up.
     * @param destination Represents the destination argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the begin method allowed the call.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsCreateSenderOrCreateReceiverMethodEnd(final Object target, final Object arg, Object destination, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            if (position == Opcodes.ATHROW) {
                return;
            } else if (arg == null) {
                return;
            } else if (destination == null) {
                return;
            } else if (target == null) {
                return;
            }
            String[] info = null;
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                String providerName = tr.getProviderName(arg);
                // createSender is a producer (true). createReceiver is resolved as a consumer
                // (false).
                if (methodName.equals("createSender")) {
                    info = TraceUtils.getJmsQueueInfo(target, destination, providerName, true);
                } else {
                    info = TraceUtils.getJmsQueueInfo(target, destination, providerName, false);
                }
                tr.setQueueInfo(target, info);
            }
        }
    }

    /**
     * *****************************************************************************
     * Exit interceptor on the createSubscriber / createPublisher methods.
     * *****************************************************************************
     * @param target Represents the subscriber or publisher object.
     * @param arg Represents the session (or JMSContext) whose noted provider name is looked up.
     * @param destination Represents the destination argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the begin method allowed the call.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsCreateSubscriberOrPublisherMethodEnd(final Object target, final Object arg, Object destination, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            if (position == Opcodes.ATHROW) {
                return;
            } else if (arg == null) {
                return;
            } else if (destination == null) {
                return;
            } else if (target == null) {
                return;
            }
            String[] info = null;
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                String providerName = tr.getProviderName(arg);
                // createPublisher is a producer (true). createSubscriber is resolved as a consumer
                // (false).
                if (methodName.equals("createPublisher")) {
                    info = TraceUtils.getJmsQueueInfo(target, destination, providerName, true);
                } else {
                    info = TraceUtils.getJmsQueueInfo(target, destination, providerName, false);
                }
                tr.setQueueInfo(target, info);
            }
        }
    }

    /**
     * *****************************************************************************
     * Exit interceptor on the createConsumer method.
     * *****************************************************************************
     * @param target Represents the consumer object.
     * @param arg Represents the session (or JMSContext) whose noted provider name is looked up.
     * @param destination Represents the destination argument.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the begin method allowed the call.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsCreateConsumerMethodEnd(final Object target, final Object arg, Object destination, final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            if (position == Opcodes.ATHROW) {
                return;
            } else if (arg == null) {
                return;
            } else if (target == null) {
                return;
            } else if (destination == null) {
                return;
            }
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                tr.setQueueInfo(target, TraceUtils.getJmsQueueInfo(target, destination, tr.getProviderName(arg), false));
            }

        }
    }

    /**
     * *****************************************************************************
     * JMS on message method begin.
     * *****************************************************************************
     * @param target
     *            the target
     * @param arg
     *            Message as an argument to the onMessage call
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean jmsOnMessageMethodBegin(final Object target, final Object arg, final String className, final String methodName, final String methodDesc) {
        if (!AgentUtils.isAgentEnabled()) {
            return false;
        }
        TraceBlock tr = TraceContext.getCurrentTrace();
        HashMap tags = new HashMap();
        String match = null;
        String tier = "JMS_ENTRY";

        // With no trace, listener params start a JMS_ENTRY trace. Inside a trace the tier becomes
        // JMS_LISTENER and the tags stay empty.
        if (tr == null) {
            tags = TraceUtils.getJmsListenerParams(target, arg);
        } else {
            tier = "JMS_LISTENER";
        }
        if (tags != null) {
            if (tags.containsKey("MATCH")) {
                match = (String) tags.remove("MATCH");
            }
        }
        return TraceContext.startBlockWithMatch(tr, tags, tier, className, methodName, methodDesc, NameUtils.getCurrentTime(), match, null, null, null);
    }

    /**
     * It finishes corresponding block started in start-event method.
     * 
     * @param className
     *            Represent the class name by byte-code manipulator.
     * @param methodName
     *            Represent the method name by byte-code manipulator.
     * @param methodDesc
     *            Represent the method description by byte-code manipulator.
     * @param status
     *            true if the block was started.
     * @param position
     *            Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void jmsOnMessageMethodEnd(final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
            // The exit position decides the error flag passed to finishBlockWithContext.
            TraceContext.finishBlockWithContext(TraceContext.getCurrentTrace(), position == Opcodes.ATHROW, NameUtils.getCurrentTime(),null,null,null);
        }
    }

    /**
     * *****************************************************************************
     * Method block begin for JMS message consumers. *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean jmsConsumerMethodBegin(final Object target,  final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            boolean gotInfo = false;
            String provider = "-";
            String queue = "-";
            String type = "-";
            try {
                String[] info = tr.getQueueInfo(target);
                if (info != null) {
                    queue = info[0];
                    type = info[1];
                    provider = info[2];

                }
                // gotInfo is set even when no queue info is cached, so the consumer block starts
                // with "-" tags. It stays false only if an exception occurred.
                gotInfo = true;
            } catch (Exception ex) {
                AppLogger.logger.error("EXCEPTION - [jmsConsumerMethodBegin] {} ", ex);
            }
            if (gotInfo) {
                HashMap tags = new HashMap();
                tags.put("JMS-PROVIDER", provider);
                tags.put("JMS-QUEUE", queue);
                tags.put("TYPE", type);
                tags.put("TFT_KEY", provider + "::" + queue + "::" + type);
                return TraceContext.startBlock(tr, tags,"JMS", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
            }
            return false;
        }
        return false;
    }

    /**
     * JMS consumer / producer close interceptor method.
     * 
     * @param target
     *            the target
     */
    public static final void jmsCloseMethod(final Object target) {
        if (target != null) {
            TraceBlock tr = TraceContext.getCurrentTrace();
            if (tr != null) {
                // This drops the cached queue info for a closed producer or consumer.
                tr.removeJmsObject(target);
            }
        }
    }

    /**
     * *****************************************************************************
     * It's the entry method for IBatis calls. It records the statement and jdbc url
     * and starts an SQL block.
     * *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param statement Represents the statement object used to read the jdbc url.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean iBatisMethodBegin(final Object target,  final Object statement, final String className, final String methodName, final String methodDesc) {
    	
    	SqlBlock sqlObj = sqlBlockLocal.get();
    	if(sqlObj == null || sqlObj.isDone()){
        	return false;
        } 
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null) {
	        // The JDBC URL comes from the statement argument, while the SQL text comes from the
	        // target.
	        String dburl = getJdbcUrl(statement);
            String sql = TraceUtils.getIbatisStatement(target);
            Map tags = new HashMap();
            tags.put("sqlStmt", sql);
		    tags.put("jdbcUrl", dburl);
		    tags.put("sqlError", "-");
		    String guid = tr.getGuid();
		    
		    AppLogger.logger.debug("iBatisMethodBegin  true BLOCK - GUID {} - HandlerObj {} - StmtObj- {},  URL :{} & QueryStrin {} ", guid, target , statement, dburl, sql);
            return TraceContext.startBlock(tr, tags, "SQL", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);            
        }else{
        	// Without a trace the SQL gate is cleared, as in the jtds begin methods.
        	sqlBlockLocal.set(null);
        	return false;
        }        
    }

    /**
     * *****************************************************************************
     * It's the exit interceptor method for IBatis calls. It will finish the corresponding block.
     * *****************************************************************************
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @param status true if the block was started.
     * @param position Represent the exit opcode; 191 (athrow) when the method exits with an exception.
     */
    public static final void iBatisMethodEnd(final String className, final String methodName, final String methodDesc, boolean status, int position) {
        if (status) {
        	TraceBlock tr = TraceContext.getCurrentTrace();
            // The error flag follows the exit opcode: true only for athrow.
            if (position == Opcodes.ATHROW) {
                TraceContext.finishBlock(tr, true, NameUtils.getCurrentTime());
            } else {
            	TraceContext.finishBlock(tr, false, NameUtils.getCurrentTime());
            }
           
        }
    }

    /**
     * *****************************************************************************
     * Method block begin for connect method of JCO class. *****************************************************************************
     * @param target Represents the object on which the method is being executed.
     * @param functionName Represent the JCO function name.
     * @param className Represent the class name by byte-code manipulator.
     * @param methodName Represent the method name by byte-code manipulator.
     * @param methodDesc Represent the method description by byte-code manipulator.
     * @return true if the block was started.
     */
    public static final boolean sapConnectMethodBegin(final Object target, final String functionName,final String className, final String methodName, final String methodDesc) {
        TraceBlock tr = TraceContext.getCurrentTrace();
        if (tr != null && tr.isFinished() == false) {
            String jcoASHost = "-";
            String jcoClient = "-";
            String jcoGWHost = "-";
            String jcoGWServ = "-";
            String jcoMSHost = "-";
            String jcoGroup = "-";
            String jcoSystemId = "-";
            String jcoSystemNo = "-";
            String jcoTPName = "-";
            String jcoUser = "-";
            String jcoURL = "-";
            String jcofunc = functionName;

            ClassLoader loader = target.getClass().getClassLoader();
            Class c = null;
            Method m = null;
            Object[] args = new Object[0];
            Object info = null;
            Map tags = new HashMap();
            // The JCO class is loaded reflectively from the target's class loader.
            try {
                // JCO$Client is the binary name of the nested Client class, loaded through the
                // target's own class loader.
                c = loader.loadClass("com.sap.mw.jco.JCO$Client");
                AppLogger.logger.info(" JCO Class loaded successfully : {} ", c);
                
                m = c.getMethod("getASHost");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoASHost {} ", info);
                if(info != null){
                	jcoASHost = info.toString();
                }
                m = c.getMethod("getClient");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoClient {} ", info);
                if(info != null){
                	jcoClient = info.toString();
                }
                m = c.getMethod("getGWHost");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoGWHost {}", info);
                if(info != null){
                	jcoGWHost = info.toString();
                }
                m = c.getMethod("getGWServ");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoGWServ {}", info);
                if(info != null){
                	jcoGWServ = info.toString();
                }
                m = c.getMethod("getMSHost");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoMSHost {}", info);
                if(info != null){
                	jcoMSHost = info.toString();
                }
                m = c.getMethod("getGroup");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoGroup {}", info);
                if(info != null){
                	jcoGroup = info.toString();
                }
                m = c.getMethod("getSystemID");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoSystemId {}", info);
                if(info != null){
                	jcoSystemId = info.toString();
                }
                m = c.getMethod("getSystemNumber");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoSystemNumber {}", info);
                if(info != null){
                	jcoSystemNo = info.toString();
                }
                m = c.getMethod("getTPName");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoTPName {}", info);
                if(info != null){
                	jcoTPName = info.toString();
                }
                m = c.getMethod("getURL");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoURL {}", info);
                if(info != null){
                	jcoURL = info.toString();
                }
                m = c.getMethod("getUser");
                m.setAccessible(true);
                info = m.invoke(target, args);
                AppLogger.logger.debug(" [JCO] - jcoUser {}", info);
                if(info != null){
                	jcoUser = info.toString();
                }
            } catch (Throwable t) {
                AppLogger.logger.error("EXCEPTION - [sapConnectMethodBegin] {} ", t);
                return false;
            }

			// A null function name is tagged as "-".
			if(functionName == null){
				jcofunc = "-";
			}
			 
            tags.put("ASHost", jcoASHost);
            tags.put("CLIENT", jcoClient);
            tags.put("GWHost", jcoGWHost);
            tags.put("GWServ", jcoGWServ);
            tags.put("MSHost", jcoMSHost);
            tags.put("Group", jcoGroup);
            tags.put("SystemID", jcoSystemId);
            tags.put("SystemNo", jcoSystemNo);
            tags.put("TPName", jcoTPName);
            tags.put("User", jcoUser);
            tags.put("URL", jcoURL);           
            tags.put("JCOFunction", jcofunc);
            return TraceContext.startBlock(tr, tags, "SAP JCO", className, methodName, methodDesc, NameUtils.getCurrentTime(), null);
        }
        return false;
    }
    
	/**
	 * Entry method for POJO exception scenarios. This handles the exception
	 * tagging for POJO methods.
	 * 
	 * @param target
	 *            represents the exception object.
	 * @param className
	 *            represents the class name
	 * @param methodName
	 *            represents the method name
	 * @param methodDesc
	 *            represents the method description
	 * @param entered
	 *            true if the exception should be recorded
	 */
	public static final void recordPOJOException(final Object target, final String className, final String methodName, final String methodDesc, final boolean entered) {
		if (entered == false) {
			return;
		}

		TraceBlock tr = TraceContext.getCurrentTrace();
		if (tr == null) {
			return;
		}
		if (target instanceof Throwable) {
			Throwable t = (Throwable) target;
			// SQL exception classes are routed to the SQL path and are not tagged on POJO methods.
			if(AgentUtils.isSqlClass(target.getClass().getName())){
				recordSQLException(t, className, methodName, methodDesc, entered);
				return;
			}
			// Register the exception only the first time it is seen.
			if (isFirstPOJOThrown(t, tr)) {
				MethodInfo mInfo = tr.getCurrentMethod();
				if (mInfo == null) {
					return;
				}
				registerPOJOException(t, mInfo, tr);
			}
		}
	}
	
	/**
	 * This overload treats a positive start time as "entered". Zero or -1 records nothing.
	 */
	public static final void recordPOJOException(final Object target, final String className, final String methodName, final String methodDesc, final long startTime) {
	    if (startTime > 0) {
	    	recordPOJOException(target, className, methodName, methodDesc, true);
	    }
	}


	/**
	 * Entry method for Normal Entry exception scenarios. This handles the
	 * exception tagging for Entry methods(TopComponent method).
	 * 
	 * @param target
	 *            represents the exception object.
	 * @param className
	 *            represents the class name
	 * @param methodName
	 *            represents the method name
	 * @param methodDesc
	 *            represents the method description
	 * @param entered
	 *            passed on when recording as POJO exception
	 */
	public static final void recordEntryPointException(final Object target, final String className, final String methodName, final String methodDesc, final boolean entered) {

		TraceBlock tr = TraceContext.getCurrentTrace();
		if (tr == null) {
			return;
		}
		// Exceptions from entry classes are ignored unless they are also SQL classes.
		if(AgentUtils.isEntryClass(target.getClass().getName()) && !AgentUtils.isSqlClass(target.getClass().getName())){
			return;
		}
		MethodInfo currentMInfo = tr.getCurrentMethod();

		// If the current method is not the start component, record it as a POJO exception.
		if (!currentMInfo.isStartComponent()) {
			recordPOJOException(target, className, methodName, methodDesc, entered);
			return ;
		}
		if (target instanceof Throwable) {
			Throwable t = (Throwable) target;
			if (isFirstEntryAndSqlThrown(t, tr)) {
				Throwable cause = null;
				cause = t.getCause();
				// Without a cause, the exception itself is used to look up its originating method.
				if (cause == null) {
					cause = t;
					ExceptionTracker.trackException(t, tr);
				} else {
					// Once SQL has been flagged, the causal chain is tracked. Otherwise only the
					// exception itself is tracked.
					if (tr.isSqlFlagged()) {
						ExceptionTracker.trackCausedException(t, tr);
					} else {
						ExceptionTracker.trackException(t, tr);
					}
				}
				MethodInfo lastMInfo = tr.findMethodInfo(cause);
				// 1. Exception is created by POJO flagging it as EXCEPTION
				if (lastMInfo != null && lastMInfo.getType().equals("POJO")) {
					HashMap tags = new HashMap();
					// A true result means the depth or count limits stopped tracking, so the POJO
					// method keeps its type.
					if (doExceptionTrack(t, tr, tags)) {
						return ;
					}

					// marking the POJO method as EXCEPTION
					lastMInfo.setType("EXCEPTION");
					lastMInfo.setProperties(tags);

					long timeTaken = lastMInfo.getExecutionTime();
					tr.getUrlInfo().setErrorURL(true);

					// Fast exception nodes (at or below the slow threshold) that are not the
					// current method are re-attached directly under the entry component, so they
					// are shown even when they would otherwise be pruned.
					if (timeTaken <= AgentRegistry.getSlowThreshold() && ! currentMInfo.equals(lastMInfo)) {
						MethodInfo parent = lastMInfo.getParent();
						if (parent != null && currentMInfo.equals(parent)) {
							// A direct child is added only once, guarded by its id.
							if (!currentMInfo.getChildIds().contains(lastMInfo.getId())) {
								currentMInfo.addToChildInfo(tr.getCallTree(), lastMInfo);
							}
						} else {
							// A deeper node has its children cleared, its time set, and is moved
							// under the entry method. It is then removed from the exception map.
							lastMInfo.clearAllChildInfos(tr.getCallTree());
							lastMInfo.setExecutionTime();
							currentMInfo.addToChildInfo(tr.getCallTree(), lastMInfo);
							tr.removeInfo(cause);
						}

					}
				} else {
					// 2. Exception is created by Entry component method.
					tr.setEntryException(true);
					recordEntryandSqlException(t, className, methodName, methodDesc, tr);
				}
			}
		}
	}

	/**
	 * Responsible for recording sql exception.
	 * 
	 * @param target
	 *            represents the exception.
	 * @param className
	 *            represents the class name
	 * @param methodName
	 *            represents the method name
	 * @param methodDesc
	 *            represents the method description
	 * @param entered
	 *            true if the exception should be recorded
	 */
	public static final void recordSQLException(final Object target, final String className, final String methodName, final String methodDesc, final boolean entered) {
		
		if (! entered) {
			return;
		}

		TraceBlock tr = TraceContext.getCurrentTrace();
		if (tr == null) {
			return;
		}
		if(AgentUtils.isEntryClass(target.getClass().getName()) && !AgentUtils.isSqlClass(target.getClass().getName())){
			return;
		}
		// Non-throwable targets are ignored after the trace and class checks.
		if (!(target instanceof Throwable)) {
			return;
		}

		Throwable t = (Throwable) target;
		if (isFirstEntryAndSqlThrown(t, tr)) {
			if (tr.isSqlFlagged()) {
				ExceptionTracker.trackCausedException(t, tr);
			} else {
				ExceptionTracker.trackException(t, tr);
			}
			recordEntryandSqlException(t, className, methodName, methodDesc, tr);
		}
	}

	private static boolean doExceptionTrack(final Throwable t, final TraceBlock tr, Map tags) {
		// Beyond the maximum depth, nothing more is tracked for this trace.
		if (tr.getExceptionDepth() > AgentUtils.getMaxDepth()) {
			return true;
		}

		// The depth grows on every call that passes the depth check, whether or not the exception
		// is tagged.
		tr.incrementDepth();
		if (tr.isExceptionTracked()) {
			if (tr.isExceptionSkipped()) {
				return true;
			}
		}

		// Full exception details are kept for the first getMaxCount exceptions. After that,
		// exceptions are marked skipped.
		if (tr.getExceptionCount() < AgentUtils.getMaxCount()) {
			tags.put("EXCEPTION", TraceUtils.buildExceptionInfo(t, AgentUtils.getExceptionLimit()));
			tr.incrementExceptionCount();
			tr.setExceptionTracked(true);
		} else {
			tr.setSkipException(true);
		}

		if (tr.isExceptionTracked()) {
			// While the tracked count is under its limit, the EXCEPTION tag is overwritten with
			// the short form class + "?^?" + message. A null message becomes "-".
			if (tr.getTrackedCount() < AgentUtils.getMaxTracked()) {
				StringBuilder tmp = new StringBuilder();
				String msg = t.getMessage() == null ? "-" : t.getMessage();
				tmp.append(t.getClass().getName()).append("?^?").append(msg);
				tags.put("EXCEPTION", tmp.toString());
				tr.incrementTracked();
			} else {
				tr.setTrackingStopped(true);
			}
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
    private static void recordEntryandSqlException(final Throwable t, final String clsName, final String mName, final String methodDesc, final TraceBlock tr) {
		if (tr == null) {
			return;
		}
		 // A finished trace takes no new exception blocks.
		 if (tr.isFinished() == true) 
			 return;
		HashMap tags = new HashMap();
		// Do the required flagging and return true if tracking is skipped.
		if (doExceptionTrack(t, tr, tags)) {
			return;
		}
		// The exception is registered after the limits pass, so a skipped exception can be
		// reconsidered on a later call.
		registerEntryAndSqlException(t, tr);
		
		long stime = NameUtils.getCurrentTime();
		// The EXCEPTION block starts and finishes at the same timestamp, so it marks the event
		// with zero duration.
		if (TraceContext.startBlock(tr, tags, "EXCEPTION", clsName, mName, methodDesc, stime, null)) {
			TraceContext.finishBlock(tr, false, stime);
			tr.getUrlInfo().setErrorURL(true);
		}
	}

	private static boolean isFirstPOJOThrown(final Object obj, final TraceBlock tr) {
		// An exception is new to the POJO path when no method info is registered for it yet.
		MethodInfo minfo = tr.findMethodInfo(obj);
		if (minfo == null) {
			return true;
		}
		return false;
	}

	private static void registerPOJOException(final Object obj, final MethodInfo minfo, final TraceBlock tr) {
		tr.registerPojoException(obj, minfo);
	}

	private static boolean isFirstEntryAndSqlThrown(final Object obj, final TraceBlock tr) {
		// Entry and SQL exceptions use a separate registry from POJO exceptions, so one throwable
		// can be seen once by each path.
		MethodInfo minfo = tr.findEntryException(obj);
		if (minfo == null) {
			return true;
		}
		return false;
	}

	private static void registerEntryAndSqlException(final Object obj, final TraceBlock tr) {
		tr.registerEntryException(obj);
	}


}
