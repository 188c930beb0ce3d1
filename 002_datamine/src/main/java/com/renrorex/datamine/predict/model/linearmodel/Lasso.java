/*
 * Reads an L1-regularised linear model's coef_, fit_intercept and intercept_ from JSON and
 * predicts one number per sample. Construction calls initLasso, and predict and predict_line share
 * the fields it fills. predict checks the matrix width once, then hands each row to predict_line,
 * which computes the intercept plus the weighted sum.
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
 * Linear least squares with l1 regularization
 * 对应<strong>sklearn.linear_model.Lasso或者sklearn.linear_model.LassoCV</strong>
 * 将需预测的对象以json的形式保存；
 * 调用Lasso中的initLasso函数，对对象初始化；
 * 调用predict进行回归预测
 */
public class Lasso extends NumModel {
	private static final long serialVersionUID = -2333621967282735842L;
	
	private double[] coef;  // 自变量对因变量的影响系数
	private boolean fitIntercept;  // 是否根据影响计算截距
	private double intercept;  // 若计算截距，则截距值为intercept

	
	/**
	 * 
	 * @param linear_path
	 * 将需预测的Lasso以json形式保存并读取路径linear_path
	 */
	public void initLasso(String linear_path){
		// try-with-resources closes the reader whether parsing succeeds or throws, and the
		// IOException catch below also covers a failing close. FileNotFoundException is caught
		// before IOException because it is a subclass of it.
		try (FileReader linear_file = new FileReader(linear_path)) {
			JsonParser parser=new JsonParser();
			// The cast throws ClassCastException if the top-level JSON value is not an object, and
			// that exception is not caught here.
			JsonObject object=(JsonObject) parser.parse(linear_file);
			JsonArray data = object.get("coef_").getAsJsonArray();
			coef = new double[data.size()];  // 获取影响系数组
			for(int i=0; i<data.size();i++){  // 获取每一个影响系数
				coef[i] = data.get(i).getAsDouble();
			}
			fitIntercept = object.get("fit_intercept").getAsBoolean();  // 获取是否计算影响截距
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
	
	public Lasso(String linear_path){
		initLasso(linear_path);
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
		// The empty-matrix check above guarantees that X[0] exists here. Rows after the first are
		// checked one by one in predict_line.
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
	 * 对应sklearn.linear_model.Lasso.predict
	 */
	public double predict_line(double[] sample){
		if(sample.length != this.coef.length){
			System.out.println("错误：属性个数不匹配！");
			return -1;
		}
		double result;
		// Without an intercept the sum starts at zero, so a sample of all zeros predicts exactly
		// 0.
		if(this.fitIntercept){
			result = this.intercept;  // 计算截距时，预测值以截距项为初值
		}else{
			result = 0;
		}
		for(int i=0;i<this.coef.length;i++){  // 因变量预测值=所有的自变量值*对应影响系数的乘积和
			result+=(sample[i]*coef[i]);
		}
		return result;
	}
}
