package com.renrorex.datamine.table;

import com.quatafen.common.RQException;
import com.quatafen.dm.ObjectReader;
import com.renrorex.datamine.table.blockfile.BlockFile;
import com.renrorex.datamine.table.blockfile.BlockLink;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockLinkLI;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockManagerLI;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the values of a column in order. The reader takes the column's blocks and value count
 * when it is created, so values written to the column later are not seen and the column may be
 * written meanwhile. The values are the tagged values of the engine's binary files
 * (ObjectReader), as DMDataColWriter writes them.
 */
public class DMDataColReader {
	protected BlockLink column;
	protected BlockFile blockFile;
	protected int blockSize;
	protected int[] blocks;
	protected long dataLen;
	protected int count;
	protected int cur = 0;
	private ObjectReader reader = null;

	public DMDataColReader(BlockLink col) throws Exception {
		column = col;
		BlockLinkLI link = (BlockLinkLI) col.getBlockLink();
		synchronized (link) {
			count = link.getValueCount();
			blocks = link.getBlocks();
			dataLen = link.getDataLen();
		}
		blockFile = ((BlockManagerLI) link.getManager()).getBlockFile();
		blockSize = blockFile.getBlockSize();
	}

	public BlockLink getColumn() {
		return column;
	}

	/**
	 * Number of values the reader can read in all.
	 */
	public int getValueCount() {
		return count;
	}

	public boolean hasNext() {
		return cur < count;
	}

	/**
	 * The next value; null when all are read.
	 */
	public Object next() {
		if (cur >= count) {
			return null;
		}
		try {
			Object o = open().readObject();
			cur++;
			return o;
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Skips n values, at most up to the end.
	 */
	public void skipRecord(int n) {
		for (int i = 0; i < n && cur < count; i++) {
			next();
		}
	}

	/**
	 * Moves to value pos (from 0), so that next returns it.
	 */
	public void gotoRecord(int pos) {
		if (pos < cur) {
			finish();
			cur = 0;
		}
		skipRecord(pos - cur);
	}

	/**
	 * Ends the reading; the reader may be finished more than once.
	 */
	public void finish() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
		cur = count;
	}

	private ObjectReader open() {
		if (reader == null) {
			reader = new ObjectReader(new ChainInputStream(), blockSize);
		}
		return reader;
	}

	/**
	 * The bytes of the column's blocks, up to the data length taken at creation.
	 */
	private class ChainInputStream extends InputStream {
		private long pos = 0;

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : (b[0] & 0xFF);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (pos >= dataLen) {
				return -1;
			}
			int index = (int) (pos / blockSize);
			int inBlock = (int) (pos % blockSize);
			int n = (int) Math.min(Math.min(len, blockSize - inBlock), dataLen - pos);
			blockFile.readFully((long) blocks[index] * blockSize + inBlock, b, off, n);
			pos += n;
			return n;
		}
	}
}
