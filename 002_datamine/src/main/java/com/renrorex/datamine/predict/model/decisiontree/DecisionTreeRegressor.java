/*
 * Loads a fitted regression tree from JSON, given as a file path or as raw JSON text, into
 * per-node arrays, then links ReDTreeNode objects by child index. A prediction starts at node 0
 * and takes the left child when the sample's split feature is at most the node's threshold. It
 * returns the single number stored at the leaf it reaches. Loading must finish before the
 * constructor builds nodes, because capacity and every per-node array come from it.
 */
package com.renrorex.datamine.predict.model.decisiontree;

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
 * 决策树回归
 */
public class DecisionTreeRegressor extends NumModel {

	private static final long serialVersionUID = -7826771316455334479L;
	ReDTreeNode[] nodes;
	
	private int capacity;
    private int[] childrenLeft;
    private int[] childrenRight;
    private int[] feature;
    private double[] impurity;
    private int maxDepth;
    private int maxNClasses;
    private int[] nClasses;
    private int nFeatures;
    private long[] nNodeSamples;
    private int nOutputs;
    private int nodeCount;
    private double[] threshold;
    private double[][] value;
    private double[] weightedNNodeSamples;

    
    public void initTree(String json_path , Boolean isPath) {
        try {
			JsonParser parser = new JsonParser();  //创建json解析器	
			JsonObject object;
			if(isPath) {
				// try-with-resources closes the reader whether or not parsing succeeds. When
				// isPath is false, the string itself is parsed as JSON text.
				try (FileReader reader = new FileReader(json_path)) {
					object = (JsonObject) parser.parse(reader);
				}
			}
			else {
				object = (JsonObject) parser.parse(json_path);
			}
			this.capacity = object.get("capacity").getAsInt();
			
			JsonArray array = object.get("children_left").getAsJsonArray();
			this.childrenLeft = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.childrenLeft[i] = array.get(i).getAsInt();
			}
			
			array = object.get("children_right").getAsJsonArray();
			this.childrenRight = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.childrenRight[i] = array.get(i).getAsInt();
			}
			
			array = object.get("feature").getAsJsonArray();
			this.feature = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.feature[i] = array.get(i).getAsInt();
			}
			
			array = object.get("impurity").getAsJsonArray();
			this.impurity = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.impurity[i] = array.get(i).getAsDouble();
			}
			
			this.maxDepth = object.get("max_depth").getAsInt();	
			this.maxNClasses = object.get("max_n_classes").getAsInt();
			
			array = object.get("n_classes").getAsJsonArray();
			this.nClasses = new int[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.nClasses[i] = array.get(i).getAsInt();
			}
			
			this.nFeatures = object.get("n_features").getAsInt();
			
			array = object.get("n_node_samples").getAsJsonArray();
			this.nNodeSamples = new long[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.nNodeSamples[i] = array.get(i).getAsLong();
			}
			
			this.nOutputs = object.get("n_outputs").getAsInt();
			this.nodeCount = object.get("node_count").getAsInt();
			
			array = object.get("threshold").getAsJsonArray();
			this.threshold = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.threshold[i] = array.get(i).getAsDouble();
			}
			
			array = object.get("value").getAsJsonArray();
			// Each node keeps one double, read from the first output's list in its value entry.
			// The rows are sized 1, so the loop below relies on maxNClasses being 1. For example,
			// the entry [[12.5]] gives the row {12.5}.
			this.value = new double[array.size()][1];
			for (int i = 0; i < array.size(); i++) {
				JsonArray array1 = array.get(i).getAsJsonArray();
				for (int j = 0; j < this.maxNClasses; j++) {
					this.value[i][j] = array1.get(0).getAsJsonArray().get(j).getAsDouble();
				}
			}
			
			array = object.get("weighted_n_node_samples").getAsJsonArray();
			this.weightedNNodeSamples = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.weightedNNodeSamples[i] = array.get(i).getAsDouble();
			}
			
			
		} 
        catch (JsonIOException e) {
			// Failures are printed and not rethrown, and fields left unset keep their default
			// values.
			e.printStackTrace();
		}
        catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
        catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        catch (IOException e) {
			e.printStackTrace();
		}
              
    }
    

    public DecisionTreeRegressor(String json_path,Boolean isPath) {
        initTree(json_path,isPath);
        
        // All nodes are created before linking, because a child index may point to a later node,
        // and -1 marks a missing child. No leaf flag or leaf class is stored here.
        nodes = new ReDTreeNode[capacity];
        for (int i = 0; i < capacity; i++) {
            nodes[i] = new ReDTreeNode(i, feature[i], impurity[i], threshold[i], value[i]);
        }

        for (int i = 0; i < nodes.length; i++) {
            if (childrenLeft[i] != -1) {
            	nodes[i].leftChild=nodes[childrenLeft[i]];
                
            } else {
            	nodes[i].leftChild=null;
               
            }

            if (childrenRight[i] != -1) {
            	nodes[i].rightChild=nodes[childrenRight[i]];
            	
            } else {
            	nodes[i].rightChild=null;
                
            }
        }

    }
    
    
    /**
	 * 测试获得 predict 值
	 * @param X
	 * @return
	 */
	@Override
	public double[] predict(double[][] X) {

		// Returns null when there is no root, the batch is empty, or the first row's width is not
		// nFeatures. The other rows are checked one by one in predict_line.
		if (nodes[0] == null) {
            System.out.println("\u9519\u8bef\uff1a\u6ca1\u6709\u53d1\u73b0\u6811\u3002");
            return null;
        }
		int y = X.length;
        if (y == 0 || X == null) {
            return null;
        }

        int x = X[0].length;

        if (x != nFeatures) {
            System.out.println("\u9519\u8bef\uff1a\u5c5e\u6027\u4e2a\u6570\u4e0d\u5339\u914d\uff01");
            return null;
        }

        double[] result=new double[y];

        for (int i = 0; i < y; i++) {
            result[i] = predict_line(X[i]);
        }
        
        return result;
	}
	
	/**
	 * 单行数据预测 predict 值
	 * @param sample
	 * @return
	 */
	public double predict_line(double[] sample) {
		
		// A row of the wrong width gets -1 in its result slot.
		if (sample.length != nFeatures) {
            System.out.println("\u9519\u8bef\uff1a\u5c5e\u6027\u4e2a\u6570\u4e0d\u5339\u914d\uff01");
            return -1;
        }

		ReDTreeNode node = nodes[0];

        return predictLeafValue(node, sample);
        
	}
	
	private double predictLeafValue(ReDTreeNode node, double[] sample) {
        if (node.isLeaf()) {
            // The leaf's first stored value is the prediction: a leaf holding {12.5} returns 12.5.
            return node.getValue()[0];
        }

        // A value equal to the threshold goes left, the same rule the classifier's traversal uses.
        if (sample[node.getFeature()] <= node.getThreshold()) {
            return predictLeafValue(node.leftChild, sample);
        } else {
            return predictLeafValue(node.rightChild, sample);
        }
    }
    
}
