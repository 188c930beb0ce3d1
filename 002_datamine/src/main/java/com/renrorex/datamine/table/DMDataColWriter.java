package com.renrorex.datamine.table;

import com.quatafen.dm.BFileWriter;
import com.renrorex.datamine.table.blockfile.BlockLink;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockLinkLI;
import com.renrorex.datamine.table.blockfile.blockfileLI.BlockWriterLI;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Appends values to a column, after the values it already holds. Each value is stored as a
 * tagged value of the engine's binary files (BFileWriter.writeObject). The values become visible
 * to new readers when the writer is finished. The table's record count is left to the caller.
 */
public class DMDataColWriter {
	protected BlockLink column;
	protected BlockLinkLI link;
	protected BlockWriterLI writer;
	private Bytes bytes = new Bytes();
	private DataOutputStream out = new DataOutputStream(bytes);
	private int count = 0;
	private boolean finished = false;

	public DMDataColWriter(BlockLink col) throws Exception {
		column = col;
		link = (BlockLinkLI) col.getBlockLink();
		writer = new BlockWriterLI(link);
	}

	public BlockLink getColumn() {
		return column;
	}

	public void addObject(Object obj) throws IOException {
		bytes.reset();
		BFileWriter.writeObject(out, obj);
		out.flush();
		writer.addData(bytes.buffer(), 0, bytes.size());
		count++;
	}

	/**
	 * Stores what is buffered; the writer may be finished more than once.
	 */
	public void finish() throws IOException {
		if (finished) {
			return;
		}
		finished = true;
		writer.finish();
		link.addValueCount(count);
	}

	/**
	 * A byte stream whose buffer is read without a copy.
	 */
	private static class Bytes extends ByteArrayOutputStream {
		byte[] buffer() {
			return buf;
		}
	}
}
