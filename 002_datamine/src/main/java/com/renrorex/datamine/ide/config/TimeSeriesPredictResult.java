package com.renrorex.datamine.ide.config;

/**
 * Values are boxed Doubles, so null means no value has been set. All three fields start null.
 */
public class TimeSeriesPredictResult {
    private Double predictValue = null; // 预测值
    private String criterion = null; // 准则（准则名）
    private Double criterionValue = null; // 准则值

    /**
     * 取预测值
     *
     * @return Double
     */
    public Double getPredictValue() {
        return predictValue;
    }

    /**
     * 设置预测值
     *
     * @param predictValue Double
     */
    public void setPredictValue(Double predictValue) {
        this.predictValue = predictValue;
    }

    /**
     * 获取评估准则
     *
     * @return String
     */
    public String getCriterion() {
        return criterion;
    }

    /**
     * 设置评估准则
     *
     * @param criterion String
     */
    public void setCriterion(String criterion) {
        this.criterion = criterion;
    }

    /**
     * 取评估准则值
     *
     * @return Double
     */
    public Double getCriterionValue() {
        return criterionValue;
    }

    /**
     * 设置评估准则值
     *
     * @param criterionValue Double
     */
    public void setCriterionValue(Double criterionValue) {
        this.criterionValue = criterionValue;
    }
}
