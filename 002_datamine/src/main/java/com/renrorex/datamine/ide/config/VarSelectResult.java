package com.renrorex.datamine.ide.config;

import java.util.List;

public class VarSelectResult {
    private List<String> fieldNames = null; // 返回的字段
    private String log = null; // 日志
    private String resLog = null; // 结果日志

    /**
     * 构造函数
     */
    public VarSelectResult() {

    }

    /**
     * 构造函数
     *
     * @param fieldNames List<String>
     * @param log        String
     * @param resLog     String
     */
    public VarSelectResult(List<String> fieldNames, String log, String resLog) {
        // Goes through the setters, so any logic later added to them also applies here. The list
        // is stored as given, not copied, and may be null.
        this.setFieldNames(fieldNames);
        this.setLog(log);
        this.setResLog(resLog);
    }

    /**
     * 获取字段名
     *
     * @return List<String>
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * 设置字段名
     *
     * @param fieldNames List<String>
     */
    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    /**
     * 获取日志
     *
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
}
