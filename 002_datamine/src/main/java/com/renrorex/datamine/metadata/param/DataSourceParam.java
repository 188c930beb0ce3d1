/*
 * Describes the input data for model building: path, target and id column names, model type,
 * header row, encoding, an optional DataInfoParam and sampling settings. BuildModelParam creates
 * and holds one instance.
 */
package com.renrorex.datamine.metadata.param;

public class DataSourceParam { 
	private String dataPath; 
	private String targetName; 
	private String modelType; 
	private int headerRow = 0;
	private String idName;
	/**
	 * The path, target, model type, id and encoding strings all default to null.
	 */
	private String encoding;
	
	/**
	 * Null until setDataInfo is called.
	 */
	private DataInfoParam dataInfo;
	
	/**
	 * Sampling defaults are 5 samples, balance rate 1, validation fraction 0.3 and sample factor
	 * 150, used until the matching setters run.
	 */
	private int sampleCount = 5; 
	private int balanceRate = 1; 
	private float validateFrac= 0.3f; 
	private int sampleFactor = 150;

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public int getHeaderRow() {
		return headerRow;
	}

	public void setHeaderRow(int headerRow) {
		this.headerRow = headerRow;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public DataInfoParam getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(DataInfoParam dataInfo) {
		this.dataInfo = dataInfo;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public int getBalanceRate() {
		return balanceRate;
	}

	public void setBalanceRate(int balanceRate) {
		this.balanceRate = balanceRate;
	}

	public float getValidateFrac() {
		return validateFrac;
	}

	public void setValidateFrac(float validateFrac) {
		this.validateFrac = validateFrac;
	}

	public int getSampleFactor() {
		return sampleFactor;
	}

	public void setSampleFactor(int sampleFactor) {
		this.sampleFactor = sampleFactor;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}
}
