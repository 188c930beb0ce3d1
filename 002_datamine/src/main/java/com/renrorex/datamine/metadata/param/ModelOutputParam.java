/*
 * Output locations for a built model: model, prediction, adviser and info paths, all null until
 * set. BuildModelParam creates one per instance in its outputParam field.
 */
package com.renrorex.datamine.metadata.param;

public class ModelOutputParam {
	private String modelPath = null; 
	private String predictPath = null; 
	private String adviserPath = null; 
	private String infoPath = null; 
	
	public String getModelPath() {
		return modelPath;
	}
	public void setModelPath(String modelPath) {
		this.modelPath = modelPath;
	}
	public String getPredictPath() {
		return predictPath;
	}
	public void setPredictPath(String predictPath) {
		this.predictPath = predictPath;
	}
	public String getAdviserPath() {
		return adviserPath;
	}
	public void setAdviserPath(String adviserPath) {
		this.adviserPath = adviserPath;
	}
	public String getInfoPath() {
		return infoPath;
	}
	public void setInfoPath(String infoPath) {
		this.infoPath = infoPath;
	}
}
