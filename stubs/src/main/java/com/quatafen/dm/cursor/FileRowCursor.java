// Part of the stand-ins FileCursor and BFileCursor, which read rows of a file in the same way.
package com.quatafen.dm.cursor;

import java.io.IOException;

import com.quatafen.common.RQException;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * A cursor over the rows of a file that gives the selected fields of each row, of all rows or of
 * one segment of them. A subclass reads the header in open(), which calls select, reads and
 * skips the rows and releases the file.
 */
abstract class FileRowCursor extends ICursor {
	private int[] sel;
	private boolean single;
	private long remaining; // rows left in the segment
	boolean closed;

	/** Reads the header on first use; false once the cursor is closed. */
	abstract boolean open() throws IOException;

	/** The next row, null at the end of the file. */
	abstract Object[] readRow() throws IOException;

	/** Skips at most n rows; returns how many were skipped. */
	abstract long skipRows(long n) throws IOException;

	/** Releases the file; called once, by close. */
	abstract void closeFile() throws IOException;

	/**
	 * Selects fields (names or "#n", null for all) of the header names; option i: a single
	 * selected field gives plain values. All rows are read until segment is called.
	 */
	void select(String[] names, String[] fields, String opt) {
		sel = FileObject.selectFields(names, fields);
		single = opt.indexOf('i') >= 0 && sel.length == 1;
		if (!single) {
			String[] selNames = new String[sel.length];
			for (int i = 0; i < sel.length; i++) {
				selNames[i] = names[sel[i]];
			}
			dataStruct = new DataStruct(selNames);
		}
		remaining = Long.MAX_VALUE;
	}

	/** Of total rows divided evenly into segCount segments, reads only segment segSeq (1-based). */
	void segment(long total, int segSeq, int segCount) throws IOException {
		long start = total * (segSeq - 1) / segCount;
		remaining = total * segSeq / segCount - start;
		skipRows(start);
	}

	protected Sequence get(int n) {
		try {
			if (!open()) return null;
			Sequence result = single ? new Sequence() : new Table(dataStruct);
			for (; n > 0 && remaining > 0; n--, remaining--) {
				Object[] row = readRow();
				if (row == null) {
					close();
					break;
				}
				FileObject.addRow(result, row, sel, single);
			}
			if (remaining == 0) close();
			return result;
		} catch (IOException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	protected long skipOver(long n) {
		try {
			if (!open()) return 0;
			long k = skipRows(Math.min(n, remaining));
			remaining -= k;
			if (k < n) close();
			return k;
		} catch (IOException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
	}

	public void close() {
		if (closed) return;
		closed = true;
		try {
			closeFile();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
