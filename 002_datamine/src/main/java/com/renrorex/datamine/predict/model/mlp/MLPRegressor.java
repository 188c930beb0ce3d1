/*
 * Runs a multi-layer perceptron regressor from a JSON file laid out like the classifier's, without
 * the class and label entries. The constructor fills the weight, bias and layer-size arrays once.
 * predict then sends each row through forward, which applies linear and activate for each hidden
 * layer and leaves the last layer affine. Only the first output unit of each row is returned.
 */
package com.renrorex.datamine.predict.model.mlp;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.NumModel;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MLPRegressor extends NumModel {
	private static final long serialVersionUID = -4922381377869865270L;
	
	private double alpha;
	private String activation;
	/**
	 * coefs[l][j][i] weighs unit j of layer l into unit i of layer l+1; coefs[0].length is the
	 * expected feature count.
	 */
	private double[][][] coefs;
	private int[] hiddenLayerSizes;
	private double[][] intercepts;
	private int nLayers;
	private int nOutputs;
	private String outActivation;
	private int[] layerSizes;

	/**
	 * Read or parse failures are printed and the method returns, leaving later fields at their
	 * defaults. layerSizes is built last from coefs and nOutputs.
	 */
	public void initMLPRegressor(String json_path) {
		
		try {
			//json路径读取
			JsonParser parser = new JsonParser();
			JsonObject object;
			try (FileReader reader = new FileReader(json_path)) {
				object = (JsonObject)parser.parse(reader);
			}
			this.alpha = object.get("alpha").getAsDouble();
			this.activation = object.get("activation").getAsString();
			
			//coefs的读取
			JsonArray array = object.get("coefs_").getAsJsonArray();
			this.coefs = new double[array.size()][][];
			for (int i = 0; i < array.size(); i++) {
				JsonArray layer = array.get(i).getAsJsonArray();
				this.coefs[i] = new double[layer.size()][];
				for (int j = 0; j < layer.size(); j++) {
					JsonArray weights = layer.get(j).getAsJsonArray();
					this.coefs[i][j] = new double[weights.size()];
					for (int k = 0; k < weights.size(); k++) {
						this.coefs[i][j][k] = weights.get(k).getAsDouble();
					}
				}
			}
			
			//hiddenLayerSizes的读取
			array = object.get("hidden_layer_sizes").getAsJsonArray();
			this.hiddenLayerSizes = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.hiddenLayerSizes[i] = array.get(i).getAsInt();
			}
			
			//intercept的读取
			array = object.get("intercepts_").getAsJsonArray();
			this.intercepts = new double[array.size()][];
			for (int i = 0; i < array.size(); i++) {
				JsonArray layer = array.get(i).getAsJsonArray();
				this.intercepts[i] = new double[layer.size()];
				for (int j = 0; j < layer.size(); j++) {
					this.intercepts[i][j] = layer.get(j).getAsDouble();
				}
			}
			
			this.nLayers = object.get("n_layers_").getAsInt();
			this.nOutputs = object.get("n_outputs_").getAsInt();
			this.outActivation = object.get("out_activation_").getAsString();
			
			//layerSizes计算
			this.layerSizes = new int[this.nLayers];
			// Example: 3 features, one hidden layer of 8 and 1 output give nLayers 3 and
			// layerSizes [3, 8, 1].
			for (int i = 0; i < this.nLayers - 1; i++){
				this.layerSizes[i] = this.coefs[i].length;
			}
			this.layerSizes[this.nLayers - 1] = this.nOutputs;
			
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
	
	public MLPRegressor(String json_path){
		this.initMLPRegressor(json_path);
	}

	@Override
	public double[] predict(double[][] X) {
		int rows = X == null ? 0 : X.length; // 读取待预测数组X的行数，即样本数量
		if (rows == 0 || X == null) {
			return null;
		} else {
			int cols = X[0].length;

			// Only the first row's width is checked against the input size; a mismatch prints a
			// message and returns null.
			if (cols != this.coefs[0].length) {
				System.out.println("错误：属性个数不匹配！");
				return null;
			}

			double[] result = new double[rows];

			for (int i = 0; i < rows; i++) {
				// Models with several outputs are reduced to their first output unit here.
				result[i] = this.forward(X[i])[0];
			}

			return result;
		}
	}
	
	/**
	 * The stored hidden activation follows every layer except the last, whose affine value is returned as it is.
	 */
	private double[] forward(double[] line){
		double[] array = line;
		for (int i = 0; i < this.nLayers - 1; i++) {
			array = this.linear(i, array);
			if (i < this.nLayers - 2){
				array = this.activate(array);
			}
		}
		return array;
	}
	
	private double[] linear(int layer, double[] before){
		// Each output unit starts from its intercept and adds every input times the weight in its
		// column of coefs[layer].
		double[] after = new double[this.layerSizes[layer + 1]];
		for (int i = 0; i < after.length; i++) {
			after[i] = this.intercepts[layer][i];
			for (int j = 0; j < before.length; j++) {
				after[i] += before[j] * this.coefs[layer][j][i];
			}
		}
		
		return after;
	}
	
	private double[] activate(double[] array){
		// Names other than tanh, logistic and identity all fall through to relu. The tanh and
		// logistic branches overwrite the array in place, and it only ever receives the fresh
		// array from linear.
		if ("tanh".equals(this.activation)) {
			for (int i = 0; i < array.length; i++) {
				array[i] = Math.tanh(array[i]);
			}
			return array;
		} else if ("logistic".equals(this.activation)) {
			for (int i = 0; i < array.length; i++) {
				// Direct form 1 / (1 + e^-x): x = 0 gives 0.5 and x = 2 gives about 0.881.
				array[i] = 1.0 / (1.0 + Math.exp(-array[i]));
			}
			return array;
		} else if ("identity".equals(this.activation)) {
			return array;
		}
		return this.relu(array);
	}
	
	private double[] relu(double[] array){
		for (int i = 0; i < array.length; i++) {
			if (array[i] < 0){
				array[i] = 0;
			}
		}
		
		return array;
	}

}
