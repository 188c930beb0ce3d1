/*
 * Loads a gradient-boosted classifier from a JSON file and predicts class labels or class
 * probabilities with it. The constructor runs initGBDT, which fills the fields that predict and
 * predict_proba later read. Both methods check the input and build raw scores, starting from the
 * prior and adding each stage's tree output scaled by the learning rate. The scores then become
 * labels or probabilities: a logistic step for two classes, and a softmax over per-class scores
 * for more.
 */
package com.renrorex.datamine.predict.model.gdbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.ToolMath;
import com.renrorex.datamine.predict.model.ClsModel;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeRegressor;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class GradientBoostingClassifier extends ClsModel{
	private static final long serialVersionUID = -4851257640906991717L;
	
	private int[] classes;  //分类种类标签
	private String criterion;//分裂规则
	/**
	 * Indexed [stage][class]; with two classes, only column 0 of each row is read.
	 */
	private DecisionTreeRegressor[][] estimators;//回归决策树对象
	private double[] featureImportances;//特征重要性
	/**
	 * Filled only when there are more than two classes; otherwise the single value goes to prior.
	 */
	private double[] priors;    //类别先验概率
	private double prior;
	private float learningRate;//学习率
	private int nClasses;  //分类个数
	private int nEstimators;//决策树个数
	private int nFeatures;  //特征个数
	
	
	/**
	 * A missing key makes get return null, and the chained call then throws NullPointerException,
	 * which none of these catches handles. Read and parse failures print a stack trace and leave
	 * every field not yet set at its default.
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
			
			// n_classes_ is read before "priors" because it decides whether that key is taken as
			// an array or as a single number.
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
		      e.printStackTrace();
		} catch (JsonSyntaxException e) {
		  e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public GradientBoostingClassifier(String json_path){
		initGBDT(json_path);
	}

	@Override
	public int[] predict(double[][] X) {
		int decision[];
		// Null or empty input returns null. Only the length of the first row is compared with
		// nFeatures.
		int numSamples = (null==X) ? 0 : X.length;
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
					// decision holds class indices, which are mapped here to labels; for example,
					// classes {3,7} and decision 1 give the label 7.
					result[i] = classes[decision[i]];
				}
				return result;
			}
		}
	}
	
	@Override
	/**
	 * 预测各类别概率
	 */
	public double[][] predict_proba(double[][] X) {
		int numSamples = (null==X) ? 0 : X.length;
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
					double[] array = ToolMath.sigmoid(score);
					double[][] result = new double[array.length][2];
					for(int i = 0;i < array.length;i++){
						// Column 1 is the sigmoid of the score, the probability of classes[1], and
						// column 0 is its complement.
						result[i][1] =  array[i];
						result[i][0] =  1- array[i];
					}
					return result;
				}else{
					double[][] score_T = rawScoresMulti(X);
					//使用softmax函数得到预测概率
					return softmaxProba(score_T);
				}
			}
		}
	}
	
	/**
	 * Turns per-class scores into per-sample probabilities through log-sum-exp, subtracting each
	 * sample's maximum before exp so that large scores do not overflow. For scores (1,2,3): the
	 * maximum is 3, the exps sum to about 1.503, log-sum-exp is about 3.408, and the probabilities
	 * come out near 0.090, 0.245 and 0.665. The exp values are written back into score_T, so the
	 * caller's array is changed.
	 */
	private double[][] softmaxProba(double[][] score_T){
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
        for(int i = 0;i < numSamples;i++){
        	for(int j = 0;j < nClasses;j++){
        		score[i][j] = Math.exp(score[i][j]-out[i]);
        	}
        }
        return score;
	}
	
	/**
	 * Returns scores laid out [class][sample]. Each class starts at its prior and gains
	 * learningRate times its own tree's prediction at every stage, so priors needs nClasses
	 * entries and estimators needs nEstimators rows.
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
	 * Loops over estimators.length rather than nEstimators. With prior 0.2, learning rate 0.1 and
	 * two stages predicting 1.0 and -0.5, a sample scores 0.2+0.1-0.05=0.25.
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
	 * Runs the same softmax steps as softmaxProba, then takes the index of the largest
	 * probability. Softmax keeps the order of the scores, so this is also the index of the largest
	 * raw score. score_T is overwritten with exp values.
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
			// (1+tanh(s/2))/2 equals the sigmoid of s, so index 1 is chosen exactly when the score
			// is at least 0; a score of 0.25 gives about 0.562 and index 1.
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
 	 * Needs a non-empty array, since arr[0] is read first; a NaN after index 0 never wins the
 	 * comparison.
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
	 * Ties keep the lowest index, because only a strictly larger value moves argMax.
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
