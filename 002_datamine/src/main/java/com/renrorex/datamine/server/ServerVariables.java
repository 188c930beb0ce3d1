/*
 * Static state shared across the server: the loaded configuration, predict configurations keyed by
 * name, and data, temp and log paths that start as null.
 */
package com.renrorex.datamine.server;

import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.server.config.DMServerConfig;

import java.util.HashMap;
import java.util.Map;

public class ServerVariables {
	public static Map<String, PredictConfig> predictConfigFiles = new HashMap<String, PredictConfig>();		
	
	public static DMServerConfig config = new DMServerConfig();
	public static String dataPath = null;
	public static String tempPath = null;
	public static String logPath = null;
	
}
