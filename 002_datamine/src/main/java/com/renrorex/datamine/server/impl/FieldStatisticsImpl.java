/*
 * Computes descriptive statistics for the model's fields, and statistics for each field against a
 * target column, and stores every result on DMField objects. fieldStatistics walks the requested
 * names. For each field found in the metadata it runs computeFieldStatistics, which re-detects the
 * type and delegates the numeric, date and category work to computeSequenceStatistics; then it
 * builds graph data; then computeTargetStatistics compares the field with the target. Per-field
 * flags (statistics, graph statistics, target statistics) make repeated calls skip finished work.
 * Target comparisons choose a target1/target0 pair and then build scatter, regression and
 * correlation results, grouped descriptive tables with z-statistics, odds tables or cross
 * tabulations, depending on the numeric or enum types of the pair. prepareServerModelConfig
 * narrows a ModelConfig's source data to the used columns plus the target, copied into a temporary
 * file.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.Escape;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.Pearson;
import com.renrorex.datamine.function.Sd;
import com.renrorex.datamine.function.Skew;
import com.renrorex.datamine.function.Spearman;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.graph.GraphUtil;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.server.config.FieldInfoCluster;

import java.io.File;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldStatisticsImpl {

	/**
	 * Prefix for the temporary file created in prepareServerModelConfig, which also gets the "mtx"
	 * extension.
	 */
	private static final String TEMP_PREFIX = "fs";

	/**
	 * Zero-based column of "Z-STAT" in the category-versus-numeric-target table: CAT 0, FREQUENCY
	 * 1, AVG 2, SD 3, MEDIAN 4, MIN 5, MAX 6, Z-STAT 7.
	 */
	private static final int ZSTAT_INDEX = 7; // Z-STAT

	private static final byte FLAG_0 = 0;

	private static final byte FLAG_1 = 1;

	private static final byte FLAG_2 = 2;

	/**
	 * Mutates mc and returns the same instance: the source data is replaced by a copy that holds
	 * only the used columns, and that copy's file becomes mc's temp data file.
	 */
	public static ModelConfig prepareServerModelConfig(ModelConfig mc, List<String> names, DMField targetField) throws Exception {
		DMCTable srcTable = mc.getSrcData();
		ArrayList<DMField> fieldList = mc.getModelMetaData().getFieldList();

		ArrayList<String> usedCols = DMService.getUsedCols(fieldList, names);
		// With no target the method returns null before any temp file is created, so callers must
		// handle a null result.
		if (targetField == null) {
			return null;
		}
		// Removing and re-adding puts the target name exactly once and last; for example, used [a,
		// y, b] with target y becomes [a, b, y].
		if (usedCols.contains(targetField.getVarName())) {
			usedCols.remove(targetField.getVarName());
		}
		usedCols.add(targetField.getVarName());

		File tmpFile = IDEUtils.createTempFile(new File(ServerVariables.tempPath), TEMP_PREFIX, "mtx");

		DMCTable usedTable = srcTable.createDMCTable(tmpFile.getAbsolutePath(), usedCols, false);
		// The old temp file is handled before setTempDataFile records tmpFile, so
		// deleteTempDataFile acts on the earlier file, not on the one just created.
		mc.deleteTempDataFile();
		mc.setTempDataFile(tmpFile);
		mc.setSrcData(usedTable);
		// Computed columns are prepared against mc.getSrcData(), which at this point is the
		// narrowed usedTable.
		DMService.prepareComputeCol(mc.getModelMetaData(), mc.getSrcData(), names, null);
		return mc;
	}

	// 计算列描述性统计量

	public static ArrayList<DMField> fieldStatistics(ModelConfig mc, List<String> names, int fixCount, MessageHandler handler, DMField targetField) throws Exception {
		// Same as the full overload with no per-field FieldInfoCluster list, so min and max come
		// from the data itself.
		return fieldStatistics(mc, names, fixCount, null, handler, targetField);
	}

	/**
	 * Returns, in names order, the DMField of each name found in the metadata; unknown names are
	 * skipped silently. targetField must be non-null, because its name is read for every field.
	 */
	public static ArrayList<DMField> fieldStatistics(ModelConfig mc, List<String> names, int fixCount, ArrayList<FieldInfoCluster> fieldInfoList, MessageHandler handler, DMField targetField)
			throws Exception {
		ArrayList<DMField> list = new ArrayList<DMField>();
		DMCTable srcTable = mc.getSrcData();

		int len = srcTable.length();
		// The wait message is shown only for large jobs: more than 100000 rows and more than 10
		// names.
		if (len > 100000 && names != null && names.size() > 10) {
			handler.output(IdeMessage.get().getMessage("panelmodel.waitstatistic"));
		}

		ModelMetaData mmd = mc.getModelMetaData();
		FieldInfoCluster fieldInfoTarget = null;
		// The target's cluster info is taken at the target's position in names; when the target is
		// not among the names, entry 0 is used.
		if (fieldInfoList != null) {
			String targetName = targetField.getVarName();
			int index = names.indexOf(targetName);
			if (index < 0) {
				index = 0;
			}
			fieldInfoTarget = fieldInfoList.get(index);
		}

		int index = 0;
		for (int i = 0; i < names.size(); i++) {
			String fieldName = names.get(i);
			DMField field = mmd.getDMField(fieldName);
			if (field != null) {

				// Progress is reported only when there are more than two names; for example, i = 3
				// of 8 names gives 100*3/8 = 37 percent.
				if (names.size() > 2) {
					int percent = 100 * i / names.size(); // 统计百分比
					handler.output(IdeMessage.get().getMessage("panelmodel.statisticing", fieldName, (percent + "")));
				}

				// fieldInfoList entries are used one per field found in the metadata, in order,
				// through the separate counter index, not by i.
				FieldInfoCluster fieldInfo = null;
				if (fieldInfoList != null) {
					fieldInfo = fieldInfoList.get(index);
					index++;
				}

				// The flags are set to true after each attempt even when it failed, so later calls
				// do not retry the step.
				if (!field.isFullStatistics()) {

					if (!field.isStatistics()) {
						computeFieldStatistics(mc, field, fixCount, fieldInfo, handler);
					}

					field.setStatistics(true);
					if (!field.isGraphStatistics()) {
						// A failing graph computation is ignored; the field keeps whatever graph
						// data it had and is still flagged as done.
						try {
							Sequence seq = DMUtils.getFixCol(srcTable, fieldName, fixCount);
							DMUtils.checkFieldSequence(seq, field);
							GraphUtil.calcGraph(field, seq, fieldInfo);
						} catch (Exception ex) {
						}
					}
					field.setGraphStatistics(true);
				}

				// The target field itself gets no target statistics but is still flagged, so it is
				// not revisited.
				if (!field.isTargetStatistics()) {
					if (!field.getVarName().equals(targetField.getVarName())) {
						computeTargetStatistics(mc, field, fixCount, fieldInfo, fieldInfoTarget, handler, targetField);
					}
					field.setTargetStatistics(true);
				}

				list.add(field);
			}
		}

		return list;
	}

	/**
	 * Fills the field's basic statistics from up to fixCount values of its column. It may first
	 * change the field's data type to the one detected in the data.
	 */
	private static void computeFieldStatistics(ModelConfig mc, DMField field, int fixCount, FieldInfoCluster fieldInfo, MessageHandler handler) throws Exception {
		DMCTable dmct = mc.getSrcData();
		// 自动修改变量格式类型
		byte oldType = field.getDataType();
		boolean isMultiType = false;
		try {
			// The type is re-detected from the column. A detected type 3 also triggers a
			// multi-type check, which later changes how checkFieldSequence treats the values.
			byte newType = DMUtils.getDMFieldFromData(dmct, field.getVarName()).getDataType();
			if (newType == 3) {
				isMultiType = DMUtils.isMultiType(dmct, field.getVarName());
			}
			// The type changes only when the user did not fix it, the detected type differs and is
			// not 20, and the change is not from a number type to an enum type unless the column
			// is multi-type. Clearing the graph and target flags makes the later steps of
			// fieldStatistics recompute them for the new type.
			if (!field.isTypeDefined() && oldType != newType &&
					((!DMUtils.isEnumType(newType) || !DMUtils.isNumberType(oldType) || isMultiType) && newType != 20)) {
				handler.output(IdeMessage.get().getMessage("panelmodel.vartypechangemap", field.getVarName(), IDEUtils.getDispType(oldType), IDEUtils.getDispType(newType)));
				field.setDataType(newType);
				field.setStatistics(false);
				field.setGraphStatistics(false);
				field.setGraphData(null);
				field.setTargetStatistics(false);
			}
		} catch (Exception ex) {
			// Any failure during detection is logged and no statistics are computed; the caller
			// still marks the field as having statistics.
			DMUtils.error(ex);
			return;
		}

		// Fields of type 20 get no statistics at all.
		if (field.getDataType() == 20) {
			return;
		}

		Sequence seq = DMUtils.getFixCol(dmct, field.getVarName(), fixCount);
		// Type 21 (text) fields get only the missing rate and the longest text length. For
		// example, ["ab", null, "xyz", null] gives miss 2/4 = 0.5 and max length 3; an empty
		// column gives 0.0/0.0 = NaN.
		if (field.getDataType() == 21) {
			int size = seq.length();
			int count = 0;
			int maxLen = 0;
			for (int i = 1; i <= size; i++) {
				Object val = seq.get(i);
				if (DMUtils.isNull(val)) {
					count++;
				} else {
					// 统计文本字段的最大长度
					maxLen = Math.max(maxLen, val.toString().length());
				}
			}
			field.getFieldStatistics().setTextMaxLength(maxLen);
			field.setMiss(new Double(count) / new Double(size)); // 缺失率
			return;
		}

		DMUtils.checkFieldSequence(seq, field, isMultiType); // 多值型

		computeSequenceStatistics(field, seq, fieldInfo, fixCount, handler);
	}

	/*
	 * 统计函数 输入：seq（变量数据），fieldInfo（字段指定的最大值和最小值） 返回值：返回是否计算成功
	 */
	private static boolean computeSequenceStatistics(DMField field, Sequence seq, FieldInfoCluster fieldInfo, int fixCount, MessageHandler handler) throws Exception {
		// Returns false only when sorting fails. Category types return early with their
		// cardinality; every other type gets min, max, average, median, quartiles, standard
		// deviation and skewness, and number types also get outlier values.
		int len = seq.length();
		try {
			// The ascending order matters later: after nulls are removed, the last element is
			// taken as the maximum.
			seq = seq.sort(null);// 升序
		} catch (Exception ex) {
			handler.output(IdeMessage.get().getMessage("panelmodel.sortfailed", field.getVarName(), ex.getMessage()));
			return false;
		}

		// The missing rate is measured on the full sequence, nulls included, before nulls are
		// removed below.
		field.setMiss(DMUtils.getNullCount(seq) / new Double(len)); // 缺失率

		// Types 3, 1 and 2 only get a distinct-value count and list. A failure while building that
		// list is reported but still returns true.
		if (field.getDataType() == 3 || field.getDataType() == 1 || field.getDataType() == 2) {
			try {
				Sequence distinctSeq = seq.id("");// 类别
				field.setCard(distinctSeq.length());
				field.setListValues(distinctSeq);// 类别列表
			} catch (Exception ex) {
				handler.output(IdeMessage.get().getMessage("panelmodel.cardfailed", field.getVarName(), ex.getMessage()));
				return true;
			}
			return true;
		}

		// From here on, seq and len cover only non-null values; for example, 10 values with 2
		// nulls leave len 8. Filtering keeps the sorted order.
		Sequence unemptySeq = new Sequence();// 去空后数据
		for (int i = 1; i <= len; i++) {
			if (!DMUtils.isNull(seq.get(i))) {
				unemptySeq.add(seq.get(i));
			}
		}

		seq = unemptySeq;
		len = seq.length();

		// 日期型变量的其它指标计算使用的是【时间戳】
		boolean isDate = field.getDataType() == 13;

		// Bounds given in fieldInfo take priority over the data; otherwise the maximum is the last
		// element of the sorted non-null sequence.
		if (fieldInfo != null) {
			field.setMin(fieldInfo.getMin());
		} else {
			field.setMin(DMUtils.getMin(seq));
		}
		// For date fields a numeric minimum or maximum is a millisecond timestamp and is turned
		// back into a Date.
		if (isDate) { // 取出来的值为【时间戳】
			Object min = field.getMin();
			if (min instanceof Number) {
				field.setMin(new java.util.Date(((Number) min).longValue()));
			}
		}

		if (fieldInfo != null) {
			field.setMax(fieldInfo.getMax());
		} else {
			if (len == 0) {
				field.setMax(null);
			} else {
				field.setMax(seq.get(len));
			}
		}
		if (isDate) {// 取出来的值为【时间戳】
			Object max = field.getMax();
			if (max instanceof Number) {
				field.setMax(new java.util.Date(((Number) max).longValue()));
			}
		}

		Sequence dateTimeSeq = new Sequence();
		// The date average is the mean of the millisecond values. The class of the first non-null
		// value decides whether it is returned as a Timestamp, a Time or a plain Date; for
		// example, values at 1000 ms and 3000 ms average to 2000 ms. With no usable values,
		// sum/count is NaN and longValue() of NaN is 0.
		if (isDate) { // 日期型特殊计算avg
			double sum = 0;
			double count = 0;
			boolean isDateTime = false;
			boolean isTime = false;
			boolean isFirst = true;
			for (int i = 1; i <= len; i++) {
				Object val = seq.get(i);
				if (!DMUtils.isNull(val)) {
					if (isFirst) {
						if (val instanceof Timestamp) {
							isDateTime = true;
						} else if (val instanceof Time) {
							isTime = true;
						}
						isFirst = false;
					}
					if (val instanceof Date) {
						long time = ((Date) val).getTime();
						// The milliseconds are collected separately so that the median and
						// quartiles of date fields are computed on numbers.
						dateTimeSeq.add(time); // dateTimeSeq要用来计算中值
						sum += time;
						count++;
					} else if (val instanceof Number) {// 可能从表达式中得到的是number
						dateTimeSeq.add(val);
						sum += ((Number) val).longValue();
						count++;
					}
				}
			}
			if (isDateTime) {
				field.setAvg(new Timestamp(new Double(sum / count).longValue()));
			} else if (isTime) {
				field.setAvg(new Time(new Double(sum / count).longValue()));
			} else {
				field.setAvg(new java.util.Date(new Double(sum / count).longValue()));
			}
		} else {
			// For non-date fields the engine expression A.avg(float(~)) averages the values as
			// floats. Type 12 keeps the average truncated to an int; other types keep a double.
			Context ctx = new Context();
			ctx.setParamValue("A", seq);
			String expStr = "A.avg(float(~))";
			Expression exp = new Expression(expStr);
			Object avg = exp.calculate(ctx);
			if (avg == null) {
				field.setAvg(null);
			} else {
				if (field.getDataType() == 12) {
					field.setAvg(((Number) avg).intValue());
				} else {
					field.setAvg(((Number) avg).doubleValue());
				}
			}

		}

		Object medianObj;
		// The last two arguments of median choose the fraction: (1,2) gives the median, (3,4) the
		// upper quartile and (1,4) the lower quartile. An empty sequence gives null for all three.
		if (len == 0) {
			medianObj = null;
		} else if (isDate) {
			medianObj = dateTimeSeq.median(1, len, 1, 2);
		} else {
			medianObj = seq.median(1, len, 1, 2);
		}
		field.setMedian(medianObj); // Median

		// Date medians and quartiles come back as milliseconds and are rewrapped as
		// java.util.Date.
		if (isDate && medianObj instanceof Number) {
			field.setMedian(new java.util.Date(((Number) medianObj).longValue()));
		}

		Object upquarObj;
		if (len == 0) {
			upquarObj = null;
		} else if (isDate) {
			upquarObj = dateTimeSeq.median(1, len, 3, 4);
		} else {
			upquarObj = seq.median(1, len, 3, 4);
		}
		field.setUpquar(upquarObj); // 上四分位数

		if (isDate && upquarObj instanceof Number) {
			field.setUpquar(new java.util.Date(((Number) upquarObj).longValue()));
		}

		Object lwquarObj;
		if (len == 0) {
			lwquarObj = null;
		} else if (isDate) {
			lwquarObj = dateTimeSeq.median(1, len, 1, 4);
		} else {
			lwquarObj = seq.median(1, len, 1, 4);
		}
		field.setLwquar(lwquarObj);// 下四分位数

		if (isDate && lwquarObj instanceof Number) {
			field.setLwquar(new java.util.Date(((Number) lwquarObj).longValue()));
		}

		// Standard deviation and skewness are computed only for non-date number types; each
		// failure is reported without stopping the rest. Every other type gets NaN for both.
		if (DMUtils.isNumberType(field.getDataType()) && !isDate) {
			try {
				field.setSd(Sd.sd(seq)); // 标准差
			} catch (Exception ex) {
				handler.output(IdeMessage.get().getMessage("panelmodel.sdfailed", field.getVarName(), ex.getMessage()));
			}

			try {
				field.setSk(Skew.skew(seq));// 偏度 Skewness
			} catch (Exception ex) {
				handler.output(IdeMessage.get().getMessage("panelmodel.skfailed", field.getVarName(), ex.getMessage()));
			}
		} else {
			field.setSd(Double.NaN);// 标准差
			field.setSk(Double.NaN);// 偏度 Skewness
		}

		if (DMUtils.isNumberType(field.getDataType())) {
			// The limit passed is the smaller of fixCount and the configured maximum scatter
			// count.
			field.getFieldStatistics().setOuterValues(getOuterValues(field, seq, Math.min(fixCount, ConfigOptions.iMaxScatterCount)));
		} else {
			field.getFieldStatistics().setOuterValues(null);
		}

		return true;
	}

	/**
	 * Picks the positive and negative target classes from the first two non-null groups of values.
	 * A pair made of 1 and 0 (as Integer or String) always yields Integer 1 and Integer 0.
	 * Otherwise the smaller group becomes target1, and a tie keeps the first group; for example,
	 * "yes"×80 and "no"×20 give target1 "no" and target0 "yes". With a single class target0 stays
	 * null, and with no non-null values both are null.
	 */
	public static Object[] getTarget1(Sequence targetVals) {
		Object target1 = null, target0 = null;
		Sequence tgroups = targetVals.group("");
		int tlen1 = 0;
		for (int i = 1; i <= tgroups.length(); i++) {
			Sequence group = (Sequence) tgroups.get(i);
			if (group == null || group.length() <= 0) {
				continue;
			}
			Object targetVal = group.get(1);
			if (targetVal == null) {
				continue;
			}
			if (target1 == null) {
				target1 = targetVal;
				tlen1 = group.length();
			} else {
				if (isComplementaryTargets(target1, targetVal)) {
					target1 = 1;
					target0 = 0;
					break;
				}

				if (group.length() < tlen1) {
					target0 = target1;
					target1 = targetVal;
				} else {
					target0 = targetVal;
				}
				break;
			}
		}
		return new Object[] { target1, target0 };
	}

	private static void computeTargetStatistics(ModelConfig mc, DMField field, int fixCount, FieldInfoCluster fieldInfo, FieldInfoCluster fieldInfoTarget, MessageHandler handler, DMField targetField)
			throws Exception {
		// Null inputs and missing columns end the method without changing the field, except that
		// clear() runs only after the null guard.
		if (mc == null || field == null || targetField == null) {
			return;
		}
		field.getFieldStatistics().clear();

		String COLX = field.getVarName();
		String COLT = targetField.getVarName();

		// Both columns are read with the same fixCount, so position i in vals and position i in
		// targetVals come from the same row. The deletions below keep that alignment.
		Sequence vals = DMUtils.getFixCol(mc.getSrcData(), COLX, fixCount);
		Sequence targetVals = DMUtils.getFixCol(mc.getSrcData(), COLT, fixCount);
		if (vals == null || targetVals == null) {
			return;
		}

		DMUtils.checkFieldSequence(vals, field);
		DMUtils.checkFieldSequence(targetVals, targetField);

		byte dataType = field.getDataType();

		// 修改日期格式
		if (field.getDataType() == 13) {
			DMUtils.replaceDateValue(vals);
		}
		if (targetField.getDataType() == 13) {
			DMUtils.replaceDateValue(targetVals);
		}

		Object target1 = null, target0 = null;
		// The same selection as getTarget1, except that the values 1 and 0 keep their own type.
		// A fieldInfoTarget overrides it.
		if (fieldInfoTarget == null) {
			Sequence tgroups = targetVals.group("");
			int tlen1 = 0;
			for (int i = 1; i <= tgroups.length(); i++) {
				Sequence group = (Sequence) tgroups.get(i);
				if (group == null || group.length() <= 0) {
					continue;
				}
				Object targetVal = group.get(1);
				if (targetVal == null) {
					continue;
				}
				if (target1 == null) {
					target1 = targetVal;
					tlen1 = group.length();
				} else {
					// When the first two classes are 1 and 0, the class equal to 0 becomes
					// target0. For example, strings "0" then "1" give target1 "1" and target0 "0",
					// both as Strings.
					if (isComplementaryTargets(target1, targetVal)) {
						if (isTargetValue(target1, 0)) {
							target0 = target1;
							target1 = targetVal;
						} else {
							target0 = targetVal;
						}
						break;
					}

					if (group.length() < tlen1) {
						target0 = target1;
						target1 = targetVal;
					} else {
						target0 = targetVal;
					}
					break;
				}
			}

		} else {
			// A supplied target cluster decides both classes instead of the group sizes.
			target1 = fieldInfoTarget.getTargetValue(true);
			target0 = fieldInfoTarget.getTargetValue(false);
		}

		field.setTarget1(target1);
		field.setTarget0(target0);

		// target1 is rendered as an expression literal, with strings escaped and quoted, for the
		// row selection done in the type-1 branch. target1 must be non-null here.
		String targetExp = target1 instanceof String ? Escape.addEscAndQuote(target1.toString()) : target1.toString();

		boolean isXNumberType = DMUtils.isNumberType(dataType);
		boolean isYNumberType = DMUtils.isNumberType(targetField.getDataType());

		// When both columns are numeric, the target field's own statistics are filled from its
		// values before any rows are removed.
		if (isXNumberType && isYNumberType) {
			computeSequenceStatistics(targetField, targetVals, null, fixCount, handler);
		}

		// Copies are kept with nulls, because the category-versus-numeric branch counts rows whose
		// target is null in its frequencies and missing rates.
		Sequence valsWithNull = new Sequence();
		Sequence targetValsWithNull = new Sequence();
		valsWithNull.addAll(vals);
		targetValsWithNull.addAll(targetVals);

		// Positions of null targets are collected once and deleted from both sequences, so the
		// pairs stay aligned.
		Sequence nullPos = (Sequence) targetVals.pselect(new Expression("~==null"), "a", new Context());
		if (nullPos != null && nullPos.length() > 0) {
			vals.delete(nullPos, null);
			targetVals.delete(nullPos, null);
		}

		// oriLen is the row count after removing null targets and before removing null field
		// values; it is the base for the half-rows rule below.
		int oriLen = vals.length();
		// 如果计算出来的值已经为null，那么不需要再计算
		if (vals.length() == 0) {
			return;
		}
		if (targetVals.length() == 0) {
			return;
		}

		// 数值型特征
		if (isXNumberType) {
			// 有可能字段是数值型，目标变量是枚举型
			if (isYNumberType) {
				// 数值型和数值型
				nullPos = (Sequence) vals.pselect(new Expression("~==null"), "a", new Context());
				// Rows with a null field value are also dropped, again from both sequences.
				if (nullPos != null && nullPos.length() > 0) {
					vals.delete(nullPos, null);
					targetVals.delete(nullPos, null);
				}

				Table t = mergeScatterTable(vals, targetVals, COLX, COLT);
				field.getFieldStatistics().setScatterTable(t);
				double args[] = GraphUtil.prepareRegressionLine(vals, targetVals);
				field.setRegressionArgs(args);// 回归

				// Correlations are computed only when at least half of the rows survive removal of
				// null field values. For example, with oriLen 100, 49 rows give 98 < 100 and
				// nothing is computed, while 50 rows are enough.
				if (vals.length() * 2 >= oriLen) {
					double pearson = Pearson.pearson(vals, targetVals);
					double spearman = Spearman.spearman(vals, targetVals);
					field.setPearson(pearson);
					field.setSpearman(spearman);
				}
			} else if (DMUtils.isEnumType(targetField.getDataType())) {
				// A numeric field against an enum target gets per-class descriptive statistics and
				// binned counts of target1 against target0.
				calcGroupDescStatisticsTable(mc, field, targetField, fixCount, handler, COLX, COLT, vals, targetVals);
				calcGroupGraphData(field, fieldInfo, vals, targetVals);
			}
		} else {// 枚举型特征
			if (DMUtils.isEnumType(dataType)) {
				if (DMUtils.isNumberType(targetField.getDataType())) {// 枚举型和数值型
					// Category field against numeric target: one row per category describing the
					// target's values, with a z-statistic filled in afterwards.
					Table groupTargetStatisticsTable = new Table(new String[] { "CAT", "FREQUENCY", "AVG", "SD", "MEDIAN", "MIN", "MAX", "Z-STAT", "LWQUAR", "UPQUAR", "OUTER", "MISS" });
					Table t = mergeXYTable(valsWithNull, targetValsWithNull, COLX, COLT, false);

					Context ctx = new Context();
					// The group key is the field column, so each group's CAT value is column 0 of
					// its first record.
					Sequence group = t.group(new Expression(Escape.addEscAndQuote(COLX, false)), "", ctx);

					int n = t.length();
					int k = group.length();
					double sse = 0;
					int kcount[] = new int[k];
					double kavgs[] = new double[k];

					for (int i = 1; i <= k; i++) {
						Sequence groupData = (Sequence) group.get(i);
						if (groupData == null || groupData.length() == 0) {
							continue;
						}
						int groupLenWithNull = groupData.length();
						Sequence tvals = (Sequence) groupData.fieldValues(COLT);
						double nullCount = DMUtils.getNullCount(tvals); // 空值数

						tvals = (Sequence) tvals.select(new Expression("~!=null"), "", new Context()); // 去空
						// A category whose target values are all null gets no row and keeps kcount
						// 0, so the z-statistic loop skips it as well.
						if (tvals == null || tvals.length() == 0) {
							continue;
						}
						BaseRecord firstRecord = (BaseRecord) groupData.get(1);
						Object catVal = firstRecord.getFieldValue(0);
						double missRate = nullCount / groupLenWithNull;
						tvals = tvals.sort(null);
						Object tavg = tvals.average();
						int tlen = tvals.length();
						double sd = Sd.sd(tvals);
						// Quantile positions are floor(tlen*p), clamped to 1..tlen. For example,
						// tlen 7 uses the 3rd sorted value for the median, the 1st for the lower
						// quartile and the 5th for the upper quartile; tlen 1 uses position 1 for
						// all three.
						int median = (int) (tlen * 0.50);
						median = Math.min(tlen, Math.max(1, median));
						Object medianVal = tvals.get(median);
						Object max = tvals.max();
						Object min = tvals.min();
						int lwquar = (int) (tlen * 0.25);
						lwquar = Math.min(tlen, Math.max(1, lwquar));
						Object lwVal = tvals.get(lwquar);
						int upquar = (int) (tlen * 0.75);
						upquar = Math.min(tlen, Math.max(1, upquar));
						Object upVal = tvals.get(upquar);
						double avg = ((Number) tavg).doubleValue();
						kcount[i - 1] = tlen;
						kavgs[i - 1] = avg;
						// sse accumulates squared deviations from each category's own mean, which
						// gives the within-group error for the pooled variance below.
						for (int g = 1; g <= tlen; g++) {
							double sub = ((Number) tvals.get(g)).doubleValue() - avg;
							sse += sub * sub;
						}

						// The quartiles, min and max are set on a deep clone, so getOuterValues
						// sees the category's figures without changing the field's own statistics.
						DMField cloneField = (DMField) field.deepClone();
						FieldStatistics fs = cloneField.getFieldStatistics();
						fs.setMin(min);
						fs.setMax(max);
						fs.setAvg(tavg);
						fs.setLwquar(lwVal);
						fs.setUpquar(upVal);
						fs.setMedian(medianVal);
						Sequence outerValues = getOuterValues(cloneField, tvals, Math.min(fixCount, ConfigOptions.iMaxScatterCount));// 异常点
						if (fieldInfo == null) {
							groupTargetStatisticsTable.newLast(new Object[] { catVal, groupLenWithNull, tavg, sd, medianVal, min, max, null, lwVal, upVal, outerValues, missRate });
						} else {
							groupTargetStatisticsTable.newLast(new Object[] { catVal, groupLenWithNull, tavg, sd, medianVal, min, max, null, lwVal, upVal, outerValues, missRate });
						}
					}

					// Each category's z-statistic is (category mean − overall target mean) /
					// sqrt(mse / category count), where mse = sse / (n − k). For example, a mean
					// of 12 against 10 with mse 16 and count 4 gives 2 / 2 = 1. The overall mean
					// comes from targetField.getAvg(), which must already be a Number.
					double mse = sse / (n - k);
					double tavg = ((Number) targetField.getAvg()).doubleValue();
					int row = 0;
					for (int i = 1; i <= k; i++) {
						if (kcount[i - 1] == 0) {
							continue;
						}
						// row advances only for categories that produced a row, so each
						// z-statistic lands on its own category's record.
						BaseRecord r = groupTargetStatisticsTable.getRecord(++row);
						double zstat = (kavgs[i - 1] - tavg) / Math.sqrt((mse / kcount[i - 1]));
						r.set(ZSTAT_INDEX, zstat);
					}
					field.setGroupTargetStatisticsTable(groupTargetStatisticsTable);
				} else if (targetField.getDataType() == 1) {
					Table t = mergeXYTable(vals, targetVals, COLX, COLT);
					Context ctx = new Context();
					Sequence group = t.group(new Expression(Escape.addEscAndQuote(COLX, false)), "", ctx);
					int k = group.length();

					Table groupTargetFrequencyTable = new Table(new String[] { "CAT", "COUNT", "TARGET1", "PERCENT1", "Odds wrt All", "Lower", "Upper" });
					int n1Total = 0;
					int n = t.length();
					Object cats[] = new Object[k];
					for (int i = 1; i <= k; i++) {
						Sequence groupData = (Sequence) group.get(i);
						if (groupData == null || groupData.length() == 0) {
							continue;
						}
						int groupLen = groupData.length();
						BaseRecord firstRecord = (BaseRecord) groupData.get(1);
						Object catVal = firstRecord.getFieldValue(0);
						cats[i - 1] = catVal;
						// Rows whose target column equals target1 are found by comparing with the
						// literal built into targetExp.
						Sequence data1 = (Sequence) groupData.select(new Expression(Escape.addEscAndQuote(COLT, false) + "==" + targetExp), "", ctx); // 目标为target1的序列
						int n1 = 0;
						if (data1 != null) {
							n1 = (int) data1.length();
						}
						n1Total += n1;
						double percent = (double) n1 / (double) groupLen; // 1的占比

						groupTargetFrequencyTable.newLast(new Object[] { catVal, groupLen, n1, percent, null, null, null });
					}

					// Odds is the category's target1 share divided by the overall share. Its
					// interval is exp(ln odds ± 2*sqrt(1/(n1+0.5))). For example, p1 0.3 against
					// pAll 0.2 gives odds 1.5; with n1 = 8 the spread is 0.343 and the interval is
					// about 0.755 to 2.98.
					for (int i = 1; i <= k; i++) {

						double pAll = (double) n1Total / (double) n;
						BaseRecord record = groupTargetFrequencyTable.getRecord(i);
						double n1 = ((Number) record.getFieldValue(2)).doubleValue();
						double p1 = ((Number) record.getFieldValue(3)).doubleValue();
						double odds = p1 / pAll;// 优势比
						double logodds = DMUtils.log(odds, Math.E);
						double Slogodds = Math.sqrt(1 / (n1 + 0.5));
						double upper = logodds + 2 * Slogodds;
						double lower = logodds - 2 * Slogodds;
						upper = Math.pow(Math.E, upper);
						lower = Math.pow(Math.E, lower);

						record.set(4, odds);
						record.set(5, lower);
						record.set(6, upper);
					}
					field.setGroupTargetFrequencyTable(groupTargetFrequencyTable);

					// The "All" row has odds 1 by definition, so its interval is
					// exp(±2*sqrt(1/(n1Total+0.5))) around 1.
					double oddsTotal = 1;
					double logoddsTotal = DMUtils.log(oddsTotal, Math.E);
					double SlogoddsTotal = Math.sqrt(1 / (n1Total + 0.5));
					double upper = logoddsTotal + 2 * SlogoddsTotal;
					double lower = logoddsTotal - 2 * SlogoddsTotal;
					upper = Math.pow(Math.E, upper);
					lower = Math.pow(Math.E, lower);
					Record recordAll = new Record(groupTargetFrequencyTable.dataStruct(), new Object[] { "All", n, n1Total, (double) n1Total / (double) n, 1d, lower, upper });
					field.setGroupTargetFrequencyAllRecord(recordAll);
				} else if (targetField.getDataType() == 3) {// 枚举型和枚举型
					// For a type-3 target the result is a cross tabulation: Category, Frequency,
					// then one "<value> Frequency" column per distinct target value, with null
					// shown as ControlConsts.DISP_NULL.
					Table table = mergeXYTable(vals, targetVals, COLX, COLT);
					Context ctx = new Context();
					Sequence group = table.group(new Expression(Escape.addEscAndQuote(COLX, false)), "", ctx);

					Sequence tvals = targetVals.id("");
					String[] colNames = new String[2 + tvals.length()];
					colNames[0] = "Category";
					colNames[1] = "Frequency";
					for (int i = 0; i < tvals.length(); i++) {
						Object tval = tvals.get(i + 1);
						if (tval == null) {
							tval = ControlConsts.DISP_NULL;
						}
						colNames[2 + i] = tval + " Frequency";
					}
					Table groupTargetFrequencyTable = new Table(colNames);

					int len = group.length();
					for (int i = 1; i <= len; i++) {
						Sequence groupData = (Sequence) group.get(i);
						if (groupData == null || groupData.length() == 0) {
							continue;
						}
						BaseRecord record = groupTargetFrequencyTable.newLast();
						int groupLen = groupData.length();
						BaseRecord firstRecord = (BaseRecord) groupData.get(1);
						Object catVal = firstRecord.getFieldValue(0);

						record.set(0, catVal);
						record.set(1, groupLen);

						int tlen = tvals.length();
						// Column t+1 holds the count for the t-th distinct target value, because
						// columns 0 and 1 are taken by the category and its size.
						for (int t = 1; t <= tlen; t++) {
							Object tval = tvals.get(t);
							String tvalExp = tval instanceof String ? Escape.addEscAndQuote(tval.toString()) : tval.toString();
							int tcount = groupData.count(new Expression(Escape.addEscAndQuote(COLT, false) + "==" + tvalExp), ctx);
							record.set(t + 1, tcount);
						}
					}
					field.setGroupTargetFrequencyTable(groupTargetFrequencyTable);
				}
			}
		}
	}

	/**
	 * True only for the pair {1, 0} in either order; null on either side gives false.
	 */
	private static boolean isComplementaryTargets(Object t1, Object t2) {
		if (t1 == null || t2 == null) {
			return false;
		}
		if (isTargetValue(t1, 1) && isTargetValue(t2, 0)) { // 如果t1为分类1，t2为分类0
			return true;
		} else if (isTargetValue(t1, 0) && isTargetValue(t2, 1)) {// 如果t1为分类0，t2为分类1
			return true;
		}
		return false;
	}

	/**
	 * Matches only a String equal to the digits of i or an Integer equal to i; for example, "1"
	 * matches 1, while Long 1 or Double 1.0 do not.
	 */
	private static boolean isTargetValue(Object val, int i) {
		if (val instanceof String && (i + "").equals(val)) {
			return true;
		} else if (val instanceof Integer && ((Integer) val).intValue() == i) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads both columns with fixCount and builds the table with no message handler.
	 */
	public static void calcGroupDescStatisticsTable(ModelConfig mc, DMField field, DMField targetField, int fixCount) throws Exception {
		String COLX = field.getVarName();
		String COLT = targetField.getVarName();

		Sequence vals = DMUtils.getFixCol(mc.getSrcData(), COLX, fixCount);
		Sequence targetVals = DMUtils.getFixCol(mc.getSrcData(), COLT, fixCount);
		calcGroupDescStatisticsTable(mc, field, targetField, fixCount, null, COLX, COLT, vals, targetVals);
	}

	public static void calcGroupDescStatisticsTable(ModelConfig mc, DMField field, DMField targetField, int fixCount, MessageHandler handler, String COLX, String COLT, Sequence vals,
			Sequence targetVals) throws Exception {
		// The table has one column per target class name. When the names are missing they are
		// computed once by DMUtils.getDefaultRTColNames and cached on targetField.
		String[] colNames = targetField.getTableRTColNames(); // 列名分别是目标变量实际类别列名
		if (colNames == null) {
			colNames = DMUtils.getDefaultRTColNames(mc, targetField);
			targetField.setTableRTColNames(colNames);
		}
		Table groupDescStatisticsTable = new Table(colNames);
		// Thirteen fixed rows, addressed as getRecord(r + 1): miss, average, sd, skewness, min,
		// lower quartile, median, upper quartile, max, z-statistic, outlier values, count and
		// target value.
		for (int i = 0; i < 13; i++) {
			groupDescStatisticsTable.newLast();
		}
		Table t = mergeXYTable(vals, targetVals, COLX, COLT);// 目标变量是枚举型
		Context ctx = new Context();
		// Grouping is by the target column, so each group holds the field values of one target
		// class.
		Sequence group = t.group(new Expression(Escape.addEscAndQuote(COLT, false)), "", ctx);

		int k = 0;
		int n = 0;
		double sse = 0;
		List<Integer> kcount = new ArrayList<Integer>();
		List<Double> kavgs = new ArrayList<Double>();
		List<Integer> kcols = new ArrayList<Integer>();

		int len = group.length();
		for (int i = 1; i <= len; i++) {
			Sequence groupData = (Sequence) group.get(i);
			if (groupData == null || groupData.length() == 0) {
				continue;
			}

			// 1、根据target分组，变量值按照需要计算描述统计量；
			// 2、建立目标变量与变量组段名对应关系，使Table(colNames)与Object[]的target值的位置对应得上。
			DMField fieldTmp = (DMField) field.deepClone();
			// Column 0 of the merged table is the field. The statistics go into a deep clone so
			// that the field's own figures stay unchanged.
			Sequence groupVals = (Sequence) groupData.fieldValues(0);
			computeSequenceStatistics(fieldTmp, groupVals, null, fixCount, handler);
			BaseRecord firstRecord = (BaseRecord) groupData.get(1);
			Object target = firstRecord.getFieldValue(1);// 第1个为变量，第2个为目标变量

			// The target value's string must equal a column name; classes with no matching column
			// are left out of k, n, the z-statistics and the table.
			String targetStr = target.toString();

			int col = -1;
			for (int c = 0; c < colNames.length; c++) {
				if (colNames[c].equals(targetStr)) {
					col = c;
					break;
				}
			}
			// 目标变量类别名称 与 colNames中名称相同，不同的列存放不同目标变量的计算值
			if (col >= 0) {
				k++;
				int tlen = groupVals.length();
				n += tlen;
				Object avgObj = fieldTmp.getAvg();
				kcount.add(tlen);
				kcols.add(col);
				// Date averages are turned into milliseconds so that sse can be summed
				// numerically; null field values are left out of sse.
				if (avgObj != null) {
					double avg;
					if (avgObj instanceof Date) {
						avg = ((Date) avgObj).getTime();
					} else {
						avg = ((Number) avgObj).doubleValue();
					}
					kavgs.add(avg);
					for (int g = 1; g <= tlen; g++) {
						Object val = groupVals.get(g);
						if (val != null) {
							double sub = (val instanceof Date ? ((Date) val).getTime() : ((Number) val).doubleValue()) - avg;
							sse += sub * sub;
						}
					}
				} else {
					kavgs.add(null);
				}

				groupDescStatisticsTable.getRecord(0 + 1).set(col, fieldTmp.getMiss());
				groupDescStatisticsTable.getRecord(1 + 1).set(col, avgObj);
				groupDescStatisticsTable.getRecord(2 + 1).set(col, fieldTmp.getSd());
				groupDescStatisticsTable.getRecord(3 + 1).set(col, fieldTmp.getSk());
				groupDescStatisticsTable.getRecord(4 + 1).set(col, fieldTmp.getMin());
				groupDescStatisticsTable.getRecord(5 + 1).set(col, fieldTmp.getLwquar());
				groupDescStatisticsTable.getRecord(6 + 1).set(col, fieldTmp.getMedian());
				groupDescStatisticsTable.getRecord(7 + 1).set(col, fieldTmp.getUpquar());
				groupDescStatisticsTable.getRecord(8 + 1).set(col, fieldTmp.getMax());

				groupDescStatisticsTable.getRecord(10 + 1).set(col, getOuterValues(fieldTmp, groupVals, ConfigOptions.iMaxScatterCount));
				groupDescStatisticsTable.getRecord(11 + 1).set(col, tlen);
				groupDescStatisticsTable.getRecord(12 + 1).set(col, target);
			}
		}

		// Date fields get "-" in the z-statistic row for every matched class.
		if (field.getDataType() == 13) {
			for (int i = 1; i <= k; i++) {
				BaseRecord r = groupDescStatisticsTable.getRecord(9 + 1);
				r.set(kcols.get(i - 1), "-");
			}
		} else {
			// The z-statistic uses the pooled mse = sse / (n − k) against the field's overall
			// average, which must be a Number here. A class with no average gets "-"; for example,
			// a class mean of 5 against 4 with mse 9 and 9 values gives 1 / 1 = 1.
			double mse = sse / (n - k);
			double tavg = ((Number) field.getAvg()).doubleValue();
			for (int i = 1; i <= k; i++) {
				BaseRecord r = groupDescStatisticsTable.getRecord(9 + 1);
				Double kavg = kavgs.get(i - 1);
				if (kavg == null) {
					r.set(kcols.get(i - 1), "-");
				} else {
					double zstat = (kavgs.get(i - 1) - tavg) / Math.sqrt((mse / kcount.get(i - 1)));
					r.set(kcols.get(i - 1), zstat);
				}
			}
		}
		field.setGroupDescStatisticsTable(groupDescStatisticsTable);
	}

	/**
	 * Loads the field and target columns. For date fields each Date value is replaced by its
	 * milliseconds as a double, because the date binning below counts only Number values.
	 */
	public static void calcGroupGraphData(DMField field, FieldInfoCluster fieldInfo, DMCTable data, String COLT, int fixCount) throws Exception {
		String COLX = field.getVarName();
		Sequence vals = DMUtils.getFixCol(data, COLX, fixCount);
		if (field.getDataType() == 13) {
			int len = vals.length();
			for (int i = 1; i <= len; i++) {
				Object val = vals.get(i);
				// 只转换日期型的值，其它值不进行转换
				if (val != null && val instanceof Date) {
					vals.set(i, new Long(((Date) val).getTime()).doubleValue());
				}
			}
		}
		Sequence targetVals = DMUtils.getFixCol(data, COLT, fixCount);
		calcGroupGraphData(field, fieldInfo, vals, targetVals);
	}

	/**
	 * Splits the range [min, max] into ConfigOptions.iNumberCategoryCount equal bins, narrowed to
	 * the field's group-graph area when one is set, and counts all rows and target1 rows in each
	 * bin. Row 1 marks the lower edge with zero counts; each later row is labelled by its bin's
	 * upper edge. target1 and target0 must be non-null because their strings name the columns.
	 */
	public static void calcGroupGraphData(DMField field, FieldInfoCluster fieldInfo, Sequence vals, Sequence targetVals) throws Exception {
		if (vals == null || targetVals == null) {
			return;
		}
		Object target1 = field.getTarget1();
		Object target0 = field.getTarget0();

		Table table = new Table(new String[] { "category", "value", target1.toString(), target0.toString() });
		Object minObj, maxObj;
		if (fieldInfo == null) {
			minObj = field.getMin();
			maxObj = field.getMax();
		} else {
			minObj = fieldInfo.getMin();
			maxObj = fieldInfo.getMax();
		}

		switch (field.getDataType()) {
		// 时间型数据的分组统计图表
		case 13:
			Object first = vals.ifn();
			// Date binning runs only when the first non-null value is a Number or Date and both
			// bounds are Dates; otherwise the table stays empty and no frequency table is stored.
			if ((first instanceof Number || first instanceof Date) && (minObj instanceof Date) && (maxObj instanceof Date)) {
				// 0:日期，1:时间，2:日期时间
				byte dt = 0;
				if (first != null && first instanceof java.util.Date) {
					if (first instanceof java.sql.Date) {
						dt = 0;
					} else if (first instanceof Time) {
						dt = 1;
					} else {
						dt = 2;
					}
				}

				int len = vals.length();
				int numCatCount = ConfigOptions.iNumberCategoryCount;
				double min = ((Date) minObj).getTime();
				double max = ((Date) maxObj).getTime();
				double area[] = field.getFieldStatistics().getGroupGraphDataArea();
				if (area != null && area.length == 2) {
					min = Math.max(min, area[0]);
					max = Math.min(max, area[1]);
				}
				double inc = (max - min) / new Double(numCatCount);
				LinkedHashMap<Integer, int[]> map = new LinkedHashMap<Integer, int[]>();
				for (int i = 0; i < numCatCount; i++) {
					map.put(new Integer(i), new int[] { 0, 0 });
				}
				for (int i = 1; i <= len; i++) {
					Object tmp = vals.get(i);
					if (!DMUtils.isNull(tmp) && tmp instanceof Number) {
						Object targetVal = targetVals.get(i);
						boolean isTarget1 = target1.equals(targetVal);

						double dval = ((Number) tmp).doubleValue();
						// Values outside [min, max] are not counted. The bin index is floor((v −
						// min)/inc), clamped to 0..count−1; for example, min 0, max 100 and 5 bins
						// give inc 20, so 45 falls into bin 2, labelled 60, and 100 falls into the
						// last bin.
						if (Double.compare(dval, min) >= 0 && Double.compare(dval, max) <= 0) {
							int index = new Double(Math.floor((dval - min) / inc)).intValue();
							index = Math.min(numCatCount - 1, index);
							index = Math.max(0, index);
							int[] count = map.get(new Integer(index));
							count[0]++;
							if (isTarget1) {
								count[1]++;
							}
							map.put(new Integer(index), count);
						}
					}
				}

				java.util.Date minDate;
				if (dt == 0) {
					minDate = new java.sql.Date(new Double(min).longValue());
				} else if (dt == 1) {
					minDate = new Time(new Double(min).longValue());
				} else {
					minDate = new java.util.Date(new Double(min).longValue());
				}
				table.newLast(new Object[] { ControlUtils.format(field, minDate), 0, 0, 0 });
				for (int i = 0; i < numCatCount; i++) {
					int[] count = map.get(new Integer(i));

					java.util.Date cat;
					if (dt == 0) {
						cat = new java.sql.Date(new Double(min + inc * (i + 1)).longValue());
					} else if (dt == 1) {
						cat = new java.sql.Time(new Double(min + inc * (i + 1)).longValue());
					} else {
						cat = new java.util.Date(new Double(min + inc * (i + 1)).longValue());
					}
					if (fieldInfo == null) {
						table.newLast(new Object[] { ControlUtils.format(field, cat), count[0], count[1], count[0] - count[1] });
					} else {
						table.newLast(new Object[] { cat, count[0], count[1], count[0] - count[1] });
					}
				}
			}
			break;

		default:
			int len = vals.length();
			int numCatCount = ConfigOptions.iNumberCategoryCount;
			double min = ((Number) minObj).doubleValue();// 空的时候会导致错误
			double max = ((Number) maxObj).doubleValue();

			double area[] = field.getFieldStatistics().getGroupGraphDataArea();
			if (area != null && area.length == 2) {
				min = Math.max(min, area[0]);
				max = Math.min(max, area[1]);
			}
			double inc = (max - min) / new Double(numCatCount);
			LinkedHashMap<Integer, int[]> map = new LinkedHashMap<Integer, int[]>();
			for (int i = 0; i < numCatCount; i++) {
				map.put(new Integer(i), new int[] { 0, 0 });
			}
			for (int i = 1; i <= len; i++) {
				Object tmp = vals.get(i);
				if (tmp != null) {
					Object targetVal = targetVals.get(i);
					boolean isTarget1 = target1.equals(targetVal);

					double dval = ((Number) tmp).doubleValue();
					if (Double.compare(dval, min) >= 0 && Double.compare(dval, max) <= 0) {
						int index = new Double(Math.floor((dval - min) / inc)).intValue();
						index = Math.min(numCatCount - 1, index);
						index = Math.max(0, index);
						int[] count = map.get(new Integer(index));
						count[0]++;
						if (isTarget1) {
							count[1]++;
						}
						map.put(new Integer(index), count);
					}
				}
			}

			// 数值的格式化
			if (fieldInfo == null) {
				minObj = ControlUtils.format(field, Double.valueOf(min));
			}

			table.newLast(new Object[] { minObj, 0, 0, 0 });
			for (int i = 0; i < numCatCount; i++) {
				int[] count = map.get(new Integer(i));
				if (fieldInfo == null) {
					table.newLast(new Object[] { ControlUtils.format(field, new Double(min + inc * (i + 1))), count[0], count[1], count[0] - count[1] });
				} else {
					table.newLast(new Object[] { new Double(min + inc * (i + 1)), count[0], count[1], count[0] - count[1] });
				}
			}
			break;

		}

		// The default branch always adds at least the lower-edge row, so only an empty date table
		// leaves the field's previous frequency table in place.
		if (table.length() > 0) {
			field.setGroupFrequencyTable(table);
		}
	}

	/**
	 * Returns, as doubles, every value outside the whisker range. Each whisker is capped at 1.5
	 * times the interquartile range beyond its quartile, but never past the data's own min or max.
	 * For example, quartiles 10 and 20 with min 0 and max 50 give drawMin 0 and drawMax 35, so 40
	 * and 50 are returned.
	 */
	public static Sequence getOuterValues(DMField field, Sequence fieldValues, int fixCount) {
		if (fieldValues == null) {
			return null;
		}
		double min = DMUtils.getDoubleValue(field.getMin());
		double lwquar = DMUtils.getDoubleValue(field.getLwquar());
		double upquar = DMUtils.getDoubleValue(field.getUpquar());
		double max = DMUtils.getDoubleValue(field.getMax());
		double iqr = upquar - lwquar;
		double drawMin = min;
		if (lwquar - min > iqr * 1.5) {
			drawMin = lwquar - iqr * 1.5;
		}
		double drawMax = max;
		if (max - upquar > iqr * 1.5) {
			drawMax = upquar + iqr * 1.5;
		}
		int len = fieldValues.length();
		Sequence outerValues = new Sequence();
		for (int i = 1; i <= len; i++) {
			double val = DMUtils.getDoubleValue(fieldValues.get(i));
			if (val < drawMin || val > drawMax) {
				outerValues.add(val);
			}
		}
		return outerValues;
	}

	public static Table mergeXYTable(Sequence x, Sequence y, String xname, String yname) {
		return mergeXYTable(x, y, xname, yname, true);
	}

	/**
	 * Builds a two-column table pairing the i-th value of x with the i-th value of y; the length
	 * of x sets the row count. Both names are escaped and quoted for the expression.
	 */
	public static Table mergeXYTable(Sequence x, Sequence y, String xname, String yname, boolean clearNull) {
		Context ctx = new Context();
		ctx.setParamValue("X", x);
		ctx.setParamValue("Y", y);
		xname = Escape.addEscAndQuote(xname, false);
		yname = Escape.addEscAndQuote(yname, false);
		Expression exp = new Expression(null, ctx, "X.new(~:" + xname + ",Y(#):" + yname + ")");
		Table t = (Table) exp.calculate(ctx);
		if (clearNull) {
			// Rows whose second column (the y value) is null are filtered with the "o" option.
			t.select(new Expression("#2!=null"), "o", new Context());// 去除空值
		}
		return t;
	}

	public static Table mergeScatterTable(Sequence x, Sequence y, String xname, String yname) {
		// The merged table, with null y values filtered, is passed to DMUtils.getSampleTable with
		// ConfigOptions.iMaxScatterCount.
		Table t = mergeXYTable(x, y, xname, yname);
		return DMUtils.getSampleTable(t, ConfigOptions.iMaxScatterCount);// 散点最大数字值
	}
}
