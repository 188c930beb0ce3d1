package com.renrorex.datamine.ide.config;

import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.ModelPerformance;

/**
 * Outcome of a prediction run on the server: performance per model, flags, logs, and optionally a
 * table and run URL.
 */
public class PredictResult {
    private String predictID; // 服务端执行ID
    private ModelPerformance[] mps; // 模型算法性能
    private boolean canCalcModel = false; // 标记模型是否可以做预测
    private boolean targetHasNull = false; // 目标字段是否有空值
    private String log = null;
    private String resLog = null;
    private String predictURL = null; // 预测运行url
    private Table table = null; // 数据表

    /**
     * 构造函数
     */
    public PredictResult() {
    }

    /**
     * 构造函数
     *
     * @param predictID  String
     * @param mps  ModelPerformance[]
     * @param canCalcModel  boolean
     * @param targetHasNull  boolean
     * @param log  String
     * @param resLog   String
     */
    public PredictResult(String predictID, ModelPerformance[] mps, boolean canCalcModel, boolean targetHasNull,
            String log, String resLog) {
        // predictURL and table are not parameters and stay null until their setters are called.
        // The array is stored as given, not copied.
        this.predictID = predictID;
        this.mps = mps;
        this.canCalcModel = canCalcModel;
        this.targetHasNull = targetHasNull;
        setResLog(resLog);
        this.log = log;
    }

    /**
     * 取建模服务端执行ID
     *
     * @return String
     */
    public String getPredictID() {
        return predictID;
    }

    /**
     * 设置建模服务端执行ID
     *
     * @param predictID String
     */
    public void setPredictID(String predictID) {
        this.predictID = predictID;
    }

    /**
     * 取模型性能
     *
     * @return ModelPerformance[]
     */
    public ModelPerformance[] getMps() {
        return mps;
    }

    /**
     * 设置模型性能
     *
     * @param mps ModelPerformance[]
     */
    public void setMps(ModelPerformance[] mps) {
        this.mps = mps;
    }

    /**
     * 是否可以做预测
     *
     * @return boolean
     */
    public boolean isCanCalcModel() {
        // Reports only the flag as set by the constructor or setter; nothing here computes it.
        return canCalcModel;
    }

    /**
     * 设置是否可以做预测
     *
     * @param canCalcModel boolean
     */
    public void setCanCalcModel(boolean canCalcModel) {
        this.canCalcModel = canCalcModel;
    }

    /**
     * 预测目标是否有空值
     *
     * @return boolean
     */
    public boolean isTargetHasNull() {
        return targetHasNull;
    }

    /**
     * 设置预测目标是否有空值
     *
     * @param targetHasNull boolean
     */
    public void setTargetHasNull(boolean targetHasNull) {
        this.targetHasNull = targetHasNull;
    }

    /**
     * 获取日志
     * @return String
     */
    public String getLog() {
        return log;
    }

    /**
     * 设置日志
     *
     * @param log String
     */
    public void setLog(String log) {
        this.log = log;
    }

    /**
     * 获取结果日志
     *
     * @return String
     */
    public String getResLog() {
        return resLog;
    }

    /**
     * 设置结果日志
     *
     * @param resLog String
     */
    public void setResLog(String resLog) {
        this.resLog = resLog;
    }

    /**
     * 取预测运行url
     *
     * @return String
     */
    public String getPredictURL() {
        return predictURL;
    }

    /**
     * 设置预测运行url
     *
     * @param predictURL String
     */
    public void setPredictURL(String predictURL) {
        this.predictURL = predictURL;
    }

    /**
     * 获取表数据
     * @return Table
     */
    public Table getTable() {
        return table;
    }

    /**
     * 设置表数据
     *
     * @param table Table
     */
    public void setTable(Table table) {
        this.table = table;
    }

}
