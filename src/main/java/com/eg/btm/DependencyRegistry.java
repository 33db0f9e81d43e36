package com.eg.btm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Classes a class depends on, read from the CLASS_DEPENDENCIES setting when the registry is first
 * used: entries "class:dependency,dependency" separated by ';', names in slash or dot form.
 */
public class DependencyRegistry {

	/**
	 * Built when the class first loads, so the settings must be read by then; later changes to
	 * CLASS_DEPENDENCIES are not seen.
	 */
	private static final DependencyRegistry INSTANCE = new DependencyRegistry();

	private final HashMap<String, List> dependencies = new HashMap<String, List>();

	DependencyRegistry() {
		String setting = AgentUtils.getStringProperty("CLASS_DEPENDENCIES", "");
		for (String entry : setting.split(";")) {
			int colon = entry.indexOf(':');
			// Entries with nothing before ':' are skipped: "a.B:c.D, e.F" maps a/B to [c/D, e/F].
			if (colon > 0) {
				List list = new ArrayList();
				for (String dependency : entry.substring(colon + 1).split(",")) {
					if (dependency.trim().length() > 0) {
						list.add(dependency.trim().replace('.', '/'));
					}
				}
				// A class listed twice keeps only its last entry.
				dependencies.put(entry.substring(0, colon).trim().replace('.', '/'), list);
			}
		}
	}

	public static DependencyRegistry getInstance() { return INSTANCE; }

	/**
	 * The dependencies of a class given in slash form, or null when the setting names none.
	 */
	public List findDependencies(String className) {
		return dependencies.get(className);
	}
}
