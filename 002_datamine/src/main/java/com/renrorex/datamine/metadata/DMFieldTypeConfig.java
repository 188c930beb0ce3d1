package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 * Running state kept for one column while its values are scanned. Counters start at zero and the
 * three boolean flags start true, so a config that has seen no rows reports all three as true.
 */
public class DMFieldTypeConfig implements Externalizable {
	private static final long serialVersionUID = 327699L;

	int rowCount = 0;
	int index = 0;
	int nullCount = 0;
	HashSet<Object> hs = new HashSet<Object>();
	HashSet<Integer> lenSet = new HashSet<Integer>();
	byte dt = -1;
	boolean isID = true;
	boolean isCount = true;
	boolean isDistinct = true;
	/**
	 * Transient and not written by writeExternal, so a deserialized instance has no field until
	 * setField is called again.
	 */
	private transient DMField field = null;

	/**
	 * @return the rowCount
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * @param rowCount
	 *            the rowCount to set
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the nullCount
	 */
	public int getNullCount() {
		return nullCount;
	}

	/**
	 * @param nullCount
	 *            the nullCount to set
	 */
	public void setNullCount(int nullCount) {
		this.nullCount = nullCount;
	}

	/**
	 * @return the hs
	 */
	public HashSet<Object> getHs() {
		return hs;
	}

	/**
	 * @param hs
	 *            the hs to set
	 */
	public void setHs(HashSet<Object> hs) {
		this.hs = hs;
	}

	/**
	 * @return the lenSet
	 */
	public HashSet<Integer> getLenSet() {
		return lenSet;
	}

	/**
	 * @param lenSet
	 *            the lenSet to set
	 */
	public void setLenSet(HashSet<Integer> lenSet) {
		this.lenSet = lenSet;
	}

	/**
	 * @return the dt
	 */
	public byte getDt() {
		return dt;
	}

	/**
	 * @param dt
	 *            the dt to set
	 */
	public void setDt(byte dt) {
		this.dt = dt;
	}

	/**
	 * @return the isID
	 */
	public boolean isID() {
		return isID;
	}

	/**
	 * @param isID
	 *            the isID to set
	 */
	public void setID(boolean isID) {
		this.isID = isID;
	}

	/**
	 * @return the isCount
	 */
	public boolean isCount() {
		return isCount;
	}

	/**
	 * @param isCount
	 *            the isCount to set
	 */
	public void setCount(boolean isCount) {
		this.isCount = isCount;
	}

	/**
	 * @return the isDistinct
	 */
	public boolean isDistinct() {
		return isDistinct;
	}

	/**
	 * @param isDistinct
	 *            the isDistinct to set
	 */
	public void setDistinct(boolean isDistinct) {
		this.isDistinct = isDistinct;
	}

	/**
	 * @return the field
	 */
	public DMField getField() {
		return field;
	}

	/**
	 * @param field
	 *            the field to set
	 */
	public void setField(DMField field) {
		this.field = field;
	}

	/**
	 * The leading version byte is skipped on read, and the remaining fields must be read back in
	 * exactly this order. Both sets go through writeObject, so their elements must be
	 * serializable.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeInt(rowCount);
		out.writeInt(index);
		out.writeInt(nullCount);
		out.writeObject(hs);
		out.writeObject(lenSet);
		out.writeByte(dt);
		out.writeBoolean(isID);
		out.writeBoolean(isCount);
		out.writeBoolean(isDistinct);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		rowCount = in.readInt();
		index = in.readInt();
		nullCount = in.readInt();
		hs = (HashSet<Object>) in.readObject();
		lenSet = (HashSet<Integer>) in.readObject();
		dt = in.readByte();
		isID = in.readBoolean();
		isCount = in.readBoolean();
		isDistinct = in.readBoolean();
	}

}
