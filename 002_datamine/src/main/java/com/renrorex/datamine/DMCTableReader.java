/*
 * Reads rows of a DMCTable through one column reader per selected column and returns them in Table
 * batches. The constructor picks the columns under the table lock and keeps its own copy of their
 * names. fetch builds rows itself when the selected count differs from the table's link count;
 * otherwise it lets the parent build the batch and then renames the fields after the table's
 * columns.
 */
package com.renrorex.datamine;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Table;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.table.DMDataColReader;
import com.renrorex.datamine.table.DMDataTableReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 表文件读取类
 * 
 */
public class DMCTableReader extends DMDataTableReader {
	/**
	 * Copy of the selected column names in reader order; fetchNamed uses them as the field names
	 * of each batch.
	 */
	protected ArrayList<String> names = null;

	/**
	 * 构造函数
	 * 
	 * @param t
	 *            分析型文件
	 * @param colNames
	 *            列名数组
	 */
	public DMCTableReader(DMCTable t, ArrayList<String> colNames) {
		table = t;
		readers = new ArrayList<DMDataColReader>();
		try {
			// The lock covers both column lookup and reader creation, and the finally block
			// releases it even when a requested name is rejected.
			table.lock();
			colCount = t.getColumnCount();
			if (0 == colCount) {
				finish();
			}
			if (null == colNames) {
				colNames = new ArrayList<String>();
				for (int i = 0; i < colCount; i++) {
					DMCColumn col = (DMCColumn) t.getColumn(i + 1);
					DMDataColReader reader = new DMDataColReader(col);
					readers.add(reader);
					colNames.add(col.getName());
				}
			} else {
				for (int i = 0; i < colNames.size(); i++) {
					boolean flag = false;
					for (int j = 0; j < colCount; j++) {
						DMCColumn col = (DMCColumn) t.getColumn(j + 1);
						// Each requested name binds to the first column with that name, so a
						// repeated name gets a second reader on the same column.
						if (col.getName().equals(colNames.get(i))) {
							DMDataColReader reader = new DMDataColReader(col);
							readers.add(reader);
							flag = true;
							break;
						}
					}
					if (!flag) {
						finish();
						MessageManager mm = EngineMessage.get();
						// This exception is caught just below and rethrown wrapped in another
						// RuntimeException that carries the same message.
						throw new RuntimeException("DMCTableReader " + mm.getMessage("function.invalidParam"));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			table.unlock();
		}
		colCount = colNames.size();
		names = new ArrayList<String>();
		for (int i = 0; i < colNames.size(); i++) {
			names.add(colNames.get(i));
		}
	}

	/**
	 * 定位到下一个可读记录
	 * 
	 * @param set
	 *            设置赋值的记录号，从1开始
	 * @return 成功定位到指定记录，返回当前记录号，否则返回0 Exception
	 */
	@Override
	public int gotoRecord(int set) throws Exception {
		// Shifts from the 1-based record number to the parent's numbering, so record 1 becomes
		// super.gotoRecord(0).
		return super.gotoRecord(set - 1);
	}

	@Override
	public Table fetch(int count) throws IOException, Exception {
		// Example: a 5-link table read with 2 named columns goes to fetchNamed, while reading all
		// 5 goes to fetchRenamed.
		if (0 < colCount && colCount != table.getLinkCount()) {
			return fetchNamed(count);
		} else {
			return fetchRenamed(count);
		}
	}

	private Table fetchNamed(int count) throws IOException, Exception {
		if (!hasNext())
			return null;
		String[] cols = names.toArray(new String[names.size()]);
		DataStruct struct = new DataStruct(cols);
		Table tbl = new Table(struct);
		int total = 0;
		while (hasNext()) {
			BaseRecord record = new Record(struct);
			Object[] objs = next();
			for (int i = 0; i < objs.length; i++) {
				record.set(i, objs[i]);
			}
			tbl.add(record);
			total++;
			if (total >= count) {
				break;
			}
		}
		return tbl;
	}

	private Table fetchRenamed(int count) throws IOException, Exception {
		Table t = super.fetch(count);

		if (null == t) {
			return null;
		}

		DataStruct ds = t.dataStruct();
		// This local array shadows the names field and takes the names of the first getLinkCount
		// columns in table order.
		String[] names = new String[table.getLinkCount()];
		for (int i = 0; i < table.getLinkCount(); i++) {
			DMCColumn col = (DMCColumn) table.getColumn(i + 1);
			names[i] = col.getName();
		}
		ds.rename(ds.getFieldNames(), names);
		return t;
	}
}
