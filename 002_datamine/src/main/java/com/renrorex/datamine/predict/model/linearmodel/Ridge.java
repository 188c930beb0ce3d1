/*
 * Predicts numeric targets with an L2-regularised linear model whose coef_, fit_intercept and
 * intercept_ are loaded from JSON. The constructor calls initRidge, which sets the three fields
 * read by predict and predict_line. predict validates the matrix and collects one predict_line
 * result per row, and each result is the intercept (if fitted) plus the weighted feature sum.
 */
package com.renrorex.datamine.predict.model.linearmodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.NumModel;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Linear least squares with l2 regularization
 * 对应<strong>sklearn.linear_model.Ridge或者sklearn.linear_model.RidgeCV</strong>
 * 将需预测的对象以json的形式保存；
 * 调用Ridge中的initRidge函数，对对象初始化；
 * 调用predict进行回归预测
 */
public class Ridge extends NumModel {

	private static final long serialVersionUID = -2590336043428300852L;

	private double[] coef;  // 自变量对因变量的影响系数
	private boolean fitIntercept;  // 是否根据影响计算截距
	private double intercept;  // 若计算截距，则截距值为intercept
	
	/**
	 * 
	 * @param ridge_path
	 * 将需预测的Ridge以json形式保存并读取路径ridge_path
	 */
	public void initRidge(String ridge_path){
		// The reader is declared in try-with-resources, so it is closed on both success and
		// failure. Each catch prints the trace and returns, leaving any field not yet read at its
		// default.
		try (FileReader ridge_file = new FileReader(ridge_path)) {
			JsonParser parser=new JsonParser();
			JsonObject object=(JsonObject) parser.parse(ridge_file);
			JsonArray data = object.get("coef_").getAsJsonArray();
			coef = new double[data.size()];  // 获取影响系数组
			for(int i=0; i<data.size();i++){  // 获取每一个影响系数
				coef[i] = data.get(i).getAsDouble();
			}
			fitIntercept = object.get("fit_intercept").getAsBoolean();  // 获取是否计算影响截距
			// intercept_ is read even when fit_intercept is false, and predict_line then ignores
			// it.
			intercept = object.get("intercept_").getAsDouble();  // 获取计算得到的影响截距 
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public Ridge(String ridge_path){
		initRidge(ridge_path);
	}

	@Override
	/**
	 * 预测double的多个自变量的数据
	 * 输入要预测的Dataset，输出各个样本的因变量的预测值
	 */
	public double[] predict(double[][] X) {
		if(X==null||X.length==0){
			return null;
		}
		int rows = X.length;
		int cols = X[0].length;
		// A mismatch prints a message and returns null rather than throwing, so callers must check
		// for null.
		if(cols!=this.coef.length){
			System.out.println("错误：属性个数不匹配！");
			return null;
		}
		double[] result = new double[rows];
		for(int i=0;i<rows;i++){
			result[i]=predict_line(X[i]);
		}
		return result;
	}

	/**
	 * 
	 * @param sample 单个样本的自变量数据
	 * @return 对应因变量的预测值，若属性个数不匹配，则为-1
	 * 对应sklearn.linear_model.Ridge.predict
	 */
	public double predict_line(double[] sample){
		if(sample.length != this.coef.length){
			System.out.println("错误：属性个数不匹配！");
			return -1;
		}
		double result;
		if(this.fitIntercept){
			result = this.intercept;  // 计算截距时，预测值以截距项为初值
		}else{
			result = 0;
		}
		// Example: coef {0.5, 0.5}, intercept 1 and sample {4, 2} give 1 + 2 + 1 = 4.
		for(int i=0;i<this.coef.length;i++){  // 因变量预测值=所有的自变量值*对应影响系数的乘积和
			result+=(sample[i]*coef[i]);
		}
		return result;
	}
}
