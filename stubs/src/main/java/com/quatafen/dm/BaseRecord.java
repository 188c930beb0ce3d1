// Stand-in for the engine's com.quatafen.dm.BaseRecord: only the members this project calls.
package com.quatafen.dm;

import java.io.Serializable;

import com.quatafen.common.RQException;
import com.quatafen.expression.Expression;

/** One row: a DataStruct and one value per field. Field positions are 0-based. */
public class BaseRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	protected DataStruct ds;
	protected Object[] values;

	protected BaseRecord(DataStruct ds) {
		this.ds = ds;
		this.values = new Object[ds.getFieldCount()];
	}

	public DataStruct dataStruct() {
		return ds;
	}

	public int getFieldCount() {
		return values.length;
	}

	public int getFieldIndex(String name) {
		return ds.getFieldIndex(name);
	}

	public String[] getFieldNames() {
		return ds.getFieldNames();
	}

	public Object getFieldValue(int i) {
		return values[i];
	}

	public Object getFieldValue(String name) {
		return values[indexOf(name)];
	}

	/** The record's own value array: changes to it change the record. */
	public Object[] getFieldValues() {
		return values;
	}

	public void set(int i, Object value) {
		values[i] = value;
	}

	public void set(String name, Object value) {
		values[indexOf(name)] = value;
	}

	public void setNormalFieldValue(int i, Object value) {
		values[i] = value;
	}

	private int indexOf(String name) {
		int i = ds.getFieldIndex(name);
		if (i < 0) throw new RQException(name + ": field not found");
		return i;
	}

	/** Evaluates exp with this record as the current member, so its fields can be named. */
	public Object calc(Expression exp, Context ctx) {
		return exp.calculate(ctx, this);
	}
}
