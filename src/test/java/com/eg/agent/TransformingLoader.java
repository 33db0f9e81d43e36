package com.eg.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;

/**
 * Test loader: defines the classes it is given from their bytes as the transformer leaves them.
 */
class TransformingLoader extends ClassLoader {

	private final ClassTransformer transformer;
	private final Predicate<String> defines;

	TransformingLoader(ClassTransformer transformer, Predicate<String> defines) {
		// The parent is the loader of the test classes and serves every class the predicate does
		// not accept.
		super(TransformingLoader.class.getClassLoader());
		this.transformer = transformer;
		this.defines = defines;
	}

	/**
	 * The bytes of a class before the transformer sees them.
	 */
	protected byte[] original(String name, byte[] b) {
		return b;
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The per-name lock keeps two threads from defining the same class, which would throw
		// LinkageError.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null && defines.test(name)) {
				try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
					if (in == null) {
						throw new ClassNotFoundException(name);
					}
					byte[] b = original(name, in.readAllBytes());
					byte[] t = transformer.transform(this, name.replace('.', '/'), null, null, b);
					// A null from transform means unchanged, so the original bytes are defined.
					c = defineClass(name, t == null ? b : t, 0, t == null ? b.length : t.length);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
			// Classes this loader did not define go to the parent; resolve is not applied to the
			// ones it defined.
			return c != null ? c : super.loadClass(name, resolve);
		}
	}
}
