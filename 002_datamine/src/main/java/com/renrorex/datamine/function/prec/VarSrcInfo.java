package com.renrorex.datamine.function.prec;

import com.quatafen.dm.Sequence;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A source column as preparation found it: its statistics, what was done to it and the columns
 * derived from it. The name starts as the source name and becomes that of the column that stands
 * for it in the prepared data (e.g. "Smooth_x"). The report (ReportColInfo) shows these values. It
 * is stored inside the .pcf model file.
 */
public class VarSrcInfo extends VarInfo {
	private static final long serialVersionUID = 1L;

	private String srcName;
	// 2 unary, 1 binary, 3 category, 11 numeric, 12 count, 13 datetime, 20 ID
	private byte type;
	// 0 used, 1 like an ID, 2 too many missing values, 3 unary, 11 too many categories
	private byte status = 0;
	private double missingRate = 0;
	private Object fillMissing;
	private int category = 0;
	private boolean smooth = false;
	private ArrayList<VarInfo> biCols;
	private Sequence keepValues;
	private double average = 0;
	private Number median;
	private double variance = 0;
	private byte skewMode = 1;
	private double skewness0 = 0;
	private double skewness1 = 0;
	private int cleanCount = 0;
	private transient Date minDate;
	private Date maxDate;
	private boolean mi = false;
	private VarInfo mvpDerived;
	private List<String> mvpVarNames;
	private ArrayList<VarInfo> smCols;
	private ArrayList<VarSrcInfo> dateCols;

	public VarSrcInfo(String name, byte type) {
		super(name);
		this.srcName = name;
		this.type = type;
	}

	public String getSrcName() {
		return srcName;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public double getMissingRate() {
		return missingRate;
	}

	public void setMissingRate(double missingRate) {
		this.missingRate = missingRate;
	}

	/**
	 * What missing values are replaced with: a value, a category code (Consts.CONST_OTHERNUMS,
	 * Consts.CONST_NULLNUM or an index) or "$YM_Auto_Impute$" for the imputation model.
	 */
	public Object getFillMissing() {
		return fillMissing;
	}

	public void setFillMissing(Object fillMissing) {
		this.fillMissing = fillMissing;
	}

	/**
	 * Number of categories.
	 */
	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	/**
	 * Whether the categories were replaced by their smoothed target rate.
	 */
	public boolean ifSmooth() {
		return smooth;
	}

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	/**
	 * The BI_ columns (one per kept category), null when none.
	 */
	public ArrayList<VarInfo> getBiCols() {
		return biCols;
	}

	public void setBiCols(ArrayList<VarInfo> biCols) {
		this.biCols = biCols;
	}

	/**
	 * The categories kept; the others are merged.
	 */
	public Sequence getKeepValues() {
		return keepValues;
	}

	public void setKeepValues(Sequence keepValues) {
		this.keepValues = keepValues;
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

	/**
	 * The skew conversion mode (as SCRec's; 1 none).
	 */
	public byte getSkewMode() {
		return skewMode;
	}

	public void setSkewMode(byte skewMode) {
		this.skewMode = skewMode;
	}

	/**
	 * Skewness before the conversion.
	 */
	public double getSkewness0() {
		return skewness0;
	}

	public void setSkewness0(double skewness0) {
		this.skewness0 = skewness0;
	}

	/**
	 * Skewness after the conversion.
	 */
	public double getSkewness1() {
		return skewness1;
	}

	public void setSkewness1(double skewness1) {
		this.skewness1 = skewness1;
	}

	/**
	 * Number of outlying values cleaned.
	 */
	public int getCleanCount() {
		return cleanCount;
	}

	public void setCleanCount(int cleanCount) {
		this.cleanCount = cleanCount;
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

	/**
	 * Whether a missing indicator column MI_ + source name was added.
	 */
	public boolean hasMI() {
		return mi;
	}

	public void setMI(boolean mi) {
		this.mi = mi;
	}

	/**
	 * The missing-value pattern column the column takes part in.
	 */
	public VarInfo getMvpDerived() {
		return mvpDerived;
	}

	public void setMvpDerived(VarInfo mvpDerived) {
		this.mvpDerived = mvpDerived;
	}

	/**
	 * The source columns of that pattern.
	 */
	public List<String> getMvpVarNames() {
		return mvpVarNames;
	}

	public void setMvpVarNames(List<String> mvpVarNames) {
		this.mvpVarNames = mvpVarNames;
	}

	/**
	 * The Smooth_ columns (one per target value), null when one column stands for it.
	 */
	public ArrayList<VarInfo> getSmCols() {
		return smCols;
	}

	public void setSmCols(ArrayList<VarInfo> smCols) {
		this.smCols = smCols;
	}

	/**
	 * The columns derived from a date column (or, for the ID column, the date intervals).
	 */
	public ArrayList<VarSrcInfo> getDateCols() {
		return dateCols;
	}

	public void setDateCols(ArrayList<VarSrcInfo> dateCols) {
		this.dateCols = dateCols;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// the report tells the imputation marker by identity, so a marker read from a model file
		// must be the interned literal again
		if (fillMissing instanceof String) {
			fillMissing = ((String) fillMissing).intern();
		}
	}
}
