/*
 * Runs a multi-layer perceptron classifier from weights, biases, activation names and class labels
 * read from a JSON file with keys such as coefs_ and intercepts_. The constructor parses the file
 * once into arrays. predict and predict_proba then push each row through forward, which applies
 * linear and then an activation for every layer. Multiclass outputs end in softmax, with argmax
 * over classes. Binary outputs end in one logistic unit cut at 0.5.
 */
package com.renrorex.datamine.predict.model.mlp;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.predict.model.ClsModel;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MLPClassifier extends ClsModel {
	private static final long serialVersionUID = 360886903465984834L;
	
	private double alpha;
	private String activation;
	private int[] classes;
	/**
	 * coefs[l][j][i] weighs unit j of layer l into unit i of layer l+1, so coefs[0].length is the
	 * expected number of input features.
	 */
	private double[][][] coefs;
	private int[] hiddenLayerSizes;
	private double[][] intercepts;
	private int nLayers;
	private int nOutputs;
	private String outActivation;
	private int negLabel;
	private int posLabel;
	private String yType;
	/**
	 * Entry l holds the input width of layer l and the last entry holds nOutputs; linear sizes its
	 * result from entry l+1.
	 */
	private int[] layerSizes;

	/**
	 * Read or parse failures are printed and the method returns, leaving every field after the
	 * failing step at its default. layerSizes is derived last because it needs both coefs and
	 * nOutputs.
	 */
	public void initMLPClassifier(String json_path) {
		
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
			
			//classes的读取
			array = object.get("classes_").getAsJsonArray();
			this.classes = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.classes[i] = array.get(i).getAsInt();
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
			this.negLabel = object.get("neg_label").getAsInt();
			this.posLabel = object.get("pos_label").getAsInt();
			this.yType = object.get("y_type_").getAsString();
			
			//layerSizes计算
			this.layerSizes = new int[this.nLayers];
			// Example: 4 features, hidden_layer_sizes [5] and 3 outputs give nLayers 3, coefs of
			// 4x5 and 5x3, and layerSizes [4, 5, 3].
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
	
	public MLPClassifier(String json_path){
		this.initMLPClassifier(json_path);
	}

	@Override
	public int[] predict(double[][] X) {
		int rows = X == null ? 0 : X.length; // 读取待预测数组X的行数，即样本数量
		if (rows == 0 || X == null) {
			return null;
		} else {
			int cols = X[0].length;

			// Only the first row's width is compared with the input size; a mismatch prints a
			// message and returns null.
			if (cols != this.coefs[0].length) {
				System.out.println("错误：属性个数不匹配！");
				return null;
			}

			int[] result = new int[rows];

			// A yType other than multiclass or binary leaves every entry of result at 0.
			if ("multiclass".equals(this.yType)){
				for (int i = 0; i < rows; i++) {
					// Softmax output index j maps to classes[j]; on equal probabilities the lower
					// index wins.
					result[i] = this.classes[this.getArgMax(this.forward(X[i]))];
				}
			}else if("binary".equals(this.yType)){
				for (int i = 0; i < rows; i++) {
					// The single logistic output is the probability of classes[1]. For example,
					// 0.7 gives classes[1], while exactly 0.5 gives classes[0].
					if (this.forward(X[i])[0] > 0.5){
						result[i] = this.classes[1];
					}else{
						result[i] = this.classes[0];
					}
				}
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

			if (cols != this.coefs[0].length) {
				System.out.println("错误：属性个数不匹配！");
				return null;
			}
			
			double[][] result = new double[rows][this.classes.length];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < this.classes.length; j++){
					result[i][j] = 0;
				}
			}
			
			for (int i = 0; i < rows; i++) {
				if ("multiclass".equals(this.yType)){
					// The row is replaced by forward's softmax array, one probability per output
					// unit.
					result[i] = this.forward(X[i]);
				}else if ("binary".equals(this.yType)){
					// Binary models emit one logistic unit; it fills column 1 and column 0 takes
					// its complement, e.g. 0.8 gives [0.2, 0.8].
					result[i][1] = this.forward(X[i])[0];
					result[i][0] = 1 - result[i][1];
				}
			}
			return result;
		}
	}
	
	/**
	 * Applies nLayers-1 affine layers, with the stored activation after each hidden one and logistic or softmax
	 * after the last. relu and softmax overwrite their argument, but they only ever get the fresh
	 * array from linear, so the rows of X are not changed.
	 */
	private double[] forward(double[] line){
		double[] array = line;
		for (int i = 0; i < this.nLayers - 1; i++) {
			array = this.linear(i, array);
			if (i < this.nLayers - 2){
				if ("tanh".equals(this.activation)){
					array = this.tanh(array);
				}else if ("logistic".equals(this.activation)){
					array = this.logistic(array);
				}else if (!"identity".equals(this.activation)){
					array = this.relu(array);
				}
			}else if (i == this.nLayers - 2){
				if ("logistic".equals(this.outActivation)){
					array = this.logistic(array);
				}else{
					array = this.softmax(array);
				}
			}
		}
		return array;
	}
	
	private double[] linear(int layer, double[] before){
		// Each unit of the next layer starts from its intercept and adds every input times its
		// weight. Column i of coefs[layer] feeds unit i.
		double[] after = new double[this.layerSizes[layer + 1]];
		for (int i = 0; i < after.length; i++) {
			after[i] = this.intercepts[layer][i];
			for (int j = 0; j < before.length; j++) {
				after[i] += before[j] * this.coefs[layer][j][i];
			}
		}
		
		return after;
	}
	
	private double[] relu(double[] array){
		for (int i = 0; i < array.length; i++) {
			if (array[i] < 0){
				array[i] = 0;
			}
		}
		return array;
	}
	
	private double[] tanh(double[] array){
		for (int i = 0; i < array.length; i++) {
			array[i] = Math.tanh(array[i]);
		}
		return array;
	}
	
	private double[] softmax(double[] array){
		// Subtracting the maximum before exp keeps every term at most 1 without changing the
		// ratios: [1000, 1001] becomes exp(-1), exp(0), then about [0.269, 0.731].
		double max = this.getMax(array);
		for (int i = 0; i < array.length; i++) {
			array[i] = Math.exp(array[i] - max);
		}
		
		double sum = this.sum(array);
		
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i] / sum;
		}
		
		return array;
	}
	
	// sigmoid 以 tanh 形式计算，避免 exp 溢出
	private double[] logistic(double[] array){
		// Unlike relu and tanh, this writes into a new array. For x = 2 it gives (1 + tanh 1) / 2
		// ≈ 0.881.
		double[] result = new double[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = (1 + Math.tanh(array[i] / 2)) / 2;
		}
		
		return result;
	}

	private double sum(double[] array){
		double sum = 0;
		for (int i = 0; i < array.length; i++) {
			sum += array[i];
		}
		
		return sum;
	}
	
	public double getMax(double[] arr) {
		// An empty array throws ArrayIndexOutOfBoundsException on the first read.
		double max = arr[0]; // 最大值 记录1个数
		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i];
			}
		}
		return max; // 最大值 返回1个数
	}
	
	public int getArgMax(double[] arr) {
		// The strict comparison keeps the first index among equal maxima, e.g. [0.4, 0.4, 0.2]
		// returns 0.
		int argMax = 0; // 最大值的下标 记录1个数
		double max = arr[0]; // 最大值 记录1个数
		for (int i = 1; i < arr.length; i++) {
			if (arr[i] > max) {
				max = arr[i]; // 最大值对应变化
				argMax = i; // 最大值下标对应变化
			}
		}
		return argMax; // 最大值的下标
	}

}
