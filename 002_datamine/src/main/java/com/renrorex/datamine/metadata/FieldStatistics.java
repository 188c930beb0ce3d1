/*
 * Holds the statistics computed for one field. These are summary values (missing rate, min, max,
 * average, quartiles, standard deviation, skew), chart data for pie, bar and box plots, and
 * target-variable results (correlations, grouped tables, regression arguments, scatter data).
 * Getters and setters only store and return references. Binary persistence writes every field
 * after a version byte, and readExternal reads them back in exactly that order, skipping or
 * defaulting fields that older versions lack. The JSON path through toJSONString and the Object
 * constructor carries only the importance value.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.resources.IdeMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段信息。<br>
 * 描述字段的基本信息、字段统计信息
 *
 */
public class FieldStatistics extends IJSONObject implements Externalizable {
	
	/**
	 * Used for standard serialization, but this class is persisted through writeExternal and
	 * readExternal, whose leading version byte controls the stream layout.
	 */
	private static final long serialVersionUID = 196869L;
	
	private boolean statistics = false; //是否统计过
	private boolean graphStatistics = false; //是否图形统计过
	/**
	 * Stored in the stream after scatterTable, so it is only restored from version 2 and later;
	 * older streams leave it false.
	 */
	private boolean targetStatistics = false; //目标变量统计的图形信息，是否可用
	
	private double imp; //重要性
	private double miss; //缺失率
	private int card; //威力
	private Object min; //最小值
	private Object max; //最大值
	private Object avg; //平均值
	private Object upquar; //上四分位数
	private Object median; //中数
	private Object lwquar; //下四分位数
	private double sd; //标准差
	private double sk; //偏度
	private int textMaxLength = 0; //字符串类型最大长度
	
	//饼图、柱图用该信息
	private Table graphData = null; //饼图、柱图需要的数据
	private Sequence outerValues = null; //离群值
	private double[] graphDataArea = null; //箱线图计算的范围
	private double[] groupGraphDataArea = null; //箱线图计算的范围

	private double pearson;
	private double spearman;
	
	//目标变量统计信息集合
	private Object target1;
	/**
	 * Set to null by clearFieldStatisticsWithTarget; clear leaves it, and target1, unchanged.
	 */
	private Object target0;
	private Table groupTargetStatisticsTable; //分组数据数值统计表
	private Table groupTargetFrequencyTable; //目标变量分组分频表图形的数据
	private Table groupDescStatisticsTable; //分组数据描述统计表。
	private Table groupFrequencyTable; //分组数据频率分布表
	private double[] regressionArgs; //线性回归参数
	private Table scatterTable; //数值-数值的散点表
	
	private BaseRecord groupTargetFrequencyAllRecord;//目标变量带不带该字段的频率统计记录集
	
	/**
	 * Externalizable needs this public no-argument constructor so that readExternal can fill a
	 * fresh instance.
	 */
	public FieldStatistics() {
		
	}
	/**
	 * Resets only the correlation and grouped-target results: the correlations become NaN and the
	 * tables and regression arguments become null. targetStatistics, target1, target0 and
	 * groupTargetFrequencyAllRecord are kept, which differs from clearFieldStatisticsWithTarget.
	 */
	public void clear() {
		pearson = Double.NaN;
		spearman = Double.NaN;
		groupTargetStatisticsTable = null;
		groupTargetFrequencyTable = null;
		groupDescStatisticsTable = null;
		groupFrequencyTable = null;
		regressionArgs = null;
		scatterTable = null;
	}
	
	/**
	 * @return 是否统计过
	 */
	public boolean isStatistics() {
		return statistics;
	}
	/**
	 * 设置是否统计过
	 */
	public void setStatistics(boolean isStatistics) {
		this.statistics = isStatistics;
	}
	/**
	 * @return 是否图形统计
	 */
	public boolean isGraphStatistics() {
		return graphStatistics;
	}
	/**
	 * @param 是否图形统计
	 */
	public void setGraphStatistics(boolean isGraphStatistics) {
		this.graphStatistics = isGraphStatistics;
	}
	/**
	 * 返回重要性
	 */
	public double getImp() {
		return imp;
	}
	/**
	 * 设置重要性
	 */
	public void setImp(double imp) {
		this.imp = imp;
	}
	/**
	 * 返回数据缺失率
	 */
	public double getMiss() {
		return miss;
	}
	/**
	 * 设置缺失率
	 */
	public void setMiss(double miss) {
		this.miss = miss;
	}
	/**
	 * 返回威力
	 */
	public int getCard() {
		return card;
	}
	/**
	 * 设置威力
	 */
	public void setCard(int card) {
		this.card = card;
	}
	/**
	 * 返回最小值
	 */
	public Object getMin() {
		return min;
	}
	/**
	 * 设置最小值
	 */
	public void setMin(Object min) {
		this.min = min;
	}
	/**
	 * 返回最大值
	 */
	public Object getMax() {
		return max;
	}
	/**
	 * 设置最大值
	 */
	public void setMax(Object max) {
		this.max = max;
	}
	/**
	 * 返回平均值
	 */
	public Object getAvg() {
		return avg;
	}
	/**
	 * 设置平均值
	 */
	public void setAvg(Object avg) {
		this.avg = avg;
	}
	
	
	/**
	 * 返回上四分位数
	 */
	public Object getUpquar() {
		return upquar;
	}
	/**
	 * 设置上四分位数
	 */
	public void setUpquar(Object upquar) {
		this.upquar = upquar;
	}
	/**
	 * 返回中位数
	 */
	public Object getMedian() {
		return median;
	}
	/**
	 * 设置中位数
	 */
	public void setMedian(Object median) {
		this.median = median;
	}
	/**
	 * 返回下四分位数
	 */
	public Object getLwquar() {
		return lwquar;
	}
	/**
	 * 设置下四分位数
	 */
	public void setLwquar(Object lwquar) {
		this.lwquar = lwquar;
	}
	/**
	 * 返回标准差
	 */
	public double getSd() {
		return sd;
	}

	/**
	 * 设置标准差
	 */
	public void setSd(double sd) {
		this.sd = sd;
	}
	/**
	 * 返回偏度
	 */
	public double getSk() {
		return sk;
	}
	/**
	 * 设置偏度
	 */
	public void setSk(double sk) {
		this.sk = sk;
	}
	/**
	 * 返回字符串类型的最大长度
	 */
	public int getTextMaxLength() {
		return textMaxLength;
	}
	/**
	 * 设置字符串类型的最大长度
	 */
	public void setTextMaxLength(int textMaxLength) {
		this.textMaxLength = textMaxLength;
	}
	/**
	 * @return 饼、柱图用到的信息
	 */
	public Table getGraphData() {
		return graphData;
	}
	/**
	 * 设置饼、柱图用到的数据
	 */
	public void setGraphData(Table graphData) {
		this.graphData = graphData;
	}
	/**
	 * @return 箱线图数值范围
	 */
	public double[] getGraphDataArea() {
		return graphDataArea;
	}
	/**
	 * 设置箱线图数值范围
	 */
	public void setGraphDataArea(double[] graphDataArea) {
		this.graphDataArea = graphDataArea;
	}
	/**
	 * @return 箱线图数值范围
	 */
	public double[] getGroupGraphDataArea() {
		return groupGraphDataArea;
	}
	/**
	 * 设置箱线图数值范围
	 */
	public void setGroupGraphDataArea(double[] groupGraphDataArea) {
		this.groupGraphDataArea = groupGraphDataArea;
	}
	/**
	 * @return 离群值序列
	 */
	public Sequence getOuterValues() {
		return outerValues;
	}
	/**
	 * @param 离群值序列
	 */
	public void setOuterValues(Sequence outerValues) {
		this.outerValues = outerValues;
	}
	
	/**
	 * 返回斯皮尔曼
	 */
	public double getSpearman() {
		return spearman;
	}
	public void setSpearman(double spearman) {
		this.spearman = spearman;
	}
	public double getPearson() {
		return pearson;
	}
	public void setPearson(double pearson) {
		this.pearson = pearson;
	}
	public Table getGroupTargetStatisticsTable() {
		return groupTargetStatisticsTable;
	}
	public void setGroupTargetStatisticsTable(Table groupTargetStatisticsTable) {
		this.groupTargetStatisticsTable = groupTargetStatisticsTable;
	}
	/**
	 * 返回用户看的分组数据描述统计表
	 */
	public Table getUserGroupDescStatisticsTable() {
		// With no grouped table there is nothing to display, so the result is null rather than an
		// empty table.
		if (groupDescStatisticsTable == null) return null;
		
		// The localized prefix is put in front of each grouped column name to form the header of
		// that target column.
		String PRE_TARGET = IdeMessage.get().getMessage("panelnumberctgroupstatistics.targetis");
		DataStruct ds = groupDescStatisticsTable.dataStruct();
		// Adds two columns: a label column in front and a total column at the end. For example, a
		// grouped table with fields A and B gives four columns: " ", prefix+A, prefix+B and the
		// total column.
		String[] newNames = new String[ds.getFieldCount() + 2];
		newNames[0] = " ";
		for (int i = 0; i < ds.getFieldCount(); i++) {
			newNames[i + 1] = PRE_TARGET + ds.getFieldName(i);
		}
		newNames[newNames.length - 1] = IdeMessage.get().getMessage("panelnumberctgroupstatistics.total");
		Table userTable = new Table(newNames);
		
		// The grouped table must have at least ten records, indexed from 1, in the fixed order
		// that is labeled below.
		final int ROW_COUNT = 10;
		//复制记录
		for (int i = 1; i <= ROW_COUNT; i++) {
			BaseRecord newRecord = userTable.newLast();
			BaseRecord r = groupDescStatisticsTable.getRecord(i);
			for (int c = 0; c < r.getFieldCount(); c++) {
				// Each value moves one column right to make room for the label in column 0. The
				// copy leaves the last (total) column empty until the block below fills it.
				newRecord.set(c + 1, r.getFieldValue(c));
			}
		}
		
		//设置第一列，字段描述
		userTable.getRecord(1).set(0, ControlConsts.LABEL_MISS); //缺失率
		userTable.getRecord(2).set(0, ControlConsts.LABEL_AVG); //均值
		userTable.getRecord(3).set(0, ControlConsts.LABEL_SD); //标准差
		userTable.getRecord(4).set(0, ControlConsts.LABEL_SK); //偏度
		
		userTable.getRecord(5).set(0, ControlConsts.LABEL_MIN); //最小值
		userTable.getRecord(6).set(0, ControlConsts.LABEL_LWQUAR); //下四分位数
		userTable.getRecord(7).set(0, ControlConsts.LABEL_MEDIAN); //中位数
		userTable.getRecord(8).set(0, ControlConsts.LABEL_UPQUAR); //上四分位数
		userTable.getRecord(9).set(0, ControlConsts.LABEL_MAX); //最大值
		
		userTable.getRecord(10).set(0, ControlConsts.LABEL_ZSTAT); //Z统计量
		
		//替换整体列
		userTable.getRecord(1).set(userTable.dataStruct().getFieldCount() - 1, miss); //缺失率
		userTable.getRecord(2).set(userTable.dataStruct().getFieldCount() - 1, avg); //均值
		userTable.getRecord(3).set(userTable.dataStruct().getFieldCount() - 1, sd); //标准差
		userTable.getRecord(4).set(userTable.dataStruct().getFieldCount() - 1, sk); //偏度
		
		userTable.getRecord(5).set(userTable.dataStruct().getFieldCount() - 1, min); //最小值
		userTable.getRecord(6).set(userTable.dataStruct().getFieldCount() - 1, lwquar); //下四分位数
		userTable.getRecord(7).set(userTable.dataStruct().getFieldCount() - 1, median); //中位数
		userTable.getRecord(8).set(userTable.dataStruct().getFieldCount() - 1, upquar); //上四分位数
		userTable.getRecord(9).set(userTable.dataStruct().getFieldCount() - 1, max); //最大值
		
		// No whole-field Z statistic is stored, so the total cell of that row stays null.
		userTable.getRecord(10).set(userTable.dataStruct().getFieldCount() - 1, null); //Z统计量
		return userTable;
	}
	public Table getGroupDescStatisticsTable() {
		return groupDescStatisticsTable;
	}
	public void setGroupDescStatisticsTable(Table groupDescStatisticsTable) {
		this.groupDescStatisticsTable = groupDescStatisticsTable;
	}
	public Table getGroupTargetFrequencyTable() {
		return groupTargetFrequencyTable;
	}
	public void setGroupTargetFrequencyTable(Table groupTargetFrequencyTable) {
		this.groupTargetFrequencyTable = groupTargetFrequencyTable;
	}
	public Object getTarget1() {
		return target1;
	}
	public void setTarget1(Object target1) {
		this.target1 = target1;
	}
	public Object getTarget0() {
		return target0;
	}
	public void setTarget0(Object target0) {
		this.target0 = target0;
	}
	public Table getGroupFrequencyTable() {
		return groupFrequencyTable;
	}
	public void setGroupFrequencyTable(Table groupFrequencyTable) {
		this.groupFrequencyTable = groupFrequencyTable;
	}
	public double[] getRegressionArgs() {
		return regressionArgs;
	}
	public void setRegressionArgs(double[] regressionArgs) {
		this.regressionArgs = regressionArgs;
	}
	
	/**
	 * @return 数值-数值的散点表
	 */
	public Table getScatterTable() {
		return scatterTable;
	}
	public void setScatterTable(Table scatterTable) {
		this.scatterTable = scatterTable;
	}
	public boolean isTargetStatistics() {
		return targetStatistics;
	}
	public void setTargetStatistics(boolean isTargetStatistics) {
		this.targetStatistics = isTargetStatistics;
	}
	public BaseRecord getGroupTargetFrequencyAllRecord() {
		return groupTargetFrequencyAllRecord;
	}
	public void setGroupTargetFrequencyAllRecord(BaseRecord groupTargetFrequencyAllRecord) {
		this.groupTargetFrequencyAllRecord = groupTargetFrequencyAllRecord;
	}
	
	/**
	 * Drops every target-related result and marks target statistics as not available. The summary
	 * values and pie, bar and box-plot data are kept. The correlations become 0.0 here, whereas
	 * clear sets them to NaN.
	 */
	public void clearFieldStatisticsWithTarget() {
		this.targetStatistics = false;
		this.pearson = 0.0;
		this.spearman = 0.0;
		this.target1 = null;
		this.target0 = null;
		this.groupTargetStatisticsTable = null;
		this.groupTargetFrequencyTable = null;
		this.groupDescStatisticsTable = null;
		this.groupFrequencyTable = null;
		this.regressionArgs = null;
		this.scatterTable = null;
		this.groupTargetFrequencyAllRecord = null;
	}
	/**
	 * 深克隆
	 */
	public FieldStatistics deepClone() {
		FieldStatistics f = new FieldStatistics();
		f.setStatistics(this.statistics);
		f.setGraphStatistics(this.graphStatistics);
		f.setImp(this.imp);
		f.setMiss(this.miss);
		f.setCard(this.card);
		f.setMin(this.min);
		f.setMax(this.max);
		f.setAvg(this.avg);
		f.setLwquar(this.lwquar);
		f.setMedian(this.median);
		f.setUpquar(this.upquar);
		f.setSd(this.sd);
		f.setSk(this.sk);
		f.setTextMaxLength(this.textMaxLength);
		f.setGraphData(this.graphData);
		f.setGraphDataArea(this.graphDataArea);
		f.setGroupGraphDataArea(this.groupGraphDataArea);
		f.setOuterValues(this.outerValues);
		f.setPearson(this.pearson);
		f.setSpearman(this.spearman);
		f.setTarget1(this.target1);
		f.setTarget0(this.target0);
		f.setGroupTargetStatisticsTable(this.groupTargetStatisticsTable);
		f.setGroupTargetFrequencyTable(this.groupTargetFrequencyTable);
		f.setGroupDescStatisticsTable(this.groupDescStatisticsTable);
		f.setGroupFrequencyTable(this.groupFrequencyTable);
		f.setRegressionArgs(this.regressionArgs);
		f.setScatterTable(this.scatterTable);
		f.setTargetStatistics(this.targetStatistics);
		f.setGroupTargetFrequencyAllRecord(this.groupTargetFrequencyAllRecord);
		return f;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The current layout is version 6. readExternal depends on this exact write order, so a
		// new field has to be appended, the version raised, and a matching version guard added on
		// the read side. Note that lwquar, median and upquar are written in that order, not in
		// declaration order.
		out.writeByte(6); //版本号
		out.writeBoolean(statistics);
		out.writeBoolean(graphStatistics);
		out.writeDouble(imp);
		out.writeDouble(miss);
		out.writeInt(card);
		out.writeObject(min);
		out.writeObject(max);
		out.writeObject(avg);
		out.writeObject(lwquar);
		out.writeObject(median);
		out.writeObject(upquar);
		out.writeDouble(sd);
		out.writeDouble(sk);
		out.writeInt(textMaxLength);
		out.writeObject(graphData);
		out.writeObject(graphDataArea);
		out.writeObject(groupGraphDataArea);
		out.writeObject(outerValues);
		out.writeDouble(pearson);
		out.writeDouble(spearman);
		out.writeObject(target1);
		out.writeObject(target0);
		out.writeObject(groupTargetStatisticsTable);
		out.writeObject(groupTargetFrequencyTable);
		out.writeObject(groupDescStatisticsTable);
		out.writeObject(groupFrequencyTable);
		out.writeObject(regressionArgs);
		out.writeObject(scatterTable);
		out.writeBoolean(targetStatistics);
		out.writeObject(groupTargetFrequencyAllRecord);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version decides which optional entries follow. Version 1 has none of them. Version 2
		// adds scatterTable and targetStatistics. Version 3 adds the box-plot ranges and one extra
		// object that is discarded. Versions 4 and 5 also discard one object, and version 5 adds
		// textMaxLength. Version 6 reads groupTargetFrequencyAllRecord instead of discarding.
		int ver = in.readByte(); //版本号
		statistics = in.readBoolean();
		graphStatistics = in.readBoolean();
		imp = in.readDouble();
		miss = in.readDouble();
		card = in.readInt();
		min = in.readObject();
		max = in.readObject();
		avg = in.readObject();
		lwquar = in.readObject();
		median = in.readObject();
		upquar = in.readObject();
		sd = in.readDouble();
		sk = in.readDouble();
		// Streams before version 5 carry no text length, so the field keeps its default of 0.
		if (ver > 4) {
			textMaxLength = in.readInt();
		}
		graphData = (Table) in.readObject();
		// Before version 3 the two box-plot ranges are absent and stay null.
		if (ver > 2) {
			graphDataArea = (double[]) in.readObject();
			groupGraphDataArea = (double[]) in.readObject();
		}
		outerValues = (Sequence) in.readObject();
		pearson = in.readDouble();
		spearman = in.readDouble();
		target1 = in.readObject();
		target0 = in.readObject();
		groupTargetStatisticsTable = (Table) in.readObject();
		groupTargetFrequencyTable = (Table) in.readObject();
		groupDescStatisticsTable = (Table) in.readObject();
		groupFrequencyTable = (Table) in.readObject();
		regressionArgs = (double[]) in.readObject();
		
		// Before version 2 the stream ends at the regression arguments, so the scatter table stays
		// null and targetStatistics stays false.
		if (ver > 1) {
			scatterTable = (Table) in.readObject();
			targetStatistics = in.readBoolean();
		}
		
		// A version 3 stream holds one more object after targetStatistics. It must be read and
		// dropped so the stream stays aligned; writeExternal no longer writes it.
		if (ver == 3) {
			in.readObject(); //旧版本数据，跳过
		}
		
		// Versions 4 and 5 hold the same obsolete trailing object, which is consumed here.
		if (ver > 3 && ver < 6) {
			in.readObject(); //旧版本数据，跳过
		}
		
		// Only version 6 streams end with the all-record; for older streams it stays null.
		if (ver > 5) {
			groupTargetFrequencyAllRecord = (BaseRecord) in.readObject();
		}
	}
	/**
	 * Rebuilds an instance from JSON. The input may be a JSONObject or anything whose toString
	 * parses as JSON. On null, or on text that fails to parse (the stack trace is printed), the
	 * instance keeps default values, so pearson and spearman are 0.0, not NaN.
	 */
	public FieldStatistics(Object o) {
		if (o == null) return;
		
		JSONObject jo = null;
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
		this.statistics = false;
		this.graphStatistics = false;
		this.targetStatistics = false;
		
		// Only importance is read back. A missing or non-numeric "imp" yields 0 through getDouble.
		this.imp = this.getDouble(jo, "imp");
	}
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("imp", this.imp);
		
		return jo.toString();
	}
}
