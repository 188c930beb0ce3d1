/*
 * Collects the paths and options for a prediction run. It renders them as a fastjson object keyed
 * in_model, in_file, o_file, chunk_size and log_para, and toString gives that object's JSON text.
 */
package com.renrorex.datamine.metadata.param;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class PredictParam {
    private String modelPath;//模型训练结果文件
    private String dataPath;//待预测数据的数据集文件
    private String resultPath;//预测结果文件
    private int chunkSize=0;//文件切片大小，默认值为0，不大于0时不输出该值
    /**
     * Starts non-null because getJSONObject calls it without a null check.
     */
    private LogParam logParam=new LogParam();

    public JSONObject getJSONObject(){
        JSONObject jo=new JSONObject();
        jo.put("in_model",this.modelPath);
        jo.put("in_file",this.dataPath);
        jo.put("o_file",this.resultPath);
        // A chunk size of 0 or below is written as null; for example, chunkSize 0 gives
        // "chunk_size":null.
        jo.put("chunk_size",(this.chunkSize<=0)?null:this.chunkSize);
        jo.put("log_para", this.logParam.getJSONObject());
        return jo;
    }

    public String toString(){
        JSONObject jo=getJSONObject();
        // WriteMapNullValue keeps null entries, such as unset paths or chunk_size, in the text
        // instead of leaving those keys out.
        return JSONObject.toJSONString(jo,new SerializerFeature[] { SerializerFeature.WriteMapNullValue });
    }

    public String getModelPath() {
        return modelPath;
    }
    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }
    public String getDataPath() {
        return dataPath;
    }
    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }
    public String getResultPath() {
        return resultPath;
    }
    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public LogParam getLogParam() {
        return logParam;
    }

    public void setLogParam(LogParam logParam) {
        this.logParam = logParam;
    }
}
