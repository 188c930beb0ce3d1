package com.renrorex.datamine.table;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Appends rows to a table, after the rows it holds, through one column writer per column. Each
 * row adds one to the table's record count; the caller saves the file info after finish.
 */
public class DMDataTableWriter {
	protected DMStaTable table;
	protected ArrayList<DMDataColWriter> writers = new ArrayList<DMDataColWriter>();

	public DMDataTableWriter(DMStaTable t) throws Exception {
		table = t;
		t.lock();
		try {
			for (int i = 0; i < t.getLinkCount(); i++) {
				writers.add(new DMDataColWriter(t.getLink(i)));
			}
		} finally {
			t.unlock();
		}
	}

	/**
	 * Adds a row: one value per column, in table order; missing values are null.
	 */
	public void add(Object[] row) throws IOException {
		int size = writers.size();
		for (int i = 0; i < size; i++) {
			writers.get(i).addObject(row != null && i < row.length ? row[i] : null);
		}
		table.lock();
		try {
			table.recordCount++;
		} finally {
			table.unlock();
		}
	}

	public void finish() throws IOException {
		for (DMDataColWriter writer : writers) {
			writer.finish();
		}
	}
}
