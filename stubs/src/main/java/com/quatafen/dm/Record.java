// Stand-in for the engine's com.quatafen.dm.Record: only the members this project calls.
package com.quatafen.dm;

public class Record extends BaseRecord {
	private static final long serialVersionUID = 1L;

	public Record(DataStruct ds) {
		super(ds);
	}

	/** Copies the values; a shorter array leaves the remaining fields null. */
	public Record(DataStruct ds, Object[] values) {
		super(ds);
		System.arraycopy(values, 0, this.values, 0, Math.min(values.length, this.values.length));
	}

	public Object getNormalFieldValue(int i) {
		return values[i];
	}
}
