package com.eg.agent;

import com.eg.agent.trace.RootTracer;
import com.eg.agent.visitor.DefaultMethodVisitor;
import com.eg.agent.visitor.ExecuteCallVisitor;
import com.eg.agent.visitor.ForwardVisitor;
import com.eg.agent.visitor.InstrumentationClassVisitor;
import com.eg.agent.visitor.InvokeVisitor;
import com.eg.agent.visitor.JcoClientVisitor;
import com.eg.agent.visitor.JdbcClassVisitor;
import com.eg.agent.visitor.JspWriterClassVisitor;
import com.eg.agent.visitor.MqDestinationVisitor;
import com.eg.agent.visitor.PlainClassVisitor;
import com.eg.agent.visitor.ProcessVisitor;
import com.eg.agent.visitor.RedisReplyVisitor;
import com.eg.btm.AgentUtils;
import com.eg.btm.AppLogger;
import com.eg.org.objectweb.asm.ClassReader;
import com.eg.org.objectweb.asm.ClassVisitor;
import com.eg.org.objectweb.asm.ClassWriter;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's class file transformer: picks the visitors for each class by its name, its supertypes
 * (read through its loader) and the Instrumentation settings, rewrites the class through them, and
 * leaves it unchanged on any failure. The agent's own classes, and classes whose loader cannot see
 * RootTracer, are never touched.
 */
public class ClassTransformer implements ClassFileTransformer {

	/**
	 * Matched against the class's supertypes, not its own name.
	 */
	private static final List<String> JMS = Arrays.asList("javax/jms/Connection", "javax/jms/Session", "javax/jms/MessageProducer", "javax/jms/MessageConsumer", "javax/jms/JMSContext");

	private static final List<String> JDBC = Arrays.asList("java/sql/CallableStatement", "java/sql/PreparedStatement", "java/sql/Statement", "java/sql/Driver", "java/sql/Connection", "javax/sql/DataSource", "javax/sql/ConnectionPoolDataSource", "javax/sql/XADataSource");

	/** The JDK classes the visitors target, with the subclasses of java/lang/Process. */
	private static final List<String> JDK = Arrays.asList("java/lang/Thread", "java/lang/Runtime", "java/lang/ProcessBuilder", "java/lang/Process", "sun/rmi/transport/StreamRemoteCall");

	/** Where the agent's own classes (and the libraries bundled with them) come from. */
	private static final CodeSource OWN = ClassTransformer.class.getProtectionDomain().getCodeSource();

	/** Super class (index 0) and interfaces per loader and class; empty when unreadable. */
	private static final Map<ClassLoader, Map<String, String[]>> HEADERS = new WeakHashMap<>();

	/**
	 * Settings are read once, when the transformer is built; later changes need a new instance.
	 */
	private final String[] includes = list("POJO_INCLUDE_PACKAGES"), excludes = list("POJO_EXCLUDE_PACKAGES");
	private final String[] invoke = list("INVOKE_CLASSES"), defaults = list("DEFAULT_METHOD_CLASSES"), plain = list("PLAIN_CLASSES");
	private final HashMap methods = new HashMap();

	ClassTransformer() {
		// Entries are name + descriptor, e.g. toString()Ljava/lang/String;
		for (String m : list("POJO_EXCLUDED_METHODS")) {
			int i = m.indexOf('(');
			// An entry with no '(' or one starting with it has no method name and is dropped;
			// several descriptors for one name share a list.
			if (i > 0) {
				((List) methods.computeIfAbsent(m.substring(0, i), k -> new ArrayList())).add(m.substring(i));
			}
		}
	}

	/**
	 * Registers the transformer and retransforms the already loaded JDK classes it targets. java.rmi
	 * first exports to the agent's module the transport packages RootTracer reads the RMI endpoint
	 * from (the JVM itself makes a module whose classes an agent rewrites read the unnamed modules).
	 */
	public static void install(Instrumentation inst) {
		try {
			Module agent = RootTracer.class.getModule();
			// Only the exports change; a runtime without java.rmi skips this step.
			ModuleLayer.boot().findModule("java.rmi").ifPresent(rmi -> inst.redefineModule(rmi, Set.of(), Map.of("sun.rmi.transport", Set.of(agent), "sun.rmi.transport.tcp", Set.of(agent)), Map.of(), Set.of(), Map.of()));
			// true allows retransformation, which the loop below relies on.
			inst.addTransformer(new ClassTransformer(), true);
			// Classes loaded before registration, such as Thread, are rewritten now; later ones go
			// through transform.
			for (Class c : inst.getAllLoadedClasses()) {
				String name = c.getName().replace('.', '/');
				// The same filter as transform: listed JDK classes or direct subclasses of
				// Process, and only when the loader reaches RootTracer.
				if ((JDK.contains(name) || (c.getSuperclass() == Process.class)) && sees(c.getClassLoader()) && inst.isModifiableClass(c)) {
					try {
						inst.retransformClasses(c);
					} catch (Throwable e) {
						AppLogger.logger.warn("[ClassTransformer] {} not retransformed : {}", name, e.toString());
					}
				}
			}
			AppLogger.logger.info("[ClassTransformer] registered");
		} catch (Throwable e) {
			AppLogger.logger.error("[ClassTransformer] not registered : {}", e.toString());
		}
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		// Returning null tells the JVM to keep the original bytes.
		if (name == null || name.startsWith("com/eg/") || (domain != null && OWN != null && OWN.equals(domain.getCodeSource())) || !sees(loader)) {
			return null;
		}
		try {
			ClassReader reader = new ClassReader(bytes);
			// The bootstrap (null) and platform loaders count as the JDK; of their classes only
			// the listed ones and direct Process subclasses are rewritten.
			boolean jdk = loader == null || loader == ClassLoader.getPlatformClassLoader();
			if (jdk && !JDK.contains(name) && !"java/lang/Process".equals(reader.getSuperName())) {
				return null;
			}
			ClassWriter writer = new Writer(loader);
			ClassVisitor cv = chain(writer, name, supertypes(reader.getSuperName(), reader.getInterfaces(), loader), loader);
			// No visitor applied, so the original bytes are kept rather than rewritten needlessly.
			if (cv == writer) {
				return null;
			}
			// The old frames are dropped because Writer recomputes them around the injected code.
			reader.accept(cv, ClassReader.SKIP_FRAMES);
			return writer.toByteArray();
		} catch (Throwable e) {
			AppLogger.logger.warn("[ClassTransformer] {} left unchanged : {}", name, e.toString());
			return null;
		}
	}

	/**
	 * Chains onto cv every visitor that applies to the class; returns cv itself when none does.
	 */
	ClassVisitor chain(ClassVisitor cv, String name, ArrayList types, ClassLoader loader) {
		if (JDBC.stream().anyMatch(types::contains)) {
			cv = new JdbcClassVisitor(cv, name, types, -1);
		}
		// The index of the include entry holding the class, or -1.
		int pojo = match(includes, name, true);
		// With no include settings every class counts as excluded, yet filters, responses,
		// Runnables and JMS types still get InstrumentationClassVisitor with excluded set.
		boolean excluded = pojo < 0 || match(excludes, name, true) >= 0;
		if (!excluded || types.contains("javax/servlet/Filter") || types.contains("javax/servlet/http/HttpServletResponse") || types.contains("java/lang/Runnable") || JMS.stream().anyMatch(types::contains)) {
			cv = new InstrumentationClassVisitor(cv, name, null, types, methods, excluded, loader, pojo);
		}
		if (name.equals("java/lang/Runtime") || name.equals("java/lang/ProcessBuilder") || name.equals("java/lang/Process") || types.contains("java/lang/Process")) {
			cv = new ProcessVisitor().wire(cv, name, types, methods, loader, -1);
		}
		if (name.equals("sun/rmi/transport/StreamRemoteCall")) {
			cv = new ExecuteCallVisitor().wire(cv, name, types, methods, loader, -1);
		}
		if (name.equals("redis/clients/jedis/Connection") || types.contains("redis/clients/jedis/Connection")) {
			cv = new RedisReplyVisitor().wire(cv, name, types, methods, loader, -1);
		}
		if (name.startsWith("com/ibm/mq/")) {
			cv = new MqDestinationVisitor().wire(cv, name, types, methods, loader, -1);
		}
		if (name.equals("com/sap/mw/jco/JCO$Client")) {
			cv = new JcoClientVisitor().wire(cv, name, types, methods, loader, -1);
		}
		if (types.contains("javax/servlet/RequestDispatcher")) {
			cv = new ForwardVisitor().wire(cv, name, types, methods, loader, -1);
		}
		// The first match wins; PrintWriter subclasses in java/ get no writer adapter.
		int mode = types.contains("javax/servlet/jsp/JspWriter") ? 0 : types.contains("javax/servlet/jsp/PageContext") ? 1
				: types.contains("java/io/PrintWriter") && !name.startsWith("java/") ? 2 : types.contains("javax/servlet/ServletOutputStream") ? 3 : -1;
		if (mode >= 0) {
			cv = new JspWriterClassVisitor(mode).wire(cv, name, types, methods, loader, -1);
		}
		int id;
		// An exact class-name match; the entry's index becomes the instrumentation id.
		if ((id = match(invoke, name, false)) >= 0) {
			cv = new InvokeVisitor().wire(cv, name, types, methods, loader, id);
		}
		if ((id = match(defaults, name, false)) >= 0) {
			cv = new DefaultMethodVisitor().wire(cv, name, types, methods, loader, id);
		}
		if ((id = match(plain, name, false)) >= 0) {
			cv = new PlainClassVisitor().wire(cv, name, types, methods, loader, id);
		}
		return cv;
	}

	/**
	 * Whether classes of this loader can reach RootTracer, which the adapters call.
	 */
	static boolean sees(ClassLoader loader) {
		// A null own loader means the agent sits on the bootstrap path, which every loader
		// reaches.
		ClassLoader own = RootTracer.class.getClassLoader();
		for (ClassLoader l = loader; own != null; l = l.getParent()) {
			if (l == own) {
				return true;
			}
			// The top of the parent chain was reached without meeting the agent's loader.
			if (l == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * All super classes and interfaces of a class, in slash form.
	 */
	static ArrayList supertypes(String superName, String[] interfaces, ClassLoader loader) {
		ArrayList<String> types = new ArrayList<>();
		// Used as a stack, so each type is expanded once even when interfaces repeat.
		ArrayList<String> todo = new ArrayList<>(Arrays.asList(interfaces));
		todo.add(superName);
		while (!todo.isEmpty()) {
			String t = todo.remove(todo.size() - 1);
			// Null marks java/lang/Object's missing super class; an unreadable type stays in the
			// list but adds no supertypes.
			if (t != null && !types.contains(t)) {
				types.add(t);
				todo.addAll(Arrays.asList(header(t, loader)));
			}
		}
		return types;
	}

	/**
	 * Super class (index 0, null for java/lang/Object) and interfaces of a class, read through the
	 * loader without loading it; empty when it cannot be read.
	 */
	static String[] header(String name, ClassLoader loader) {
		Map<String, String[]> cache;
		// WeakHashMap is not thread-safe, so only the per-loader lookup is locked; the inner map
		// is concurrent and is read without the lock. A dropped loader's entries go with it.
		synchronized (HEADERS) {
			cache = HEADERS.computeIfAbsent(loader, l -> new ConcurrentHashMap<>());
		}
		String[] h = cache.get(name);
		// Two threads may both read a missing entry; the later put replaces an equal array.
		if (h == null) {
			h = new String[0];
			// The class file is read as a resource so that nothing is loaded during a transform;
			// null stands for the bootstrap loader and goes to the platform loader.
			try (InputStream in = (loader != null ? loader : ClassLoader.getPlatformClassLoader()).getResourceAsStream(name + ".class")) {
				if (in != null) {
					ClassReader r = new ClassReader(in);
					// E.g. a class with two interfaces gives length 3: super, then both
					// interfaces. An unreadable class caches the empty array and is not tried
					// again.
					h = new String[r.getInterfaces().length + 1];
					h[0] = r.getSuperName();
					System.arraycopy(r.getInterfaces(), 0, h, 1, h.length - 1);
				}
			} catch (Exception e) {
				AppLogger.logger.debug("[ClassTransformer] {} unreadable : {}", name, e.toString());
			}
			cache.put(name, h);
		}
		return h;
	}

	/**
	 * A setting's comma-separated class or package names, in slash form.
	 */
	private static String[] list(String key) {
		String value = AgentUtils.getProperty(key);
		// E.g. "a.b.C, ,x.y" gives a/b/C and x/y; a missing setting gives an empty array.
		return value == null ? new String[0] : Arrays.stream(value.split(",")).map(String::trim).filter(s -> s.length() > 0).map(s -> s.replace('.', '/')).toArray(String[]::new);
	}

	/**
	 * Index of the entry naming the class (or, for packages, holding it); -1 when none does.
	 */
	private static int match(String[] entries, String name, boolean packages) {
		for (int i = 0; i < entries.length; i++) {
			// The trailing slash keeps com/example from matching com/examples/X.
			if (packages ? name.startsWith(entries[i] + "/") : name.equals(entries[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Computes frames with the class hierarchy read through the class's loader, so that no class is
	 * loaded while another is being transformed.
	 */
	static class Writer extends ClassWriter {

		private final ClassLoader loader;

		Writer(ClassLoader loader) {
			// COMPUTE_FRAMES calls getCommonSuperClass, whose ASM default loads classes; the
			// override reads headers instead.
			super(COMPUTE_FRAMES);
			this.loader = loader;
		}

		@Override
		protected String getCommonSuperClass(String a, String b) {
			ArrayList<String> chain = new ArrayList<>();
			// Builds a's chain up to java/lang/Object; the first type on b's chain found in it is
			// returned. E.g. ArrayList and LinkedList give java/util/AbstractList. Interfaces are
			// not considered.
			for (String t = a; t != null; t = superOf(t)) {
				chain.add(t);
			}
			for (String t = b; t != null; t = superOf(t)) {
				if (chain.contains(t)) {
					return t;
				}
			}
			// Reached when an unreadable header cuts one chain short.
			return "java/lang/Object";
		}

		private String superOf(String name) {
			String[] h = header(name, loader);
			// An empty header ends the chain, as does Object's null super class.
			return h.length > 0 ? h[0] : null;
		}
	}
}
