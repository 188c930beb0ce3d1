// Stand-in for the engine's com.quatafen.dm.cursor.BFileCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import java.io.IOException;

import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ObjectReader;

/**
 * A cursor over the binary table file that FileObject.exportSeries(.., "b") writes. fields selects
 * fields by name or "#n" (1-based), null for all. Options: i a single selected field gives plain
 * values; x the file is deleted when the cursor is closed (also when it is exhausted). With
 * segCount above 1 the records are divided evenly into segCount segments and only segment segSeq
 * (1-based) is read. The file is opened at the first fetch or skip.
 */
public class BFileCursor extends FileRowCursor {
	private final FileObject file;
	private final String[] fields;
	private final int segSeq;
	private final int segCount;
	private final String opt;
	private int bufSize = Env.FILE_BUFSIZE;
	private ObjectReader reader;
	private Object[] row;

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

	boolean open() throws IOException {
		if (closed) return false;
		if (reader != null) return true;
		reader = new ObjectReader(file.getInputStream(), bufSize);
		String[] names = reader.readHeader();
		row = new Object[names.length];
		select(names, fields, opt);
		if (segCount > 1) {
			segment(reader.getRecordCount(), segSeq, segCount);
		}
		return true;
	}

	// Reads the next record into row.
	Object[] readRow() throws IOException {
		if (!reader.hasNext()) return null;
		for (int f = 0; f < row.length; f++) {
			row[f] = reader.readObject();
		}
		return row;
	}

	long skipRows(long n) throws IOException {
		long k = 0;
		while (k < n && readRow() != null) {
			k++;
		}
		return k;
	}

	void closeFile() throws IOException {
		try {
			if (reader != null) reader.close();
		} finally {
			if (opt.indexOf('x') >= 0) file.delete();
		}
	}
}
