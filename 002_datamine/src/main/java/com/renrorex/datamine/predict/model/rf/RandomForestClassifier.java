/*
 * Loads a random-forest classifier from a JSON file in which each element of estimators_ is handed
 * as JSON text to DecisionTreeClassifier. predict collects one vote per tree and row and returns
 * the label with the most votes. predict_proba averages the trees' per-class probabilities. The
 * loops are sized by nEstimators, nClasses and nFeatures read from the file, so these must agree
 * with estimators_ and with the trees' outputs.
 */
package com.renrorex.datamine.predict.model.rf;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.ClsModel;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeClassifier;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RandomForestClassifier extends ClsModel {

	private static final long serialVersionUID = 7238922946480528311L;

	/**
	 * Maps a vote or probability column index to the label returned by predict.
	 */
	private int[] classes;
	private String criterion;
	private DecisionTreeClassifier[] estimators;
	private double[] featureImportances;
	private int nClasses;
	private int nEstimators;
	private int nFeatures;

	/**
	 * Any read or parse failure is rethrown as IllegalArgumentException carrying the path. The
	 * reader closes when the try block ends.
	 */
	public void initRandomForestClassifier(String json_path) {

		try (FileReader reader = new FileReader(json_path)) {
			// json路径读取
			JsonParser parser = new JsonParser();
			JsonObject object;
			object = (JsonObject) parser.parse(reader);

			// classes的读取
			JsonArray array = object.get("classes_").getAsJsonArray();
			this.classes = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.classes[i] = array.get(i).getAsInt();
			}

			this.criterion = object.get("criterion").getAsString();

			array = object.get("estimators_").getAsJsonArray();
			this.estimators = new DecisionTreeClassifier[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.estimators[i] = new DecisionTreeClassifier(array.get(i).toString(),false);
			}
			
			array = object.get("feature_importances_").getAsJsonArray();
			this.featureImportances = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.featureImportances[i] = array.get(i).getAsDouble();
			}
			
			this.nClasses = object.get("n_classes_").getAsInt();
			this.nEstimators = object.get("n_estimators").getAsInt();
			this.nFeatures = object.get("n_features_").getAsInt();
			
		} catch (JsonIOException e) {
			throw new IllegalArgumentException(json_path, e);
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(json_path, e);
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException(json_path, e);
		} catch (IOException e) {
			throw new IllegalArgumentException(json_path, e);
		}

	}

	public RandomForestClassifier(String json_path) {
		this.initRandomForestClassifier(json_path);
	}

	@Override
	public int[] predict(double[][] X) {
		int rows = X == null ? 0 : X.length; // 读取待预测数组X的行数，即样本数量
		if (rows == 0 || X == null) {
			return null;
		} else {
			int cols = X[0].length;

			// Only the first row's width is compared with nFeatures; a mismatch prints a message
			// and returns null.
			if (cols != this.nFeatures) {
				System.out.println("错误：属性个数不匹配！");
				return null;
			}

			// decision[r][c] counts the trees whose prediction for row r was c.
			int[][] decision = new int[rows][this.nClasses];
			int[] result = new int[rows];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < this.nClasses; j++) {
					decision[i][j] = 0;
				}
			}

			for (int i = 0; i < this.nEstimators; i++) {
				int[] treePrediction = this.estimators[i].predict(X);
				for (int j = 0; j < rows; j++) {
					// Each tree's predicted value is used directly as a column, so it must lie in
					// 0..nClasses-1.
					decision[j][treePrediction[j]]++;
				}
			}

			for (int i = 0; i < rows; i++) {
				// Ties go to the lower column, and with zero trees every row gets classes[0].
				result[i] = this.classes[this.getArgMax(decision[i])];
			}

			return result;
		}
	}
	
	@Override
	public double[][] predict_proba(double[][] X){
		int rows = X == null ? 0 : X.length; // 读取待预测数组X的行数，即样本数量
		if (rows == 0 || X == null) {
			return null;
		} else {
			int cols = X[0].length;

			if (cols != this.nFeatures) {
				System.out.println("错误：属性个数不匹配！");
				return null;
			}
			
			double[][] result = new double[rows][this.nClasses];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < this.nClasses; j++){
					result[i][j] = 0;
				}
			}
			
			// Per-class probabilities are summed over trees and then divided by nEstimators. For
			// example, three trees giving 0.9, 0.6 and 0.0 for a class average to 0.5, and zero
			// trees yield NaN.
			for (int k = 0; k < this.nEstimators; k++){
				double[][] treeProba = this.estimators[k].predict_proba(X);
				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < this.nClasses; j++){
						result[i][j] += treeProba[i][j];
					}
				}
			}
			
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < this.nClasses; j++){
					result[i][j] = result[i][j] / (double)(this.nEstimators);
				}
			}
			
			return result;
		}
	}

	public double getMax(double[] arr) {
		double max = arr[0]; // 最大值 记录1个数
		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i];
			}
		}
		return max; // 最大值 返回1个数
	}

	/**
	 * The strict comparison keeps the first index among equal vote counts, e.g. [2, 2, 1] returns
	 * 0.
	 */
	public int getArgMax(int[] arr) {
		int argMax = 0; // 最大值的下标 记录1个数
		int max = arr[0]; // 最大值 记录1个数
		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i]; // 最大值对应变化
				argMax = i; // 最大值下标对应变化
			}
		}
		return argMax; // 最大值的下标
	}
	
	/**
	 * Loads a forest from a path relative to the working directory and prints the label chosen for
	 * each of four hand-made four-feature rows. A missing file surfaces as
	 * IllegalArgumentException.
	 */
	public static void main(String[] args) {
		//初始化随机森林模型
		String str_path = "jsonFile\\RF_clf.json";
		RandomForestClassifier RF_clf = new RandomForestClassifier(str_path);
		//随机森林模型初始化完毕
		
		double[][] X = new double[4][];
		double[][] testX = new double[10][];
		double[] first = {5.1, 3.5, 1.4, 0.2};
		double[] second = {1., 2., 3., 4.};
		double[] third = {4., 5., 6., 7.};
		double[] fourth = {0.4, 2., 2., 4.};
		X[0] = first;
		X[1] = second;
		X[2] = third;
		X[3] = fourth;
		
		System.out.println("X.length:::::=" + X.length);
		System.out.println(X);
		System.out.println(X[0][0]);
		
		int[] result = RF_clf.predict(X);
		
		for (int i = 0; i < result.length; i++) {
			System.out.println(result[i]);
		}
		
		
	}

}
