package com.renrorex.datamine;

import com.renrorex.datamine.table.DMDataColReader;

/**
 * 分析型数据列顺序读取类
 * 
 */
public class DMCColumnReader extends DMDataColReader {
	/**
	 * 构造函数
	 * 
	 * @param col
	 *            分析型列
	 * @throws Exception
	 *             IOException
	 */
	public DMCColumnReader(DMCColumn col) throws Exception {
		super(col);
	}

	/**
	 * 定位到下一个可读记录
	 * 
	 * @param set
	 *            设置赋值的记录号，从1开始
	 */
	@Override
	public void gotoRecord(int set) {
		// Callers count records from 1; subtracting one converts to the base class numbering, so
		// record 1 becomes 0.
		super.gotoRecord(set - 1);
	}
}
