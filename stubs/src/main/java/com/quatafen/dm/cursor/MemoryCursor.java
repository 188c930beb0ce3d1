// Stand-in for the engine's com.quatafen.dm.cursor.MemoryCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/** A cursor over the records of an in-memory Table; batches hold copies of the records. */
public class MemoryCursor extends ICursor {
	private final Table table;
	private int pos; // records read so far

	public MemoryCursor(Table table) {
		this.table = table;
		dataStruct = table.dataStruct();
	}

	protected Sequence get(int n) {
		int end = (int) Math.min((long) pos + n, table.length());
		Table result = new Table(dataStruct, Math.max(end - pos, 0));
		for (; pos < end; pos++) {
			result.newLast(table.getRecord(pos + 1).getFieldValues());
		}
		return result;
	}

	protected long skipOver(long n) {
		long k = Math.min(n, table.length() - pos);
		pos += k;
		return k;
	}
}
