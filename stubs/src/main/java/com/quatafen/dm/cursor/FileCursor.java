// Stand-in for the engine's com.quatafen.dm.cursor.FileCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import java.io.IOException;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ILineInput;
import com.quatafen.dm.LineImporter;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * A cursor over the lines of a text file, or of any line source (UserUtils.newCursor). Options as
 * in FileObject.importSeries: t first line holds the field names (else _1, _2 ...), c comma
 * separated (else tab), q quoted fields, i a single selected field gives plain values. The file is
 * opened at the first fetch or skip and closed when exhausted. With segCount above 1 the data lines
 * are divided evenly into segCount segments and only segment segSeq (1-based) is read.
 */
public class FileCursor extends ICursor {
	private final FileObject file;
	private final int segSeq;
	private final int segCount;
	private final String[] fields;
	private final String opt;
	protected ILineInput in; // set by a subclass before the first read to choose how lines are read
	private boolean opened;
	private boolean closed;
	private Object[] pending; // first data line, read together with the header
	private int[] sel;
	private boolean single;
	private long remaining; // lines left in the segment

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

	// Reads the header on first use; false once the cursor is closed.
	private boolean open() throws IOException {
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
		if (segCount > 1 && file != null) {
			long total = countLines() - (title ? 1 : 0);
			long start = total * (segSeq - 1) / segCount;
			remaining = total * segSeq / segCount - start;
			skipLines(start);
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

	private long skipLines(long n) throws IOException {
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

	protected Sequence get(int n) {
		try {
			if (!open()) return null;
			Sequence result = single ? new Sequence() : new Table(dataStruct);
			for (; n > 0 && remaining > 0; n--, remaining--) {
				Object[] line = pending;
				pending = null;
				if (line == null) line = in.readLine();
				if (line == null) {
					close();
					break;
				}
				FileObject.addRow(result, line, sel, single);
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
			long k = skipLines(Math.min(n, remaining));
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
			if (in != null) in.close();
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
