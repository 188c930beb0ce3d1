/*
 * Turns a fitted linear classifier stored as JSON into class labels, raw scores and probabilities.
 * The constructor calls initLogisticRegression to fill classes, the per-row coef matrix, the
 * intercepts and the multi_class mode. predict, decision_function and predict_proba all go through
 * computeScores, which calls getOneScore once per coef row. predictSample maps the scores to a
 * label, and predict_proba turns them into probabilities, either through ToolMath.sigmoid with
 * renormalisation or through ToolMath.softmax. Each of the three matrix methods returns null for a
 * null or empty matrix, or for a first-row width that differs from coef[0].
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
 * 逻辑回归，处理多元分类问题
 * 对应<strong>sklearn.linear_model.LogisticRegression</strong>
 * 将需预测的对象以json的形式保存；
 * 调用LogisticRegression中的initLogisticRegression函数，对对象初始化；
 * 调用predict进行分类预测，decision_function计算各个样本属于各个类别的评分，predict_proba计算各个样本属于各个类别的概率
 */
public class LogisticRegression extends ClsModel {
	private static final long serialVersionUID = 1643149790795698248L;
	
	private int[] classes;  // 对样本进行分类的各个类别
	/**
	 * Only coef[0] sets the expected feature count. getOneScore walks the full length of whichever
	 * row it is given.
	 */
	private double[][] coef;  // 自变量对因变量的影响系数
	private boolean fitIntercept;  // 是否根据影响计算截距
	private double[] intercept;  // 若计算截距，则截距值为intercept
	/**
	 * This value is compared against the literal "ovr" in predict_proba. Any other value, when
	 * there is more than one coef row, sends the probabilities through softmax.
	 */
	private String multiClass;  // 多元分类的模式，如：ovr
	
	/**
	 * Expects classes_ as integers, coef_ as one row per score column, intercept_ with one entry
	 * per coef_ row, and multi_class as a string. A binary model has one coef_ row and two
	 * classes. A missing file or bad JSON throws IllegalArgumentException. A missing key throws.
	 */
	public void initLogisticRegression(String logisticRegression_path){
		// Declared outside the try so the finally block can close it. It stays null if the
		// FileReader constructor throws, and the null check in finally relies on that.
		FileReader logisticRegression_file = null;
		try {
			JsonParser parser=new JsonParser();
			logisticRegression_file = new FileReader(logisticRegression_path);
			JsonObject object=(JsonObject) parser.parse(logisticRegression_file);
			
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
			
			data = object.get("intercept_").getAsJsonArray();  // 获取计算得到的影响截距
			intercept = new double[data.size()];
			for(int i=0; i<data.size();i++){
				intercept[i] = data.get(i).getAsDouble();
			}
			
			multiClass = object.get("multi_class").getAsString();  // 获取多元分类的模式
			
		} catch (JsonIOException e) {
			throw new IllegalArgumentException(logisticRegression_path, e);
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(logisticRegression_path, e);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException(logisticRegression_path, e);
		} finally {
			if(logisticRegression_file!=null){
				try {
					logisticRegression_file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public LogisticRegression(String logisticRegression_path){
		initLogisticRegression(logisticRegression_path);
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
		if(cols!=this.coef[0].length){
			System.out.println("错误：属性个数不匹配！");
			return null;
		}
		int[] result = new int[rows];
		for(int i=0;i<rows;i++){
			result[i]=this.predictSample(X[i]);
		}
		return result;
	}

	/**
	 * 输入单个样本的数据，返回该样本属于的类别
	 */
	private int predictSample(double[] sample){
		double[] score = this.computeScores(sample);// 获取该样本在各个类别评分大小 
		// Example with classes {0, 1}: a score of 0.3 returns 1, while -0.2 or exactly 0 returns
		// 0, so a zero score goes to the first class.
		if(score.length==1){// 二元分类器获取方法
			if(score[0]>0){
				return this.classes[1];
			}else{
				return this.classes[0];
			}
		}
		// With several scores, the index returned by ToolMath.getArgMax picks the label, so score
		// k always corresponds to classes[k].
		return this.classes[ToolMath.getArgMax(score)];  // 返回评分最大的索引所对应的类别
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
	 * 计算Dataset的每个样本属于每个类别的概率
	 */
	@Override
	public double[][] predict_proba(double[][] X) {
		// Reusing decision_function gives this method the same null results for empty or
		// mismatched input.
		double[][] scores=this.decision_function(X);
		if(scores==null){
			return null;
		}
		double[][] result;
		// A single coef row takes this branch even when multiClass is not "ovr".
		if(this.coef.length==1||"ovr".equals(this.multiClass)){// 方法一：二元分类器，或分类问题用ovr模式，利用sigmoid归一化
			result=new double[scores.length][];
			for(int index=0;index<scores.length;index++){
				result[index]=ToolMath.sigmoid(scores[index]);
				// Each row is divided by ToolMath.getSum of that same row. Example: {0.9, 0.3},
				// with a sum of 1.2, becomes {0.75, 0.25}.
				if(result[index].length!=1){// 多个类别时按总和归一化
					double sum=ToolMath.getSum(result[index]);
					for(int score_index=0;score_index<result[index].length;score_index++){
						result[index][score_index]/=sum;
					}
				}else{// 二元分类器取得方法
					// The one value is placed second, lined up with classes[1] as in
					// predictSample. Example: 0.8 becomes {0.2, 0.8}.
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
	
	/**
	 * 根据自变量值，计算属于各个类别的评分
	 * @param sample 某一样本的多个自变量
	 * @return 属于各个类别的评分，数组长度等于类别的个数，评分为正越大，属于该类别的可能性越大
	 */
	private double[] computeScores(double[] sample){
		// There is one score per coef row, not per class, so a binary model yields a single score
		// while classes holds two labels.
		double[] result=new double[this.coef.length];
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
		// When fitIntercept is false, intercept is still loaded but is not used here.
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
	 * Demo entry point: it loads a model from a relative Windows-style path, then prints the
	 * labels, the first score and the first probability for five hand-made two-feature samples.
	 */
	public static void main(String[] args){
		String str_path="json\\LogisticRegression_b.json";
		LogisticRegression clf = new LogisticRegression(str_path);
		double[][] test_X=new double[5][];
		double[] sample1={1.345,5.341};
		double[] sample2={0.034,92};
		double[] sample3={57,1};
		double[] sample4={2,2};
		double[] sample5={0.1,0.02};
		test_X[0]=sample1;
		test_X[1]=sample2;
		test_X[2]=sample3;
		test_X[3]=sample4;
		test_X[4]=sample5;
		int[] result=clf.predict(test_X);
		double[][] scores=clf.decision_function(test_X);
		double[][] proba=clf.predict_proba(test_X);
		for(int index=0;index<result.length;index++){
			System.out.println(result[index]);
		}
		for(int index=0;index<scores.length;index++){
			System.out.println("score:"+scores[index][0]);
		}
		for(int index=0;index<proba.length;index++){
			System.out.println(proba[index][0]);
		}
	}

}
