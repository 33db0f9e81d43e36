package com.eg.agent.visitor;

import com.eg.agent.adapter.CallableStatementAdapter;
import com.eg.agent.adapter.ConnectionAdapter;
import com.eg.agent.adapter.DataSourceAdapter;
import com.eg.agent.adapter.DriverConnectAdapter;
import com.eg.agent.adapter.MysqlStatementAdapter;
import com.eg.agent.adapter.PreparedStatementAdapter;
import com.eg.agent.adapter.StatementAdapter;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.MethodVisitor;
import com.eg.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ClassVisitor for instrumenting JDBC classes.
 *
 * <p>This visitor instruments various JDBC-related classes including:
 * DataSource, Driver, Connection, Statement, PreparedStatement, and CallableStatement.</p>
 */
public class JdbcClassVisitor extends ClassVisitor {

    /** Flag indicating the class is a Driver implementation */
    private boolean isDriver = false;
    /** Flag indicating the class is a Connection implementation */
    private boolean isConnection = false;
    /** Flag indicating the class is a DataSource implementation */
    private boolean isDataSource = false;
    /** Flag indicating the class is a CallableStatement implementation */
    private boolean isCallableStatement = false;
    /** Flag indicating the class is a PreparedStatement implementation */
    private boolean isPreparedStatement = false;
    /** Flag indicating the class is a Statement implementation */
    private boolean isStatement = false;
    /** Flag indicating the class is MySQL JDBC driver */
    private boolean isMysqlDriver = false;
    /** The name of the class being visited */
    private String className;
    /** The instrumentation point ID assigned to this class */
    private int instrumentationId;

    /** Map of DataSource method names */
    private static HashMap<String, String> DATASOURCE_METHODS;
    /** Map of Statement method names */
    private static HashMap<String, String> STATEMENT_METHODS;
    /** Map of Connection method names */
    private static HashMap<String, String> CONNECTION_METHODS;

    static {
        // The three maps are only used as name sets; the values just repeat the keys.
        try{
        DATASOURCE_METHODS = new HashMap<String, String>();
        STATEMENT_METHODS = new HashMap<String, String>();
        CONNECTION_METHODS = new HashMap<String, String>();
        DATASOURCE_METHODS.put("getConnection", "getConnection");
        DATASOURCE_METHODS.put("getPooledConnection", "getPooledConnection");
        DATASOURCE_METHODS.put("getXAConnection", "getXAConnection");

        // close appears in both STATEMENT_METHODS and CONNECTION_METHODS; which adapter applies
        // depends on the class kind.
        STATEMENT_METHODS.put("close", "close");
        STATEMENT_METHODS.put("cancel", "cancel");
        STATEMENT_METHODS.put("getResultSet", "getResultSet");
        STATEMENT_METHODS.put("executeBatch", "executeBatch");
        STATEMENT_METHODS.put("executeUpdate", "executeUpdate");
        STATEMENT_METHODS.put("executeQuery", "executeQuery");
        STATEMENT_METHODS.put("addBatch", "addBatch");
        CONNECTION_METHODS.put("commit", "commit");
        CONNECTION_METHODS.put("close", "close");
        CONNECTION_METHODS.put("rollback", "rollback");
        CONNECTION_METHODS.put("prepareCall", "prepareCall");
        CONNECTION_METHODS.put("prepareStatement", "prepareStatement");
        // These names are not part of java.sql.Connection, so they match only on drivers that
        // declare them.
        CONNECTION_METHODS.put("clientPrepareStatement", "clientPrepareStatement");
        CONNECTION_METHODS.put("serverPrepareStatement", "serverPrepareStatement");
        }catch(JdbcVisitException ex){}
    }

    /**
     * Creates the visitor wrapping the given class visitor.
     */
    public JdbcClassVisitor(ClassVisitor cv, String className, ArrayList interfaceList, int instrumentationId) {
        // This class extends ClassVisitor directly and keeps its own className and
        // instrumentationId.
        super(Opcodes.ASM7, cv);
        this.className = className;
        this.instrumentationId = instrumentationId;
        // The MySQL check uses the old com/mysql/jdbc/ package prefix in slash form; classes in
        // other packages get the generic StatementAdapter.
        isMysqlDriver = className.startsWith("com/mysql/jdbc/");
        if (interfaceList != null && interfaceList.size() > 0) {
            // The checks run from most to least specific, since a CallableStatement also extends
            // PreparedStatement and Statement; only the first match sets a flag.
            if (interfaceList.indexOf("java/sql/CallableStatement") >= 0) {
                isCallableStatement = true;
            } else if (interfaceList.indexOf("java/sql/PreparedStatement") >= 0) {
                isPreparedStatement = true;
            } else if (interfaceList.indexOf("java/sql/Statement") >= 0) {
                isStatement = true;
            } else if (interfaceList.indexOf("java/sql/Driver") >= 0) {
                isDriver = true;
            } else if (interfaceList.indexOf("java/sql/Connection") >= 0) {
                isConnection = true;
            } else if (interfaceList.indexOf("javax/sql/DataSource") >= 0 || interfaceList.indexOf("javax/sql/ConnectionPoolDataSource") >= 0 || interfaceList.indexOf("javax/sql/XADataSource") >= 0) {
                isDataSource = true;
            }
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        if (((access & Opcodes.ACC_NATIVE) != 0) || ((access & Opcodes.ACC_ABSTRACT) != 0)) {
            return mv;
        }
        // Constructors and static initializers are never wrapped.
        if (name.equals("<clinit>") || name.equals("<init>")) {
            return mv;
        }
        if (mv != null) {
            // connect is matched by name alone, so every connect overload of a Driver is wrapped.
            if (isDriver && name.equals("connect")) {
                mv = new DriverConnectAdapter(access, mv, name, desc, className, instrumentationId);
            } else if (isDataSource && DATASOURCE_METHODS.containsKey(name)) {
                mv = new DataSourceAdapter(access, mv, name, desc, className, instrumentationId);
            } else if (isConnection && CONNECTION_METHODS.containsKey(name)) {
                mv = new ConnectionAdapter(access, mv, name, desc, className, instrumentationId);
            } else if (isCallableStatement && STATEMENT_METHODS.containsKey(name)) {
                mv = new CallableStatementAdapter(access, mv, name, desc, className, instrumentationId);
            } else if (isPreparedStatement && STATEMENT_METHODS.containsKey(name)) {
                mv = new PreparedStatementAdapter(access, mv, name, desc, className, instrumentationId);
            } else if (isStatement && STATEMENT_METHODS.containsKey(name)) {
                // Only plain Statement classes take the MySQL-specific adapter; MySQL prepared and
                // callable statements use the generic ones.
                if (isMysqlDriver) {
                    mv = new MysqlStatementAdapter(access, mv, name, desc, className, instrumentationId);
                } else {
                    mv = new StatementAdapter(access, mv, name, desc, className, instrumentationId);
                }
            }
        }
        return mv;
    }
}
