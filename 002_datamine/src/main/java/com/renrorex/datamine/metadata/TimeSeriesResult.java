/*
 * Holds one prediction outcome: the predict step, a result JSON string and the prediction file,
 * set and read through plain accessors.
 */
package com.renrorex.datamine.metadata;

import java.io.File;

public class TimeSeriesResult {
	// the predict step
	private int predictStep;

	/**
	 * Null until setResultJson is called.
	 */
	private String resultJson = null;

	// the predict file
	private File predictFile;

	public int getPredictStep() {
		return predictStep;
	}

	public void setPredictStep(int predictStep) {
		this.predictStep = predictStep;
	}

	public String getResultJson() {
		return resultJson;
	}

	public void setResultJson(String resultJson) {
		this.resultJson = resultJson;
	}

	public File getPredictFile() {
		return predictFile;
	}

	public void setPredictFile(File predictFile) {
		this.predictFile = predictFile;
	}
}
