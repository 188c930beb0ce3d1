package com.renrorex.datamine.table;

import com.quatafen.dw.BufferReader;
import com.quatafen.dw.BufferWriter;
import com.renrorex.datamine.table.blockfile.BlockFile;
import com.renrorex.datamine.table.blockfile.BlockLink;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockLinkLI;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockManagerLI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A table stored in a block file, one block chain per column. The file info holds this class's
 * part (the record count and the block chain of each column, in column order), followed by the
 * part of the subclass (createExFileInfo, loadExFileInfo).
 */
public abstract class DMStaTable {
	protected Lock lock = new ReentrantLock();
	protected ArrayList<BlockLink> linkList = new ArrayList<BlockLink>();
	protected int recordCount = 0;
	protected BlockManagerLI manager = null;
	protected DMDataIndexFactory seqIndexFactory = new DMDataIndexFactory();
	/**
	 * Share of the table written to its file: 0 for a new file, 1 once its file info is saved.
	 */
	public double writeProgress = 0;

	public DMStaTable() {
	}

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	public int getLinkCount() {
		return linkList.size();
	}

	/**
	 * The column at index i (from 0).
	 */
	public BlockLink getLink(int i) {
		return linkList.get(i);
	}

	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * The file of the table; still available after close, for its path.
	 */
	public BlockFile getBlockFile() {
		return manager.getBlockFile();
	}

	protected int getBlockSize() {
		return manager.getBlockSize();
	}

	/**
	 * The column at index i (from 1).
	 */
	public DMStaColumn getColumn(int i) {
		return (DMStaColumn) linkList.get(i - 1);
	}

	/**
	 * A column of this table: with ifNew it gets a new, empty block chain, otherwise the chain is
	 * set by the caller.
	 */
	protected abstract DMStaColumn createColumn(boolean ifNew);

	/**
	 * Appends a column.
	 */
	protected void addBlockLink(BlockLink link) {
		lock.lock();
		try {
			linkList.add(link);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the column at index i (from 0) and frees its blocks.
	 */
	protected void deleteLink(int i) {
		lock.lock();
		try {
			freeLink(linkList.remove(i));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Frees the blocks of a column that is no longer in the table.
	 */
	protected void deleteLink(BlockLink link) {
		lock.lock();
		try {
			freeLink(link);
		} finally {
			lock.unlock();
		}
	}

	private void freeLink(BlockLink link) {
		if (link.getBlockLink() != null) {
			manager.freeLink((BlockLinkLI) link.getBlockLink());
		}
	}

	/**
	 * Deletes the column at index i (from 1), unless it is being read.
	 */
	public void deleteCol(int i) throws Exception {
		lock.lock();
		try {
			if (i < 1 || i > linkList.size()) {
				throw new Exception("DMStaTable.deleteCol function.invalidParam");
			}
			DMStaColumn col = getColumn(i);
			if (col.ifLock()) {
				throw new Exception("DMStaTable.deleteCol colName:" + col.colName + " is locked");
			}
			deleteLink(i - 1);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Opens the table's file: with ifCreate a new, empty table (an existing file is made empty),
	 * otherwise an existing file with its columns.
	 */
	public void initByFile(String file, boolean ifCreate) throws IOException, Exception {
		initByFile(file, ifCreate, 0);
		if (!ifCreate) {
			lock();
			try {
				loadExFileInfo(loadExFileInfo());
			} finally {
				unlock();
			}
		}
	}

	/**
	 * Opens the table's file. A new file gets blocks of blockSize bytes (0 for the default size)
	 * and its file info at once; an existing file keeps its block size and its file info is read
	 * (loadExFileInfo()) but not applied. The file the table had open before is closed.
	 */
	public void initByFile(String file, boolean ifCreate, int blockSize) throws IOException {
		lock.lock();
		try {
			if (manager != null && !manager.getBlockFile().isClosed()) {
				manager.getBlockFile().close();
			}
			linkList.clear();
			recordCount = 0;
			seqIndexFactory = new DMDataIndexFactory();
			if (ifCreate) {
				manager = BlockManagerLI.create(file, blockSize);
				writeProgress = 0;
				saveFileInfo();
			} else {
				manager = BlockManagerLI.open(file);
				writeProgress = 1.0;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the file info (createExFileInfo) and the allocation state of the file.
	 */
	public void saveFileInfo() throws IOException {
		lock.lock();
		try {
			// createExFileInfo may set the file version, which the header written after it holds
			byte[] info = createExFileInfo();
			manager.saveInfo(info);
			writeProgress = 1.0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This class's part of the file info: the record count, the column count and the block chain
	 * of each column.
	 */
	protected byte[] createExFileInfo() {
		BufferWriter writer = new BufferWriter(null, new byte[64]);
		try {
			writer.writeInt(recordCount);
			writer.writeInt(linkList.size());
			for (BlockLink link : linkList) {
				((BlockLinkLI) link.getBlockLink()).write(writer);
			}
			return writer.finish();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The file info read when the file was opened, or last saved.
	 */
	public byte[] loadExFileInfo() {
		return manager.getInfo();
	}

	/**
	 * Restores the record count and the columns (createColumn) from this class's part of buf;
	 * returns the length of that part.
	 */
	public int loadExFileInfo(byte[] buf) throws Exception {
		BufferReader reader = new BufferReader(null, buf);
		linkList.clear();
		recordCount = reader.readInt();
		int count = reader.readInt();
		ArrayList<BlockLinkLI> links = new ArrayList<BlockLinkLI>(count);
		for (int i = 0; i < count; i++) {
			DMStaColumn col = createColumn(false);
			BlockLinkLI link = manager.addLink();
			link.read(reader);
			col.setBlockLink(link);
			linkList.add(col);
			links.add(link);
		}
		manager.initFreeBlocks(links);
		return reader.getCurPos();
	}
}
