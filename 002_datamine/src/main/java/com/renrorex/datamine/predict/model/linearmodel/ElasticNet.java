/*
 * Loads a fitted linear regression model from a JSON file and applies it to numeric samples. The
 * constructor calls initElasticNet, which fills coef, fitIntercept and intercept from the keys
 * coef_, fit_intercept and intercept_. predict reads those fields through predict_line, one row at
 * a time, and predict_line returns the intercept (when enabled) plus the dot product of the row
 * with coef.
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
 * ElasticNet回归器，处理回归问题
 * 对应<strong>sklearn.linear_model.ElasticNet或者sklearn.linear_model.ElasticNetCV</strong>
 * 将需预测的对象以json的形式保存；
 * 调用ElasticNet中的initElasticNet函数，对对象初始化；
 * 调用predict进行回归预测
 */
public class ElasticNet extends NumModel {
	private static final long serialVersionUID = 4690938142928984029L;
	
	/**
	 * Its length sets how many features every sample must have, and both predict methods compare
	 * against it.
	 */
	private double[] coef;  // 自变量对因变量的影响系数
	private boolean fitIntercept;  // 是否根据影响计算截距
	private double intercept;  // 若计算截距，则截距值为intercept

	/**
	 * 
	 * @param linear_path
	 * 将需预测的ElasticNet以json形式保存并读取路径linear_path
	 */
	public void initElasticNet(String linear_path){
		try {
			JsonParser parser=new JsonParser();
			FileReader linear_file = new FileReader(linear_path);
			JsonObject object;
			try {
				object=(JsonObject) parser.parse(linear_file);
			} finally {
				// FileReader.close throws IOException, which none of the outer catches handle, so
				// it is caught here. The reader is closed as soon as the tree is parsed, before
				// any field is read.
				try {
					linear_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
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
		}
	}
	
	public ElasticNet(String linear_path){
		initElasticNet(linear_path);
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
		// Only the first row's width is checked here. A later row of another width still reaches
		// predict_line, which yields -1 for that row.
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
	 * 对应sklearn.linear_model.ElasticNet.predict
	 */
	public double predict_line(double[] sample){
		if(sample.length != this.coef.length){
			System.out.println("错误：属性个数不匹配！");
			return -1;
		}
		double result;
		// Example: coef {2, -1}, intercept 0.5 and sample {3, 4} give 0.5 + 6 - 4 = 2.5, or 2.0
		// when fitIntercept is false.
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
