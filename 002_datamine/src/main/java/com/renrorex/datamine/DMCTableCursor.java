package com.renrorex.datamine;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 定义表明文件游标
 * 
 */
public class DMCTableCursor extends ICursor {
	private FileObject fileObject;
	private String[] fields;

	DMCTable table = null;
	DMCTableReader reader = null;
	int start = 0;
	int position = 0;

	/**
	 * 以表对象为数据源构造游标的构造函数
	 * 
	 * @param table
	 *            DMCTable 包含数据的表对象
	 */
	public DMCTableCursor(DMCTable table, Context ctx) {
		this(table, null, ctx);
	}

	/**
	 * 以表对象为数据源构造游标的构造函数
	 * 
	 * @param table
	 *            DMCTable 包含数据的表对象
	 * @param fields
	 *            String[] 字段名数组
	 */
	public DMCTableCursor(DMCTable table, String[] fields, Context ctx) {
		this(table, fields, 0, ctx);
	}

	/**
	 * 构造从第 start 条记录开始读取的游标
	 * 
	 * @param table
	 *            DMCTable 包含数据的表对象
	 * @param fields
	 *            String[] 字段名数组
	 * @param start
	 *            int 起始位置
	 */
	public DMCTableCursor(DMCTable table, String[] fields, int start, Context ctx) {
		// A null table fails at once with an unchecked exception, unlike the file constructors,
		// which throw a checked Exception.
		if (null == table) {
			throw new RuntimeException("DMCTableCursor.DMCTableCursor  table is null");
		}
		this.table = table;
		this.start = start;
		// Both branches read every column; a given fields array only sets the field names of the
		// result structure.
		if (null != fields) {
			reader = new DMCTableReader(table, null);
		} else {
			reader = new DMCTableReader(table, null);
			fields = new String[table.getColumnCount()];
			for (int i = 0; i < table.getColumnCount(); i++) {
				DMCColumn col = (DMCColumn) table.getColumn(i + 1);
				fields[i] = col.getName();
			}
		}
		dataStruct = new DataStruct(fields);
		// Only values above 1 move the reader, so 0 and 1 both start at the first record;
		// gotoRecord subtracts one itself.
		if (start > 1) {
			try {
				reader.gotoRecord(start);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * 以表文件为数据源构造游标的构造函数
	 * 
	 * @param fileObject
	 *            FileObject 包含数据的表文件
	 * @throws Exception
	 */
	public DMCTableCursor(FileObject fileObject, Context ctx) throws Exception {
		this(fileObject, null, ctx);
	}

	/**
	 * 以表文件为数据源构造游标的构造函数
	 * 
	 * @param fileObject
	 *            FileObject 包含数据的表文件
	 * @param fields
	 *            String[] 字段名数组
	 * @throws Exception
	 */
	public DMCTableCursor(FileObject fileObject, String[] fields, Context ctx) throws Exception {
		// Defaults to record 1, the lowest value the next constructor accepts.
		this(fileObject, fields, 1, ctx);
	}

	/**
	 * 构造从第 start 条记录开始读取的游标
	 * 
	 * @param fileObject
	 *            FileObject 包含数据的表文件
	 * @param fields
	 *            String[] 字段名数组
	 * @param start
	 *            int 起始位置,从1开始
	 * @throws Exception
	 *             IOException
	 */
	public DMCTableCursor(FileObject fileObject, String[] fields, int start, Context ctx) throws Exception {
		if (null == fileObject) {
			throw new Exception("DMCTableCursor.DMCTableCursor  fileObject is null");
		}
		// start counts from 1; zero or a negative value is rejected.
		if (1 > start) {
			throw new Exception("DMCTableCursor.DMCTableCursor start: " + start + "<1");
		}
		this.fileObject = fileObject;
		this.fields = fields;
		this.start = start;
		table = new DMCTable();
		table.load(fileObject.getFileName());

		ArrayList<String> names = new ArrayList<String>();

		// With fields null, names stays null and the reader takes every column in table order.
		if (null != fields) {
			for (int i = 0; i < fields.length; i++) {
				names.add(fields[i]);
			}
		} else {
			names = null;
		}
		reader = new DMCTableReader(table, names);
		if (null != fields) {
			dataStruct = new DataStruct(fields);
		} else {
			String[] tempNames = new String[table.getColumnCount()];
			for (int i = 0; i < table.getColumnCount(); i++) {
				DMCColumn col = (DMCColumn) table.getColumn(i + 1);
				tempNames[i] = col.getName();
			}
			dataStruct = new DataStruct(tempNames);
		}
		// Skipping start-1 records leaves the reader on record start; for example, start=3 skips
		// 2.
		if (1 != start) {
			reader.SkipRecord(start - 1);
		}
	}

	protected Sequence get(int n) {
		// After close the reader is null, so get returns null instead of failing.
		if (null == reader)
			return null;
		Table t = null;
		try {
			t = reader.fetch(n);
			return t;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	protected long skipOver(long n) {
		int count = 0;
		try {
			int cur = reader.getCurRecord();

			count = reader.SkipRecord((int) n);
			// When SkipRecord returns 0x4FFFFFFF, the count is taken as every record after the
			// starting position.
			if (count == 0x4FFFFFFF) {
				count = reader.getRecordCount() - cur;
			} else {
				// Otherwise the result is treated as a position, so the count is the distance
				// moved; from 10 to 25 gives 15.
				count -= cur;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		}
		return count;
	}

	public boolean reset() {
		ArrayList<String> names = null;
		if (null != fields) {
			names = new ArrayList<String>();
			for (int i = 0; i < fields.length; i++) {
				names.add(fields[i]);
			}
		}
		reader = new DMCTableReader(table, names);
		if (null != names) {
			dataStruct = new DataStruct(names.toArray(new String[names.size()]));
		}

		// The reader is put back at the stored start the same way the file constructor does it.
		if (start > 1) {
			try {
				reader.SkipRecord(start - 1);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return true;
	}

	@Override
	public void close() {
		if (null != reader) {
			reader.finish();
			reader = null;
		}
		// The table is closed only when this cursor loaded it from a file; a table passed in by
		// the caller stays open.
		if (null != fileObject) {
			try {
				if (null != table) {
					table.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
}
