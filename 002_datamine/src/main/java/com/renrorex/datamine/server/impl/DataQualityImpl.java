/*
 * Builds a data-quality summary for the fields of a model configuration: general counts, fields
 * with no values, and three tables that bucket fields by missing rate, skewness and cardinality.
 * calcDataQuality is the single entry point and fills a DataQuality object step by step. The find*
 * helpers scan every field and fetch its column through DMUtils.getFixCol with fixCount passed
 * through unchanged. Each count* helper repeats the matching find* scan and returns only its size.
 * Missing rate and skew apply only to fields isNumberField accepts; cardinality applies only to
 * the rest.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.Skew;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.resources.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据质量
 *
 */
public class DataQualityImpl {

	/**
	 * 计算数据质量
	 * @param mc 模型配置对象
	 * @return 数据质量对象
	 */
	public static DataQuality calcDataQuality(ModelConfig mc,int fixCount) throws Exception {
		// Runs the field-list check before anything else reads the data, then fills the summary
		// section by section; each table row re-scans the fields for its own interval.
		DMUtils.checkFieldList(mc.getSrcData(),mc.getModelMetaData().getFieldList()); //检查字段列表
		DataQuality dq = new DataQuality();
		ModelMetaData mmd = mc.getModelMetaData();
		List<DMField> fieldList = mmd.getFieldList();
		int varCount = fieldList.size();
		DMCTable srcData = mc.getSrcData();
		// With no source data the record count is 0 rather than a null dereference.
		int count = srcData==null?0:srcData.length();		
		StringBuffer buf = new StringBuffer();
		List<DMField> targetFields = mmd.getTargetFields();
		// Target names are joined with commas in list order, so two targets give "a,b"; with none
		// the name is an empty string.
		if (!(targetFields==null || targetFields.isEmpty())) {
			for (DMField targetField : targetFields) {
				if (buf.length()>0) {
					buf.append(",");
				}
				buf.append(targetField.getVarName());
			}
		}		
		String targetName = buf.toString();

		//数据概况
		dq.setVarCount(varCount);
		dq.setRecordCount(count);
		dq.setTargetName(targetName);
		DMField idField = DMUtils.getIDField(fieldList, srcData);
		if (idField!=null) {
			dq.setIdName(idField.getVarName());
		}
		// Unlike the later tables, this check covers every field, numeric or not.
		ArrayList<String> emptyVarNames = findEmptyFields(fieldList,srcData,fixCount);
		dq.setEmptyVarNames(emptyVarNames);		
		
		//数据缺失概况
		//缺失率不低于99%
		ArrayList<String> missingNames = findFieldsByMissingRate(srcData,fieldList, 0.99f,2,fixCount);
		dq.setMissingNames1(missingNames);
		//缺失率95%至99%
		missingNames = findFieldsByMissingRate(srcData,fieldList, 0.95f,0.99f,fixCount);
		dq.setMissingNames2(missingNames);
		MessageManager mm = IdeMessage.get();
		// Row 0 holds header labels, column 0 holds range labels, column 1 holds Integer counts
		// and column 2 holds formatted percentages; the later percentage loops cast column 1 back
		// to Integer.
		Object tmp[][] = new Object[12][3];
		tmp[0][0] = mm.getMessage("dataqualityexporter.misspercent");
		tmp[0][1] = mm.getMessage("dataqualityexporter.varcount");
		tmp[0][2] = mm.getMessage("dataqualityexporter.numvarpercent");
		String STR_TO = mm.getMessage("dataqualityexporter.to");
		String STR_BELOW = mm.getMessage("dataqualityexporter.below");
		tmp[1][0] = "100%";
		tmp[2][0] = "99%" + STR_TO + "100%";
		tmp[3][0] = "95%" + STR_TO + "99%";
		tmp[4][0] = "90%" + STR_TO + "95%";
		tmp[5][0] = "80%" + STR_TO + "90%";
		tmp[6][0] = "70%" + STR_TO + "80%";
		tmp[7][0] = "60%" + STR_TO + "70%";
		tmp[8][0] = "50%" + STR_TO + "60%";
		tmp[9][0] = "30%" + STR_TO + "50%";
		tmp[10][0] = "10%" + STR_TO + "30%";
		tmp[11][0] = STR_BELOW + "10%";
		// Row 1 counts only rates of exactly 1, and row 2 the half-open range from 0.99 up to 1.
		// For example, 100 rows with 40 nulls give 0.4, which falls in row 9, the range from 0.3
		// up to 0.5.
		tmp[1][1] = countFieldsByMissingRate(srcData,fieldList, 1f,2,fixCount);
		tmp[2][1] = countFieldsByMissingRate(srcData,fieldList, 0.99f,1,fixCount);
		tmp[3][1] = countFieldsByMissingRate(srcData,fieldList, 0.95f,0.99f,fixCount);
		tmp[4][1] = countFieldsByMissingRate(srcData,fieldList, 0.9f,0.95f,fixCount);
		tmp[5][1] = countFieldsByMissingRate(srcData,fieldList, 0.8f,0.9f,fixCount);
		tmp[6][1] = countFieldsByMissingRate(srcData,fieldList, 0.7f,0.8f,fixCount);
		tmp[7][1] = countFieldsByMissingRate(srcData,fieldList, 0.6f,0.7f,fixCount);
		tmp[8][1] = countFieldsByMissingRate(srcData,fieldList, 0.5f,0.6f,fixCount);
		tmp[9][1] = countFieldsByMissingRate(srcData,fieldList, 0.3f,0.5f,fixCount);
		tmp[10][1] = countFieldsByMissingRate(srcData,fieldList, 0.1f,0.3f,fixCount);
		// A start of -1 makes sure a rate of 0 falls into the last row.
		tmp[11][1] = countFieldsByMissingRate(srcData,fieldList, -1,0.1f,fixCount);
		int numberVarCount = countNumberFields(fieldList);
		for (int i=1;i<=11;i++) {
			// The percentages are shares of the numeric fields; the division is done in double, so
			// zero numeric fields yields NaN instead of throwing.
			tmp[i][2] = ControlUtils.formatPercent(new Double(new Double((Integer)tmp[i][1]).doubleValue()/new Double(numberVarCount).doubleValue()));
		}
		dq.setTable1(tmp);

		//数据偏度
		ArrayList<String> skNames = findFieldsBySkew(srcData,fieldList,10,Double.MAX_VALUE,fixCount);
		dq.setSkNames1(skNames);
		skNames = findFieldsBySkew(srcData,fieldList,-Double.MAX_VALUE,-10,fixCount);
		dq.setSkNames2(skNames);
		tmp = new Object[11][3];
		tmp[0][0] = mm.getMessage("dataqualityexporter.skrange");
		tmp[0][1] = mm.getMessage("dataqualityexporter.varcount");
		tmp[0][2] = mm.getMessage("dataqualityexporter.numvarpercent");
		tmp[1][0] = mm.getMessage("dataqualityexporter.more","10");
		tmp[2][0] = "5"+STR_TO+"10";
		tmp[3][0] = "2"+STR_TO+"5";
		tmp[4][0] = "1"+STR_TO+"2";
		tmp[5][0] = "-1"+STR_TO+"1";
		tmp[6][0] = "-2"+STR_TO+"-1";
		tmp[7][0] = "-5"+STR_TO+"-2";
		tmp[8][0] = "-10"+STR_TO+"-5";
		tmp[9][0] = mm.getMessage("dataqualityexporter.less", "-10");
		tmp[10][0] = mm.getMessage("dataqualityexporter.total");
		tmp[1][1] = countFieldsBySkew(srcData,fieldList,10,Double.MAX_VALUE,fixCount);
		tmp[2][1] = countFieldsBySkew(srcData,fieldList,5,10,fixCount);
		tmp[3][1] = countFieldsBySkew(srcData,fieldList,2,5,fixCount);
		tmp[4][1] = countFieldsBySkew(srcData,fieldList,1,2,fixCount);
		tmp[5][1] = countFieldsBySkew(srcData,fieldList,-1,1,fixCount);
		tmp[6][1] = countFieldsBySkew(srcData,fieldList,-2,-1,fixCount);
		tmp[7][1] = countFieldsBySkew(srcData,fieldList,-5,-2,fixCount);
		tmp[8][1] = countFieldsBySkew(srcData,fieldList,-10,-5,fixCount);
		tmp[9][1] = countFieldsBySkew(srcData,fieldList,-Double.MAX_VALUE, -10,fixCount);
		int totalSk = 0;		
		// The total is the sum of rows 1 to 9. It can be below the numeric field count, because
		// fields without a column are skipped by findFieldsBySkew.
		for (int i=1;i<=9;i++) totalSk += (Integer)tmp[i][1];
		tmp[10][1] = totalSk;
		for (int i=1;i<=9;i++) {
			tmp[i][2] =	ControlUtils.formatPercent(new Double(new Double((Integer)tmp[i][1]).doubleValue()/new Double(numberVarCount).doubleValue()));
		}
		tmp[10][2] = ControlUtils.formatPercent(new Double(totalSk)/new Double(numberVarCount));
		dq.setTable2(tmp);

		//基数
		ArrayList<String> cardNames = findFieldsByCard(srcData,fieldList,513,Integer.MAX_VALUE);
		dq.setCardNames1(cardNames);
		cardNames = findFieldsByCard(srcData,fieldList,0,99);
		dq.setCardNames2(cardNames);
		tmp = new Object[6][3];
		tmp[0][0] = mm.getMessage("dataqualityexporter.card");
		tmp[0][1] = mm.getMessage("dataqualityexporter.cardvarcount");
		tmp[0][2] = mm.getMessage("dataqualityexporter.cardvarpercent");
		tmp[1][0] = "1";
		tmp[2][0] = "2";
		tmp[3][0] = "3"+STR_TO+"6";
		tmp[4][0] = "7"+STR_TO+"512";
		tmp[5][0] = mm.getMessage("dataqualityexporter.more","512");
		// The rows start at 1, so a field with cardinality 0 is counted in no row, though it can
		// appear in cardNames2.
		tmp[1][1] = countFieldsByCard(srcData,fieldList, 1, 1);
		tmp[2][1] = countFieldsByCard(srcData,fieldList, 2, 2);
		tmp[3][1] = countFieldsByCard(srcData,fieldList, 3, 6);
		tmp[4][1] = countFieldsByCard(srcData,fieldList, 7, 512);
		tmp[5][1] = countFieldsByCard(srcData,fieldList, 513, Integer.MAX_VALUE);
		// The non-numeric field count is the denominator here, so the Table 3 percentages are
		// shares of those fields only.
		int enumCount = fieldList.size() - numberVarCount;
		for (int i=1;i<=5;i++) {
			tmp[i][2] = ControlUtils.formatPercent(new Double(new Double((Integer)tmp[i][1]).doubleValue()/new Double(enumCount).doubleValue()));
		}
		dq.setTable3(tmp);
		
		return dq;
	}
	
	/**
	 * 查找空变量名
	 * @param fieldList 指标列表
	 * @param srcData 源数据
	 * @param fixCount
	 * @return 变量名数组
	 */
	private static ArrayList<String> findEmptyFields(List<DMField> fieldList,DMCTable srcData,int fixCount) throws Exception {
		// A field is reported when its column cannot be fetched or when no value in it passes
		// DMUtils.isNull as non-null; an empty column also counts as empty.
		ArrayList<String> names = new ArrayList<String>();
		for (DMField f : fieldList) {
			Sequence seq = DMUtils.getFixCol(srcData, f.getVarName(), fixCount);
			if (seq==null) {
				names.add(f.getVarName());
			} else {
				boolean allEmpty = true;
				int len = seq.length();
				// Sequence positions run from 1 to length.
				for (int i=1;i<=len;i++) {
					if (!DMUtils.isNull(seq.get(i))) {
						allEmpty = false;
						break;
					}
				}
				if (allEmpty) {
					names.add(f.getVarName());				
				}
			}
		}
		return names;
	}
	
	/**
	 * 按缺失率区间查找数值指标
	 * @param data 源数据
	 * @param fieldList 指标列表
	 * @param start 区间开始
	 * @param end	区间结束
	 * @param fixCount
	 * @return 满足条件的变量名数组
	 */
	private static ArrayList<String> findFieldsByMissingRate(DMCTable data,List<DMField> fieldList,double start,double end,int fixCount) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		for (DMField f : fieldList) {
			if (isNumberField(f)) {
				Sequence seq = DMUtils.getFixCol(data, f.getVarName(), fixCount);
				// A field whose column cannot be fetched is treated as fully missing, with a rate
				// of 1.
				double miss = seq==null ? 1 : missingRate(seq);
				if (Variant.compare(start, miss) <= 0 && Variant.compare(end, miss) > 0) {
					names.add(f.getVarName());
				}
			}
		}
		return names;
	}
	
	/**
	 * 计算序列空值数
	 * @param seq 序列
	 * @return 空值数
	 */
	private static double countNulls(Sequence seq) {
		// Counts the positions from 1 to length whose value DMUtils.isNull accepts.
		int size = seq.length();
		int count = 0;
		for (int i=1;i<=size;i++) {
			if (DMUtils.isNull(seq.get(i))) {
				count++;
			}
		}
		// The count is returned as a double so that missingRate divides in floating point.
		return new Double(count);
	}
	
	/**
	 * 计算序列缺失率
	 * @param seq 序列
	 * @return 缺失率
	 */
	private static double missingRate(Sequence seq) {
		// For example, 3 nulls in a column of 12 give 3/12 = 0.25.
		return countNulls(seq) / new Double(seq.length());
	}
	
	/**
	 * 按缺失率区间计算变量个数
	 */
	private static int countFieldsByMissingRate(DMCTable data,List<DMField> fieldList,double start,double end,int fixCount) throws Exception{
		// Each call repeats the full scan, so every table row recomputes the rate for every
		// numeric field.
		return findFieldsByMissingRate(data,fieldList,start,end,fixCount).size();
	}
	
	/**
	 * 是否为连续变量
	 */
	private static boolean isNumberField(DMField f) {
		// Data types 1, 2 and 3 are treated as non-numeric; every other type code counts as
		// numeric.
		return !(f.getDataType()==1 || f.getDataType()==2 || f.getDataType()==3);
	}
	
	/**
	 * 计算连续变量个数
	 * @param fieldList 指标列表
	 * @return 连续变量个数
	 */
	private static int countNumberFields(List<DMField> fieldList) {
		// Supplies the denominator for the missing-rate and skew percentages and, subtracted from
		// the field count, for the cardinality percentages.
		int count = 0;
		for (DMField f : fieldList) {
			if (isNumberField(f)) {
				count++;
			}
		}
		return count;
	}
	
	
	/**
	 * 按偏度区间查找变量名
	 * @param data
	 * @param fieldList
	 * @param start 区间左
	 * @param end 区间右
	 * @return 变量名
	 */
	private static ArrayList<String> findFieldsBySkew(DMCTable data,List<DMField> fieldList,double start,double end,int fixCount) throws Exception {
		ArrayList<String> names = new ArrayList<String>();;
		for (DMField f : fieldList) {
			if (isNumberField(f)) {
				Sequence seq = DMUtils.getFixCol(data, f.getVarName(), fixCount);
				// Unlike the missing-rate scan, a field without a column is left out here rather
				// than counted.
				if (seq == null) {
					continue;
				}
				// The skew value is compared with the same half-open test, start inclusive and end
				// exclusive.
				double sk = Skew.skew(seq);
				if (Variant.compare(start, sk) <= 0
						&& Variant.compare(end, sk) > 0) {
					names.add(f.getVarName());
				}
			}
		}
		return names;
	}
	
	/**
	 * 按偏度区间计算变量个数
	 * @param data
	 * @param fieldList
	 * @param start 区间左
	 * @param end 区间右
	 * @return 变量个数
	 */
	private static int countFieldsBySkew(DMCTable data,List<DMField> fieldList,double start,double end,int fixCount) throws Exception {
		return findFieldsBySkew(data,fieldList,start,end,fixCount).size();
	}	

	/**
	 * 按基数区间查找变量名
	 * @param data
	 * @param fieldList
	 * @param start 区间左
	 * @param end 区间右
	 * @return 变量名
	 */
	private static ArrayList<String> findFieldsByCard(DMCTable data,List<DMField> fieldList,int start,int end) throws Exception {
		ArrayList<String> names = new ArrayList<String>();;
		for (DMField f : fieldList) {
			if (!isNumberField(f)) {
				int card;
				// When the field already has statistics, its stored cardinality is used instead of
				// recomputing it from the data.
				if (f.isStatistics()) {
					card = f.getCard();
				} else {
					card = DMUtils.getCard(data, f);
				}
				// For example, a field with cardinality 6 matches the row from 3 to 6 but not the
				// row from 7 to 512.
				if (start<=card && end>=card) {
					names.add(f.getVarName());
				}
			}
		}
		return names;
	}
	
	/**
	 * 按基数区间计算变量个数
	 * @param data
	 * @param fieldList
	 * @param min 区间左
	 * @param max 区间右
	 * @return 变量个数
	 */
	private static int countFieldsByCard(DMCTable data,List<DMField> fieldList,int min,int max) throws Exception {
		// Returns only the size of the findFieldsByCard result, so every bucket runs its own scan
		// of the fields.
		return findFieldsByCard(data,fieldList,min,max).size();
	}
	
}
