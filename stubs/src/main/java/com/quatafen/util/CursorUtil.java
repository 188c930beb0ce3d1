// Stand-in for the engine's com.quatafen.util.CursorUtil: only the members this project calls.
package com.quatafen.util;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;

/** Cursor helpers. */
public class CursorUtil {
	private static final long BYTES_PER_VALUE = 64;

	/**
	 * Fetches a first batch sized to the free heap: as many records as fill about a quarter of it,
	 * estimated from the field count of the first record. Null when the cursor is exhausted.
	 */
	public static Sequence tryFetch(ICursor cursor) {
		Sequence first = cursor.fetch(1);
		if (first == null) return null;
		Object mem = first.get(1);
		int fieldCount = mem instanceof BaseRecord ? Math.max(((BaseRecord) mem).getFieldCount(), 1) : 1;
		Runtime rt = Runtime.getRuntime();
		long free = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
		long n = Math.min(free / 4 / (fieldCount * BYTES_PER_VALUE), Integer.MAX_VALUE / 2);
		if (n > 1) {
			Sequence more = cursor.fetch((int) (n - 1));
			if (more != null) first.addAll(more);
		}
		return first;
	}
}
