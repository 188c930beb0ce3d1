/*
 * Presents one variable's statistics by pairing its name with a FieldStatistics object and passing
 * each query on to it. The queries cover availability checks, descriptive values such as minimum,
 * quartiles and skewness, histogram and outlier data, correlation and target values, grouped
 * tables and regression coefficients. Both values are fixed at construction, and this class
 * computes and caches nothing itself.
 */
package com.renrorex.datamine.utils;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.FieldStatistics;

public class VarStatistics {
	private String varName=null;
	private FieldStatistics fieldStatistics=null;

	protected VarStatistics(String varName, FieldStatistics fs) {
		this.varName = varName;
		fieldStatistics = fs;
	}
	
	/**
	 * 返回字段是否有统计信息
	 * @return
	 */
	public boolean isStatistics() {
		// The three availability checks return false when no FieldStatistics was given, while the
		// getters below call it directly and throw NullPointerException in that case.
		if(fieldStatistics==null)return false;
		return fieldStatistics.isStatistics();
	}
	
	/**
	 * 是否有图形统计信息
	 * @return
	 */
	public boolean isGraphStatistics() {
		if(fieldStatistics==null)return false;
		return fieldStatistics.isGraphStatistics();
	}
	
	/**
	 * 是否是目标变量
	 * @return
	 */
	public boolean isTargetStatistics() {
		if(fieldStatistics==null)return false;
		return fieldStatistics.isTargetStatistics();
	}

	/**
	 * 影响力指标
	 * @return
	 */
	public double getImp(){
		return fieldStatistics.getImp();
	}
	
	/**
	 * 缺失值百分比
	 * @return
	 */
	public double getMiss(){
		return fieldStatistics.getMiss();
	}

	/**
	 * 枚举字段的基值
	 * @return
	 */
	public int getCard(){
		return fieldStatistics.getCard();
	}

	/**
	 * 数值变量最小值
	 * @return
	 */
	public Object getMin(){
		// Minimum, maximum, average, median and the quartiles come back as Object, so their
		// runtime type is whatever FieldStatistics holds.
		return fieldStatistics.getMin();
	}

	/**
	 * 数值变量最大值
	 * @return
	 */
	public Object getMax(){
		return fieldStatistics.getMax();
	}

	/**
	 * 数值变量平均值
	 * @return
	 */
	public Object getAvg(){
		return fieldStatistics.getAvg();
	}

	/**
	 * 数值变量上四分位数
	 * @return
	 */
	public Object getUpquar(){
		return fieldStatistics.getUpquar();
	}

	/**
	 * 数值变量中位数
	 * @return
	 */
	public Object getMedian(){
		return fieldStatistics.getMedian();
	}

	/**
	 * 数值变量下四分位数
	 * @return
	 */
	public Object getLwquar(){
		return fieldStatistics.getLwquar();
	}

	/**
	 * 数值变量标准偏差
	 * @return
	 */
	public double getSd(){
		return fieldStatistics.getSd();
	}
	
	/**
	 * 数值变量偏度
	 * @return
	 */
	public double getSk(){
		return fieldStatistics.getSk();
	}

	/**
	 * 数值变量频率直方图数据
	 * @return
	 */
	public Table getGraphData(){
		return fieldStatistics.getGraphData();
	}
	
	/**
	 * 异常值
	 * @return
	 */
	public Sequence getOuterValues(){
		return fieldStatistics.getOuterValues();
	}

	/**
	 * Pearson相关系数
	 * @return
	 */
	public double getPearson(){
		return fieldStatistics.getPearson();
	}

	/**
	 * Spearman相关系数
	 * @return
	 */
	public double getSpearman(){
		return fieldStatistics.getSpearman();
	}
	
	/**
	 * 目标变量数值1
	 * @return
	 */
	public Object getTarget1(){
		// Both target values are returned as Object, keeping whatever type FieldStatistics stores
		// for the target.
		return fieldStatistics.getTarget1();
	}
	
	/**
	 * 目标变量数值0
	 * @return
	 */
	public Object getTarget0(){
		return fieldStatistics.getTarget0();
	}

	
	/**
	 * 按目标变量分组后的基值及平均值
	 * @return
	 */
	public Table getGroupTargetStatisticsTable(){
		return fieldStatistics.getGroupTargetStatisticsTable();
	}
	
	/**
	 * 按目标变量分组后的基值
	 * @return
	 */
	public Table getGroupTargetFrequencyTable(){
		return fieldStatistics.getGroupTargetFrequencyTable();
	}

	
	/**
	 * 各组的总个数、平均值、标准偏差等
	 * @return
	 */
	public Table getGroupDescStatisticsTable(){
		return fieldStatistics.getGroupDescStatisticsTable();
	}

	
	/**
	 * 各组的基数
	 * @return
	 */
	public Table getGroupFrequencyTable(){
		return fieldStatistics.getGroupFrequencyTable();
	}

	
	/**
	 * 回归中的系数
	 * @return
	 */
	public double[] getRegressionArgs(){
		// The array is handed on exactly as FieldStatistics returns it; no copy is made in this
		// class.
		return fieldStatistics.getRegressionArgs();
	}

	
	/**
	 * 散点图矩阵
	 * @return
	 */
	public Table getScatterTable(){
		return fieldStatistics.getScatterTable();
	}
	
	/**
	 * The name is the only value here that does not come from FieldStatistics, so it is available
	 * even when the statistics object is null.
	 */
	public String getVarName() {
		return varName;
	}
}
