/*
 * A binary decision-tree node holding the split feature index, split threshold, impurity and
 * per-class sample counts, linked to left and right children and optionally to a parent. Being a
 * leaf is judged by both children being null, not by the stored leaf flag, so the links must be
 * set before isLeaf is trusted. The leaf flag and leaf class are filled in afterwards by the
 * classifier that builds the nodes.
 */
package com.renrorex.datamine.predict.model.decisiontree;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 构成决策树的结点<描述结点、孩子结点>
 */
public class DTreeNode implements Serializable {
    private static final long serialVersionUID = -5235023281588696568L;

    public DTreeNode leftChild;
    public DTreeNode rightChild;
    public DTreeNode parentNode;


    public int id;  //节点id
    private int feature; //分裂所用特征下标
    private double impurity;
    private double threshold;
    private boolean leaf; //是否是叶子点
    private int leafClass; //如果是叶子点所对应的类
    private long[] value; //记录的样本个数

    public DTreeNode(int id, int feature, double impurity, double threshold, long[] value) {
        this.id = id;
        this.feature = feature;
        this.impurity = impurity;
        this.threshold = threshold;
        // The constructor copies the counts element by element, so later edits to the caller's
        // array do not reach the node. setValue, by contrast, stores the given array itself.
        this.value = new long[value.length];

        for (int i = 0; i < value.length; i++) {
            this.value[i] = value[i];
        }
    }


    /***
     * 判断是否为叶子结点, true代表为叶子结点
     * @return boolean
     */
    public boolean isLeaf() {
        // A node with only one child is not a leaf.
        if (this.leftChild == null && this.rightChild == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
         // Children are printed recursively, so the string covers the whole subtree. The parent is
         // printed only by id, because printing the parent object would loop back through its
         // children without end.
         return "DTreeNode [id=" + id + ", leftChild=" + leftChild +
                ", rightChild=" + rightChild + ", parentNode=" + (parentNode == null ? null : parentNode.id) +
                ", feature=" + feature + ", impurity=" + impurity + ", threshold=" +
                threshold + ", isLeaf=" + leaf + ", value="+ Arrays.toString(value) + "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DTreeNode getLeftChild() {
        return leftChild;
    }

    public void setLeftChild(DTreeNode leftChild) {
        this.leftChild = leftChild;
    }

    public DTreeNode getRightChild() {
        return rightChild;
    }

    public void setRightChild(DTreeNode rightChild) {
        this.rightChild = rightChild;
    }

    public DTreeNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(DTreeNode parentNode) {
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

    public long[] getValue() {
        return value;
    }

    public void setValue(long[] value) {
        this.value = value;
    }

    public void setLeaf(boolean isLeaf) {
        this.leaf = isLeaf;
    }

    public int getLeaf_class() {
        return leafClass;
    }

    public void setLeaf_class(int leaf_class) {
        this.leafClass = leaf_class;
    }
}
