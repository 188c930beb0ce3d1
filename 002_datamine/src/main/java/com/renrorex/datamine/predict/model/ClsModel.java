package com.renrorex.datamine.predict.model;

import java.io.Serializable;

/**
 * 分类模型 父类
 */
public abstract class ClsModel implements Serializable {

    /**
     * Default name; subclasses may overwrite it.
     */
    public String model_name = "Cls_model";

    /**
     * 预测方法 the labels
     *
     * @param x
     * @return int[]
     */
    public abstract int[] predict(double[][] x);

    /**
     * 返回给定输入数据的决策函数
     *
     * @param x
     * @return double[][]
     */
    public double[][] decision_function(double[][] x) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    /**
     * 测试数据属于每个类的概率
     *
     * @param x
     * @return double[][]
     */
    public double[][] predict_proba(double[][] x) {
        // Returns null unless overridden; when implemented, it gives one row of class
        // probabilities per input row.
        return null;
    }
}
