/*
 * Export settings: the field names to write, an append flag, and a filter expression with its
 * on/off switch, persisted in binary behind a version byte of 1.
 */
package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ExportOpt implements Externalizable {
	private static final long serialVersionUID = -7060496873639714094L;

	private String[] fieldNames;
	private boolean isAppend;

	/**
	 * The switch and the expression are independent: setting one never changes the other, so an
	 * expression can be kept while disabled.
	 */
	private boolean useFilterExp = false;
	private String filterExp = null;

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public boolean isAppend() {
		return isAppend;
	}

	public void setAppend(boolean isAppend) {
		this.isAppend = isAppend;
	}

	public boolean isUseFilterExp() {
		return useFilterExp;
	}

	public void setUseFilterExp(boolean useFilterExp) {
		this.useFilterExp = useFilterExp;
	}

	public String getFilterExp() {
		return filterExp;
	}

	public void setFilterExp(String filterExp) {
		this.filterExp = filterExp;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(fieldNames);
		out.writeBoolean(isAppend);
		out.writeBoolean(useFilterExp);
		out.writeObject(filterExp);
	}

	/**
	 * Reads in writeExternal's order and skips the version byte; a null field name array or filter
	 * expression comes back as null.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		fieldNames = (String[]) in.readObject();
		isAppend = in.readBoolean();
		useFilterExp = in.readBoolean();
		filterExp = (String) in.readObject();
	}
}
