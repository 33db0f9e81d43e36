package com.eg.agent.visitor;

import com.eg.agent.adapter.RedisReplyAdapter;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * ClassVisitor for instrumenting Redis-related methods.
 *
 * <p>This visitor detects various Redis methods (sendCommand, getOne, getAll, etc.)
 * and instruments them using RedisReplyAdapter.</p>
 */
public class RedisReplyVisitor extends AbstractVisitor {

    /** Map of method signatures to logical method names for Redis reply operations */
    private static HashMap<String, String> REPLY_METHODS;

    static {
        // Keys are the method name, an underscore, then the JVM descriptor, so overloads with
        // another descriptor are never matched.
        try{
        REPLY_METHODS = new HashMap<String, String>();
        // Both sendCommand overloads map to the same logical name and set the send-command flag.
        REPLY_METHODS.put("sendCommand_(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;", "sendCommand");
        REPLY_METHODS.put("sendCommand_(Lredis/clients/jedis/Protocol$Command;)Lredis/clients/jedis/Connection;", "sendCommand");
        REPLY_METHODS.put("getStatusCodeReply_()Ljava/lang/String;", "getStatusCodeReply");
        REPLY_METHODS.put("getBinaryBulkReply_()[B", "getBinaryBulkReply");
        REPLY_METHODS.put("getIntegerReply_()Ljava/lang/Long;", "getIntegerReply");
        REPLY_METHODS.put("getBinaryMultiBulkReply_()Ljava/util/List;", "getBinaryMultiBulkReply");
        REPLY_METHODS.put("getObjectMultiBulkReply_()Ljava/util/List;", "getObjectMultiBulkReply");
        REPLY_METHODS.put("getIntegerMultiBulkReply_()Ljava/util/List;", "getIntegerMultiBulkReply");
        // Only getAll(int) is matched; a no-argument getAll has no entry.
        REPLY_METHODS.put("getAll_(I)Ljava/util/List;", "getAll");
        REPLY_METHODS.put("getOne_()Ljava/lang/Object;", "getOne");
        }catch(ReplyMapException ex){}
    }

    /**
     * Creates the visitor.
     */
    public RedisReplyVisitor(){
        super(Opcodes.ASM7);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }
        // At most one of the two flags is set, as decided by whether the logical name is
        // "sendCommand".
        boolean sendCMD=false;
        boolean getReply=false;
        // For example, getOne with descriptor "()Ljava/lang/Object;" builds the key
        // "getOne_()Ljava/lang/Object;".
        String searchKey = name+"_"+desc;
        String replyName = REPLY_METHODS.get(searchKey);
        if (replyName != null) {
            if (replyName.equals("sendCommand")) {
                sendCMD = true;
            } else {
                getReply = true;
            }
        }
        if (mv != null) {
            if(sendCMD ||getReply){
                // The adapter gets both flags, so one adapter class serves both commands and
                // replies.
                mv = new RedisReplyAdapter(access, mv, name, desc, super.className, instrumentationId,sendCMD,getReply);
            }
        }
        return mv;
    }
}
