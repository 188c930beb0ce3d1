/*
 * Buffers bytes passed to addData in one array of block-sized capacity. Whenever the array fills,
 * and once more in finish, it asks the link to grow by the blocks it needs and writes the buffer
 * under the block file's lock. The writer is bound to a single BlockLinkLI, whose manager supplies
 * both the block size and the file. Callers may add data in any number of calls, but must call
 * finish to flush the tail.
 */
package com.renrorex.datamine.table.blockfile.blockfileLI;

import com.renrorex.datamine.table.blockfile.BlockFile;
import com.renrorex.datamine.table.blockfile.BlockLinkBase;
import com.renrorex.datamine.table.blockfile.BlockWriterBase;

import java.io.IOException;

/**
 * 块文件writer
 * 
 */
public class BlockWriterLI implements BlockWriterBase {
	public static int BUFFER_COUNT = 1;

	protected byte[] blockBuffer = null;
	protected BlockLinkLI link = null;
	protected BlockManagerLI manager = null;
	protected BlockFile blockFile;
	protected int writePos = 0;
	protected int dataLen = 0;
	protected int curBlock = 0;

	public BlockWriterLI(BlockLinkBase link) {
		this.link = (BlockLinkLI) link;
		manager = (BlockManagerLI) link.getManager();
		blockFile = manager.getBlockFile();
		// Capacity is block size times BUFFER_COUNT, so with BUFFER_COUNT 1 the buffer holds
		// exactly one block.
		blockBuffer = new byte[manager.getBlockSize() * BUFFER_COUNT];
	}

	protected void saveData() throws IOException {
		// 计算需要几个块
		int blockCount = link.prevBlockCount(writePos);
		// Blocks are attached to the link before saveBufData writes writePos bytes; a null result
		// from the manager attaches nothing.
		BlockIndexLI[] blocks = manager.getBlock(blockCount);
		if (null != blocks) {
			link.addBlock(blocks);
		}

		blockFile.fileLock.lock();
		try {
			// 写入文件
			link.saveBufData(blockBuffer, 0, writePos);
			writePos = 0;// 重新定位写入位置
		} finally {
			blockFile.fileLock.unlock();
		}
	}

	public void addData(byte[] data, int start, int len) throws IOException {
		int remainLen = len;
		int addLen = 0;
		while (remainLen > 0) {
			// With block size 4096, writePos 4000 and len 200, the first pass copies 96 bytes and
			// flushes, and the second copies 104 bytes at 0. An exact fit takes the else branch
			// and stays buffered until the next call or finish.
			if (writePos + remainLen > manager.getBlockSize() * BUFFER_COUNT) {
				int saveLen = manager.getBlockSize() * BUFFER_COUNT - writePos;
				System.arraycopy(data, start + addLen, blockBuffer, writePos, saveLen);
				remainLen -= saveLen;
				dataLen += saveLen;
				writePos += saveLen;
				addLen += saveLen;

				// 缓冲区已满，先存盘
				saveData();

				writePos = 0;
			} else {
				System.arraycopy(data, start + addLen, blockBuffer, writePos, remainLen);
				writePos += remainLen;
				dataLen += remainLen;
				addLen += remainLen;
				remainLen = 0;
			}
		}
	}

	public void finish() throws IOException {
		saveData();
	}

	/**
	 * 返回数据长度字节数
	 * 
	 * @return
	 */
	public int getDataLen() {
		return this.dataLen;
	}
}
