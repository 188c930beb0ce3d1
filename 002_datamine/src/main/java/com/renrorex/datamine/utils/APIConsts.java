/*
 * Constants shared by the data mining API: folder names under the start home, byte codes for data
 * loading, display language and query analysis, the missing-value separator, result column
 * indexes, and the prefixes and charset for generated files.
 */
package com.renrorex.datamine.utils;

/**
 * 数据建模常量类
 * 
 */
public class APIConsts {
	/* 文件目录 */
	/** 日志路径 */
	public static final String PATH_LOG = "log";
	/** Python文件路径 */
	public static final String PATH_PYTHON = "python";
	/** 临时文件目录 */
	public static final String PATH_TMP = "tmp";
	
	/**
	 * 文件
	 */
	public static final byte TYPE_FILE = 0;
	/**
	 * 服务器
	 */
	public static final byte TYPE_SERVER = 1;

	/**
	 * 中文
	 */
	public static final byte LAN_ASIAN_CHINESE = 0;
	/**
	 * 英文
	 */
	public static final byte LAN_ENGLISH = 1;
	/**
	 * 繁体中文
	 */
	public static final byte LAN_ASIAN_CHINESE_TRADITIONAL = 2;

	/**
	 * 每次查询数据库时都重新分析优化数据
	 */
	public static final byte TYPE_QUERY_EVERYTIME = 0;
	/**
	 * 数据库查询时始终自动优化数据
	 */
	public static final byte TYPE_QUERY_ALWAYS = 1;
	/**
	 * 数据库查询时不自动优化数据
	 */
	public static final byte TYPE_QUERY_NONE = 2;

	/**
	 * 缺失值分割
	 */
	public static final char MISSING_SEP = '|';

	/**
	 * Column indexes in result rows; COL_PREDICT and COL_PREDICTED_Y share index 1.
	 */
	public static final int COL_ID = 0;
	public static final int COL_PREDICTED_Y = 1;
	public static final int COL_ORIGINAL_Y = 2;
	public static final int COL_PREDICT = 1;

	/** 性能评估文件采用的编码格式 */
	protected static final String PERFORMANCE_FILE_CHARSET = "GBK";

	/** 生成预测文件的前缀 */
	protected static final String PREDICT_TEMP_PRE = "predict_tmp";
	/**
	 * Companion prefix to PREDICT_TEMP_PRE, used for generated prediction data files.
	 */
	protected static final String PREDICT_DATA_PRE = "predict_data";

}
