/*
 * Describes one data column for mining: its name, type byte, format string, flags for target,
 * actionable, source, type-defined and source-defined, an optional compute expression, enum values
 * and a FieldStatistics object. All statistic getters and setters delegate to that one
 * FieldStatistics instance, so replacing it swaps every statistic together. deepClone gives the
 * copy statistics from fieldStatistics.deepClone() but hands over the same listValues and
 * tableRTColNames references. The binary form writes a version byte of 2, and readExternal reads
 * tableRTColNames only for versions above 1. The JSON form carries the plain fields and importance
 * but not listValues or the other statistics.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据字段描述对象
 */
public class DMField extends IJSONObject implements Externalizable {
	/**
	 * Fixed Java serialization id; field layout changes are tracked instead by the version byte
	 * that writeExternal writes first.
	 */
	private static final long serialVersionUID = 65539L;
	private String varName; // 样本变量名
	private byte dataType; // 字段数据类型
	private boolean isTarget; // 是否是目标变量
	private String dataFormat; // 数据格式
	/**
	 * The defaults of this flag and isSource hold for the no-arg constructor and when the JSON
	 * constructor returns early on null or unparsable input; otherwise that constructor overwrites
	 * both with getBoolean results.
	 */
	private boolean isActionable = true; // 是否可用
	private boolean isSource = true; // 是否源数据变量
	private boolean isComputeCol = false;
	private String computeExp = null;

	private boolean isTypeDefined = false; // 此字段的数据类型是否已定义

	private boolean isSourceDefined = false;// 此字段是否是数据源自带字段

	/**
	 * Created at construction so the delegating statistics accessors work on a new instance;
	 * setFieldStatistics and readExternal replace the whole object.
	 */
	private FieldStatistics fieldStatistics = new FieldStatistics(); // 字段统计对象

	// //////////枚举属性/////////////
	private Sequence listValues = null;

	/**
	 * This is the last value in the binary stream, so a version 1 stream ends before it and the
	 * field stays null.
	 */
	private String[] tableRTColNames = null;

	/**
	 * Externalizable requires a public no-arg constructor, because it instantiates the object
	 * before calling readExternal.
	 */
	public DMField() {
	}

	// getter|setter---------------------------
	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public boolean isTarget() {
		return isTarget;
	}

	public void setTarget(boolean isTarget) {
		this.isTarget = isTarget;
	}

	public boolean isSource() {
		return isSource;
	}

	public void setSource(boolean isSource) {
		this.isSource = isSource;
	}

	public Sequence getListValues() {
		return listValues;
	}

	public void setListValues(Sequence listValues) {
		this.listValues = listValues;
	}

	public boolean isActionable() {
		return isActionable;
	}

	public void setActionable(boolean isActionable) {
		this.isActionable = isActionable;
	}

	/**
	 * @return the fieldStatistics
	 */
	public FieldStatistics getFieldStatistics() {
		return fieldStatistics;
	}

	/**
	 * @param fieldStatistics
	 *            the fieldStatistics to set
	 */
	public void setFieldStatistics(FieldStatistics fieldStatistics) {
		this.fieldStatistics = fieldStatistics;
	}

	/**
	 * From here on the statistics accessors only forward to fieldStatistics and this object keeps
	 * no copy, so any holder of the same FieldStatistics sees the same values.
	 */
	public double getImp() {
		return fieldStatistics.getImp();
	}

	public void setImp(double imp) {
		fieldStatistics.setImp(imp);
	}

	public double getMiss() {
		return fieldStatistics.getMiss();
	}

	public void setMiss(double miss) {
		fieldStatistics.setMiss(miss);
	}

	public int getCard() {
		return fieldStatistics.getCard();
	}

	public void setCard(int card) {
		fieldStatistics.setCard(card);
	}

	public Object getMin() {
		return fieldStatistics.getMin();
	}

	public void setMin(Object min) {
		fieldStatistics.setMin(min);
	}

	public Object getMax() {
		return fieldStatistics.getMax();
	}

	public void setMax(Object max) {
		fieldStatistics.setMax(max);
	}

	public Object getAvg() {
		return fieldStatistics.getAvg();
	}

	public void setAvg(Object avg) {
		fieldStatistics.setAvg(avg);
	}

	public Object getUpquar() {
		return fieldStatistics.getUpquar();
	}

	public void setUpquar(Object upquar) {
		fieldStatistics.setUpquar(upquar);
	}

	public Object getMedian() {
		return fieldStatistics.getMedian();
	}

	public void setMedian(Object median) {
		fieldStatistics.setMedian(median);
	}

	public Object getLwquar() {
		return fieldStatistics.getLwquar();
	}

	public void setLwquar(Object lwquar) {
		fieldStatistics.setLwquar(lwquar);
	}

	public double getSd() {
		return fieldStatistics.getSd();
	}

	public void setSd(double sd) {
		fieldStatistics.setSd(sd);
	}

	public double getSk() {
		return fieldStatistics.getSk();
	}

	public void setSk(double sk) {
		fieldStatistics.setSk(sk);
	}

	public Table getGraphData() {
		return fieldStatistics.getGraphData();
	}

	public void setGraphData(Table graphData) {
		fieldStatistics.setGraphData(graphData);
	}

	/**
	 * True when both the descriptive and the graph statistics flags are set; the target flag is
	 * ignored here.
	 */
	public boolean isFullStatistics() {
		return fieldStatistics.isStatistics() && fieldStatistics.isGraphStatistics();
	}

	/**
	 * Stricter than isFullStatistics because it also requires the target statistics flag; for
	 * example, descriptive and graph done with target pending gives false.
	 */
	public boolean isAllStatistics() {
		return isStatistics() && isGraphStatistics() && isTargetStatistics();
	}

	public boolean isStatistics() {
		return fieldStatistics.isStatistics();
	}

	public void setStatistics(boolean isStatistics) {
		fieldStatistics.setStatistics(isStatistics);
	}

	public boolean isTargetStatistics() {
		return fieldStatistics.isTargetStatistics();
	}

	public void setTargetStatistics(boolean isTargetStatistics) {
		fieldStatistics.setTargetStatistics(isTargetStatistics);
	}

	public boolean isGraphStatistics() {
		return fieldStatistics.isGraphStatistics();
	}

	public void setGraphStatistics(boolean isGraphStatistics) {
		fieldStatistics.setGraphStatistics(isGraphStatistics);
	}

	public boolean isComputeCol() {
		return isComputeCol;
	}

	public void setComputeCol(boolean isComputeCol) {
		this.isComputeCol = isComputeCol;
	}

	public String getComputeExp() {
		return computeExp;
	}

	public void setComputeExp(String computeExp) {
		this.computeExp = computeExp;
	}

	public boolean isTypeDefined() {
		return isTypeDefined;
	}

	public void setTypeDefined(boolean isTypeDefined) {
		this.isTypeDefined = isTypeDefined;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public boolean isSourceDefined() {
		return isSourceDefined;
	}

	public void setSourceDefined(boolean isSourceDefined) {
		this.isSourceDefined = isSourceDefined;
	}

	public double getSpearman() {
		return fieldStatistics.getSpearman();
	}

	public void setSpearman(double spearman) {
		fieldStatistics.setSpearman(spearman);
	}

	public double getPearson() {
		return fieldStatistics.getPearson();
	}

	public void setPearson(double pearson) {
		fieldStatistics.setPearson(pearson);
	}

	public Table getGroupTargetStatisticsTable() {
		return fieldStatistics.getGroupTargetStatisticsTable();
	}

	public void setGroupTargetStatisticsTable(Table groupTargetStatisticsTable) {
		fieldStatistics.setGroupTargetStatisticsTable(groupTargetStatisticsTable);
	}

	public Table getGroupDescStatisticsTable() {
		return fieldStatistics.getGroupDescStatisticsTable();
	}

	public void setGroupDescStatisticsTable(Table groupDescStatisticsTable) {
		fieldStatistics.setGroupDescStatisticsTable(groupDescStatisticsTable);
	}

	public Table getGroupTargetFrequencyTable() {
		return fieldStatistics.getGroupTargetFrequencyTable();
	}

	public void setGroupTargetFrequencyTable(Table groupTargetFrequencyTable) {
		fieldStatistics.setGroupTargetFrequencyTable(groupTargetFrequencyTable);
	}

	public BaseRecord getGroupTargetFrequencyAllRecord() {
		return fieldStatistics.getGroupTargetFrequencyAllRecord();
	}

	public void setGroupTargetFrequencyAllRecord(BaseRecord groupTargetFrequencyAllRecord) {
		fieldStatistics.setGroupTargetFrequencyAllRecord(groupTargetFrequencyAllRecord);
	}

	public Object getTarget1() {
		return fieldStatistics.getTarget1();
	}

	public void setTarget1(Object target1) {
		fieldStatistics.setTarget1(target1);
	}

	public Object getTarget0() {
		return fieldStatistics.getTarget0();
	}

	public void setTarget0(Object target0) {
		fieldStatistics.setTarget0(target0);
	}

	public Table getGroupFrequencyTable() {
		return fieldStatistics.getGroupFrequencyTable();
	}

	public void setGroupFrequencyTable(Table groupFrequencyTable) {
		fieldStatistics.setGroupFrequencyTable(groupFrequencyTable);
	}

	public double[] getRegressionArgs() {
		return fieldStatistics.getRegressionArgs();
	}

	public void setRegressionArgs(double[] regressionArgs) {
		fieldStatistics.setRegressionArgs(regressionArgs);
	}

	public String[] getTableRTColNames() {
		return tableRTColNames;
	}

	public void setTableRTColNames(String[] tableRTColNames) {
		this.tableRTColNames = tableRTColNames;
	}

	// functions--------------------------------

	public DMField deepClone() {
		DMField f = new DMField();
		f.setVarName(varName);
		f.setDataType(dataType);
		f.setTarget(isTarget);
		f.setActionable(isActionable);
		f.setSource(isSource);
		// listValues is passed by reference, so the clone and this field share one Sequence; the
		// same applies to tableRTColNames below.
		f.setListValues(listValues);
		// Only the statistics go through fieldStatistics.deepClone() instead of being handed over
		// by reference.
		f.setFieldStatistics(fieldStatistics.deepClone());
		f.setComputeCol(isComputeCol);
		f.setComputeExp(computeExp);
		f.setTypeDefined(isTypeDefined);
		f.setDataFormat(dataFormat);
		f.setSourceDefined(isSourceDefined);
		f.setTableRTColNames(tableRTColNames);
		return f;
	}

	/**
	 * Field order must match readExternal exactly, because values are read back purely by
	 * position.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 2 marks that tableRTColNames follows isSourceDefined, and readExternal checks
		// this byte.
		out.writeByte(2);
		out.writeObject(varName);
		out.writeByte(dataType);
		out.writeBoolean(isTarget);
		out.writeBoolean(isActionable);
		out.writeBoolean(isSource);
		out.writeObject(listValues);
		out.writeObject(fieldStatistics);
		out.writeBoolean(isComputeCol);
		out.writeObject(computeExp);
		out.writeBoolean(isTypeDefined);
		out.writeObject(dataFormat);
		out.writeBoolean(isSourceDefined);
		out.writeObject(tableRTColNames);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int ver = in.readByte();
		varName = (String) in.readObject();
		dataType = in.readByte();
		isTarget = in.readBoolean();
		isActionable = in.readBoolean();
		isSource = in.readBoolean();
		listValues = (Sequence) in.readObject();
		fieldStatistics = (FieldStatistics) in.readObject();
		isComputeCol = in.readBoolean();
		computeExp = (String) in.readObject();
		isTypeDefined = in.readBoolean();
		dataFormat = (String) in.readObject();
		isSourceDefined = in.readBoolean();
		// With a version 1 stream, reading stops after isSourceDefined and tableRTColNames keeps
		// its current value, which is null on a newly built object; with version 2 the array is
		// read. Reading it regardless would run past the end of a version 1 record.
		if (ver > 1) {
			tableRTColNames = (String[]) in.readObject();
		}
	}

	/**
	 * Builds a field from a JSONObject or from any object whose toString() is JSON text; null
	 * input, or text that fails to parse (stack trace printed), returns with the field defaults
	 * still in place.
	 */
	public DMField(Object o) {
		if (o == null)
			return;
		JSONObject jo;
		if (o instanceof JSONObject) {
			jo = (JSONObject) o;
		} else {
			try {
				jo = new JSONObject(o.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}

		varName = getString(jo, "varName");
		// Each key is read through the IJSONObject helpers, and the keys match those written by
		// toJSONString.
		dataType = getByte(jo, "dataType");
		dataFormat = getString(jo, "dataFormat");
		isTarget = getBoolean(jo, "isTarget");
		isActionable = getBoolean(jo, "isActionable");
		isSource = getBoolean(jo, "isSource");
		// Importance is the only statistic that travels through JSON; it is stored under the key
		// importance and written into the existing fieldStatistics.
		double imp = getDouble(jo, "importance");
		if (fieldStatistics == null) {
			fieldStatistics = new FieldStatistics();
		}
		fieldStatistics.setImp(imp);
		isComputeCol = getBoolean(jo, "isComputeCol");
		computeExp = getString(jo, "computeExp");
		isTypeDefined = getBoolean(jo, "isTypeDefined");
		isSourceDefined = getBoolean(jo, "isSourceDefined");
		tableRTColNames = getStringArray(jo, "tableRTColNames");
	}

	@Override
	public String toJSONString() throws JSONException {
		// Emits the same keys the JSON constructor reads. listValues and every statistic except
		// importance are left out, so after a round trip listValues is null and the statistics
		// object is a new one holding only importance.
		JSONObject jo = new JSONObject();
		jo.put("varName", varName);
		jo.put("dataType", dataType);
		jo.put("dataFormat", dataFormat);
		jo.put("isTarget", isTarget);
		jo.put("isActionable", isActionable);
		jo.put("isSource", isSource);
		// Skipped when the statistics object has been set to null, in which case the key
		// importance is absent from the output.
		if (fieldStatistics != null) {
			jo.put("importance", fieldStatistics.getImp());
		}
		jo.put("isComputeCol", isComputeCol);
		jo.put("computeExp", computeExp);
		jo.put("isTypeDefined", isTypeDefined);
		jo.put("isSourceDefined", isSourceDefined);
		// The String array is handed straight to put, unlike DSConfig.putJSONObject, which goes
		// through setStringArray.
		jo.put("tableRTColNames", tableRTColNames);
		return jo.toString();
	}
}
