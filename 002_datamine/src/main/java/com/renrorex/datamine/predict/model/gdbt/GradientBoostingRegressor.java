/*
 * Loads a gradient-boosted regressor from a JSON file and predicts one number per sample. The
 * constructor reads the trees, mean, learning rate and feature count. predict checks the input,
 * and boostedPredict then adds each stage's learning-rate-scaled tree output to the mean.
 */
package com.renrorex.datamine.predict.model.gdbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.NumModel;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeRegressor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GradientBoostingRegressor extends NumModel{
	private static final long serialVersionUID = 2923218514911471033L;
	
	private String criterion;//分裂规则
	private DecisionTreeRegressor[][] estimators;//回归决策树对象
	private double[] featureImportances;//特征重要性
	private double mean;    //预测平均值
	/**
	 * Stored as a double but filled by getAsFloat, so the JSON value is first rounded to float
	 * precision.
	 */
	private double learningRate;//学习率
	private int nEstimators;//决策树个数
	private int nFeatures;  //特征个数
	
	
	/**
	 * Read and parse failures only print a stack trace, leaving unread fields at their defaults; a
	 * missing key throws NullPointerException from the chained call.
	 */
	public void initGradientBoostingRegressor(String json_path){
		try(FileReader reader = new FileReader(json_path)){
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject)parser.parse(reader);
			
			this.criterion = (object.get("criterion")).getAsString();
			
			JsonArray array = object.get("estimators_").getAsJsonArray();
			this.estimators = new DecisionTreeRegressor[array.size()][];
			for(int i = 0;i < array.size();i++){
				JsonArray array1 = array.get(i).getAsJsonArray();
				this.estimators[i] = new DecisionTreeRegressor[array1.size()];
				for(int j = 0;j < array1.size();j++){
					this.estimators[i][j] = new DecisionTreeRegressor(array1.get(j).toString(),false);
				}
			}
			
			array = object.get("feature_importances_").getAsJsonArray();
			this.featureImportances = new double[array.size()];
			for(int i = 0;i < array.size();i ++){
				this.featureImportances[i] = array.get(i).getAsDouble();
			}
			
			this.mean = object.get("mean").getAsDouble();
			this.learningRate = object.get("learning_rate").getAsFloat();
			this.nEstimators = object.get("n_estimators").getAsInt();
			this.nFeatures = object.get("n_features").getAsInt();
		}catch (JsonIOException e) {		 
		      e.printStackTrace();
		} catch (JsonSyntaxException e) {
		  e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	public GradientBoostingRegressor(String json_path) {
		super();
		initGradientBoostingRegressor(json_path);
	}

	@Override
	public double[] predict(double[][] X) {
		// Null or empty input, or a first row whose length differs from nFeatures, returns null.
		int numSamples = (null==X) ? 0 : X.length;
		if(0==numSamples || null==X){
			return null;
		}else{
			int numFeatures = X[0].length;
			//判断特征个数是否一致
			if(numFeatures!=nFeatures){
				System.out.println("错误：属性个数不匹配！");
				return null;
			}else{
				double[] result = boostedPredict(X);
				return result;
			}
		}
	}
	
	/**
	 * Only the first tree of each stage is used. With mean 10, learning rate 0.1 and stage
	 * predictions 2 and -1, a sample ends at 10+0.2-0.1=10.1.
	 */
	private double[] boostedPredict(double[][] X){
		int numSamples = X.length;
		//特征样本加权预测结果
		double[] result = new double[numSamples];
		for(int i = 0;i < numSamples;i++){
			result[i] = mean;
		}
		for(int i = 0;i < estimators.length;i++){
			double[] result1 = estimators[i][0].predict(X);
			for(int j = 0; j < numSamples; j++){
                result[j]+=learningRate*result1[j];
            }
		}
		return result;
	}
}
