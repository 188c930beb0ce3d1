/*
 * Logging settings shared by the build and impute parameters. getJSONObject emits them under the
 * same four snake_case keys that the impute classes write inline.
 */
package com.renrorex.datamine.metadata.param;

import com.alibaba.fastjson.JSONObject;

public class LogParam {
	/**
	 * Defaults are no log file, level 0, mode a and verbose 0.
	 */
	private String logFile = null; 
	private int logLevel = 0; 
	private String logMode = "a"; 
	private int verbose = 0; 
	

	public JSONObject getJSONObject() {
		JSONObject jol = new JSONObject();
		// Null values, such as the default log file, are still put into the map.
		jol.put("log_file", getLogFile());
		jol.put("log_level", getLogLevel());
		jol.put("log_mode", getLogMode());
		jol.put("verbose", getVerbose());
		return jol;
	}
	
	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	public String getLogMode() {
		return logMode;
	}

	public void setLogMode(String logMode) {
		this.logMode = logMode;
	}

	public int getVerbose() {
		return verbose;
	}

	public void setVerbose(int verbose) {
		this.verbose = verbose;
	}
}
