package com.renrorex.datamine.table.blockfile.blockfileLI;

import com.quatafen.dw.BufferReader;
import com.quatafen.dw.BufferWriter;
import com.renrorex.datamine.table.blockfile.BlockLinkBase;

import java.io.IOException;
import java.util.Arrays;

/**
 * A chain of blocks holding a byte stream: the data fills the blocks in chain order, and new data
 * goes after the end of the data. It also counts the values the stream holds.
 */
public class BlockLinkLI extends BlockLinkBase {
	protected BlockManagerLI manager;
	protected int[] blocks = new int[4];
	protected int blockCount = 0;
	protected long dataLen = 0;
	protected int valueCount = 0;

	public BlockLinkLI(BlockManagerLI manager) {
		this.manager = manager;
	}

	public Object getManager() {
		return manager;
	}

	/**
	 * Number of new blocks needed to store bytes more bytes after the free space left in the
	 * chain's last block.
	 */
	public synchronized int prevBlockCount(int bytes) {
		int blockSize = manager.getBlockSize();
		long free = (long) blockCount * blockSize - dataLen;
		if (bytes <= free) {
			return 0;
		}
		return (int) ((bytes - free + blockSize - 1) / blockSize);
	}

	public synchronized void addBlock(BlockIndexLI[] indexes) {
		if (blockCount + indexes.length > blocks.length) {
			blocks = Arrays.copyOf(blocks, Math.max(blocks.length * 2, blockCount + indexes.length));
		}
		for (BlockIndexLI index : indexes) {
			blocks[blockCount++] = index.getBlock();
		}
	}

	/**
	 * Writes len bytes from off after the end of the data; the blocks must have been added.
	 */
	public synchronized void saveBufData(byte[] buf, int off, int len) throws IOException {
		int blockSize = manager.getBlockSize();
		while (len > 0) {
			int index = (int) (dataLen / blockSize);
			int pos = (int) (dataLen % blockSize);
			if (index >= blockCount) {
				throw new IOException("BlockLinkLI.saveBufData no block for " + len + " bytes");
			}
			int n = Math.min(len, blockSize - pos);
			manager.getBlockFile().write((long) blocks[index] * blockSize + pos, buf, off, n);
			off += n;
			len -= n;
			dataLen += n;
		}
	}

	public synchronized long getDataLen() {
		return dataLen;
	}

	public synchronized int getValueCount() {
		return valueCount;
	}

	/**
	 * Adds count values whose bytes are all stored.
	 */
	public synchronized void addValueCount(int count) {
		valueCount += count;
	}

	/**
	 * The block numbers of the chain, in order.
	 */
	public synchronized int[] getBlocks() {
		return Arrays.copyOf(blocks, blockCount);
	}

	/**
	 * Empties the chain and returns the blocks it held.
	 */
	protected synchronized int[] clear() {
		int[] old = getBlocks();
		blockCount = 0;
		dataLen = 0;
		valueCount = 0;
		return old;
	}

	public synchronized void write(BufferWriter writer) throws IOException {
		writer.writeInt(valueCount);
		writer.writeInt((int) (dataLen >>> 32));
		writer.writeInt((int) dataLen);
		writer.writeInt(blockCount);
		for (int i = 0; i < blockCount; i++) {
			writer.writeInt(blocks[i]);
		}
	}

	public synchronized void read(BufferReader reader) {
		valueCount = reader.readInt();
		long high = reader.readInt();
		dataLen = (high << 32) | (reader.readInt() & 0xFFFFFFFFL);
		blockCount = reader.readInt();
		blocks = new int[Math.max(blockCount, 4)];
		for (int i = 0; i < blockCount; i++) {
			blocks[i] = reader.readInt();
		}
	}
}
