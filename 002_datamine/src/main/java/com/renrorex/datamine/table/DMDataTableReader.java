package com.renrorex.datamine.table;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Table;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a table row by row, through one column reader per column (readers). The row count is
 * taken when the first row is asked for.
 */
public class DMDataTableReader {
	/**
	 * SkipRecord's result when the skip reached the end of the table.
	 */
	public static final int END = 0x4FFFFFFF;

	protected DMStaTable table = null;
	protected ArrayList<DMDataColReader> readers = null;
	protected int colCount = 0;
	private int total = -1;
	private int cur = 0;

	protected DMDataTableReader() {
	}

	/**
	 * Reads every column of t, in table order.
	 */
	public DMDataTableReader(DMStaTable t) {
		table = t;
		readers = new ArrayList<DMDataColReader>();
		t.lock();
		try {
			colCount = t.getLinkCount();
			for (int i = 0; i < colCount; i++) {
				readers.add(new DMDataColReader(t.getLink(i)));
			}
			total = t.getRecordCount();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			t.unlock();
		}
	}

	public int getRecordCount() {
		if (total < 0) {
			total = table.getRecordCount();
		}
		return total;
	}

	/**
	 * Number of rows read or skipped; the next row is the one at this index (from 0).
	 */
	public int getCurRecord() {
		return cur;
	}

	public boolean hasNext() {
		return cur < getRecordCount();
	}

	/**
	 * The next row, one value per column reader; null when all rows are read.
	 */
	public Object[] next() {
		if (!hasNext()) {
			return null;
		}
		Object[] row = new Object[readers.size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = readers.get(i).next();
		}
		cur++;
		return row;
	}

	/**
	 * Skips n rows; returns the index of the next row, or END when no row is left after them.
	 */
	public int SkipRecord(int n) throws Exception {
		if (n > 0) {
			n = Math.min(n, getRecordCount() - cur);
			for (DMDataColReader reader : readers) {
				reader.skipRecord(n);
			}
			cur += n;
		}
		return cur >= getRecordCount() ? END : cur;
	}

	/**
	 * Moves to row pos (from 0), so that next returns it; returns its number (from 1), or 0 when
	 * the table has no such row.
	 */
	public int gotoRecord(int pos) throws Exception {
		if (pos < 0 || pos >= getRecordCount()) {
			return 0;
		}
		for (DMDataColReader reader : readers) {
			reader.gotoRecord(pos);
		}
		cur = pos;
		return pos + 1;
	}

	/**
	 * The next count rows (fewer at the end) as a table whose fields are the column names; null
	 * when all rows are read.
	 */
	public Table fetch(int count) throws IOException, Exception {
		if (!hasNext()) {
			return null;
		}
		String[] names = new String[readers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((DMStaColumn) readers.get(i).getColumn()).colName;
		}
		DataStruct ds = new DataStruct(names);
		Table t = new Table(ds);
		for (int i = 0; i < count && hasNext(); i++) {
			BaseRecord r = new Record(ds, next());
			t.add(r);
		}
		return t;
	}

	/**
	 * Ends the reading of every column.
	 */
	public void finish() {
		if (readers != null) {
			for (DMDataColReader reader : readers) {
				reader.finish();
			}
		}
		cur = getRecordCount();
	}
}
