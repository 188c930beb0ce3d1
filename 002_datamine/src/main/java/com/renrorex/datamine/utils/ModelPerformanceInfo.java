package com.renrorex.datamine.utils;

import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.ModelPerformance;

import org.json.JSONException;

/**
 * 根据模型评估结果生成自定义字符串的工具类：
 * ModelPerformanceInfo.toJson()
 *
 */
public class ModelPerformanceInfo {
	/**
	 * May be null. toJson then returns null, but the getters below call it without a check.
	 */
	ModelPerformance modelPerformance;
	
	protected ModelPerformanceInfo(ModelPerformance mp) {
		modelPerformance = mp;
	}
	
	/**
	 * 累计提升度表
	 * @return 返回有2个字段的表（pct：百分比；acc：累计提升度）
	 */
	public Table getAccuTable() {
		return modelPerformance.getAccuTable();
	}
	
	/**
	 * ROC的Ideal、Coincidence、Predict表
	 * @return 返回有3个字段的表（Ideal、Coincidence、Predict）
	 */
	public Table getRocTable() {
		return modelPerformance.getRocTable();
	}
	
	/**
	 * 提升图和图的类比度表
	 * @return
	 */
	public Table getLiftAndRecallTable() {
		return modelPerformance.getLiftAndRecallTable();
	}
	
	/**
	 * 返回AUC
	 * Area Under ROC 
	 * 分类模型指标
	 * @return
	 */
	public Double getAUC() {
		return modelPerformance.getAUC();
	}
	
	/**
	 * 返回GINI
	 * 分类模型指标
	 * @return
	 */
	public Double getGINI() {
		return modelPerformance.getGINI();
	}
	/**
	 * 返回KS
	 * 分类模型指标
	 * @return
	 */
	public Double getKS() {
		return modelPerformance.getKS();
	}
	
	/**
	 * 残差图的数据表
	 * 回归模型指标
	 * @return
	 */
	public Table getResidualTable() {
		return modelPerformance.getResidualTable();
	}
	
	/**
	 * 回归方程的拟合度：R2
	 * 回归模型指标
	 * @return
	 */
	public Double getSquareR() {
		return modelPerformance.getSquareR();
	}
	
	/**
	 * 均方误差（Mean squared error)：
	 * 回归模型指标
	 * @return
	 */
	public Double getMSE() {
		return modelPerformance.getMSE();
	}
	
	/**
	 * 均方根误差（Root Mean Squared Error）
	 * 回归模型指标
	 * @return
	 */
	public Double getRMSE() {
		return modelPerformance.getRMSE();
	}
	
	/***
	 * 输出八个分量(Event/Non-Event及TP、FN、FP与TN)
	 * @return
	 */
	public Table getResultControlTable() {
		return modelPerformance.getResultControlTable();
	}
	
	/**
	 * Returns null both when no performance data is held and when building the JSON fails. In the
	 * failing case the stack trace is printed and the exception is not rethrown. targetType is
	 * passed unchanged to PredictInfo.getPerformanceJson.
	 */
	protected String toJson(byte targetType) {
		if(modelPerformance != null) {
			
			try {
				return PredictInfo.getPerformanceJson(modelPerformance, targetType);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
}
