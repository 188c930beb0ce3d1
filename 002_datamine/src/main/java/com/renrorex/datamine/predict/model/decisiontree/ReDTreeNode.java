/*
 * Holds one node of a regression decision tree: links to its children and parent, the split
 * feature and threshold, the node's impurity, and its own copy of the predicted values. Nodes are
 * joined into a tree through the public link fields or their setters, and nothing here builds or
 * walks a tree.
 */
package com.renrorex.datamine.predict.model.decisiontree;

import java.io.Serializable;
import java.util.Arrays;

//回归决策树节点类定义,id为分配的节点号
public class ReDTreeNode implements Serializable{
	private static final long serialVersionUID = -2995355640826298367L;
	
	public int id;
	public ReDTreeNode leftChild;
	public ReDTreeNode rightChild;
	public ReDTreeNode parentNode;
	
	private int feature;    // 非叶子阶段该节点用于分裂时选中的属性索引，从0开始计数
	private double impurity; // 通过计算得到， MSE值
	private double threshold; // 非叶子节点为属性分裂值，叶子节点为预测的数值值
	private double[] value;   //预测值
	private boolean isLeaf; // 是否为叶子节点
	/**
	 * Set only through setLeaf_class; the constructor leaves it at 0.
	 */
	private int leafClass;
	
	public ReDTreeNode(int id, int _feature, double _impurity, double _threshold, double[] _value){
		this.id = id;
		this.feature = _feature;
		this.impurity =_impurity;
		this.threshold = _threshold;
		
		// Copies _value element by element, so later changes to the caller's array do not reach
		// the node, and a null _value throws NullPointerException; setValue, by contrast, stores
		// the given array itself.
		this.value = new double[_value.length];
		for(int i = 0;i < _value.length;i++){
			this.value[i] =_value[i];
		}
	}

    /**
     * Decides from the child links alone, so a node with either child counts as internal; the
     * isLeaf field set by setLeaf is not read here, though toString prints that field.
     */
    public boolean isLeaf() {
        if (leftChild==null && rightChild==null)
            return true;
        else
            return false;
    }

    @Override
	public String toString() {
		// Children are printed through their own toString, so the text nests the whole subtree;
		// the parent is printed only by id, which keeps the output from looping back down into
		// this node.
		return "DTreeNode [id=" + id + ", leftChild=" + leftChild + ", rightChild=" + rightChild + ", parentNode="
				+ (parentNode == null ? null : parentNode.id) + ", feature=" + feature + ", impurity=" + impurity + ", threshold=" + threshold
				+ ", isLeaf=" + isLeaf + ", value=" + Arrays.toString(value) + "]";
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ReDTreeNode getLeftChild() {
		return leftChild;
	}

	public void setLeftChild(ReDTreeNode leftChild) {
		this.leftChild = leftChild;
	}

	public ReDTreeNode getRightChild() {
		return rightChild;
	}

	public void setRightChild(ReDTreeNode rightChild) {
		this.rightChild = rightChild;
	}

	public ReDTreeNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(ReDTreeNode parentNode) {
		this.parentNode = parentNode;
	}

	public int getFeature() {
		return feature;
	}

	public void setFeature(int feature) {
		this.feature = feature;
	}

	public double getImpurity() {
		return impurity;
	}

	public void setImpurity(double impurity) {
		this.impurity = impurity;
	}

	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public double[] getValue() {
		return value;
	}

	public void setValue(double[] value) {
		this.value = value;
	}
	
    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

	public int getLeaf_class() {
		return leafClass;
	}

	public void setLeaf_class(int leaf_class) {
		this.leafClass = leaf_class;
	}
}
