// Stand-in for the engine's com.quatafen.dm.DataStruct: only the members this project calls.
package com.quatafen.dm;

import java.io.Serializable;

/** The field names of a Table or Record. Field positions are 0-based. */
public class DataStruct implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] fieldNames;

	public DataStruct(String[] fieldNames) {
		this.fieldNames = fieldNames.clone();
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	/**
	 * The 0-based position of the field, or -1 when absent. A name "#n" that is not a field name
	 * refers to the n-th field (1-based), as in the engine language.
	 */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fieldNames.length; i++) {
			if (fieldNames[i].equals(name)) return i;
		}
		if (name != null && name.length() > 1 && name.charAt(0) == '#') {
			try {
				int n = Integer.parseInt(name.substring(1));
				if (n >= 1 && n <= fieldNames.length) return n - 1;
			} catch (NumberFormatException e) {
				// not a positional name
			}
		}
		return -1;
	}

	public String getFieldName(int i) {
		return fieldNames[i];
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	/** Renames each field oldNames[i] (a name or "#n") to newNames[i]; absent names are skipped. */
	public void rename(String[] oldNames, String[] newNames) {
		int[] idx = new int[oldNames.length];
		for (int i = 0; i < oldNames.length; i++) {
			idx[i] = getFieldIndex(oldNames[i]);
		}
		for (int i = 0; i < oldNames.length; i++) {
			if (idx[i] >= 0) fieldNames[idx[i]] = newNames[i];
		}
	}
}
