/*
 * Plain holder for one column's report statistics and derived variable names, read and written
 * only through its getters and setters. It has no logic of its own. Numeric statistics start at 0,
 * while dates, names, lists and the fill value start as null.
 */
package com.renrorex.datamine.function;

import java.util.ArrayList;
import java.util.Date;

public class ReportColInfo {
	private String varName;
	private byte varType;
	/**
	 * All numeric statistics default to 0, so an unset value cannot be told apart from a real
	 * zero.
	 */
	private double missingRate = 0;
	private int category = 0;
	private double average = 0;
	/**
	 * The default is the boxed Integer 0, so getMedian returns an Integer until setMedian stores
	 * another Number.
	 */
	private Number median = 0;
	private double variance = 0;
	/**
	 * Both dates stay null unless set, so readers must handle null.
	 */
	private Date minDate;
	private Date maxDate;
	private byte status = 0;
	/**
	 * The derived names are null until their setters are called.
	 */
	private String derivedVN_MI;
	private String derivedVN_MVP;
	/**
	 * Held as Object, so its runtime type is whatever the caller stored.
	 */
	private Object fillMissing; // 填补缺失值
	/**
	 * The list setters store the list reference they receive, so later changes to that list show
	 * through the getters.
	 */
	private ArrayList<String> derivedVNs_Date;
	private ArrayList<String> derivedVNS_BI;
	private ArrayList<String> derivedVNS_Smooth;
	private int lowFrequencyCount = 0;
	private String derivedVN_Smooth;
	private double skewness0 = 0;
	private double skewness1 = 0;
	private int cleanCount = 0;
	
	public String getVarName() {
		return varName;
	}
	public void setVarName(String varName) {
		this.varName = varName;
	}
	public byte getVarType() {
		return varType;
	}
	public void setVarType(byte varType) {
		this.varType = varType;
	}
	public double getMissingRate() {
		return missingRate;
	}
	public void setMissingRate(double missingRate) {
		this.missingRate = missingRate;
	}
	public int getCategory() {
		return category;
	}
	/**
	 * The parameter enumCount is stored in category and returned by getCategory.
	 */
	public void setCategory(int enumCount) {
		this.category = enumCount;
	}
	public double getAverage() {
		return average;
	}
	public void setAverage(double average) {
		this.average = average;
	}
	public Number getMedian() {
		return median;
	}
	public void setMedian(Number median) {
		this.median = median;
	}
	public double getVariance() {
		return variance;
	}
	public void setVariance(double variance) {
		this.variance = variance;
	}
	public Date getMinDate() {
		return minDate;
	}
	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}
	public Date getMaxDate() {
		return maxDate;
	}
	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
	public byte getStatus() {
		return status;
	}
	public void setStatus(byte status) {
		this.status = status;
	}
	public String getDerivedVN_MI() {
		return derivedVN_MI;
	}
	public void setDerivedVN_MI(String derivedVN_MI) {
		this.derivedVN_MI = derivedVN_MI;
	}
	public String getDerivedVN_MVP() {
		return derivedVN_MVP;
	}
	public void setDerivedVN_MVP(String derivedVN_MVP) {
		this.derivedVN_MVP = derivedVN_MVP;
	}
	public Object getFillMissing() {
		return fillMissing;
	}
	public void setFillMissing(Object fillMissing) {
		this.fillMissing = fillMissing;
	}
	public ArrayList<String> getDerivedVNs_Date() {
		return derivedVNs_Date;
	}
	public void setDerivedVNs_Date(ArrayList<String> derivedVNs_Date) {
		this.derivedVNs_Date = derivedVNs_Date;
	}
	public ArrayList<String> getDerivedVNS_BI() {
		return derivedVNS_BI;
	}
	public void setDerivedVNS_BI(ArrayList<String> derivedVNS_BI) {
		this.derivedVNS_BI = derivedVNS_BI;
	}
	public ArrayList<String> getDerivedVNS_Smooth() {
		return derivedVNS_Smooth;
	}
	public void setDerivedVNS_Smooth(ArrayList<String> derivedVNS_sm) {
		// Stores the passed list itself in derivedVNS_Smooth.
		this.derivedVNS_Smooth = derivedVNS_sm;
	}
	public int getLowFrequencyCount() {
		return lowFrequencyCount;
	}
	public void setLowFrequencyCount(int lowFrequencyCount) {
		this.lowFrequencyCount = lowFrequencyCount;
	}
	public String getDerivedVN_Smooth() {
		return derivedVN_Smooth;
	}
	public void setDerivedVN_Smooth(String derivedVN_Smooth) {
		this.derivedVN_Smooth = derivedVN_Smooth;
	}
	public double getSkewness0() {
		return skewness0;
	}
	public void setSkewness0(double skewness0) {
		this.skewness0 = skewness0;
	}
	public double getSkewness1() {
		return skewness1;
	}
	public void setSkewness1(double skewness1) {
		this.skewness1 = skewness1;
	}
	public int getCleanCount() {
		return cleanCount;
	}
	public void setCleanCount(int cleanCount) {
		this.cleanCount = cleanCount;
	}
	
	
}
