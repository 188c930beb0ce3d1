/*
 * Converts a DMColTable into a new one organised as pages of columns and writes a DMColTable to a
 * text file in row batches. createDMColTable splits the chosen columns into pages of
 * getColPerPage() columns. When there is a target column, it marks the rows whose target is null,
 * passes that marking to every page, and appends the target as a final one-column page.
 * exportDMColTable pulls batches of rows, writes the first with a header and appends the rest,
 * then prints timing figures.
 */
package com.renrorex.datamine;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.DMUtils;

import java.util.ArrayList;

public class DataMineTools {

	public static DMColTable createDMColTable(DMColTable srcTable, String path, ArrayList<String> cols,
			boolean hasTarget) {
		// With hasTarget, the last entry of cols is the target, so it is left out of the regular
		// pages.
		int cSize = (cols == null ? 0 : cols.size());
		if (hasTarget) {
			cSize--; // 排除target列
		}

		DMColTable result = new DMColTable(path);

		int pgCols = DMColTable.getColPerPage();
		// Rounded up: with 25 columns and a page width of 10, this gives 2 and then 3 pages.
		int pCount = cSize / pgCols;
		if ((cSize % pgCols) > 0) {
			pCount++;
		}

		boolean keepall = true;
		Integer keep = 1;
		ArrayList<Integer> delArray = null;

		int len = srcTable.length();

		// 针对target列的空值去除的实现
		if (hasTarget) {
			Sequence tvs = srcTable.getCol(cols.get(cSize));
			int rows = tvs.length();
			// One entry per row: 1 keeps the row, null marks a row whose target value is null.
			delArray = new ArrayList<Integer>(rows);
			for (int r = 1; r <= rows; r++) {
				if (tvs.get(r) != null) {
					delArray.add(keep);
				} else {
					keepall = false;
					delArray.add(null);
				}
			}

			// When no target is null, a null delArray is passed in place of an all-1 list.
			if (keepall) {
				delArray = null; // 客观上没有空值需要删除的数据
			}
		}

		// 分页构建数据
		for (int p = 0; p < pCount; p++) {
			int pStart = p * pgCols;
			if (p == (pCount - 1) && (cSize % pgCols) > 0) {
				// Only the last page is narrowed, and pStart is computed before that with the full
				// width. With 25 columns and a width of 10, pages start at 0, 10 and 20, and the
				// last holds 5.
				pgCols = (cSize % pgCols);
			}

			ArrayList<String> selCols = new ArrayList<String>(pgCols);
			for (int i = 0; i < pgCols; i++) {
				selCols.add(cols.get(pStart + i));
			}

			Table tab = srcTable.getTable(selCols, delArray, len); // target为空的行被删除
			result.addPage(tab);
		}

		// 最后单独追加target列一页
		if (hasTarget) {
			ArrayList<String> selCols = new ArrayList<String>(1);
			selCols.add(cols.get(cSize));
			Table tab = srcTable.getTable(selCols, delArray, len);
			result.addPage(tab);
		}

		DataMineTools.gc();

		return result;
	}

	public static void exportDMColTable(DMColTable dmct, String fileName, ArrayList<String> ignoreCols, String opt,
			String charset) {
		// Rows are fetched and written in batches of up to 10000.
		int fetchsize = 10000;
		int len = dmct.length();
		Context ctx = new Context();
		if (opt == null) {
			opt = "";
		}

		FileObject fo = new FileObject(fileName, charset, null, null);

		long start = 0, cost = 0, last = 0;
		int count = 0;

		for (int get = 0; get < len;) {
			count++;

			Table tab = null;
			// The final flag is set for the batch that reaches len. With len 25000, batches start
			// at 0, 10000 and 20000, and only the third has 30000 >= 25000.
			if (get + fetchsize >= len) { // the last time
				tab = dmct.getRows(fetchsize, ctx, ignoreCols, true);
			} else {
				tab = dmct.getRows(fetchsize, ctx, ignoreCols, false);
			}

			if (get == 0) { // first times
				// With q, the header names are quoted through DMUtils.addQuota, and q is then
				// removed from opt so it is not passed to exportSeries.
				if (opt != null && opt.indexOf('q') != -1) {
					String[] cns = tab.dataStruct().getFieldNames();
					int iCount = cns.length;
					for (int i = 0; i < iCount; i++) {
						cns[i] = DMUtils.addQuota(cns[i]);
					}

					opt = opt.replaceAll("q", "");
				}

				start = System.currentTimeMillis();

				// The first batch is written with the t option added and later batches with a, so
				// a single header is followed by appended rows.
				fo.exportSeries(tab, opt + "t", null);

				last = System.currentTimeMillis() - start;
				cost += last;
			} else {
				start = System.currentTimeMillis();

				fo.exportSeries(tab, opt + "a", null);

				last = System.currentTimeMillis() - start;
				cost += last;
			}

			// The loop advances by the number of rows actually returned, not by fetchsize.
			get += tab.length();
		}

		System.out.println("写出数据到磁盘耗时: " + cost + " ms.");
		System.out.println("写出页数: " + count + ", 最后一页写出耗时: " + last + "ms.");
		System.out.println("Csv file size: " + fo.getFile().size() + ".");
		DataMineTools.gc();
	}

	public static void gc() {
		System.gc(); // 请求进行垃圾回收
	}
}
