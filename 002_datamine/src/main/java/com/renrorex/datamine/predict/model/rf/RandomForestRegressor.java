/*
 * Loads a random-forest regressor from a JSON file whose estimators_ elements are each handed as
 * JSON text to DecisionTreeRegressor. predict asks every tree for predictions on the whole batch,
 * sums them per row and divides by nEstimators. getMax and getArgMax are standalone helpers that
 * predict does not call.
 */
package com.renrorex.datamine.predict.model.rf;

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

public class RandomForestRegressor extends NumModel {

	private static final long serialVersionUID = 7838305070032462453L;

	private String criterion;
	private DecisionTreeRegressor[] estimators;
	private double[] featureImportances;
	private int nEstimators;
	private int nFeatures;

	public void initRandomForestRegressor(String json_path) {

		// Read or parse errors throw IllegalArgumentException with the path.
		try {
			// json路径读取
			JsonParser parser = new JsonParser();
			JsonObject object;
			// The reader is closed in finally whether or not parse throws; all fields are read
			// from the already parsed tree afterwards.
			FileReader reader = new FileReader(json_path);
			try {
				object = (JsonObject) parser.parse(reader);
			} finally {
				reader.close();
			}

			this.criterion = object.get("criterion").getAsString();

			JsonArray array = object.get("estimators_").getAsJsonArray();
			this.estimators = new DecisionTreeRegressor[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.estimators[i] = new DecisionTreeRegressor(array.get(i).toString(),false);
			}
			
			array = object.get("feature_importances_").getAsJsonArray();
			this.featureImportances = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.featureImportances[i] = array.get(i).getAsDouble();
			}
			
			// predict consults the first nEstimators trees, so this count must not exceed
			// estimators.length.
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

	public RandomForestRegressor(String json_path) {
		this.initRandomForestRegressor(json_path);
	}

	@Override
	public double[] predict(double[][] X) {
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

			double[] decision = new double[rows];
			double[] result = new double[rows];

			for (int i = 0; i < rows; i++) {
				decision[i] = 0;
			}

			// Each tree predicts the full batch at once, and its values are added into decision
			// row by row.
			for (int i = 0; i < this.nEstimators; i++) {
				double[] treePrediction = this.estimators[i].predict(X);
				for (int j = 0; j < rows; j++) {
					decision[j] += treePrediction[j];
				}
			}

			for (int i = 0; i < rows; i++) {
				// Mean of the tree outputs: trees giving 1.0, 2.0 and 4.0 yield 7/3 ≈ 2.333. With
				// zero trees the result is 0.0/0, which is NaN.
				result[i] = decision[i] / this.nEstimators;
			}

			return result;

		}
	}

	/**
	 * An empty array throws ArrayIndexOutOfBoundsException on the first read.
	 */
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
	 * The strict comparison keeps the first index among equal maxima, e.g. [3, 3] returns 0.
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
	 * Loads a forest from a relative path, then prints predictions for four hand-made rows and for
	 * ten further four-feature rows.
	 */
	public static void main(String[] args) {
		//初始化随机森林模型
		String str_path = "jsonFile\\RF_regr.json";
		RandomForestRegressor RF_regr = new RandomForestRegressor(str_path);
		//随机森林模型初始化完毕
		
		double[][] X = new double[4][];
		double[][] testX = new double[10][];
		double[] first = {1., 2., 3., 4.};
		double[] second = {1., 1., 1., 1.};
		double[] third = {4., 5., 6., 7.};
		double[] fourth = {2., 2., 2., 4.};
		X[0] = first;
		X[1] = second;
		X[2] = third;
		X[3] = fourth;
		
		double[] test1 = {5.4, 3.9, 1.7, 0.4};
		double[] test2 = {4.6, 3.4, 1.4, 0.3};
		double[] test3 = {5.0, 3.4, 1.5, 0.2};
		double[] test4 = {4.4, 2.9, 1.4, 0.2};
		double[] test5 = {4.9, 3.1, 1.5, 0.1};
		
		double[] test6 = {7.7, 3.0, 6.1, 2.3};
		double[] test7 = {6.3, 3.4, 5.6, 2.4};
		double[] test8 = {6.4, 3.1, 5.5, 1.8};
		double[] test9 = {6.0, 3.0, 4.8, 1.8};
		double[] test10 = {6.9, 3.1, 5.4, 2.1};
		
		testX[0] = test1;
		testX[1] = test2;
		testX[2] = test3;
		testX[3] = test4;
		testX[4] = test5;
		
		testX[5] = test6;
		testX[6] = test7;
		testX[7] = test8;
		testX[8] = test9;
		testX[9] = test10;
		
		System.out.println("X.length:::::=" + X.length);
		System.out.println(X);
		System.out.println(X[0][0]);
		
		double[] result = RF_regr.predict(X);
		
		for (int i = 0; i < result.length; i++) {
			System.out.println(result[i]);
		}
		
		result = RF_regr.predict(testX);
		
		for (int i = 0; i < result.length; i++) {
			System.out.println(result[i]);
		}
		
		
	}

}
