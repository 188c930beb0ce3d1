/*
 * Holds a data quality report: variable and record counts, target and ID variable names, the
 * all-empty variable names, and three groups that each pair two name lists with an Object[][]
 * table for missing values, skewness and cardinality. It computes nothing itself, and its
 * accessors store and return the lists and arrays by reference, so callers share them with this
 * object. Persistence writes a version byte of 1 followed by each field in declaration order, and
 * readExternal skips that byte and reads the fields back by position.
 */
package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * 数据质量信息
 */
public class DataQuality implements Externalizable {
	private static final long serialVersionUID = 197129L;
	/**
	 * varCount and recordCount are plain stored values, not derived from the lists or tables.
	 */
	private int varCount; // 样本变量数量
	private int recordCount; // 记录数量
	private String targetName; // 目标变量名
	private String idName; // ID变量名
	private ArrayList<String> emptyVarNames; // 全空变量名列表
	/**
	 * Nothing in this class relates this list to missingNames2 or fills either one; the caller
	 * decides which names go where.
	 */
	private ArrayList<String> missingNames1; // 缺失变量名列表
	private ArrayList<String> missingNames2; // 缺失变量名列表
	/**
	 * No row or column shape is enforced here; whatever array the caller sets is stored and
	 * serialized as is.
	 */
	private Object[][] table1; // 单属性统计指标表（一般）
	private ArrayList<String> skNames1; // 偏度变量名列表
	private ArrayList<String> skNames2; // 偏度变量名列表
	private Object[][] table2; // 单属性统计指标表（偏度）
	private ArrayList<String> cardNames1; // 基数变量名列表
	private ArrayList<String> cardNames2; // 高基变量名列表
	private Object[][] table3; // 单属性统计指标表（基数）

	public DataQuality() {
	}

	// getter|setter-------------------
	public int getVarCount() {
		return varCount;
	}

	public void setVarCount(int varCount) {
		this.varCount = varCount;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public ArrayList<String> getEmptyVarNames() {
		return emptyVarNames;
	}

	public void setEmptyVarNames(ArrayList<String> emptyVarNames) {
		this.emptyVarNames = emptyVarNames;
	}

	public ArrayList<String> getMissingNames1() {
		return missingNames1;
	}

	public void setMissingNames1(ArrayList<String> missingNames1) {
		this.missingNames1 = missingNames1;
	}

	public ArrayList<String> getMissingNames2() {
		return missingNames2;
	}

	public void setMissingNames2(ArrayList<String> missingNames2) {
		this.missingNames2 = missingNames2;
	}

	public Object[][] getTable1() {
		return table1;
	}

	public void setTable1(Object[][] table1) {
		this.table1 = table1;
	}

	public ArrayList<String> getSkNames1() {
		return skNames1;
	}

	public void setSkNames1(ArrayList<String> skNames1) {
		this.skNames1 = skNames1;
	}

	public ArrayList<String> getSkNames2() {
		return skNames2;
	}

	public void setSkNames2(ArrayList<String> skNames2) {
		this.skNames2 = skNames2;
	}

	public Object[][] getTable2() {
		return table2;
	}

	public void setTable2(Object[][] table2) {
		this.table2 = table2;
	}

	public ArrayList<String> getCardNames1() {
		return cardNames1;
	}

	public void setCardNames1(ArrayList<String> cardNames1) {
		this.cardNames1 = cardNames1;
	}

	public ArrayList<String> getCardNames2() {
		return cardNames2;
	}

	public void setCardNames2(ArrayList<String> cardNames2) {
		this.cardNames2 = cardNames2;
	}

	public Object[][] getTable3() {
		return table3;
	}

	public void setTable3(Object[][] table3) {
		this.table3 = table3;
	}

	/**
	 * Null lists and tables are written as null objects and read back as null, so a partly filled
	 * report survives a round trip.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeInt(varCount);
		out.writeInt(recordCount);
		out.writeObject(targetName);
		out.writeObject(idName);
		out.writeObject(emptyVarNames);
		out.writeObject(missingNames1);
		out.writeObject(missingNames2);
		out.writeObject(table1);
		out.writeObject(skNames1);
		out.writeObject(skNames2);
		out.writeObject(table2);
		out.writeObject(cardNames1);
		out.writeObject(cardNames2);
		out.writeObject(table3);
	}

	/**
	 * The casts cannot check element types, so a list holding non-String items would only fail
	 * later, where an element is used as a String.
	 */
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored, so the stream layout must stay exactly as
		// writeExternal produces it.
		in.readByte();
		varCount = in.readInt();
		recordCount = in.readInt();
		targetName = (String) in.readObject();
		idName = (String) in.readObject();
		emptyVarNames = (ArrayList<String>) in.readObject();
		missingNames1 = (ArrayList<String>) in.readObject();
		missingNames2 = (ArrayList<String>) in.readObject();
		table1 = (Object[][]) in.readObject();
		skNames1 = (ArrayList<String>) in.readObject();
		skNames2 = (ArrayList<String>) in.readObject();
		table2 = (Object[][]) in.readObject();
		cardNames1 = (ArrayList<String>) in.readObject();
		cardNames2 = (ArrayList<String>) in.readObject();
		table3 = (Object[][]) in.readObject();
	}
}
