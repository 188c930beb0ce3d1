/*
 * Gathers the settings for a time-series run: candidate regression models, a data source, a
 * selection criterion, a prediction horizon, logging, chunking, a random seed and two output
 * metadata paths. Its only constructor fills in the models, chunk size, seed and criterion from a
 * ModelMetaData. Every other field keeps its default until a setter changes it.
 */
package com.renrorex.datamine.metadata.param;

import com.renrorex.datamine.metadata.ModelMetaData;

public class TimeSeriesParam {
    /**
     * Stays null when the constructor receives null metadata.
     */
    private ModelParam[] regressionModels = null;
    /**
     * Created up front, like logParam, so callers can fill it through the getter without supplying
     * a new one.
     */
    private DataSourceParam dataSourceParam=new DataSourceParam();
    private String criterion = null;//模型选择标准
    /**
     * Not taken from the metadata; only setPredictStep changes it from 1.
     */
    private int predictStep=1;//预测下N期事件发生的概率，默认：1
    private LogParam logParam=new LogParam();
    private int chunkSize=0;//文件切片大小，默认值为0
    private Integer randomState=0;//随机数种子，默认0
    private String ofile=null;//模型持久化文件元数据路径
    private String opredict=null;//模型预测评分文件元数据路径

    public LogParam getLogParam() {
        return logParam;
    }

    public void setLogParam(LogParam logParam) {
        this.logParam = logParam;
    }

    /**
     * With a null argument, every field keeps its default. Otherwise the model array is stored
     * exactly as getRegressionModels returns it, and no deepClone is applied to its elements here.
     */
    public TimeSeriesParam(ModelMetaData modelMetaData){
        if(modelMetaData!=null){
            this.regressionModels=modelMetaData.getRegressionModels();
            this.chunkSize=modelMetaData.getChunkSize();
            this.randomState=modelMetaData.getRandomState();
            this.setCriterion(modelMetaData.getCriterion());
        }
    }

    public ModelParam[] getRegressionModels() {
        return regressionModels;
    }

    public void setRegressionModels(ModelParam[] regressionModels) {
        this.regressionModels = regressionModels;
    }

    public DataSourceParam getDataSourceParam() {
        return dataSourceParam;
    }

    public void setDataSourceParam(DataSourceParam dataSourceParam) {
        this.dataSourceParam = dataSourceParam;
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

    public String getCriterion() {
        return criterion;
    }

    public void setCriterion(String criterion) {
        this.criterion = criterion;
    }

    public int getPredictStep() {
        return predictStep;
    }

    public void setPredictStep(int predictStep) {
        this.predictStep = predictStep;
    }

    public String getOfile() {
        return ofile;
    }

    public void setOfile(String ofile) {
        this.ofile = ofile;
    }

    public String getOpredict() {
        return opredict;
    }

    public void setOpredict(String opredict) {
        this.opredict = opredict;
    }
}
