/*
 * Holds a model's name, its indicator string and its parameter properties. A package-level
 * constructor sets them once, and they are read back only through getters, with no setters.
 */
package com.renrorex.datamine.utils;

import java.util.Properties;

public class ModelPresentInfo {
	private String modelName;
	private String modelIndicators;
	private Properties modelParams;
	
	protected ModelPresentInfo(String name, String indicator, Properties param) {
		modelName = name;
		modelIndicators = indicator;
		modelParams = param;
	}
	
	public String getModelName() {
		return modelName;
	}

	public Properties getModelParams() {
		return modelParams;
	}

	public String getModelIndicators() {
		return modelIndicators;
	}
}
