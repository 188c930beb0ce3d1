/*
 * Loads a fitted ridge-based linear classifier from JSON and predicts labels, per-row scores and
 * probabilities. The constructor calls initRidgeClassifier to fill classes, the coef matrix and
 * the intercepts. predict_line, decision_function and predict_proba all compute scores through
 * computeScores, which calls getOneScore once per coef row. A single score is split by its sign
 * into classes[0] or classes[1], while several scores pick the label at the largest one.
 * predict_proba uses ToolMath.sigmoid when there is one coef row and ToolMath.softmax otherwise.
 */
package com.renrorex.datamine.predict.model.linearmodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.ToolMath;
import com.renrorex.datamine.predict.model.ClsModel;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Classifier using Ridge regression
 * 对应<strong>sklearn.linear_model.RidgeClassifier</strong>
 * 将需预测的对象以json的形式保存；
 * 调用RidgeClassifier中的initRidgeClassifier函数，对对象初始化；
 * 调用predict进行分类预测，decision_function计算各个样本属于各个类别的评分，predict_proba计算各个样本属于各个类别的概率
 */
public class RidgeClassifier extends ClsModel {
	private static final long serialVersionUID = -770805012795655952L;
	
	private int[] classes;  // 对样本进行分类的各个类别
	/**
	 * coef[0].length is the feature count that every public entry point checks against.
	 */
	private double[][] coef;  // 自变量对因变量的影响系数
	private boolean fitIntercept;  // 是否根据影响计算截距
	private double[] intercept;  // 若计算截距，则截距值为intercept

	public void initRidgeClassifier(String ridgeClassifier_path){
		try {
			JsonParser parser=new JsonParser();
			FileReader ridgeClassifier_file = new FileReader(ridgeClassifier_path);
			JsonObject object;
			try {
				object=(JsonObject) parser.parse(ridgeClassifier_file);
			} finally {
				// The reader is closed right after parse, inside a finally so it also closes when
				// parsing throws, and the fields are then read from the parsed tree alone. An
				// IOException from close goes to the outer catch, and no field is loaded.
				ridgeClassifier_file.close();
			}
			
			// The order of this array matters: predict_line maps score index k to classes[k], and
			// the binary rule uses classes[0] and classes[1].
			JsonArray data = object.get("classes_").getAsJsonArray();
			classes = new int[data.size()];// 获取样本在分类算法中分类的类别，如：0/1
			for(int i=0; i<data.size();i++){
				classes[i] = data.get(i).getAsInt();
			}

			JsonArray data2 = object.get("coef_").getAsJsonArray();
			coef = new double[data2.size()][];  // 获取影响系数组
			for(int i=0; i<data2.size();i++){  // 获取每一个影响系数
				data = data2.get(i).getAsJsonArray();
				coef[i] = new double[data.size()];
				for(int j=0; j<data.size();j++){
					coef[i][j] = data.get(j).getAsDouble();
				}
			}
			
			fitIntercept = object.get("fit_intercept").getAsBoolean();  // 获取是否计算影响截距
			
			// This is read even when fit_intercept is false, and getOneScore then starts from 0
			// instead.
			data = object.get("intercept_").getAsJsonArray();  // 获取计算得到的影响截距
			intercept = new double[data.size()];
			for(int i=0; i<data.size();i++){
				intercept[i] = data.get(i).getAsDouble();
			}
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
	
	public RidgeClassifier(String ridgeClassifier_path){
		initRidgeClassifier(ridgeClassifier_path);
	}

	/**
	 * 预测double的多个自变量的数据
	 * 输入要预测的Dataset，输出各个样本的类别归属的预测值
	 */
	@Override
	public int[] predict(double[][] X) {
		if(X==null||X.length==0){
			return null;
		}
		int rows = X.length;
		int cols = X[0].length;
		// Only the first row's width is compared here. Each row is checked again in predict_line,
		// which yields -1 for a mismatched row.
		if(cols!=this.coef[0].length){
			System.out.println("错误：属性个数不匹配！");
			return null;
		}
		int[] result = new int[rows];
		for(int i=0;i<rows;i++){
			result[i]=this.predict_line(X[i]);
		}
		return result;
	}
	
	/**
	 * 输入单个样本的数据，返回该样本属于的类别，若属性个数不匹配，则为-1
	 */
	public int predict_line(double[] sample){
		if(sample.length!=this.coef[0].length){
			System.out.println("错误：属性个数不匹配！");
			return -1;
		}
		double[] score = this.computeScores(sample);// 获取该样本在各个类别评分大小 
		// Example with classes {-1, 1}: a score of 0.4 returns 1, and a score of 0 returns -1.
		if(score.length==1){// 二元分类器获取方法
			if(score[0]>0){
				return this.classes[1];
			}else{
				return this.classes[0];
			}
		}
		// The strict > keeps the first maximum on ties. Example: scores {1.2, 3.0, 3.0} give
		// class_num 1 and return classes[1].
		int class_num = 0;
		double max = score[0];
		for(int i=1;i<score.length;i++){
			if(score[i]>max){
				max = score[i];
				class_num = i;
			}
		}
		return this.classes[class_num];  // 返回评分最大的索引所对应的类别
	}

	/**
	 * 计算Dataset的每个样本属于每个类别的评分
	 */
	@Override
	public double[][] decision_function(double[][] X) {
		if(X==null||X.length==0){
			return null;
		}
		int rows = X.length;
		int cols = X[0].length;
		if(cols!=this.coef[0].length){
			System.out.println("错误：属性个数不匹配！");
			return null;
		}
		double[][] result = new double[rows][];
		for(int i=0;i<rows;i++){
			result[i]=this.computeScores(X[i]);
		}
		return result;
	}
	
	/**
	 * 根据自变量值，计算属于各个类别的评分
	 * @param sample 某一样本的多个自变量
	 * @return 属于各个类别的评分，数组长度等于类别的个数，评分为正越大，属于该类别的可能性越大
	 */
	private double[] computeScores(double[] sample){
		double[] result=new double[this.coef.length];
		// The result length follows the coef rows, so a binary model gives one score, not two.
		for(int index=0;index<this.coef.length;index++){
			result[index]=this.getOneScore(sample, index);
		}
		return result;
	}
	
	/**
	 * 根据多个自变量的值和影响系数，计算属于某一类的样本该类别的评分
	 * @param sample 某一样本的多个自变量
	 * @param num 当前类别序号
	 * @return 该样本属于该类别的评分，评分为正越大，属于该类别的可能性越大
	 */
	public double getOneScore(double[] sample,int num){
		double score;
		if(this.fitIntercept){
			score=this.intercept[num];// 当有截距项时
		}else{
			score=0;
		}
		for(int index=0;index<this.coef[num].length;index++){
			score+=(sample[index]*coef[num][index]);// 用所有的自变量值*自变量对应的影响系数的乘积和作为该类别的评分
		}
		return score;
	}

	/**
	 * 计算Dataset的每个样本属于每个类别的概率
	 */
	@Override
	public double[][] predict_proba(double[][] X) {
		double[][] scores=this.decision_function(X);
		if(scores==null){
			return null;
		}
		double[][] result;
		// Only the count of coef rows picks the branch here, because this class keeps no
		// multi-class mode field.
		if(this.coef.length==1){// 方法一：二元分类器，利用sigmoid归一化
			result=new double[scores.length][];
			for(int index=0;index<scores.length;index++){
				result[index]=ToolMath.sigmoid(scores[index]);
				if(result[index].length!=1){// 多个类别时按总和归一化
					double sum=ToolMath.getSum(result[index]);
					for(int score_index=0;score_index<result[index].length;score_index++){
						result[index][score_index]/=sum;
					}
				}else{// 二元分类器取得方法
					// Example: a single value of 0.7 becomes {0.3, 0.7}, and the second entry
					// lines up with classes[1], which predict_line returns for positive scores.
					double[] pair=new double[2];
					pair[1]=result[index][0];
					pair[0]=1.0-pair[1];
					result[index]=pair;
				}
			}
		}else{// 方法二：当存在多个类别时，直接利用softmax函数进行求解
			result=new double[scores.length][];
			for(int index=0;index<scores.length;index++){
				result[index]=ToolMath.softmax(scores[index]);
			}
		}
		return result;
	}
}
