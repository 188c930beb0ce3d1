/*
 * Turns a table of prediction results into model evaluation figures. initPredictPTable rewrites
 * the prediction column of each record to 1 or 0, depending on whether it matches a chosen target
 * value, for data type codes 3 and 1. For enum-type targets, calcModelPerformance fills accuracy,
 * ROC and lift/recall tables plus AUC, GINI and KS. For other targets it fills R², MSE, RMSE,
 * GINI, MAE, MAPE, a residual table and a comparison table. calcPreparedModelPerformance computes
 * the same continuous-target measures into the setters ending in 1, and returns null for enum-type
 * targets.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.AccuracySetting;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.predict.modelevaluation.ModelDraw;
import com.renrorex.datamine.predict.modelevaluation.ModelEvaluation;

public class ModelPerformanceImpl {
	/**
	 * 预测结果实例表的预测结果列下标
	 */
	private static final int COLUMN_INDEX = 2;

	/**
	 * 初始化预测模型预测结果项
	 * 
	 * @param table
	 *            预测结果实例表
	 * @param targetField
	 *            目标字段
	 * @param targetIndex
	 *            目标值对应的序号
	 */
	public static void initPredictPTable(Table table, DMField targetField,
			int targetIndex) {
		Sequence values = targetField.getListValues();
		int len = table.length();
		if (targetField.getDataType() == 3) {
			// targetIndex is shifted by one before the lookup, so 0 selects values.get(1).
			Object targetValue = values.get(targetIndex + 1);
			// Records are read from 1 to length, and only non-null predictions are rewritten in
			// place.
			for (int i = 1; i <= len; i++) {
				Object value = table.getRecord(i).getFieldValue(COLUMN_INDEX);
				if (value != null) {
					// A target equal to "Other" is replaced by the integer TARGET_ENUM_MAX_COUNT
					// before comparing; once replaced, it no longer matches the string, so this
					// happens at most once.
					if (targetValue.equals("Other")) {
						targetValue = new Integer(DMConsts.TARGET_ENUM_MAX_COUNT);
					}
					// A match is accepted either by equals or by the prediction's string form, so
					// an Integer 5 counts as matching a String target "5".
					if (value.equals(targetValue)
							|| value.toString().equals(targetValue)) {
						table.getRecord(i).setNormalFieldValue(COLUMN_INDEX,
								new Integer(1));
					} else {
						table.getRecord(i).setNormalFieldValue(COLUMN_INDEX,
								new Integer(0));
					}
				}
			}
		} else if (targetField.getDataType() == 1) {
			// For data type 1, the positive value is taken from position 2 of the list values.
			Object targetValue = values.get(2);
			for (int i = 1; i <= len; i++) {
				Object value = table.getRecord(i).getFieldValue(COLUMN_INDEX);
				if (value != null) {
					if (value.equals(targetValue)
							|| value.toString().equals(targetValue)) {
						table.getRecord(i).setNormalFieldValue(COLUMN_INDEX,
								new Integer(1));
					} else {
						table.getRecord(i).setNormalFieldValue(COLUMN_INDEX,
								new Integer(0));
					}
				}
			}
		}
	}

	/**
	 * 计算模型评估性能
	 * 
	 * @param table
	 *            预测结果实例表
	 * @param targetField
	 *            目标字段
	 * @param accuracySetting
	 *            正确性阈值计算设置
	 * @return 模型性能评估结果
	 */
	public static ModelPerformance calcModelPerformance(Table table,
			DMField targetField, AccuracySetting accuracySetting) {
		ModelPerformance mp = new ModelPerformance();
		if (DMUtils.isEnumType(targetField.getDataType())) { // 离散型数据
			Table accuTable, rocTable, liftAndRecallTable;
			Double auc, gini, ks;
			if (mp.isChartCalculated()) {
				accuTable = mp.getAccuTable();
				rocTable = mp.getRocTable();
				liftAndRecallTable = mp.getLiftAndRecallTable();
				auc = mp.getAUC();
				gini = mp.getGINI();
				ks = mp.getKS();
			} else {
				// A single evaluation object, built with mode byte 1, feeds all six enum-type
				// measures, and each is computed only when mp has no value for it yet.
				ModelEvaluation eval = new ModelEvaluation(table, (byte) 1);
				accuTable = mp.getAccuTable();
				if (accuTable == null) {
					accuTable = DMUtils.calcAccuracy(eval, accuracySetting);
				}
				rocTable = mp.getRocTable();
				if (rocTable == null) {
					rocTable = DMUtils.calcROC(eval);
				}
				liftAndRecallTable = mp.getLiftAndRecallTable();
				if (liftAndRecallTable == null) {
					liftAndRecallTable = DMUtils.calcLiftAndRecall(eval);
				}
				auc = mp.getAUC();
				if (auc == null) {
					auc = DMUtils.calcAUC(eval);
				}
				gini = mp.getGINI();
				if (gini == null) {
					// GINI is derived from the AUC obtained just above, so the AUC step must come
					// first.
					gini = DMUtils.calcGINI(eval, auc);
				}
				ks = mp.getKS();
				if (ks == null) {
					ks = DMUtils.calcKS(eval);
				}
			}
			mp.setAccuTable(accuTable);
			mp.setRocTable(rocTable);
			mp.setLiftAndRecallTable(liftAndRecallTable);
			mp.setAUC(new Double(auc));
			mp.setGINI(new Double(gini));
			mp.setKS(new Double(ks));
			mp.setChartCalculated(true);
		} else { // 连续型数据
			if (mp.isChartCalculated()) {
				// TODO 图形的赋值操作
				mp.getSquareR();
				mp.getMSE();
				mp.getRMSE();
				mp.getGINI();
				mp.getResidualTable();
				mp.getResultControlTable();
			} else {
				// The comparison drawing and the evaluation both use mode byte 11 on the same
				// table.
				ModelDraw md = new ModelDraw(table, (byte) 11);
				Table resultControlTable = md.comparison();

				ModelEvaluation eval = new ModelEvaluation(table, (byte) 11);

				Double r2 = mp.getSquareR(); // 决定系数
				if (r2 == null) {
					r2 = eval.squareR();
					mp.setSquareR(r2);
				}

				Double mse = mp.getMSE(); // 均方误差
				if (mse == null) {
					mse = eval.MSE();
					mp.setMSE(mse);
				}

				Double rmse = mp.getRMSE(); // 均方根误差
				if (rmse == null) {
					// RMSE is derived from the MSE obtained just above, so this order must stay.
					rmse = eval.RMSE(mse);
					mp.setRMSE(rmse);
				}

				// R2 、MSE 、RMSE 这三种方法考察的是预测值同实际值之间的相对误差
				// 较少考虑模型复杂度对误差的影响
				// 当通过增加模型复杂度，即更多变量的方法使模型预测值更为准确时，三个验证参数均有所增加
				// 如果我们在模型检查过程中加入基尼系数，则相当于在拟合优度的基础上给予复杂度一个惩罚
				Double gini = mp.getGINI();
				if (gini == null) {
					gini = eval.allGINI();
					mp.setGINI(gini);
				}

				Double mae = mp.getMAE(); // 平均绝对误差
				if (mae == null) {
					mae = eval.MAE();
					mp.setMAE(mae);
				}

				Double mape = mp.getMAPE(); // 平均绝对百分比误差
				if (mape == null) {
					mape = eval.MAPE();
					mp.setMAPE(mape);
				}

				Table residualTable = eval.residual();// 残差表
				// Residuals are sorted on their first field before any sampling, and tables longer
				// than iMaxScatterCount are passed to getSampleTable with that limit.
				residualTable.sortFields(new int[] { 1 });
				if (residualTable.length() > ConfigOptions.iMaxScatterCount) {
					residualTable = DMUtils.getSampleTable(residualTable,
							ConfigOptions.iMaxScatterCount);
				}

				mp.setResidualTable(residualTable);
				mp.setResultControlTable(resultControlTable);
				mp.setChartCalculated(true);
			}
		}
		return mp;
	}

	/**
	 * Returns null for enum-type targets; for others it stores results only through the setters
	 * ending in 1 and builds no comparison table.
	 */
	public static ModelPerformance calcPreparedModelPerformance(Table table,
			DMField targetField) {
		ModelPerformance mp = new ModelPerformance();
		if (DMUtils.isEnumType(targetField.getDataType())) { // 离散型数据
			return null;
		} else { // 连续型数据
			if (mp.isChartCalculated()) {
				// TODO 图形的赋值操作
				mp.getSquareR();
				mp.getMSE();
				mp.getRMSE();
				mp.getGINI();
			} else {
				ModelEvaluation eval = new ModelEvaluation(table, (byte) 11);

				Double r2 = mp.getSquareR1(); // 决定系数
				if (r2 == null) {
					r2 = eval.squareR();
					mp.setSquareR1(r2);
				}

				Double mse = mp.getMSE1(); // 均方误差
				if (mse == null) {
					mse = eval.MSE();
					mp.setMSE1(mse);
				}

				Double rmse = mp.getRMSE1(); // 均方根误差
				if (rmse == null) {
					// Uses the MSE from the step above, as in calcModelPerformance.
					rmse = eval.RMSE(mse);
					mp.setRMSE1(rmse);
				}

				// R2 、MSE 、RMSE 这三种方法考察的是预测值同实际值之间的相对误差
				// 较少考虑模型复杂度对误差的影响
				// 当通过增加模型复杂度，即更多变量的方法使模型预测值更为准确时，三个验证参数均有所增加
				// 如果我们在模型检查过程中加入基尼系数，则相当于在拟合优度的基础上给予复杂度一个惩罚
				Double gini = mp.getGINI1();
				if (gini == null) {
					gini = eval.allGINI();
					mp.setGINI1(gini);
				}

				Double mae = mp.getMAE1(); // 平均绝对误差
				if (mae == null) {
					mae = eval.MAE();
					mp.setMAE1(mae);
				}

				Double mape = mp.getMAPE1(); // 平均绝对百分比误差
				if (mape == null) {
					mape = eval.MAPE();
					mp.setMAPE1(mape);
				}

				Table residualTable = eval.residual();// 残差表
				residualTable.sortFields(new int[] { 1 });
				if (residualTable.length() > ConfigOptions.iMaxScatterCount) {
					residualTable = DMUtils.getSampleTable(residualTable,
							ConfigOptions.iMaxScatterCount);
				}
				mp.setResidualTable1(residualTable);
				mp.setChartCalculated(true);
			}
		}
		return mp;
	}
}
