// Stand-in for the engine's com.quatafen.dm.ObjectReader: only the members this project calls.
package com.quatafen.dm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;

/**
 * Reader of the binary table file written by BFileWriter (the layout is described there).
 */
public class ObjectReader {
	private final BufferedInputStream in;
	private long pos;
	private long recordCount;

	public ObjectReader(InputStream is, int bufSize) {
		in = new BufferedInputStream(is, bufSize);
	}

	/** Reads one byte (0-255), or -1 at the end. */
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) pos++;
		return b;
	}

	/** Number of bytes read so far. */
	public long position() throws IOException {
		return pos;
	}

	/** Returns true when another value follows. */
	public boolean hasNext() throws IOException {
		in.mark(1);
		int b = in.read();
		in.reset();
		return b >= 0;
	}

	public int readInt32() throws IOException {
		return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
	}

	public long readLong64() throws IOException {
		return ((long) readInt32() << 32) | (readInt32() & 0xFFFFFFFFL);
	}

	public String readString() throws IOException {
		int len = readInt32();
		return len < 0 ? null : new String(readBytes(len), StandardCharsets.UTF_8);
	}

	public String[] readStrings() throws IOException {
		String[] strs = new String[readInt32()];
		for (int i = 0; i < strs.length; i++) {
			strs[i] = readString();
		}
		return strs;
	}

	/**
	 * Reads the whole header and returns the field names. A file that is not a TYPE_NORMAL table
	 * file raises an RQException.
	 */
	public String[] readHeader() throws IOException {
		for (byte b : BFileWriter.SIGNATURE) {
			if (read() != b) throw new RQException(EngineMessage.get().getMessage("license.fileFormatError"));
		}
		if (read() != BFileWriter.TYPE_NORMAL) {
			throw new RQException(EngineMessage.get().getMessage("license.fileFormatError"));
		}
		readInt32(); // version
		recordCount = readLong64();
		return readStrings();
	}

	/** The record count in the header read by readHeader. */
	public long getRecordCount() {
		return recordCount;
	}

	public Object readObject() throws IOException {
		int type = readByte();
		switch (type) {
		case BFileWriter.T_NULL:
			return null;
		case BFileWriter.T_INT:
			return readInt32();
		case BFileWriter.T_LONG:
			return readLong64();
		case BFileWriter.T_DOUBLE:
			return Double.longBitsToDouble(readLong64());
		case BFileWriter.T_FLOAT:
			return Float.intBitsToFloat(readInt32());
		case BFileWriter.T_STRING:
			return readString();
		case BFileWriter.T_DECIMAL:
			return new BigDecimal(readString());
		case BFileWriter.T_BOOLEAN:
			return readByte() != 0;
		case BFileWriter.T_DATE:
			return new java.util.Date(readLong64());
		case BFileWriter.T_SQLDATE:
			return new java.sql.Date(readLong64());
		case BFileWriter.T_TIME:
			return new java.sql.Time(readLong64());
		case BFileWriter.T_TIMESTAMP:
			java.sql.Timestamp ts = new java.sql.Timestamp(readLong64());
			ts.setNanos(readInt32());
			return ts;
		case BFileWriter.T_BYTES:
			return readBytes(readInt32());
		case BFileWriter.T_SERIAL:
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(readBytes(readInt32())));
			try {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e.getMessage(), e);
			}
		default:
			throw new IOException("Unknown value type " + type + " at byte " + (pos - 1));
		}
	}

	public void close() throws IOException {
		in.close();
	}

	private int readByte() throws IOException {
		int b = read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private byte[] readBytes(int len) throws IOException {
		byte[] buf = new byte[len];
		int n = 0;
		while (n < len) {
			int r = in.read(buf, n, len - n);
			if (r < 0) throw new EOFException();
			n += r;
		}
		pos += len;
		return buf;
	}
}
