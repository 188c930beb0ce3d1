// Stand-in for the engine's com.quatafen.dm.cursor.FileCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import java.io.IOException;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ILineInput;
import com.quatafen.dm.LineImporter;

/**
 * A cursor over the lines of a text file, or of any line source (UserUtils.newCursor). Options as
 * in FileObject.importSeries: t first line holds the field names (else _1, _2 ...), c comma
 * separated (else tab), q quoted fields, i a single selected field gives plain values. The file is
 * opened at the first fetch or skip and closed when exhausted. With segCount above 1 the data lines
 * are divided evenly into segCount segments and only segment segSeq (1-based) is read.
 */
public class FileCursor extends FileRowCursor {
	private final FileObject file;
	private final int segSeq;
	private final int segCount;
	private final String[] fields;
	private final String opt;
	protected ILineInput in; // set by a subclass before the first read to choose how lines are read
	private boolean opened;
	private Object[] pending; // first data line, read together with the header

	public FileCursor(FileObject file, int segSeq, int segCount, String[] fields, String opt, Context ctx) {
		this.file = file;
		this.segSeq = segSeq;
		this.segCount = segCount;
		this.fields = fields;
		this.opt = opt == null ? "" : opt;
	}

	/** A cursor over the lines of in; option t: the first line holds the field names. */
	public FileCursor(ILineInput in, String opt) {
		this(null, 0, 0, null, opt, null);
		this.in = in;
	}

	boolean open() throws IOException {
		if (closed) return false;
		if (opened) return true;
		opened = true;
		if (in == null) in = file.newLineImporter(null, opt);
		Object[] first = in.readLine();
		if (first == null) {
			close();
			return false;
		}
		boolean title = opt.indexOf('t') >= 0;
		String[] names = FileObject.textFieldNames(first, title);
		pending = title ? null : first;
		select(names, fields, opt);
		if (segCount > 1 && file != null) {
			segment(countLines() - (title ? 1 : 0), segSeq, segCount);
		}
		return true;
	}

	private long countLines() throws IOException {
		LineImporter counter = file.newLineImporter(null, opt);
		try {
			long n = 0;
			while (counter.skipLine()) {
				n++;
			}
			return n;
		} finally {
			counter.close();
		}
	}

	Object[] readRow() throws IOException {
		Object[] line = pending;
		pending = null;
		return line != null ? line : in.readLine();
	}

	long skipRows(long n) throws IOException {
		long k = 0;
		if (pending != null && n > 0) {
			pending = null;
			k++;
		}
		while (k < n && in.skipLine()) {
			k++;
		}
		return k;
	}

	void closeFile() throws IOException {
		if (in != null) in.close();
	}
}
