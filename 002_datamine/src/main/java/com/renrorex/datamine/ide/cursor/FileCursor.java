package com.renrorex.datamine.ide.cursor;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.LineImporter;
import com.quatafen.dm.Sequence;

import java.io.IOException;

/**
 * The engine's text file cursor with a column separator, column types and date formats. Types
 * (engine type codes) and formats belong to the read fields: entry i to fields[i], or to column i
 * of the file when fields is null. A string column keeps its text, a column with a format reads
 * its values with that date pattern.
 */
public class FileCursor extends com.quatafen.dm.cursor.FileCursor {
	private FileObject fo;
	private String[] fields;
	private byte[] types;
	private String separator;
	private String opt;
	private String[] formats;
	private boolean prepared = false;

	public FileCursor(FileObject fo, int segSeq, int segCount, String[] fields, String opt, Context ctx) {
		this(fo, segSeq, segCount, fields, null, null, opt, ctx);
	}

	public FileCursor(FileObject fo, int segSeq, int segCount, String[] fields, byte[] types,
			String separator, String opt, Context ctx) {
		super(fo, segSeq, segCount, fields, opt, ctx);
		this.fo = fo;
		this.fields = fields;
		this.types = types;
		this.separator = separator;
		this.opt = opt == null ? "" : opt;
	}

	public void setFormats(String[] formats) {
		this.formats = formats;
	}

	protected Sequence get(int n) {
		prepare();
		return super.get(n);
	}

	protected long skipOver(long n) {
		prepare();
		return super.skipOver(n);
	}

	public void close() {
		prepared = true;
		super.close();
	}

	/**
	 * Opens the lines for the engine cursor before its first read. With fields the header is read
	 * once more to find the file column of each field.
	 */
	private void prepare() {
		if (prepared) {
			return;
		}
		prepared = true;
		try {
			LineImporter importer = fo.newLineImporter(separator, opt);
			in = importer;
			if (types == null && formats == null) {
				return;
			}
			int[] cols = null;
			if (fields != null) {
				Object[] first;
				LineImporter head = fo.newLineImporter(separator, opt);
				try {
					first = head.readLine();
				} finally {
					head.close();
				}
				if (first == null) {
					return;
				}
				cols = FileObject.selectFields(FileObject.textFieldNames(first, opt.indexOf('t') > -1), fields);
			}
			int count = Math.max(types == null ? 0 : types.length, formats == null ? 0 : formats.length);
			if (cols != null) {
				count = Math.min(count, cols.length);
			}
			int colCount = 0;
			for (int i = 0; i < count; i++) {
				colCount = Math.max(colCount, (cols == null ? i : cols[i]) + 1);
			}
			byte[] colTypes = new byte[colCount];
			String[] colFormats = new String[colCount];
			for (int i = 0; i < count; i++) {
				int c = cols == null ? i : cols[i];
				if (types != null && i < types.length) {
					colTypes[c] = types[i];
				}
				if (formats != null && i < formats.length) {
					colFormats[c] = formats[i];
				}
			}
			importer.setColTypes(colTypes, colFormats);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
