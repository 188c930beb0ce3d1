// Stand-in for the engine's com.quatafen.dm.LineImporter: only the members this project calls.
package com.quatafen.dm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import com.quatafen.util.Variant;

/**
 * Splits a text stream into lines of typed values. Lines end with \n, \r\n or \r; fields are split
 * by the separator. With option 'q' a field that starts with '"' is quoted: it runs to the closing
 * quote (separators and line breaks inside are data, "" stands for one quote) and stays a String.
 * Other fields are typed: empty text and the Env null strings give null, a column whose type (see
 * setColTypes) is the String type stays text, anything else goes through Variant.parse and, if
 * that leaves a String, the Env date-time, date and time formats.
 */
public class LineImporter implements ILineInput {
	private static final byte STRING_TYPE = Variant.getObjectType("");

	private final Reader reader;
	private final String separator;
	private final boolean quote;
	private final char[] buf = new char[8192];
	private int bufPos;
	private int bufLen;
	private byte[] colTypes;
	private SimpleDateFormat[] colFormats;
	private final SimpleDateFormat[] envFormats;

	public LineImporter(InputStream is, String charset, byte[] separator, String opt) throws IOException {
		if (charset == null) charset = Env.getDefaultCharsetName();
		this.reader = new InputStreamReader(is, charset);
		this.separator = new String(separator, charset);
		this.quote = opt != null && opt.indexOf('q') >= 0;
		envFormats = new SimpleDateFormat[] { new SimpleDateFormat(Env.getDateTimeFormat()),
				new SimpleDateFormat(Env.getDateFormat()), new SimpleDateFormat(Env.getTimeFormat()) };
		for (SimpleDateFormat f : envFormats) {
			f.setLenient(false);
		}
	}

	/** Column types set by setColTypes, or null. */
	public byte[] getColTypes() throws IOException {
		return colTypes;
	}

	/**
	 * Sets the value types of the columns (Variant.getObjectType codes) and, optionally, a date
	 * pattern per column (null entries for none).
	 */
	public void setColTypes(byte[] types, String[] fmts) throws IOException {
		colTypes = types;
		colFormats = null;
		if (fmts != null) {
			colFormats = new SimpleDateFormat[fmts.length];
			for (int i = 0; i < fmts.length; i++) {
				if (fmts[i] != null) colFormats[i] = new SimpleDateFormat(fmts[i]);
			}
		}
	}

	public Object[] readLine() throws IOException {
		ArrayList<Object> vals = new ArrayList<Object>();
		return parseLine(vals) ? vals.toArray() : null;
	}

	public boolean skipLine() throws IOException {
		return parseLine(null);
	}

	public void close() throws IOException {
		reader.close();
	}

	// Reads one line into vals (values are not converted when vals is null). False at the end.
	private boolean parseLine(ArrayList<Object> vals) throws IOException {
		int c = next();
		if (c < 0) return false;
		StringBuilder sb = new StringBuilder();
		int sepLen = separator.length();
		boolean quoted = false;
		int rawStart = 0; // text before this index came from quotes and holds no separator
		while (c >= 0 && c != '\n' && c != '\r') {
			if (quote && c == '"' && sb.length() == 0 && !quoted) {
				quoted = true;
				while ((c = next()) >= 0) {
					if (c == '"') {
						if (peek() != '"') break;
						next();
					}
					sb.append((char) c);
				}
				rawStart = sb.length();
			} else {
				sb.append((char) c);
				int end = sb.length() - sepLen;
				if (sepLen > 0 && end >= rawStart && sb.indexOf(separator, end) == end) {
					sb.setLength(end);
					if (vals != null) vals.add(toValue(sb.toString(), quoted, vals.size()));
					sb.setLength(0);
					quoted = false;
					rawStart = 0;
				}
			}
			c = next();
		}
		if (c == '\r' && peek() == '\n') next();
		if (vals != null) vals.add(toValue(sb.toString(), quoted, vals.size()));
		return true;
	}

	private Object toValue(String text, boolean quoted, int col) {
		if (quoted) return text;
		if (text.length() == 0 || Env.isNullString(text)) return null;
		if (colTypes != null && col < colTypes.length && colTypes[col] == STRING_TYPE) return text;
		if (colFormats != null && col < colFormats.length && colFormats[col] != null) {
			java.util.Date d = parseDate(colFormats[col], text);
			if (d != null) return new java.sql.Timestamp(d.getTime());
		}
		Object v = Variant.parse(text);
		if (v instanceof String && Character.isDigit(text.charAt(0))) {
			java.util.Date d = parseDate(envFormats[0], text);
			if (d != null) return new java.sql.Timestamp(d.getTime());
			d = parseDate(envFormats[1], text);
			if (d != null) return new java.sql.Date(d.getTime());
			d = parseDate(envFormats[2], text);
			if (d != null) return new java.sql.Time(d.getTime());
		}
		return v;
	}

	private static java.util.Date parseDate(SimpleDateFormat f, String text) {
		ParsePosition pp = new ParsePosition(0);
		java.util.Date d = f.parse(text, pp);
		return pp.getIndex() == text.length() ? d : null;
	}

	private int next() throws IOException {
		if (bufPos >= bufLen && !fill()) return -1;
		return buf[bufPos++];
	}

	private int peek() throws IOException {
		if (bufPos >= bufLen && !fill()) return -1;
		return buf[bufPos];
	}

	private boolean fill() throws IOException {
		bufLen = reader.read(buf, 0, buf.length);
		bufPos = 0;
		return bufLen > 0;
	}
}
