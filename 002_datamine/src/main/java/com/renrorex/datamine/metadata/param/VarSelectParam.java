/*
 * Holds the settings for a variable-selection run: data source, logging, chunk size, random seed,
 * a method name, a feature count, a loss rate and an output file. setModelMetaData pulls the chunk
 * size and seed from model metadata, and the remaining fields are set one by one through their
 * setters.
 */
package com.renrorex.datamine.metadata.param;

import com.renrorex.datamine.metadata.ModelMetaData;

public class VarSelectParam {
    /**
     * Both objects are created up front, so callers can fill them through the getters without
     * setting new ones.
     */
    private DataSourceParam dataSourceParam=new DataSourceParam();
    private LogParam logParam=new LogParam();
    private int chunkSize=0;//文件切片大小，默认值为0
    private Integer randomState=0;//数据分组随机数种子，默认0
    private String method;
    /**
     * Defaults to 0, and lossRate defaults to 0.02. method and outFile stay null until they are
     * set.
     */
    private int featuresNumber=0;
    private double lossRate=0.02;
    private String outFile;

    /**
     * Ignores null metadata. Otherwise it overwrites only chunkSize and randomState, so calling it
     * after setChunkSize or setRandomState discards those earlier values.
     */
    public void setModelMetaData(ModelMetaData modelMetaData){
        if(modelMetaData!=null){
            this.setChunkSize(modelMetaData.getChunkSize());
            this.setRandomState(modelMetaData.getRandomState());
        }
    }

    public DataSourceParam getDataSourceParam() {
        return dataSourceParam;
    }

    public void setDataSourceParam(DataSourceParam dataSourceParam) {
        this.dataSourceParam = dataSourceParam;
    }

    public LogParam getLogParam() {
        return logParam;
    }

    public void setLogParam(LogParam logParam) {
        this.logParam = logParam;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Integer getRandomState() {
        return randomState;
    }

    public void setRandomState(Integer randomState) {
        this.randomState = randomState;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public int getFeaturesNumber() {
        return featuresNumber;
    }

    public void setFeaturesNumber(int featuresNumber) {
        this.featuresNumber = featuresNumber;
    }

    public double getLossRate() {
        return lossRate;
    }

    public void setLossRate(double lossRate) {
        this.lossRate = lossRate;
    }

    public String getOutFile() {
        return outFile;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

}
