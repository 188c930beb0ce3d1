/*
 * Loads a gradient-boosted classifier from a JSON file in the constructor and predicts class
 * labels with it. predict checks the input and builds raw scores from the prior plus
 * learning-rate-scaled tree outputs. It turns those scores into a class index, by a logistic cut
 * for two classes or a softmax argmax for more, and maps the index to a label from classes. Load
 * errors surface as IllegalArgumentException, while unusable input to predict yields null.
 */
package com.renrorex.datamine.predict.model.gdbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.ClsModel;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeRegressor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GradientBoostingClassifier2 extends ClsModel{

	private int[] classes;  //分类种类标签
	private String criterion;//分裂规则
	/**
	 * Indexed [stage][class]; two-class models read only column 0.
	 */
	private DecisionTreeRegressor[][] estimators;//回归决策树对象
	private double[] featureImportances;//特征重要性
	/**
	 * Filled only for more than two classes; two-class models use prior instead.
	 */
	private double[] priors;    //类别先验概率
	private double prior;
	private float learningRate;//学习率
	private int nClasses;  //分类个数
	private int nEstimators;//决策树个数
	private int nFeatures;  //特征个数
	
	
	/**
	 * Gson's get returns null for a missing key, so the next call throws. A file that cannot be
	 * read or parsed throws IllegalArgumentException with its path.
	 */
	public void initGBDT(String json_path){
		try(FileReader reader = new FileReader(json_path)){
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject)parser.parse(reader);
			
			JsonArray array = object.get("classes_").getAsJsonArray();
			this.classes = new int[array.size()];
			for(int i =0;i < array.size();i++){
				this.classes[i] = array.get(i).getAsInt();
			}
			
			this.criterion = (object.get("criterion")).getAsString();
			
			array = object.get("estimators_").getAsJsonArray();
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
			
			this.nClasses = object.get("n_classes_").getAsInt();
			
			// n_classes_ must be read first, because it decides whether "priors" is parsed as an
			// array or as one number.
			if(nClasses>2){
				array = object.get("priors").getAsJsonArray();
				this.priors = new double[array.size()];
				for(int i = 0;i < array.size();i++){
					this.priors[i] = array.get(i).getAsDouble();
				}
			}else{
				this.prior = object.get("priors").getAsDouble();
			}
			
			this.learningRate = object.get("learning_rate").getAsFloat();
            this.nEstimators = object.get("n_estimators").getAsInt();
            this.nFeatures = object.get("n_features").getAsInt();
		}catch (JsonIOException e) {		 
		      // The message carries the file path and the cause is kept. The exception leaves the
		      // constructor, so no partly filled object is handed out.
		      throw new IllegalArgumentException(json_path, e);
		} catch (JsonSyntaxException e) {
		  throw new IllegalArgumentException(json_path, e);
		}catch (FileNotFoundException e) {
			throw new IllegalArgumentException(json_path, e);
		}catch (IOException e) {
			throw new IllegalArgumentException(json_path, e);
		}
	}
	
	public GradientBoostingClassifier2(String json_path){
		initGBDT(json_path);
	}

	@Override
	public int[] predict(double[][] X) {
		int decision[];
		int numSamples = (null==X) ? 0 : X.length;
		// Null or empty input returns null, and only the first row's length is compared with
		// nFeatures.
		if(0==numSamples || null==X){
			return null;
		}else{
			int numFeatures = X[0].length;
			//判断特征个数是否一致
			if(numFeatures!=nFeatures){
				System.out.println("错误：属性个数不匹配！");
				return null;
			}
			else{
				if(nClasses<2){
					//分类种类少于2错误
					return null;
				}
				if(nClasses==2){
					double[] score = rawScoresBinary(X);
					decision = predictFromScore(score);
				}else{
					double[][] score_T = rawScoresMulti(X);
					decision = predictFromScoreT(score_T);
				}
				int[] result = new int[numSamples];
				//通过索引赋值，得到相应的标签值
				for(int i =0;i < numSamples;i++){
					// Maps class indices to labels; classes {3,7} with index 1 gives 7.
					result[i] = classes[decision[i]];
				}
				return result;
			}
		}
	}
	
	/**
	 * Scores are laid out [class][sample]. Each class starts at priors[k] and gains learningRate
	 * times tree [i][k] for every stage up to nEstimators.
	 */
	private double[][] rawScoresMulti(double[][] X){
		int numSamples = X.length;
		double[][] score_T = new double[nClasses][];
		for (int i = 0;i < nClasses;i++){
	        score_T[i] = new double[numSamples];
			for (int j = 0;j < numSamples;j++){
                score_T[i][j] = priors[i];
            }
		}
		for (int k= 0;k< nClasses; k++){
			for (int i=0;i< nEstimators; i++) {
                // 预测结果
                double[] array = estimators[i][k].predict(X);
                for (int j=0;j< numSamples; j++){
                    // 一次叠加
                    score_T[k][j]+=array[j]*learningRate;
                }
            }
        }
		return score_T;
	}
	
	
	/**
	 * Sums prior and learningRate times each stage's column-0 tree over estimators.length; prior
	 * 0.2, rate 0.1 and tree outputs 1.0 and -0.5 give 0.25.
	 */
	private double[] rawScoresBinary(double[][] X){
		int numSamples = X.length;
		double[] result = new double[numSamples];
		for(int i = 0;i < numSamples;i++){
			result[i] = prior;
		}
		for(int i = 0;i < estimators.length;i++){
			double[] result1 = estimators[i][0].predict(X);
			for(int j = 0;j < numSamples;j++){
                result[j]+=learningRate*result1[j];
			}
		}
		return result;
	}
	
	/**
	 * Applies a max-shifted softmax per sample, then argmax. For scores (1,2,3) the probabilities
	 * are near 0.090, 0.245 and 0.665, giving index 2. score_T is overwritten with the exp values.
	 */
	private int[] predictFromScoreT(double[][] score_T){
		int numSamples = score_T[0].length;
		double[][] score = new double[numSamples][];
		//转置 
		for(int i = 0;i < numSamples;i++){
			score[i] = new double[nClasses];
			for(int j = 0;j < nClasses;j++){
				score[i][j] = score_T[j][i];
			}
		}
        double vmax[] = new double[numSamples];
        double out[] = new double[numSamples];
        for(int i = 0;i < numSamples;i++){
        	vmax[i] = getMax(score[i]);
			out[i] = 0;
        }
        for(int i = 0;i < numSamples;i++){
        	vmax[i] = getMax(score[i]);
			for (int j=0;j< nClasses; j++){
                score_T[j][i] = Math.exp(score_T[j][i]-vmax[i]);
                out[i] += score_T[j][i];
            }
            out[i] = Math.log(out[i]);
            out[i] = out[i]+vmax[i];
        }
        int[] proba = new int[numSamples];
        for(int i = 0;i < numSamples;i++){
        	for(int j = 0;j < nClasses;j++){
        		score[i][j] = Math.exp(score[i][j]-out[i]);
        	}
        	proba[i] = getArgMax(score[i]);
        }
        return proba;
	}
	
	
	private int[] predictFromScore(double[] score){
		int numSamples = score.length;
		int[] result = new int[numSamples];
		double[] out = new double[numSamples];
		for(int i = 0;i < numSamples;i++){
			// This is the sigmoid of the score, so index 1 is chosen exactly when the score is at
			// least 0.
			out[i] = (1+Math.tanh(score[i]/2))/2;
			if(out[i]>=0.5){
				result[i] = 1;
			}else{
				result[i] = 0;
			}
		}
		return result;
	}
	
 	/**
 	 * Reads arr[0] first, so an empty array throws ArrayIndexOutOfBoundsException.
 	 */
 	public double getMax(double[] arr){
		double max = arr[0];
		for(int i =1;i < arr.length;i++){
			if(arr[i]>max){
				max = arr[i];
			}
		}
		return max;
	}
	
	/**
	 * A strict comparison means ties keep the lowest index.
	 */
	public int getArgMax(double[] arr){
		int argMax = 0;
		double max = arr[0];
		for(int i =1;i < arr.length;i++){
			if(arr[i]>max){
				max = arr[i];
				argMax = i;
			}
		}
		return argMax;
	}
	
}
