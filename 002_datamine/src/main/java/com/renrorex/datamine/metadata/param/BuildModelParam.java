/*
 * Collects the inputs for building a model: the class, regression and multi-class model arrays,
 * plus data source, ensemble, resampling, output, logging, chunk size, probability adjustment and
 * seed settings. The constructor copies the model choices from a ModelMetaData. The data source,
 * ensemble, output and log parameters always start as fresh default objects and are set
 * separately.
 */
package com.renrorex.datamine.metadata.param;

import com.renrorex.datamine.metadata.ModelMetaData;

public class BuildModelParam { 
	private ModelParam[] classModels = null; 
	private ModelParam[] regressionModels = null; 
	private ModelParam[] multiClassModels = null; 
	
	/**
	 * Created eagerly, so getters on a new instance return non-null objects until a setter
	 * replaces them.
	 */
	private DataSourceParam dataSourceParam = new DataSourceParam();
	
	private String ensembleMethod = "best_n";
	private EnsembleModelParam ensembleModelParam = new EnsembleModelParam();
	
	private boolean resample = true;
	private int resampleBestN = 3;
	
	private ModelOutputParam outputParam = new ModelOutputParam();
	
	private LogParam logParam = new LogParam();
	
	private int chunkSize = 0;
	
	private boolean adjustProb = true;
	
	/**
	 * Boxed, so unlike the other numbers it can hold null, for example after setRandomState(null).
	 */
	private Integer randomState = 0;
	
	public LogParam getLogParam() {
		return logParam;
	}

	public void setLogParam(LogParam logParam) {
		this.logParam = logParam;
	}
	
	public BuildModelParam(ModelMetaData mmd) {
		// A null mmd keeps the field defaults: ensemble method best_n, resample true with best 3,
		// chunk size 0, adjustProb true and randomState 0, with all three model arrays null.
		if(mmd!=null) {
			// The arrays are taken by reference from mmd, so changes to their elements show in
			// both objects.
			classModels = mmd.getClassModels();
			regressionModels = mmd.getRegressionModels(); 
			multiClassModels = mmd.getMultiClassModels();
			ensembleMethod = mmd.getEnsembleMethod();
			resample = mmd.isResample();
			resampleBestN = mmd.getResampleBestN();
			chunkSize = mmd.getChunkSize();
			adjustProb = mmd.isAdjustProb();
			randomState = mmd.getRandomState();
		}
	}

	public ModelParam[] getClassModels() {
		return classModels;
	}

	public void setClassModels(ModelParam[] classModels) {
		this.classModels = classModels;
	}

	public ModelParam[] getRegressionModels() {
		return regressionModels;
	}

	public void setRegressionModels(ModelParam[] regressionModels) {
		this.regressionModels = regressionModels;
	}

	public ModelParam[] getMultiClassModels() {
		return multiClassModels;
	}

	public void setMultiClassModels(ModelParam[] multiClassModels) {
		this.multiClassModels = multiClassModels;
	}

	public DataSourceParam getDataSourceParam() {
		return dataSourceParam;
	}

	public void setDataSourceParam(DataSourceParam dataSourceParam) {
		this.dataSourceParam = dataSourceParam;
	}

	public String getEnsembleMethod() {
		return ensembleMethod;
	}

	public void setEnsembleMethod(String ensembleMethod) {
		this.ensembleMethod = ensembleMethod;
	}

	public EnsembleModelParam getEnsembleModelParam() {
		return ensembleModelParam;
	}

	public void setEnsembleModelParam(EnsembleModelParam ensembleModelParam) {
		this.ensembleModelParam = ensembleModelParam;
	}

	public boolean isResample() {
		return resample;
	}

	public void setResample(boolean isResample) {
		this.resample = isResample;
	}

	public int getResampleBestN() {
		return resampleBestN;
	}

	public void setResampleBestN(int resampleBestN) {
		this.resampleBestN = resampleBestN;
	}

	public ModelOutputParam getOutputParam() {
		return outputParam;
	}

	public void setOutputParam(ModelOutputParam outputParam) {
		this.outputParam = outputParam;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public boolean isAdjustProb() {
		return adjustProb;
	}

	public void setAdjustProb(boolean adjustProb) {
		this.adjustProb = adjustProb;
	}

	public Integer getRandomState() {
		return randomState;
	}

	public void setRandomState(Integer randomState) {
		this.randomState = randomState;
	}
}
