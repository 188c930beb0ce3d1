// Stand-in for the engine's com.quatafen.dm.cursor.ICursor: only the members this project calls.
package com.quatafen.dm.cursor;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;

/**
 * Reads records (or values) in batches. Subclasses implement get(n), which returns at most n
 * members and null or an empty sequence at the end, and skipOver(n), which returns how many it
 * skipped. Cursors that own a resource release it in close(), and also once they are exhausted.
 */
public abstract class ICursor {
	private static final int FETCH_ALL_BATCH = 10000;

	/** Structure of the records; may stay null until the first fetch. */
	protected DataStruct dataStruct;

	/** All remaining members in one sequence (a Table for records), or null when none are left. */
	public Sequence fetch() {
		Sequence result = null;
		for (Sequence seq = fetch(FETCH_ALL_BATCH); seq != null; seq = fetch(FETCH_ALL_BATCH)) {
			if (result == null) {
				result = seq;
			} else {
				result.addAll(seq);
			}
		}
		return result;
	}

	/** At most n members (a Table for records), or null when none are left. */
	public Sequence fetch(int n) {
		if (n < 1) return null;
		Sequence seq = get(n);
		return seq == null || seq.length() == 0 ? null : seq;
	}

	/** Skips n members; returns how many were skipped. */
	public long skip(long n) {
		return n > 0 ? skipOver(n) : 0;
	}

	public void close() {
	}

	public DataStruct getDataStruct() {
		return dataStruct;
	}

	public void setDataStruct(DataStruct ds) {
		dataStruct = ds;
	}

	protected abstract Sequence get(int n);

	protected abstract long skipOver(long n);
}
