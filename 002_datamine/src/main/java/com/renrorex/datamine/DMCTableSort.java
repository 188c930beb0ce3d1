/*
 * Sorts a DMCTable by expressions with an external merge sort and writes the sorted rows either to
 * a new table file or back over the source file. The constructor checks the options and opens a
 * cursor over the whole source. run calls createSortCursor, which sorts chunks in memory, spills
 * each chunk to a temporary binary file and merges them. run then writes the table from that
 * cursor. getProcess can be polled meanwhile: the chunk phase fills 0 to 0.6 and the write phase
 * 0.6 to 1.
 */
package com.renrorex.datamine;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.BFileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MergesCursor;
import com.quatafen.expression.Expression;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.CursorUtil;
import com.quatafen.util.EnvUtil;
import com.renrorex.datamine.table.blockfile.BlockLink;

import java.io.File;
import java.util.ArrayList;

public class DMCTableSort {
	protected DMCTable table = null;
	protected ICursor cursor = null;

	protected Expression[] exps = null;
	protected String opt = null;
	protected String tempFile = null;

	protected boolean ifNew = true;
	protected boolean ifAsc = true;

	protected int totalRecord = 0;
	/**
	 * volatile so the values written by createSortCursor are visible to another thread that polls
	 * getProcess.
	 */
	protected volatile double process = 0;
	protected DMCTable resTable = null;
	protected boolean ifEnd = true;

	public DMCTableSort(DMCTable table, Expression[] exps, String opt,
			String tempFile) {
		if (null == exps) {
			throw new RuntimeException(
					"DMCTableSort.DMCTableSort  exps is null.");
		}

		// Options: 'z' sorts descending and 'o' overwrites the source file; without 'o', a target
		// path is required whose directory already exists.
		if (opt != null && opt.indexOf("o") == -1) {
			if (null == tempFile) {
				throw new RuntimeException(
						"DMCTableSort.DMCTableSort tempFile: " + tempFile
								+ " is null.");
			}
			int slashIndex = tempFile.lastIndexOf("/");
			int backslashIndex = tempFile.lastIndexOf("\\");
			if (slashIndex < backslashIndex)
				slashIndex = backslashIndex;
			// The directory is cut at the later of the last slash or backslash; a bare file name
			// is checked against the current directory.
			String path = slashIndex < 0 ? "." : tempFile.substring(0, slashIndex);

			File file = new File(path);
			if (!file.exists()) {
				throw new RuntimeException(
						"DMCTableSort.DMCTableSort path " + path
								+ " not existed.");
			}
		}

		if (null == table) {
			throw new RuntimeException(
					"DMCTableSort.DMCTableSort  table is null.");
		}
		if (null != opt) {
			if (opt.indexOf('z') != -1) {
				ifAsc = false;
			}
			if (opt.indexOf('o') != -1) {
				ifNew = false;
			}
		}

		// This covers a null opt, which skips the path check above but still means writing a new
		// file.
		if (ifNew && tempFile == null) {
			throw new RuntimeException(
					"DMCTableSort.DMCTableSort ifNew=true and tempFile is null");
		}
		this.table = table;
		this.exps = exps;
		this.opt = opt;
		this.tempFile = tempFile;
		// A null column list reads every column; totalRecord is the denominator for sort-phase
		// progress.
		cursor = new DMCTableCursor(table, null);
		totalRecord = table.getRecordCount();
	}

	public void run() {
		ifEnd = false;
		ICursor cur = createSortCursor();
		// null means the source gave no rows, so nothing is written.
		if (null == cur) {
			return;
		}

		try {
			int count = table.getLinkCount();
			// Columns are captured first so the rewritten columns get the same data types and choose flags.
			ArrayList<BlockLink> linkList = new ArrayList<BlockLink>();
			for (int i = 0; i < count; i++) {
				linkList.add(table.getLink(i));
			}
			// The new table is built from the merge cursor. Each column then gets back the source
			// column's data type and choose flag before the file info is saved.
			if (ifNew) {
				resTable = new DMCTable(tempFile, cur);

				for (int i = 0; i < count; i++) {
					((DMCColumn) resTable.getLink(i)).setDataType(((DMCColumn) linkList
							.get(i)).getType());
					((DMCColumn) resTable.getLink(i)).setChoose(((DMCColumn) linkList.get(i)).isChoose());
				}
				resTable.saveFileInfo();
				table = null;
			} else {
				// The source is closed before its path is rewritten, since the rows now come from
				// the temporary chunk files. The table is then reloaded from the rewritten file so
				// it can take the captured column settings.
				table.close();
				resTable = new DMCTable(table.getBlockFile().pathName, cur);
				resTable.close();
				table.load(table.getBlockFile().pathName);
				for (int i = 0; i < count; i++) {
					((DMCColumn) table.getLink(i)).setDataType(((DMCColumn) linkList
							.get(i)).getType());
					((DMCColumn) table.getLink(i)).setChoose(((DMCColumn) linkList.get(i)).isChoose());
				}
				table.saveFileInfo();
				resTable = table;
			}
		} catch (Exception e) {
			ifEnd = true;
			throw new RuntimeException(e.getMessage(), e);
		}
		ifEnd = true;
	}

	public double getProcess() {
		// While running, the value is capped at 0.99, so 1.0 is reported only after run has
		// finished.
		if (!ifEnd && computeProgress() > 0.99) {
			return 0.99;
		}
		if (ifEnd) {
			return 1.0;
		} else {
			return computeProgress();
		}
	}

	public DMCTable getResult() {
		return resTable;
	}

	private double computeProgress() {
		if (null == resTable) {
			return process;
		} else {
			// Example: a writeProgress of 0.5 gives 0.6 + 0.5 * 0.4 = 0.8.
			return 0.6 + resTable.writeProgress * 0.4;
		}
	}

	protected ICursor createSortCursor() {
		int fcount = exps.length;
		Runtime rt = Runtime.getRuntime();

		// 取数进行分段内存排序，再生成归并游标
		ArrayList<ICursor> cursorList = new ArrayList<ICursor>();
		Sequence table;
		int recordCount = 0;

		// 按字段数算出每次取多少行
		int capacity = 10000000 / cursor.getDataStruct().getFieldCount();

		// Capacity is 10,000,000 divided by the field count, so 4 fields give 2,500,000 rows per
		// chunk. It drops below 1 only beyond 10,000,000 fields, and then the rows returned by
		// tryFetch set the chunk size.
		if (capacity < 1) {
			// 字段个数太多时用tryFetch取数
			table = CursorUtil.tryFetch(cursor);
			if (table != null) {
				capacity = table.length();
				recordCount = capacity;
			}
		} else {
			table = cursor.fetch(capacity);
		}

		Context ctx = new Context();

		MessageManager mm = EngineMessage.get();
		while (table != null && table.length() > 0) {
			Sequence sequence;
			if (fcount == 1) {
				sequence = table.sort(exps[0], null, opt, ctx);
			} else {
				sequence = table.sort(exps, null, opt, ctx);
			}

			// 序列导出到临时b文件
			FileObject fo = FileObject.createTempFileObject();
			Logger.info(mm.getMessage("engine.createTmpFile")
					+ fo.getFileName());
			fo.exportSeries(sequence, "b", null);

			BFileCursor bfc = new BFileCursor(fo, null, "x", ctx);
			cursorList.add(bfc);
			recordCount += table.length();
			// Example: after 2,500,000 of 10,000,000 records, progress is 2,500,000 / 10,000,000 *
			// 0.6 = 0.15.
			process = (double) recordCount / totalRecord * 0.6;
			// References are dropped and GC is run before the next fetch, so only one chunk is
			// held in memory at a time.
			sequence = null;
			table = null;

			EnvUtil.runGC(rt);
			table = cursor.fetch(capacity);
		}

		process = 0.6;
		int size = cursorList.size();
		// No chunk yields null; a single chunk file is already sorted and is returned without
		// merging.
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return cursorList.get(0);
		} else {
			// Before merging, each chunk cursor's file buffer is reset to a size derived from the
			// number of chunks.
			int bufSize = Env.getMergeFileBufSize(size);
			// 调小合并的每个游标的缓冲
			for (int i = 0; i < size; ++i) {
				BFileCursor bfc = (BFileCursor) cursorList.get(i);
				bfc.setFileBufferSize(bufSize);
			}

			ICursor[] cursors = new ICursor[size];
			cursorList.toArray(cursors);
			ICursor cur = null;
			// Only '0' and 'z' reach the merge: opt "z0" gives mergeOpt "0z", and with neither
			// option the constructor without options is used.
			String mergeOpt = (opt != null && opt.indexOf('0') != -1) ? "0" : "";
			if (!ifAsc) {
				mergeOpt += "z";
			}
			if (mergeOpt.length() > 0) {
				cur = new MergesCursor(cursors, exps, mergeOpt, ctx);
			} else {
				cur = new MergesCursor(cursors, exps, ctx);
			}
			// The merged cursor takes the source cursor's data structure.
			cur.setDataStruct(cursor.getDataStruct());
			return cur;
		}
	}

	public void close() {
		try {
			// The delete result is not checked and any exception is swallowed; clearing tempFile
			// makes a repeated close do nothing.
			if (tempFile != null && !tempFile.isEmpty()) {
				File f = new File(tempFile);
				f.delete();
				tempFile = null;
			}
		} catch (Exception e) {
		}
	}
}
