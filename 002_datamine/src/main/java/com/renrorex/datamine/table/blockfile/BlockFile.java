package com.renrorex.datamine.table.blockfile;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A file of fixed-size blocks. Reads and writes at a byte position do not move a shared file
 * pointer, so several readers and writers can use the file at once. seek and read(byte[]) read it
 * block by block from a position of their own.
 */
public class BlockFile {
	public String pathName;
	/**
	 * Held by writers while they store data.
	 */
	public Lock fileLock = new ReentrantLock();

	private RandomAccessFile file;
	private FileChannel channel;
	private int blockSize;
	private long readPos = 0;

	/**
	 * Opens the file for reading and writing. With create, the file is made empty (and created
	 * when missing); otherwise it must exist.
	 */
	public BlockFile(String pathName, boolean create) throws IOException {
		File f = new File(pathName);
		if (!create && !f.isFile()) {
			throw new FileNotFoundException(pathName);
		}
		this.pathName = pathName;
		file = new RandomAccessFile(f, "rw");
		if (create) {
			file.setLength(0);
		}
		channel = file.getChannel();
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Moves the position of read(byte[]) to the start of block n.
	 */
	public synchronized void seek(long n) {
		readPos = n * blockSize;
	}

	/**
	 * Reads from the position set by seek, at most buf.length bytes; -1 at the end of the file.
	 */
	public synchronized int read(byte[] buf) throws IOException {
		int n = read(readPos, buf, 0, buf.length);
		if (n > 0) {
			readPos += n;
		}
		return n;
	}

	/**
	 * Reads up to len bytes at byte position pos; fewer only at the end of the file, where -1 means
	 * nothing was left.
	 */
	public int read(long pos, byte[] buf, int off, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buf, off, len);
		while (bb.hasRemaining()) {
			int n = channel.read(bb, pos + bb.position() - off);
			if (n < 0) {
				break;
			}
		}
		int count = bb.position() - off;
		return count == 0 && len > 0 ? -1 : count;
	}

	/**
	 * Reads exactly len bytes at byte position pos.
	 */
	public void readFully(long pos, byte[] buf, int off, int len) throws IOException {
		if (read(pos, buf, off, len) < len) {
			throw new EOFException(pathName);
		}
	}

	/**
	 * Writes len bytes at byte position pos.
	 */
	public void write(long pos, byte[] buf, int off, int len) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buf, off, len);
		while (bb.hasRemaining()) {
			channel.write(bb, pos + bb.position() - off);
		}
	}

	public boolean isClosed() {
		return !channel.isOpen();
	}

	/**
	 * Releases the file; pathName stays readable.
	 */
	public void close() throws IOException {
		file.close();
	}
}
