// Stand-in for the engine's com.quatafen.dm.comparator.BaseComparator: only the members this project calls.
package com.quatafen.dm.comparator;

import java.util.Comparator;

import com.quatafen.util.Variant;

/**
 * Orders engine values as Variant.compare does: null first, numbers by value whatever their class,
 * strings, dates and booleans naturally, values of unrelated kinds by kind.
 */
public class BaseComparator implements Comparator<Object> {
	public int compare(Object o1, Object o2) {
		return compareValues(o1, o2);
	}

	public static int compareValues(Object a, Object b) {
		return Variant.compare(a, b);
	}
}
