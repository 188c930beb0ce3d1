// Stand-in for the engine's com.quatafen.dw.BufferReader: only the members this project calls.
package com.quatafen.dw;

import java.nio.charset.StandardCharsets;

/**
 * Decodes values written by BufferWriter from a byte array.
 */
public class BufferReader {
	private final byte[] buf;
	private int pos;

	/** owner is accepted for the engine's signature and not used. */
	public BufferReader(Object owner, byte[] buf) {
		this.buf = buf;
	}

	/** Number of bytes read so far. */
	public int getCurPos() {
		return pos;
	}

	public int readInt() {
		int v = ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16) | ((buf[pos + 2] & 0xFF) << 8)
				| (buf[pos + 3] & 0xFF);
		pos += 4;
		return v;
	}

	/**
	 * Reads a char written by BufferWriter.writeChar. It is returned as a byte because the caller
	 * stores a column type code (a byte) with it.
	 */
	public byte readChar() {
		byte c = (byte) (((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF));
		pos += 2;
		return c;
	}

	public boolean readBoolean() {
		return buf[pos++] != 0;
	}

	public String readString() {
		int len = readInt();
		if (len < 0) return null;
		String s = new String(buf, pos, len, StandardCharsets.UTF_8);
		pos += len;
		return s;
	}
}
