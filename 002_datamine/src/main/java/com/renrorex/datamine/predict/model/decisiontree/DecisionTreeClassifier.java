/*
 * Loads a fitted decision-tree classifier from JSON, given either as a file path or as the JSON
 * text itself, into parallel per-node arrays, then builds linked DTreeNode objects from them.
 * Prediction starts at node 0 and goes left when the sample's split feature is at most the node's
 * threshold, until it reaches a node with no children. predict returns that leaf's majority class,
 * and predict_proba returns its class counts divided by their total. initTree must fill the arrays
 * before the nodes are built, and the constructor runs the steps in that order.
 */
package com.renrorex.datamine.predict.model.decisiontree;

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
 * 决策树分类
 */
public class DecisionTreeClassifier extends ClsModel {

	private static final long serialVersionUID = -6615651793168124471L;
	DTreeNode[] nodes;
	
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
    private long[][] value;
    private double[] weightedNNodeSamples;

    
    /**
     * isPath picks the source: true reads the file named by json_path, and false parses json_path
     * itself as JSON text. Every key read below must be present, because Gson's get returns null
     * for a missing key and the next call then throws.
     */
    public void initTree(String json_path , Boolean isPath) {
        try {
			JsonParser parser = new JsonParser();  //创建json解析器	
			JsonObject object;
			if(isPath) {
				FileReader reader = new FileReader(json_path);
				try {
					object = (JsonObject) parser.parse(reader);
				} finally {
					// The reader is closed in finally, so the file is released even when parsing
					// fails.
					reader.close();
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
			// Each node's value entry is a list of per-output lists, and only the first output's
			// list is read, taking maxNClasses counts from it. For example, the entry [[3, 7]]
			// with maxNClasses 2 gives the row {3, 7}.
			this.value = new long[array.size()][this.maxNClasses];
			for (int i = 0; i < array.size(); i++) {
				JsonArray array1 = array.get(i).getAsJsonArray();
				for (int j = 0; j < this.maxNClasses; j++) {
					this.value[i][j] = array1.get(0).getAsJsonArray().get(j).getAsLong();
				}
			}
			
			array = object.get("weighted_n_node_samples").getAsJsonArray();
			this.weightedNNodeSamples = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				this.weightedNNodeSamples[i] = array.get(i).getAsDouble();
			}
			
			
		} 
        catch (JsonIOException e) {
			// Parse and IO failures are printed and not rethrown, so the constructor carries on
			// with whatever fields were set before the failure.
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
    

    public DecisionTreeClassifier(String json_path,Boolean isPath) {
        initTree(json_path,isPath);
        
        // Every node object is created before any linking, because a child index can point to a
        // later position in the arrays. In the linking loop, an index of -1 means there is no
        // child on that side.
        nodes = new DTreeNode[capacity];
        for (int i = 0; i < capacity; i++) {
            nodes[i] = new DTreeNode(i, feature[i], impurity[i], threshold[i], value[i]);
        }

        for (int i = 0; i < nodes.length; i++) {
            if (childrenLeft[i] != -1) {
                nodes[i].setLeftChild(nodes[childrenLeft[i]]);
            } else {
                nodes[i].setLeftChild(null);
            }

            if (childrenRight[i] != -1) {
                nodes[i].setRightChild(nodes[childrenRight[i]]);
            } else {
                nodes[i].setRightChild(null);
            }
        }

        // 检测各节点是否为叶子点，并且给出叶子点中的类别
        for (int i = 0; i < nodes.length; i++) {
            // Leaf status is fixed only after all links exist, because isLeaf looks at the
            // children. Internal nodes get class -2.
            if (nodes[i].isLeaf()) {
                nodes[i].setLeaf(true);;
                assignLeafClass(nodes[i], nodes[i].getValue());
            } else {
                nodes[i].setLeaf(false);
                nodes[i].setLeaf_class(-2);
            }
        }
    }
    
    private void assignLeafClass(DTreeNode node, long[] value) {
        // Arg-max over the leaf's counts. The comparison keeps x only when it is strictly greater,
        // so ties go to the later class: counts {4, 4, 1} give class 1, and {5, 3} give class 0.
        int x = 0;
        for (int i = 1; i < value.length; i++) {
            x = value[x] > value[i] ? x : i;
        }

        node.setLeaf_class(x);
    }
    
    
    /**
	 * 测试获得 predict 值
	 * @param X
	 * @return
	 */
	@Override
	public int[] predict(double[][] X) {

		// Returns null when there is no root node, the batch has no rows, or the first row's width
		// differs from nFeatures. Each row is checked again inside predict_line.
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

        int[] result=new int[y];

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
	public int predict_line(double[] sample) {

		// A row of the wrong width yields -1 in place of a class, and the rest of the batch still
		// runs.
		if (sample.length != nFeatures) {
            System.out.println("\u9519\u8bef\uff1a\u5c5e\u6027\u4e2a\u6570\u4e0d\u5339\u914d\uff01");
            return -1;
        }

        DTreeNode node = nodes[0];

        return traverseClass(node, sample);
        
	}
	
	private int traverseClass(DTreeNode node, double[] sample) {
        if (node.isLeaf()) {
            return node.getLeaf_class();
        }

        // A sample equal to the threshold goes left. The recursion depth equals the length of the
        // path to the leaf.
        if (sample[node.getFeature()] <= node.getThreshold()) {
            return traverseClass(node.getLeftChild(), sample);
        } else {
            return traverseClass(node.getRightChild(), sample);
        }
    }
	
	
	/**
	 * 测试数据属于每个类的概率
	 * @param X
	 * @return
	 */
	@Override
    public double[][] predict_proba(double[][] X) {

		// The same up-front checks as in predict.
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

        double[][] result=new double[y][];
	
		for (int i = 0; i < y; i++) {
            result[i] = predictProbaLine(X[i]);
        }
		
		return result;
	}
	
	private double[] predictProbaLine(double[] sample) {
		
		DTreeNode node = nodes[0];
        // The leaf is reached by the same left/right rule, and its counts are turned into
        // probabilities: counts {2, 6} become {0.25, 0.75}. With more than one output, the row is
        // null.
        long[] value_line = traverseValue(node, sample);

		if (nOutputs == 1){
            return ToolMath.divide_by_sum(value_line);
        }else{ return null;}
        
    }
	
	private long[] traverseValue(DTreeNode node, double[] sample) {
        if (node.isLeaf()) {
            // Returns the leaf's own counts array, not a copy. divide_by_sum writes into a new
            // array, so the leaf is left unchanged.
            return node.getValue();
        }

        if (sample[node.getFeature()] <= node.getThreshold()) {
            return traverseValue(node.getLeftChild(), sample);
        } else {
            return traverseValue(node.getRightChild(), sample);
        }
    }

}
