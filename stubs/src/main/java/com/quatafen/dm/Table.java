// Stand-in for the engine's com.quatafen.dm.Table: only the members this project calls.
package com.quatafen.dm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;

import com.quatafen.common.RQException;
import com.quatafen.expression.Expression;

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

	/** The value of exp for each record, in order. */
	public Sequence calc(Expression exp, Context ctx) {
		Object[] v = exp.calcEach(this, ctx);
		Sequence result = new Sequence(v.length);
		result.mems.addAll(Arrays.asList(v));
		return result;
	}

	/**
	 * A new table with the fields of this one followed by the fields names, filled by exps (a null
	 * expression leaves its field null). The expressions are evaluated in turn over the new records,
	 * so one may use the fields computed before it. An {env} part reads this table as the
	 * parameter ym_t_ym, the name the project's computed columns give the whole table.
	 */
	public Table derive(String[] names, Expression[] exps, String opt, Context ctx) {
		ctx.setParamValue("ym_t_ym", this);
		String[] old = ds.getFieldNames();
		String[] all = Arrays.copyOf(old, old.length + names.length);
		System.arraycopy(names, 0, all, old.length, names.length);
		Table t = new Table(all, mems.size());
		for (Object o : mems) {
			t.newLast(((BaseRecord) o).getFieldValues());
		}
		for (int k = 0; k < exps.length; k++) {
			if (exps[k] == null) continue;
			Object[] v = exps[k].calcEach(t, ctx);
			for (int i = 0; i < v.length; i++) {
				((BaseRecord) t.mems.get(i)).set(old.length + k, v[i]);
			}
		}
		return t;
	}

	/**
	 * Reorders the records in place to follow keys: member i becomes the first record whose exp
	 * equals keys[i], or null when there is none. Records whose key is not in keys are dropped.
	 */
	public void align(Expression exp, Sequence keys, String opt, Context ctx) {
		Object[] v = exp.calcEach(this, ctx);
		TreeMap<Object, Object> byKey = new TreeMap<Object, Object>(COMP);
		for (int i = v.length - 1; i >= 0; i--) {
			byKey.put(v[i], mems.get(i));
		}
		ArrayList<Object> aligned = new ArrayList<Object>(keys.length());
		for (int i = 1; i <= keys.length(); i++) {
			aligned.add(byKey.get(keys.get(i)));
		}
		mems = aligned;
	}
}
