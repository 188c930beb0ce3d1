package com.renrorex.datamine.ide.config;

import java.util.List;

/**
 * 服务器已上传的数据信息
 */
public class ServerDataConfig {
	/**
	 * 矩阵文件名
	 */
	public List<String> mtxFiles;
	/**
	 * 原始数据文件
	 */
	public List<String> dataFiles;
	/**
	 * 文件数据源名称
	 */
	public List<String> dsNames;
}
