package com.renrorex.datamine.predict.model;

import java.io.Serializable;

/**
 * 回归 模型 父类
 */
public abstract class NumModel implements Serializable {

    /**
     * Default name. Implementations return one predicted value per row of x.
     */
    public String model_name = "Num_model";


    /**
        * 预测方法
        * @param x
        * @return
        */
    public abstract  double[] predict(double[][] x);

}
