// Stand-in for the engine's com.quatafen.dw.BufferWriter: only the members this project calls.
package com.quatafen.dw;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Encodes values into a growing byte array (big-endian): int as 4 bytes, char as 2 bytes, boolean
 * as 1 byte, String as an int byte length (-1 for null) followed by its UTF-8 bytes.
 * BufferReader decodes them.
 */
public class BufferWriter {
	private byte[] buf;
	private int count;

	/** owner is accepted for the engine's signature and not used; buf is the initial buffer. */
	public BufferWriter(Object owner, byte[] buf) {
		this.buf = buf != null && buf.length > 0 ? buf : new byte[64];
	}

	public void writeInt(int v) throws IOException {
		ensure(4);
		buf[count++] = (byte) (v >>> 24);
		buf[count++] = (byte) (v >>> 16);
		buf[count++] = (byte) (v >>> 8);
		buf[count++] = (byte) v;
	}

	public void writeChar(int c) throws IOException {
		ensure(2);
		buf[count++] = (byte) (c >>> 8);
		buf[count++] = (byte) c;
	}

	public void writeBoolean(boolean b) throws IOException {
		ensure(1);
		buf[count++] = (byte) (b ? 1 : 0);
	}

	public void writeString(String s) throws IOException {
		if (s == null) {
			writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeInt(b.length);
		ensure(b.length);
		System.arraycopy(b, 0, buf, count, b.length);
		count += b.length;
	}

	/** Returns the bytes written. */
	public byte[] finish() throws IOException {
		return Arrays.copyOf(buf, count);
	}

	private void ensure(int n) {
		if (count + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, count + n));
	}
}
