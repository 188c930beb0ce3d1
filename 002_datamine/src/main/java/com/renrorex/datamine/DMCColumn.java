package com.renrorex.datamine;

import com.renrorex.datamine.table.DMStaColumn;

/**
 * 分析型数据文件列
 * 
 */
public class DMCColumn extends DMStaColumn {
	/**
	 * 构造函数
	 * 
	 * @param m
	 *            分块文件
	 */
	public DMCColumn(DMCTable m) {
		// The table passed in becomes the column's owner.
		super(m);
	}

	/**
	 * A new column has an empty name and mode_type_num until the setters are called.
	 */
	ModeType modeType = ModeType.mode_type_num;

	/**
	 * 设置列名
	 * 
	 * @param n
	 *            列名
	 */
	public void setName(String n) {
		colName = n;
	}

	/**
	 * 获取列名
	 * 
	 * @return 列名
	 */
	public String getName() {
		return colName;
	}

	/**
	 * 获取列的数据类型 <br>
	 * 
	 * @return mode_type_num，mode_type_const，mode_type_std，mode_type_var，<br>
	 *         mode_type_diff1，mode_type_diff2，mode_type_union_<br>
	 *         常量,标准存储,变类型,一阶差分,二阶差分合并压缩
	 */
	public ModeType getModeType() {
		return modeType;
	}

	/**
	 * 设置列的数据类型 <br>
	 * 
	 * @param type
	 *            参见getModeType
	 */
	public void setModeType(ModeType type) {
		modeType = type;
	}
}
