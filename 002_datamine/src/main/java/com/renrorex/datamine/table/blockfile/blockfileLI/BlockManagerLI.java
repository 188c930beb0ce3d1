package com.renrorex.datamine.table.blockfile.blockfileLI;

import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.table.blockfile.BlockFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Allocates the blocks of a block file and keeps its header.
 * <p>
 * Block 0 is the header (big-endian ints): the signature "DMTX", the layout version, the block
 * size, the file version (setVersion), the number of blocks in the file, the first block of the
 * file info and the byte length of the file info. The file info is stored in a chain of blocks,
 * each starting with the number of the next one (-1 at the end). All other blocks belong to link
 * chains, whose block lists are part of the file info; a block that no chain holds is free.
 */
public class BlockManagerLI {
	public static final int DEFAULT_BLOCK_SIZE = 4096;
	private static final int MIN_BLOCK_SIZE = 64;
	private static final int SIGNATURE = 0x444D5458; // "DMTX"
	private static final int LAYOUT = 1;
	private static final int HEADER_LEN = 28;

	private BlockFile blockFile;
	private int blockSize;
	private int version = 0;
	private int blockCount = 1;
	private TreeSet<Integer> freeBlocks = new TreeSet<Integer>();
	private ArrayList<Integer> infoBlocks = new ArrayList<Integer>();
	private byte[] info = new byte[0];

	private BlockManagerLI(BlockFile blockFile, int blockSize) {
		this.blockFile = blockFile;
		this.blockSize = blockSize;
		blockFile.setBlockSize(blockSize);
	}

	/**
	 * Creates an empty block file (an existing one is made empty). A blockSize of 0 takes the
	 * default size.
	 */
	public static BlockManagerLI create(String pathName, int blockSize) throws IOException {
		if (blockSize <= 0) {
			blockSize = DEFAULT_BLOCK_SIZE;
		}
		blockSize = Math.max(blockSize, MIN_BLOCK_SIZE);
		BlockManagerLI manager = new BlockManagerLI(new BlockFile(pathName, true), blockSize);
		manager.saveInfo(new byte[0]);
		return manager;
	}

	/**
	 * Opens an existing block file and reads its header and file info.
	 */
	public static BlockManagerLI open(String pathName) throws IOException {
		BlockFile file = new BlockFile(pathName, false);
		try {
			byte[] head = new byte[HEADER_LEN];
			if (file.read(0, head, 0, HEADER_LEN) < HEADER_LEN || getInt(head, 0) != SIGNATURE
					|| getInt(head, 4) != LAYOUT || getInt(head, 8) < MIN_BLOCK_SIZE) {
				throw new RQException(pathName + ": " + EngineMessage.get().getMessage("license.fileFormatError"));
			}
			BlockManagerLI manager = new BlockManagerLI(file, getInt(head, 8));
			manager.version = getInt(head, 12);
			manager.blockCount = getInt(head, 16);
			manager.readInfo(getInt(head, 20), getInt(head, 24));
			return manager;
		} catch (IOException e) {
			file.close();
			throw e;
		} catch (RuntimeException e) {
			file.close();
			throw e;
		}
	}

	private void readInfo(int first, int len) throws IOException {
		info = new byte[len];
		int pos = 0;
		int block = first;
		byte[] next = new byte[4];
		while (pos < len) {
			if (block <= 0 || block >= blockCount || infoBlocks.contains(block)) {
				throw new RQException(blockFile.pathName + ": " + EngineMessage.get().getMessage("license.fileFormatError"));
			}
			infoBlocks.add(block);
			long start = (long) block * blockSize;
			blockFile.readFully(start, next, 0, 4);
			int n = Math.min(len - pos, blockSize - 4);
			blockFile.readFully(start + 4, info, pos, n);
			pos += n;
			block = getInt(next, 0);
		}
	}

	public BlockFile getBlockFile() {
		return blockFile;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Sets the file version; it is stored by the next saveInfo.
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * A new, empty chain.
	 */
	public BlockLinkLI addLink() {
		return new BlockLinkLI(this);
	}

	/**
	 * n blocks for a chain, free blocks first; null when n is 0.
	 */
	public synchronized BlockIndexLI[] getBlock(int n) {
		if (n <= 0) {
			return null;
		}
		BlockIndexLI[] blocks = new BlockIndexLI[n];
		for (int i = 0; i < n; i++) {
			blocks[i] = new BlockIndexLI(nextBlock());
		}
		return blocks;
	}

	private int nextBlock() {
		Integer free = freeBlocks.pollFirst();
		return free != null ? free.intValue() : blockCount++;
	}

	/**
	 * Frees the blocks of link and leaves it empty.
	 */
	public synchronized void freeLink(BlockLinkLI link) {
		for (int block : link.clear()) {
			freeBlocks.add(block);
		}
	}

	/**
	 * After a file is opened: every block that neither a chain of links nor the file info holds
	 * becomes free.
	 */
	public synchronized void initFreeBlocks(List<BlockLinkLI> links) {
		boolean[] used = new boolean[blockCount];
		used[0] = true;
		for (int block : infoBlocks) {
			used[block] = true;
		}
		for (BlockLinkLI link : links) {
			for (int block : link.getBlocks()) {
				if (block > 0 && block < blockCount) {
					used[block] = true;
				}
			}
		}
		freeBlocks.clear();
		for (int i = 1; i < blockCount; i++) {
			if (!used[i]) {
				freeBlocks.add(i);
			}
		}
	}

	/**
	 * The file info last saved or read.
	 */
	public byte[] getInfo() {
		return info;
	}

	/**
	 * Stores the file info and then the header, with the version and block count of now.
	 */
	public synchronized void saveInfo(byte[] data) throws IOException {
		int need = (data.length + blockSize - 5) / (blockSize - 4);
		while (infoBlocks.size() < need) {
			infoBlocks.add(nextBlock());
		}
		while (infoBlocks.size() > need) {
			freeBlocks.add(infoBlocks.remove(infoBlocks.size() - 1));
		}
		blockFile.fileLock.lock();
		try {
			byte[] buf = new byte[blockSize];
			int pos = 0;
			for (int i = 0; i < need; i++) {
				putInt(buf, 0, i + 1 < need ? infoBlocks.get(i + 1) : -1);
				int n = Math.min(data.length - pos, blockSize - 4);
				System.arraycopy(data, pos, buf, 4, n);
				blockFile.write((long) infoBlocks.get(i) * blockSize, buf, 0, n + 4);
				pos += n;
			}
			byte[] head = new byte[blockSize];
			putInt(head, 0, SIGNATURE);
			putInt(head, 4, LAYOUT);
			putInt(head, 8, blockSize);
			putInt(head, 12, version);
			putInt(head, 16, blockCount);
			putInt(head, 20, need > 0 ? infoBlocks.get(0) : -1);
			putInt(head, 24, data.length);
			blockFile.write(0, head, 0, blockSize);
			info = data;
		} finally {
			blockFile.fileLock.unlock();
		}
	}

	private static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
