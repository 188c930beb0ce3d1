package com.renrorex.datamine.table;

import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;
import com.renrorex.datamine.table.blockfile.BlockLink;

/**
 * A column of a DMStaTable: its name, data type, choose flag and statistics. Its values are
 * stored in its block chain.
 */
public class DMStaColumn extends BlockLink {
	public String colName = "";
	protected DMStaTable table;
	protected byte type = 0;
	protected boolean choose = true;
	protected DMStaColValue statistics = null;
	private int readLocks = 0;

	public DMStaColumn(DMStaTable owner) {
		table = owner;
	}

	public DMStaTable getTable() {
		return table;
	}

	/**
	 * Data type code (DMConsts); 0 until set.
	 */
	public byte getType() {
		return type;
	}

	public void setDataType(byte type) {
		this.type = type;
	}

	/**
	 * Whether the column is used as a source field; true for a new column.
	 */
	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}

	public DMStaColValue getStatistics() {
		return statistics;
	}

	public void setStatistics(DMStaColValue statistics) {
		this.statistics = statistics;
	}

	/**
	 * Marks the column as being read, so that it is not deleted meanwhile.
	 */
	public synchronized void lockRead() {
		readLocks++;
	}

	/**
	 * Ends a lockRead; without a lockRead before it, nothing happens.
	 */
	public synchronized void unlockRead() {
		if (readLocks > 0) {
			readLocks--;
		}
	}

	public synchronized boolean ifLock() {
		return readLocks > 0;
	}

	/**
	 * Whether the column holds exactly the values of seq, in order.
	 */
	public boolean dataEqual(Sequence seq) throws Exception {
		DMDataColReader reader = new DMDataColReader(this);
		try {
			int len = seq.length();
			if (reader.getValueCount() != len) {
				return false;
			}
			for (int i = 1; i <= len; i++) {
				if (!Variant.isEquals(reader.next(), seq.get(i))) {
					return false;
				}
			}
			return true;
		} finally {
			reader.finish();
		}
	}
}
