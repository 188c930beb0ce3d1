// Stand-in for the engine's com.quatafen.dm.cursor.BFileCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import java.io.IOException;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * A cursor over the binary table file that FileObject.exportSeries(.., "b") writes. fields selects
 * fields by name or "#n" (1-based), null for all. Options: i a single selected field gives plain
 * values; x the file is deleted when the cursor is closed (also when it is exhausted). With
 * segCount above 1 the records are divided evenly into segCount segments and only segment segSeq
 * (1-based) is read. The file is opened at the first fetch or skip.
 */
public class BFileCursor extends ICursor {
	private final FileObject file;
	private final String[] fields;
	private final int segSeq;
	private final int segCount;
	private final String opt;
	private int bufSize = Env.FILE_BUFSIZE;
	private ObjectReader reader;
	private boolean closed;
	private int[] sel;
	private boolean single;
	private Object[] row;
	private long remaining; // records left in the segment

	public BFileCursor(FileObject file, String[] fields, String opt, Context ctx) {
		this(file, fields, 0, 0, opt, ctx);
	}

	public BFileCursor(FileObject file, String[] fields, int segSeq, int segCount, String opt, Context ctx) {
		this.file = file;
		this.fields = fields;
		this.segSeq = segSeq;
		this.segCount = segCount;
		this.opt = opt == null ? "" : opt;
	}

	/** Size of the read buffer; takes effect if set before the first fetch. */
	public void setFileBufferSize(int size) {
		bufSize = size;
	}

	// Reads the header on first use; false once the cursor is closed.
	private boolean open() throws IOException {
		if (closed) return false;
		if (reader != null) return true;
		reader = new ObjectReader(file.getInputStream(), bufSize);
		String[] names = reader.readHeader();
		row = new Object[names.length];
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
		if (segCount > 1) {
			long total = reader.getRecordCount();
			long start = total * (segSeq - 1) / segCount;
			remaining = total * segSeq / segCount - start;
			skipRecords(start);
		}
		return true;
	}

	// Reads the next record into row; false at the end of the file.
	private boolean readRow() throws IOException {
		if (!reader.hasNext()) return false;
		for (int f = 0; f < row.length; f++) {
			row[f] = reader.readObject();
		}
		return true;
	}

	private long skipRecords(long n) throws IOException {
		long k = 0;
		while (k < n && readRow()) {
			k++;
		}
		return k;
	}

	protected Sequence get(int n) {
		try {
			if (!open()) return null;
			Sequence result = single ? new Sequence() : new Table(dataStruct);
			for (; n > 0 && remaining > 0; n--, remaining--) {
				if (!readRow()) {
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
			long k = skipRecords(Math.min(n, remaining));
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
			if (reader != null) reader.close();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (opt.indexOf('x') >= 0) file.delete();
		}
	}
}
