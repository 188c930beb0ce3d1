// Stand-in for the engine's com.quatafen.dm.FileObject: only the members this project calls.
package com.quatafen.dm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import com.quatafen.common.RQException;
import com.quatafen.dm.cursor.ICursor;

/**
 * A local file with the charset of its text. Relative names are resolved against Env's main path.
 * Reading always goes through getInputStream(), which subclasses may override.
 *
 * Options of importSeries: b binary table file (else text); t first text line holds the field
 * names (else fields are named _1, _2 ...); c comma separated (else tab); q quoted fields (see
 * LineImporter); i a single selected field gives a Sequence of its values instead of a Table.
 * Options of exportSeries: b binary table file; a append; t title line; c comma separator;
 * q strings and field names written in quotes ("" for an inner quote).
 */
public class FileObject {
	/** Default text column separator: tab. */
	public static final byte[] COL_SEPARATOR = { '\t' };
	private static final String LINE_END = "\n";
	private static final int EXPORT_BATCH = 10000;

	private final String fileName;
	private final String charset;

	public FileObject(String name) {
		this(name, null, null, null);
	}

	/** opt and ctx are accepted for the engine's signature; no file option is used. */
	public FileObject(String name, String charset, String opt, Context ctx) {
		File f = new File(name);
		if (!f.isAbsolute() && Env.getMainPath() != null) f = new File(Env.getMainPath(), name);
		this.fileName = f.getPath();
		this.charset = charset != null ? charset : Env.getDefaultCharsetName();
	}

	/** Creates a new empty file in Env's temp path (or the system temp directory). */
	public static FileObject createTempFileObject() {
		String tmp = Env.getTempPath() != null ? Env.getTempPath() : System.getProperty("java.io.tmpdir");
		File dir = new File(tmp);
		dir.mkdirs();
		try {
			return new FileObject(File.createTempFile("tmpdata", ".btx", dir).getAbsolutePath());
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	File file() {
		return new File(fileName);
	}

	public String getFileName() {
		return fileName;
	}

	public String getCharset() {
		return charset;
	}

	public IFile getFile() {
		return new IFile(file());
	}

	public boolean isExists() {
		return file().exists();
	}

	public void delete() {
		file().delete();
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(fileName);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public InputStream getBlockInputStream() {
		return getBlockInputStream(Env.FILE_BUFSIZE);
	}

	public InputStream getBlockInputStream(int bufSize) {
		return new BufferedInputStream(getInputStream(), bufSize);
	}

	/** Opens the file for writing, creating missing parent directories. */
	public OutputStream getBufferedOutputStream(boolean append) {
		File f = file();
		if (f.getParentFile() != null) f.getParentFile().mkdirs();
		try {
			return new BufferedOutputStream(new FileOutputStream(f, append), Env.FILE_BUFSIZE);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** Writes the text in the file's charset; option 'a' appends. */
	public void write(String text, String opt) {
		boolean append = opt != null && opt.indexOf('a') >= 0;
		try {
			Writer w = new OutputStreamWriter(getBufferedOutputStream(append), charset);
			try {
				w.write(text);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public Sequence importSeries(String opt) throws IOException {
		return importSeries(0, 0, null, null, null, opt);
	}

	/**
	 * Reads the file. fields selects fields by name or as "#n" (n-th field, 1-based), null for all;
	 * types are column types for text files (byte[] of Variant.getObjectType codes) or null; s is
	 * the text column separator or null. Only the whole file can be read: segCount must be 0 or 1.
	 * Returns null for an empty text file.
	 */
	public Sequence importSeries(int segSeq, int segCount, String[] fields, Object types, Object s, String opt)
			throws IOException {
		if (segCount > 1) throw new RQException("importSeries: reading a segment of a file is not supported");
		if (opt == null) opt = "";
		boolean single = opt.indexOf('i') >= 0;
		if (opt.indexOf('b') >= 0) {
			ObjectReader reader = new ObjectReader(getBlockInputStream(), Env.FILE_BUFSIZE);
			try {
				String[] names = reader.readHeader();
				int[] sel = selectFields(names, fields);
				Sequence result = newResult(names, sel, single);
				Object[] row = new Object[names.length];
				while (reader.hasNext()) {
					for (int f = 0; f < row.length; f++) {
						row[f] = reader.readObject();
					}
					addRow(result, row, sel, single);
				}
				return result;
			} finally {
				reader.close();
			}
		}

		LineImporter importer = newLineImporter(s, opt);
		try {
			if (types instanceof byte[]) importer.setColTypes((byte[]) types, null);
			Object[] line = importer.readLine();
			if (line == null) return null;
			boolean title = opt.indexOf('t') >= 0;
			String[] names = textFieldNames(line, title);
			if (title) line = importer.readLine();
			int[] sel = selectFields(names, fields);
			Sequence result = newResult(names, sel, single);
			for (; line != null; line = importer.readLine()) {
				addRow(result, line, sel, single);
			}
			return result;
		} finally {
			importer.close();
		}
	}

	/**
	 * Opens a LineImporter on the text of the file: separator s, else by opt (c comma, else tab);
	 * q quoted fields. Also used by FileCursor.
	 */
	public LineImporter newLineImporter(Object s, String opt) throws IOException {
		return new LineImporter(getBlockInputStream(), charset, separator(s, opt).getBytes(charset),
				opt != null && opt.indexOf('q') >= 0 ? "q" : "");
	}

	private static String separator(Object s, String opt) {
		if (s instanceof String && ((String) s).length() > 0) return (String) s;
		return opt != null && opt.indexOf('c') >= 0 ? "," : "\t";
	}

	/** Field names of a text source: the values of its first line with title, else _1, _2 ... */
	public static String[] textFieldNames(Object[] firstLine, boolean title) {
		String[] names = new String[firstLine.length];
		for (int f = 0; f < names.length; f++) {
			names[f] = title && firstLine[f] != null ? firstLine[f].toString() : "_" + (f + 1);
		}
		return names;
	}

	/** Indexes (0-based) of the selected fields (names or "#n") in names; all for null fields. */
	public static int[] selectFields(String[] names, String[] fields) {
		int[] sel = new int[fields == null ? names.length : fields.length];
		for (int i = 0; i < sel.length; i++) {
			if (fields == null) {
				sel[i] = i;
				continue;
			}
			String f = fields[i];
			sel[i] = -1;
			if (f.startsWith("#")) {
				try {
					sel[i] = Integer.parseInt(f.substring(1)) - 1;
				} catch (NumberFormatException e) {
					sel[i] = -1;
				}
			} else {
				for (int j = 0; j < names.length; j++) {
					if (f.equals(names[j])) sel[i] = j;
				}
			}
			if (sel[i] < 0 || sel[i] >= names.length) throw new RQException(f + ": field not found");
		}
		return sel;
	}

	private static Sequence newResult(String[] names, int[] sel, boolean single) {
		if (single && sel.length == 1) return new Sequence();
		String[] outNames = new String[sel.length];
		for (int i = 0; i < sel.length; i++) {
			outNames[i] = names[sel[i]];
		}
		return new Table(outNames);
	}

	/**
	 * Adds the selected values of row as a record to a Table, or the single value to a Sequence;
	 * missing trailing values are null.
	 */
	public static void addRow(Sequence result, Object[] row, int[] sel, boolean single) {
		Object[] vals = new Object[sel.length];
		for (int i = 0; i < sel.length; i++) {
			vals[i] = sel[i] < row.length ? row[sel[i]] : null;
		}
		if (result instanceof Table) {
			((Table) result).newLast(vals);
		} else {
			result.add(vals[0]);
		}
	}

	/**
	 * Writes a Table, a sequence of records, or a sequence of plain values (one field). s is the text
	 * column separator or null.
	 */
	public void exportSeries(Sequence seq, String opt, Object s) {
		if (opt == null) opt = "";
		boolean append = opt.indexOf('a') >= 0;
		try {
			if (opt.indexOf('b') >= 0) {
				BFileWriter writer = new BFileWriter(this);
				writer.open(BFileWriter.fieldNames(seq), append);
				try {
					writer.write(seq);
				} finally {
					writer.close();
				}
				return;
			}
			String sep = separator(s, opt);
			boolean quote = opt.indexOf('q') >= 0;
			boolean title = opt.indexOf('t') >= 0 && !(append && file().length() > 0);
			Writer w = new OutputStreamWriter(getBufferedOutputStream(append), charset);
			try {
				if (title) writeLine(w, BFileWriter.fieldNames(seq), sep, quote, null);
				TextFormats fmts = new TextFormats();
				int len = seq.length();
				for (int i = 1; i <= len; i++) {
					writeLine(w, BFileWriter.values(seq.get(i)), sep, quote, fmts);
				}
			} finally {
				w.close();
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Writes all records (or values) of the cursor as exportSeries does with the same options, batch
	 * by batch, and closes the cursor. exps and names must be null: the fields are written as they
	 * are. With nothing to write, a file not appended to gets only its header (b) or title (t).
	 */
	public void exportCursor(ICursor cursor, Object exps, Object names, String opt, Object s, Context ctx) {
		if (exps != null || names != null) throw new RQException("exportCursor: only whole records can be written");
		if (opt == null) opt = "";
		try {
			Sequence seq = cursor.fetch(EXPORT_BATCH);
			if (seq == null) {
				if (opt.indexOf('a') < 0) {
					DataStruct ds = cursor.getDataStruct();
					exportSeries(ds == null ? new Sequence() : new Table(ds), opt, s);
				}
				return;
			}
			if (opt.indexOf('b') < 0) {
				String o = opt;
				for (; seq != null; seq = cursor.fetch(EXPORT_BATCH)) {
					exportSeries(seq, o, s);
					o = opt + "a";
				}
				return;
			}
			BFileWriter writer = new BFileWriter(this);
			writer.open(BFileWriter.fieldNames(seq), opt.indexOf('a') >= 0);
			try {
				for (; seq != null; seq = cursor.fetch(EXPORT_BATCH)) {
					writer.write(seq);
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			cursor.close();
		}
	}

	private static void writeLine(Writer w, Object[] vals, String sep, boolean quote, TextFormats fmts)
			throws IOException {
		for (int i = 0; i < vals.length; i++) {
			if (i > 0) w.write(sep);
			Object v = vals[i];
			if (v == null) continue;
			if (v instanceof String) {
				String str = (String) v;
				w.write(quote ? '"' + str.replace("\"", "\"\"") + '"' : str);
			} else {
				w.write(fmts.format(v));
			}
		}
		w.write(LINE_END);
	}

	// Text form of non-string values: dates with Env's formats, numbers without exponent.
	private static class TextFormats {
		private final SimpleDateFormat date = new SimpleDateFormat(Env.getDateFormat());
		private final SimpleDateFormat time = new SimpleDateFormat(Env.getTimeFormat());
		private final SimpleDateFormat dateTime = new SimpleDateFormat(Env.getDateTimeFormat());

		String format(Object v) {
			if (v instanceof java.sql.Date) return date.format((java.util.Date) v);
			if (v instanceof java.sql.Time) return time.format((java.util.Date) v);
			if (v instanceof java.util.Date) return dateTime.format((java.util.Date) v);
			if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
			if (v instanceof Double || v instanceof Float) {
				String s = v.toString();
				if (s.indexOf('E') >= 0) return new BigDecimal(s).toPlainString();
				return s;
			}
			return v.toString();
		}
	}
}
