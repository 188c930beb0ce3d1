package com.renrorex.datamine.table.blockfile;

import java.io.IOException;

/**
 * Appends bytes to the block chain of one link.
 */
public interface BlockWriterBase {
	/**
	 * Appends len bytes of data from start.
	 */
	public void addData(byte[] data, int start, int len) throws IOException;

	/**
	 * Writes what is still buffered.
	 */
	public void finish() throws IOException;

	/**
	 * Number of bytes added through this writer.
	 */
	public int getDataLen();
}
