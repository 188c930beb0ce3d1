package com.renrorex.datamine;

/**
 * 预测的类型
 */
public enum ModeType {
	/**
	 * Declaration order sets each ordinal, matching the number noted beside each constant.
	 */
	mode_type_null,			//0 无预测
	mode_type_bin,			//1 二值分类预测
	mode_type_num,			//2 连续数值型预测
	mode_type_enum,			//3 多个分组的预测
	mode_type_date,			//4 日期预测
	mode_type_count,		//5 数量预测
	mode_type_ID;			//6 ID预测
	
	private static final ModeType[] MODE_TYPES = {mode_type_null, mode_type_bin, mode_type_num, mode_type_enum, mode_type_date, mode_type_count, mode_type_ID};
}
