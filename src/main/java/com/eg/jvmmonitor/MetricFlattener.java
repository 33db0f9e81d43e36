/*
 * Base for metric pollers, with helpers that turn JMX open-type values into flat, string-keyed
 * entries in a Hashtable. flattenValue dispatches on the value's type to the composite, tabular,
 * map or collection helper. Each helper builds child keys from the parent name and calls
 * flattenValue again, until plain values land in the table through putValue. Subclasses supply
 * pollMeasures.
 */
package com.eg.jvmmonitor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;

import com.eg.jvmmonitor.utils.JvmUtils;

abstract public class MetricFlattener extends JvmUtils {

	/**
	 * Joins a parent name to a composite item name, and prefixes each tabular index value.
	 */
	private String separator = ":";

	public boolean enabled = false;

	public boolean verbose = false;

	public boolean debug = false;

	/**
	 * A Collection is turned into an array first. A Java array passed in directly is not expanded;
	 * it is stored whole as a plain value.
	 */
	protected Object flattenValue(Hashtable table, String name, Object value) {
		try {

			if (value instanceof CompositeData) {
				return this.flattenCompositeData(table, name, (CompositeData) value);
			}

			else if (value instanceof TabularData) {
				return this.flattenTabularData(table, name, (TabularData) value);
			}

			else if (value instanceof Map) {
				return this.flattenMap(table, name, (Map) value);
			}

			else if (value instanceof Collection) {
				return this.flattenArray(table, name, ((Collection) value).toArray());
			}

			else {
				return this.putValue(table, name, value);
			}
		} catch (FlattenException e) {
			return null;
		}
	}

	/**
	 * Skips entries whose key or value is null, since a Hashtable cannot hold them, and returns
	 * the table itself.
	 */
	protected Object putValue(Hashtable table, String key, Object v) {
		if (key != null) {
			if (v != null) {
				table.put(key, v);
			}
		}
		return table;
	}

	protected Object flattenArray(Hashtable table, String name, Object array) {
		try {
			if (array == null) {
				return this.putValue(table, name, null);
			}

			int length = Array.getLength(array);
			for (int ii = 0; ii < length; ii++) {
				Object v = Array.get(array, ii);
				// Element keys append the index: the name "args" with two elements gives "args[0]"
				// and "args[1]".
				String k = name + "[" + ii + "]";
				this.flattenValue(table, k, v);
			}
			return table;
		} catch (FlattenException e) {
			return null;
		}
	}

	protected Object flattenMap(Hashtable table, String name, Map m) {
		try {
			if (m == null) {
				return this.putValue(table, name, null);
			}

			Set es = m.entrySet();
			for (Iterator<Map.Entry> iter = es.iterator(); iter.hasNext();) {
				Map.Entry entry = iter.next();
				Object subKey = entry.getKey();
				Object subValue = entry.getValue();
				// Entry keys append the map key's string form, for example "props[java.version]".
				String key = name + "[" + subKey + "]";
				this.flattenValue(table, key, subValue);
			}
			return table;
		} catch (FlattenException e) {
			return null;
		}
	}

	protected Object flattenTabularData(Hashtable table, String name,
			TabularData tdata) {
		try {
			if (tdata == null) {
				return this.putValue(table, name, null);
			}

			TabularType ttype = tdata.getTabularType();
			List names = ttype.getIndexNames();
			int keysize = names.size();
			Set key_set = tdata.keySet();
			for (Iterator<List> iter = key_set.iterator(); iter.hasNext();) {
				List key_list = iter.next();
				Object[] key_array = key_list.toArray();

				// create the key from the index names + values.
				StringBuilder keyb = new StringBuilder(name);
				// Builds the row key from its index values: the name "Mem" with one index value
				// "heap" gives "Mem:heap", and two values "a" and "b" give "Mem:a, :b".
				for (int ii = 0; ii < keysize; ii++) {
					if (ii > 0) {
						keyb.append(", ");
					}
					keyb.append(separator + key_array[ii]);
				}
				String k = keyb.toString();
				CompositeData cdata = tdata.get(key_array);
				// Each row's items, index columns included, are flattened under the row key.
				this.flattenCompositeData(table, k, cdata);
			}
			return table;
		} catch (FlattenException e) {
			return null;
		}
	}

	protected Object flattenCompositeData(Hashtable table, String name,
			CompositeData cdata) {
		try {
			if (cdata == null) {
				return this.putValue(table, name, null);
			}

			CompositeType ctype = cdata.getCompositeType();
			String prefix = "";
			Set<String> keys = ctype.keySet();
			for (String k : keys) {
				// Follow name conventions of TabularType
				if (k.equals("key")) {
					// An item named "key" adds nothing to the table.
					Object v = cdata.get(k);
					prefix = "";
				}

				// Follow name conventions of CompositeType
				else if (k.equals("value")) {
					// An item named "value" is stored under the parent name itself. A key/value
					// row with key "a" and value 5 under "props" becomes the single entry
					// "props:a" = 5.
					Object v = cdata.get(k);
					this.flattenValue(table, name, v);
				} else {
					// Other items are stored as "name:item", for example "usage:max".
					String key = name + separator + k;
					Object v = cdata.get(k);
					this.flattenValue(table, key, v);
				}
			}
			return table;
		} catch (FlattenException e) {
			return null;
		}
	}

	abstract public ArrayList pollMeasures();

}
