package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * The framing of the connection to the Python modelling server (written down in the header of
 * python/MainSocketServer.py, which follows the same rules):
 * <ul>
 * <li>int: 4 bytes, big-endian, signed;</li>
 * <li>string: int byte length, then the UTF-8 bytes; null goes as length 0, and a length of 0 or
 * less reads as "";</li>
 * <li>binary: int length, then the bytes; a series of binaries ends with an int 0 (readBinData
 * gives null there);</li>
 * <li>table pack: a binary holding the MessagePack array [[name1, name2, ...]], then binaries
 * each holding a MessagePack array of rows (a row is an array of values in column order), then
 * int 0; the header [] stands for no table;</li>
 * <li>row data: int count, then, if count is above 0, one binary holding the MessagePack array
 * of the values.</li>
 * </ul>
 * Values in MessagePack: nil, booleans, integers, floats, strings, binaries; a date goes as its
 * milliseconds (integer), a BigDecimal or BigInteger as a float (a BigInteger that fits as an
 * integer), a table inside a value as the map {"columns": [...], "data": [[...], ...]}, a record
 * as a map of its fields, another sequence as an array. Read back, arrays become sequences and
 * maps of that table shape become tables.
 */
public class DataType {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Rows per binary of a table pack.
	 */
	private static final int PACK_ROWS = 1000;
	private static final String KEY_COLUMNS = "columns";
	private static final String KEY_DATA = "data";

	private static final ObjectMapper MAPPER = new ObjectMapper(new MessagePackFactory());
	static {
		MAPPER.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
	}

	public static void writeInt(OutputStream out, int n) throws IOException {
		out.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
	}

	public static int readInt(InputStream in) throws IOException {
		byte[] b = new byte[4];
		readFully(in, b);
		return cvtInt(b);
	}

	/**
	 * The int of 4 big-endian bytes.
	 */
	public static int cvtInt(byte[] b) {
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		if (s == null) {
			writeInt(out, 0);
			return;
		}
		writeBinary(out, s.getBytes(UTF8));
	}

	/**
	 * Never null: an empty or null string arrives as "".
	 */
	public static String readString(InputStream in) throws IOException {
		int len = readInt(in);
		if (len <= 0) {
			return "";
		}
		byte[] b = new byte[len];
		readFully(in, b);
		return new String(b, UTF8);
	}

	public static void writeBinary(OutputStream out, byte[] b) throws IOException {
		if (b == null) {
			writeInt(out, 0);
			return;
		}
		writeInt(out, b.length);
		out.write(b);
	}

	/**
	 * One binary; empty when its length is 0.
	 */
	public static byte[] readBinary(InputStream in) throws IOException {
		int len = readInt(in);
		if (len <= 0) {
			return new byte[0];
		}
		byte[] b = new byte[len];
		readFully(in, b);
		return b;
	}

	/**
	 * The next binary of a series, or null at the int 0 that ends it.
	 */
	public static byte[] readBinData(InputStream in) throws IOException {
		int len = readInt(in);
		if (len <= 0) {
			return null;
		}
		byte[] b = new byte[len];
		readFully(in, b);
		return b;
	}

	/**
	 * Writes the table as a table pack; a null table goes as the pack of no table.
	 */
	public static void sendTablePack(OutputStream out, Table table) throws IOException {
		List<Object> header = new ArrayList<Object>(1);
		if (table != null) {
			header.add(fieldNames(table));
		}
		writeBinary(out, MAPPER.writeValueAsBytes(header));
		if (table != null) {
			int len = table.length();
			List<Object> rows = new ArrayList<Object>(Math.min(len, PACK_ROWS));
			for (int r = 1; r <= len; r++) {
				rows.add(rowValues(table.get(r)));
				if (rows.size() >= PACK_ROWS) {
					writeBinary(out, MAPPER.writeValueAsBytes(rows));
					rows.clear();
				}
			}
			if (rows.size() > 0) {
				writeBinary(out, MAPPER.writeValueAsBytes(rows));
			}
		}
		writeInt(out, 0);
		out.flush();
	}

	/**
	 * Reads a table pack: a Table, or null for the pack of no table.
	 */
	public static Object readDataTable(InputStream in) throws IOException {
		List<?> header = MAPPER.readValue(readBinary(in), List.class);
		Table table = null;
		if (header != null && header.size() > 0) {
			List<?> names = (List<?>) header.get(0);
			String[] cols = new String[names.size()];
			for (int i = 0; i < cols.length; i++) {
				Object name = names.get(i);
				cols[i] = name == null ? "_" + (i + 1) : name.toString();
			}
			table = new Table(cols);
		}
		while (true) {
			byte[] b = readBinData(in);
			if (b == null) {
				break;
			}
			List<?> rows = MAPPER.readValue(b, List.class);
			if (table == null) {
				continue;
			}
			int colCount = table.dataStruct().getFieldCount();
			for (Object row : rows) {
				Object[] vals = new Object[colCount];
				if (row instanceof List) {
					List<?> rowList = (List<?>) row;
					for (int i = 0; i < vals.length && i < rowList.size(); i++) {
						vals[i] = fromPackValue(rowList.get(i));
					}
				} else if (colCount > 0) {
					vals[0] = fromPackValue(row);
				}
				table.newLast(vals);
			}
		}
		return table;
	}

	/**
	 * Writes the values as row data; null goes as a count of 0.
	 */
	public static void writeRowData(OutputStream out, Object[] vals) throws IOException {
		int count = vals == null ? 0 : vals.length;
		writeInt(out, count);
		if (count > 0) {
			List<Object> list = new ArrayList<Object>(count);
			for (Object o : vals) {
				list.add(toPackValue(o));
			}
			writeBinary(out, MAPPER.writeValueAsBytes(list));
		}
		out.flush();
	}

	public static Object[] readRowData(InputStream in) throws IOException {
		int count = readInt(in);
		if (count <= 0) {
			return new Object[0];
		}
		List<?> list = MAPPER.readValue(readBinary(in), List.class);
		Object[] vals = new Object[count];
		for (int i = 0; i < count && i < list.size(); i++) {
			vals[i] = fromPackValue(list.get(i));
		}
		return vals;
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}

	private static List<Object> fieldNames(Sequence seq) {
		DataStruct ds = seq instanceof Table ? ((Table) seq).dataStruct() : seq.dataStruct();
		List<Object> names = new ArrayList<Object>();
		if (ds != null) {
			for (String name : ds.getFieldNames()) {
				names.add(name);
			}
		} else {
			names.add("value");
		}
		return names;
	}

	private static List<Object> rowValues(Object row) {
		List<Object> vals = new ArrayList<Object>();
		if (row instanceof BaseRecord) {
			for (Object o : ((BaseRecord) row).getFieldValues()) {
				vals.add(toPackValue(o));
			}
		} else {
			vals.add(toPackValue(row));
		}
		return vals;
	}

	/**
	 * A value in the form MessagePack carries (see the class comment).
	 */
	private static Object toPackValue(Object o) {
		if (o == null || o instanceof String || o instanceof Boolean || o instanceof byte[]
				|| o instanceof Integer || o instanceof Long || o instanceof Double) {
			return o;
		}
		if (o instanceof Short || o instanceof Byte) {
			return ((Number) o).intValue();
		}
		if (o instanceof BigInteger) {
			BigInteger bi = (BigInteger) o;
			return bi.bitLength() < 64 ? (Object) bi.longValue() : (Object) bi.doubleValue();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof Date) {
			return ((Date) o).getTime();
		}
		if (o instanceof Character) {
			return o.toString();
		}
		if (o instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) o;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			String[] names = r.getFieldNames();
			Object[] vals = r.getFieldValues();
			for (int i = 0; i < names.length; i++) {
				map.put(names[i], toPackValue(vals[i]));
			}
			return map;
		}
		if (o instanceof Sequence) {
			Sequence seq = (Sequence) o;
			int len = seq.length();
			if (seq instanceof Table || (len > 0 && seq.get(1) instanceof BaseRecord)) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				map.put(KEY_COLUMNS, fieldNames(seq));
				List<Object> rows = new ArrayList<Object>(len);
				for (int r = 1; r <= len; r++) {
					rows.add(rowValues(seq.get(r)));
				}
				map.put(KEY_DATA, rows);
				return map;
			}
			List<Object> list = new ArrayList<Object>(len);
			for (int i = 1; i <= len; i++) {
				list.add(toPackValue(seq.get(i)));
			}
			return list;
		}
		if (o instanceof Object[]) {
			List<Object> list = new ArrayList<Object>();
			for (Object e : (Object[]) o) {
				list.add(toPackValue(e));
			}
			return list;
		}
		if (o instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object e : (List<?>) o) {
				list.add(toPackValue(e));
			}
			return list;
		}
		if (o instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				map.put(String.valueOf(e.getKey()), toPackValue(e.getValue()));
			}
			return map;
		}
		return o.toString();
	}

	/**
	 * A value read from MessagePack: arrays become sequences, table maps become tables.
	 */
	private static Object fromPackValue(Object o) {
		if (o instanceof List) {
			List<?> list = (List<?>) o;
			Sequence seq = new Sequence(list.size());
			for (Object e : list) {
				seq.add(fromPackValue(e));
			}
			return seq;
		}
		if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			Object cols = map.get(KEY_COLUMNS);
			Object data = map.get(KEY_DATA);
			if (map.size() == 2 && cols instanceof List && data instanceof List) {
				List<?> names = (List<?>) cols;
				String[] colNames = new String[names.size()];
				for (int i = 0; i < colNames.length; i++) {
					colNames[i] = String.valueOf(names.get(i));
				}
				Table t = new Table(colNames);
				for (Object row : (List<?>) data) {
					Object[] vals = new Object[colNames.length];
					if (row instanceof List) {
						List<?> rowList = (List<?>) row;
						for (int i = 0; i < vals.length && i < rowList.size(); i++) {
							vals[i] = fromPackValue(rowList.get(i));
						}
					}
					t.newLast(vals);
				}
				return t;
			}
			Map<String, Object> result = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				result.put(String.valueOf(e.getKey()), fromPackValue(e.getValue()));
			}
			return result;
		}
		return o;
	}
}
