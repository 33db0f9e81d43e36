/*
 * Uses reflection to set a static field, in a class found by name, to Boolean true. The field name
 * comes from NameUtils.buildFieldName applied to the prefix and suffix, and every failure is
 * silently ignored.
 */
package com.eg.jtm.learning;

import com.eg.btm.NameUtils;

import java.lang.reflect.Field;

public class ReflectionFlagSetter {

	public static void setStaticFlag(String className, String prefix, String suffix) {

		try {
			Field f = null;
			Class clazz = null;
			Field[] fds = null;
			className = className.replace("/", ".");
			String fieldName = NameUtils.buildFieldName(prefix, suffix);
			Object value = null;

			try {
				// Loads the class with the context class loader and runs its static initializers;
				// an unknown class simply returns.
				clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				return;
			}

			fds = clazz.getDeclaredFields();
			// Only fields declared by this class itself are scanned. A matching field that is
			// non-static, or whose type cannot take a Boolean, throws, and the outer catch
			// swallows it.
			for (int i = 0; i < fds.length; i++) {
				f = fds[i];
				f.setAccessible(true);

				if (f.getName().equals(fieldName)) {
					f.set(null, new Boolean(true));
				}
			}
		} catch (Throwable t) {

		}

	}

}
