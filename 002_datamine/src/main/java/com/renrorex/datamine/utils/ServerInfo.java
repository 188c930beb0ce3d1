/*
 * Exposes the three name lists held by a ServerDataConfig from a server listing: binary matrix
 * files, raw data files and data source names. Each getter returns the config's list itself.
 */
package com.renrorex.datamine.utils;

import com.renrorex.datamine.ide.config.ServerDataConfig;

import java.util.List;

public class ServerInfo {
	private ServerDataConfig serverDataConfig;
	
	protected ServerInfo(ServerDataConfig sdc) {
		serverDataConfig = sdc;
	}
	
	/**
	 * 返回矩式文件列表
	 * @return
	 */
	public List<String> getMtxFiles() {
		return serverDataConfig.mtxFiles;
	}
	
	/**
	 * 返回原始数据文件列表
	 * @return
	 */
	public List<String> getDataFiles() {
		return serverDataConfig.dataFiles;
	}

	/**
	 * 返回数据库列表
	 * @return
	 */
	public List<String> getDsNames() {
		return serverDataConfig.dsNames;
	}
}
