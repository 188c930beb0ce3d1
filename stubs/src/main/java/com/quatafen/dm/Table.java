// Stand-in for the engine's com.quatafen.dm.Table: only the members this project calls.
package com.quatafen.dm;

import java.util.Arrays;
import java.util.Comparator;

import com.quatafen.common.RQException;

/** A sequence of records sharing one DataStruct. Records are 1-based, fields 0-based. */
public class Table extends Sequence {
	private static final long serialVersionUID = 1L;

	private final DataStruct ds;

	public Table() {
		this(new String[0]);
	}

	public Table(String[] fieldNames) {
		this(new DataStruct(fieldNames));
	}

	public Table(String[] fieldNames, int capacity) {
		this(new DataStruct(fieldNames), capacity);
	}

	public Table(DataStruct ds) {
		this.ds = ds;
	}

	public Table(DataStruct ds, int capacity) {
		super(capacity);
		this.ds = ds;
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public BaseRecord getRecord(int i) {
		return (BaseRecord) mems.get(i - 1);
	}

	public Object getMem(int i) {
		return mems.get(i - 1);
	}

	/** Appends a record with all fields null. */
	public BaseRecord newLast() {
		Record r = new Record(ds);
		mems.add(r);
		return r;
	}

	/** Appends a record holding a copy of values (by position). */
	public BaseRecord newLast(Object[] values) {
		Record r = new Record(ds, values);
		mems.add(r);
		return r;
	}

	/** Inserts a record holding a copy of values before position pos; pos 0 appends it. */
	public void insert(int pos, Object[] values) {
		Record r = new Record(ds, values);
		if (pos == 0) {
			mems.add(r);
		} else {
			mems.add(pos - 1, r);
		}
	}

	public void clear() {
		mems.clear();
	}

	/** An empty table with the same field names. */
	public Table create() {
		return new Table(ds.getFieldNames());
	}

	/** A copy of the table: same field names, new records holding the same values. */
	public Table derive(String opt) {
		Table t = new Table(ds.getFieldNames(), mems.size());
		for (Object o : mems) {
			t.newLast(((BaseRecord) o).getFieldValues());
		}
		return t;
	}

	/** A new table of the named fields (names or "#n"), with new records. */
	public Table fieldsValues(String[] names) {
		int[] idx = new int[names.length];
		String[] newNames = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			idx[i] = ds.getFieldIndex(names[i]);
			if (idx[i] < 0) throw new RQException(names[i] + ": field not found");
			newNames[i] = ds.getFieldName(idx[i]);
		}
		Table t = new Table(newNames, mems.size());
		for (Object o : mems) {
			BaseRecord src = (BaseRecord) o;
			BaseRecord r = t.newLast();
			for (int i = 0; i < idx.length; i++) {
				r.set(i, src.getFieldValue(idx[i]));
			}
		}
		return t;
	}

	public void rename(String[] oldNames, String[] newNames) {
		ds.rename(oldNames, newNames);
	}

	/** Sorts the records in place, ascending (stable, null first) by the given 0-based fields. */
	public void sortFields(final int[] fields) {
		Object[] recs = mems.toArray();
		Arrays.sort(recs, new Comparator<Object>() {
			public int compare(Object a, Object b) {
				for (int f : fields) {
					int c = COMP.compare(((BaseRecord) a).getFieldValue(f), ((BaseRecord) b).getFieldValue(f));
					if (c != 0) return c;
				}
				return 0;
			}
		});
		mems.clear();
		mems.addAll(Arrays.asList(recs));
	}

	/** Appends copies of the records of t, field by field in position order. */
	public void append(Table t, String opt) {
		for (Object o : t.mems) {
			newLast(((BaseRecord) o).getFieldValues());
		}
	}

	public void append(Table[] tables, String opt) {
		for (Table t : tables) {
			append(t, opt);
		}
	}
}
