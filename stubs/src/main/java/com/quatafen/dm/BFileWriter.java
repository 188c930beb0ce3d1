// Stand-in for the engine's com.quatafen.dm.BFileWriter: only the members this project calls.
package com.quatafen.dm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Writer of the binary table file. Layout (big-endian):
 * 'r','q','t','b','x'; type byte (TYPE_NORMAL); int32 version; long64 record count;
 * field names (int32 count, then each as a string); then the records, each as its field values
 * one after the other, every value a type tag byte followed by the value (see writeObject).
 * A string is an int32 byte length (-1 for null) followed by its UTF-8 bytes.
 * ObjectReader reads this layout.
 */
public class BFileWriter {
	public static final int TYPE_NORMAL = 1;
	static final byte[] SIGNATURE = { 'r', 'q', 't', 'b', 'x' };
	static final int VERSION = 1;
	// Offset of the record count: signature, type byte, version.
	private static final int COUNT_POS = 5 + 1 + 4;

	static final int T_NULL = 0;
	static final int T_INT = 1;
	static final int T_LONG = 2;
	static final int T_DOUBLE = 3;
	static final int T_STRING = 4;
	static final int T_DECIMAL = 5;
	static final int T_BOOLEAN = 6;
	static final int T_DATE = 7;
	static final int T_SQLDATE = 8;
	static final int T_TIME = 9;
	static final int T_TIMESTAMP = 10;
	static final int T_BYTES = 11;
	static final int T_FLOAT = 12;
	static final int T_SERIAL = 20;

	private final FileObject file;
	private DataOutputStream out;
	private long count;

	BFileWriter(FileObject file) {
		this.file = file;
	}

	/**
	 * Opens the file for writing records with the given fields. With append, rows go after those of
	 * a non-empty existing file, whose header (and so its fields) is kept.
	 */
	void open(String[] fields, boolean append) throws IOException {
		boolean keep = append && file.file().length() > 0;
		out = new DataOutputStream(file.getBufferedOutputStream(keep));
		if (!keep) {
			out.write(SIGNATURE);
			out.write(TYPE_NORMAL);
			out.writeInt(VERSION);
			out.writeLong(0);
			out.writeInt(fields.length);
			for (String f : fields) {
				writeString(out, f);
			}
		}
	}

	/** Writes the members of seq: the field values of records, or plain values as one field. */
	void write(Sequence seq) throws IOException {
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			for (Object v : values(seq.get(i))) {
				writeObject(out, v);
			}
			count++;
		}
	}

	/** Closes the file and adds the records written to the count in its header. */
	void close() throws IOException {
		out.close();
		RandomAccessFile raf = new RandomAccessFile(file.file(), "rw");
		try {
			raf.seek(COUNT_POS);
			long old = raf.readLong();
			raf.seek(COUNT_POS);
			raf.writeLong(old + count);
		} finally {
			raf.close();
		}
	}

	/** Field names of a Table or record sequence; "_1" for a sequence of plain values. */
	static String[] fieldNames(Sequence seq) {
		DataStruct ds = seq.dataStruct();
		if (ds == null && seq.length() > 0 && seq.get(1) instanceof BaseRecord) {
			ds = ((BaseRecord) seq.get(1)).dataStruct();
		}
		return ds == null ? new String[] { "_1" } : ds.getFieldNames();
	}

	/** Values of one member: the fields of a record, or the member itself. */
	static Object[] values(Object member) {
		if (member instanceof BaseRecord) return ((BaseRecord) member).getFieldValues();
		return new Object[] { member };
	}

	static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
		} else {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
		}
	}

	/** Writes a type tag and the value; other values go through Java serialization. */
	public static void writeObject(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.write(T_NULL);
		} else if (v instanceof Integer) {
			out.write(T_INT);
			out.writeInt((Integer) v);
		} else if (v instanceof Long) {
			out.write(T_LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Double) {
			out.write(T_DOUBLE);
			out.writeDouble((Double) v);
		} else if (v instanceof Float) {
			out.write(T_FLOAT);
			out.writeFloat((Float) v);
		} else if (v instanceof String) {
			out.write(T_STRING);
			writeString(out, (String) v);
		} else if (v instanceof BigDecimal) {
			out.write(T_DECIMAL);
			writeString(out, v.toString());
		} else if (v instanceof Boolean) {
			out.write(T_BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof java.sql.Timestamp) {
			out.write(T_TIMESTAMP);
			out.writeLong(((java.sql.Timestamp) v).getTime());
			out.writeInt(((java.sql.Timestamp) v).getNanos());
		} else if (v instanceof java.util.Date) {
			out.write(v instanceof java.sql.Date ? T_SQLDATE : v instanceof java.sql.Time ? T_TIME : T_DATE);
			out.writeLong(((java.util.Date) v).getTime());
		} else if (v instanceof byte[]) {
			out.write(T_BYTES);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(v);
			oos.close();
			out.write(T_SERIAL);
			out.writeInt(bos.size());
			bos.writeTo(out);
		}
	}
}
