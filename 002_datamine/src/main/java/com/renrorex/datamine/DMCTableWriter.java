package com.renrorex.datamine;

import com.renrorex.datamine.table.DMDataTableWriter;

/**
 * 表文件写
 */
public class DMCTableWriter extends DMDataTableWriter {
	/**
	 * 构造函数
	 * 
	 * @param table
	 *            分析型数据文件
	 * @throws Exception
	 */
	public DMCTableWriter(DMCTable table) throws Exception {
		// All writing comes from DMDataTableWriter; this only restricts the argument to a
		// DMCTable.
		super(table);
	}
}
