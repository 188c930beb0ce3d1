/*
 * Runs stored prediction models over new data and merges their outputs, in two parallel forms:
 * in-memory Table methods that return a result Table, and DMCTable methods that write prediction
 * columns into a result table and return success. Each entry goes from predict through a
 * field-list check to either the big-data-group path, which splits rows by GroupInfo, or the
 * per-target path. Both paths prepare data through DMUtils, run ImPredict with the model.ym of the
 * current model folder and map values back through Restore.restore3. With several target fields,
 * per-target probabilities are grouped by Spearman similarity and each row keeps the group with
 * the highest combined probability; cluster models instead average per-cluster outputs by weight.
 * PredictConfig pc is shared state: model folder, transform lists, big prep records and temp
 * directory are changed on it before each nested call, and the model folder is put back in finally
 * blocks.
 */
package com.renrorex.datamine.server.impl;

import com.alibaba.fastjson.JSONObject;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.GroupInfo;
import com.renrorex.datamine.function.ImPredict;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.function.Restore;
import com.renrorex.datamine.function.Spearman;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.AccuracySetting;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.predict.modelevaluation.ModelDraw;
import com.renrorex.datamine.predict.modelevaluation.ModelEvaluation;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.table.DMDataColWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 预测流程的实现类
 *
 */
public class PredictImpl {
	/**
	 * Prefix of the per-call working directory that predictBigTarget, predictDmcTarget and
	 * predictDmcBigTarget create under the caller's temp path and hand to DMUtils.deleteFile when
	 * they finish.
	 */
	private static final String TMP_DIR_PREFIX = "predict_tmp";
	/**
	 * Prefix of the temporary matrix file into which the DMCTable predict writes its prepared copy
	 * of the input; that file is deleted when the method returns.
	 */
	private static final String PREDICT_DATA_PREFIX = "predict_data";

	/**
	 * Table cluster prediction: each cluster has its own weight, its own transform list and its
	 * own model subfolder g_<i>, and each one predicts on a full copy of the input rows. Returns
	 * null as soon as any cluster's predict returns null, so partial results are never averaged;
	 * otherwise the per-cluster tables go to weightedAverageTables.
	 */
	public static Table predictCluster(PredictConfig pc, Table predictData,
			MessageHandler mh, String logFile, String logLevel, String tmpPath) throws Exception {
		File modelDir = pc.getModelDir();
		ClusterInfo ci = pc.getClusterInfo();
		ArrayList<Double> weights = ci.getWeight();
		// The weight list fixes the number of clusters, so getClusterTransTables() needs an entry
		// for every weight index.
		Table[] subTables = new Table[weights.size()];
		Table[] subResults = new Table[subTables.length];
		for (int i = 0; i < weights.size(); i++) {
			// Each cluster gets a fresh Table with the same structure, filled with every input
			// record's values, so the nested predict works on its own Table instance rather than
			// on predictData.
			subTables[i] = new Table(predictData.dataStruct());
			int len = predictData.length();
			for (int r = 1; r <= len; r++) {
				subTables[i].newLast(predictData.getRecord(r).getFieldValues());
			}
			
			try {
				// The nested predict reads the transform list and model folder from pc, so both
				// are set first. Only the model folder is put back in the finally block; the
				// transform list of the last cluster processed stays on pc.
				pc.setTransTables((ArrayList<PrepRecord>) pc.getClusterTransTables().get(i));
				pc.setModelDir(new File(modelDir, "g_" + i));
				subResults[i] = predict(pc, subTables[i], mh, logFile, logLevel, tmpPath);
			} finally {
				pc.setModelDir(modelDir);
			}
			if (subResults[i] == null) {
				return null;
			}
		}
		// The target names choose which columns are averaged; other columns of the first cluster's
		// table pass through unchanged.
		Table result = weightedAverageTables(subResults, DMUtils.getTargetNames(pc), weights);
		return result;
	}
	
	/**
	 * Averages in place: the averaged values are written into tables[0], which is also the
	 * returned table, and a single table is returned untouched. Every table needs at least as many
	 * rows as tables[0], with row r of each table standing for the same input row.
	 */
	private static Table weightedAverageTables(Table[] tables, String[] targetNames, ArrayList<Double> weights) throws Exception {
		if (tables.length == 1) {
			return tables[0];
		}
		
		// The divisor is the sum of every weight in the list, taken once before the row loop.
		double totalWeight = 0.0;
		for (double weight : weights) {
			totalWeight += weight;
		}
		
		int len = tables[0].length();
		for (int r = 1; r <= len; r++) {
			for (String name : targetNames) {
				double sum = 0.0;
				int count = 0;
				for (int i = 0; i < tables.length; i++) {
					Object val = tables[i].getRecord(r).getFieldValue(name);
					if (val != null && val instanceof Number) {
						sum += ((Number)val).doubleValue() * weights.get(i);
						count++;
					}
				}
				
				// Example with weights 1 and 3 and cell values 0.2 and 0.6: sum = 0.2 × 1 + 0.6 ×
				// 3 = 2.0, divided by 4 gives 0.5. When no table holds a Number for the cell it
				// becomes NaN rather than null.
				double avg = count == 0 ? Double.NaN : sum / totalWeight;
				tables[0].getRecord(r).set(name, avg);
			}
		}
		
		return tables[0];
	}
	
	/**
	 * 预测
	 * @param pc 模型配置
	 * @param predictData 预测数据
	 * @param mh 消息接收器
	 * @param logFile 日志文件
	 * @param logLevel 日志级别
	 * @return 预测结果
	 * @throws Exception 
	 */
	public static Table predict(PredictConfig pc, Table predictData,
			MessageHandler mh, String logFile, String logLevel, String tmpPath) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		// When the model needs preparation the input must pass DMUtils.repretreatFieldList against
		// the model's selected fields; a false result or an exception ends the run with a message
		// and null before any model is loaded.
		if (mmd.isNeedPrepare()) {
			try {
				if (!DMUtils.repretreatFieldList(predictData, mmd.getSelectedFieldList(false))) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.predictdataerror"));
					return null;
				}
			} catch (Exception e) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.enumtransfailed", e.getMessage()));
				mh.output(DMUtils.getThrowableString(e));
				return null;
			}
			mh.output(IdeMessage.get().getMessage("public.startprepare"));
		}
		
		Table result;
		// Big-data-group models predict per data group using pc's GroupInfo and big prep records;
		// all other models predict each target field in turn and combine the results.
		if (pc.getModelMetaData().isBigDataGroup()) {
			result = predictBigGroup(pc, predictData, mh, logFile, tmpPath);
		} else {
			result = predictWithTargets(pc, predictData, mh, logFile, tmpPath);
		}
		
		// The log file is read after prediction whatever the outcome, filtered at logLevel and
		// echoed to mh; a failure while reading it is reported but does not change the returned
		// result, which may itself be null.
		try {
			if (StringUtils.isValidString(logFile)) {
				String log = DMUtils.readLogFile(new File(logFile), logLevel);
				if (log != null) {
					mh.output(log);
				}
			}
		} catch (Exception e) {
			mh.output(DMUtils.getThrowableString(e));
		}
		return result;
	}
	
	/**
	 * 使用模型预测
	 * @param pc 模型配置
	 * @param predictData 预测数据
	 * @param mh 消息接收器
	 * @param logFile 日志文件
	 * @return 预测结果
	 * @throws Exception 
	 */
	private static Table predictWithTargets(PredictConfig pc,
			Table predictData, MessageHandler mh, String logFile, String tmpPath) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		ArrayList<PrepRecord> transTables = null;
		// With preparation required, a missing or empty transform list is reported and ends the
		// run. The list holds one PrepRecord per target field, in the same order as
		// getTargetFields().
		if (mmd.isNeedPrepare()) {
			transTables = pc.getTransTables();
			if (transTables == null || transTables.isEmpty()) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.transtablenull"));
				return null;
			}
		}
		File modelDir = pc.getModelDir();
		List<DMField> targetFields = mmd.getTargetFields();
		Table[] subTables = new Table[targetFields.size()];
		for (int i = 0; i < subTables.length; i++) {
			try {
				Table cloneTable = predictData;
				// With one target the original table, transform list and model folder are used as
				// they are. With several, target i gets a one-element transform list, its own copy
				// of the rows and model folder model<i+1>, so the second target reads model2.
				if (subTables.length > 1) {
					if (mmd.isNeedPrepare()) {
						ArrayList<PrepRecord> subTransTables = new ArrayList<PrepRecord>();
						subTransTables.add(transTables.get(i));
						pc.setTransTables(subTransTables);
					}
					cloneTable = new Table(predictData.dataStruct());
					int len = predictData.length();
					for (int j = 1; j <= len; j++) {
						cloneTable.newLast(predictData.getRecord(j).getFieldValues());
					}
					pc.setModelDir(new File(modelDir, "model" + (i + 1)));
				}
				// The first null sub-result aborts the run and discards the sub-results already
				// computed.
				subTables[i] = predictTarget(pc, cloneTable, mh, logFile, targetFields.get(i), tmpPath);
				if (subTables[i] == null) {
					return null;
				}
			} finally {
				// Putting back the model folder and the full transform list after every target is
				// what lets the next iteration take transTables.get(i) and build model<i+1> from
				// the original values.
				pc.setModelDir(modelDir);
				if (mmd.isNeedPrepare()) {
					pc.setTransTables(transTables);
				}
			}
		}
		return combineGroupTables(subTables, pc);
	}
	
	/**
	 * 将各子模型拟合结果合并
	 */
	private static Table combineGroupTables(Table[] tables, PredictConfig pc) {
		// With one target its table is already the final result and no grouping happens.
		if (tables.length == 1) {
			return tables[0];
		}
		// L is the number of groups the target fields are clustered into.
		int L = pc.getTargetGroupNumber();
		int len = tables.length;
		double[][] matrix = new double[len][len];
		// Cells below the diagonal get the Spearman correlation of the two tables' first columns
		// plus one; the shift moves correlations from the range -1 to 1 into 0 to 2, so pairs can
		// be picked by findClosestPair, which only accepts values above 0.
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				if (i == j) {
					matrix[i][j] = 0.0;
				} else if (j > i) {
					matrix[i][j] = matrix[j][i];
				} else {
					Sequence si = tables[i].fieldValues(0);
					Sequence sj = tables[j].fieldValues(0);
					matrix[i][j] = Spearman.spearman(si, sj) + 1;
				}
			}
		}
		
		// index[l] lists the original table positions merged into group l.
		int[][] index = clusterGroupIndex(matrix, L);
		ModelMetaData mmd = pc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		String[] targetNames = DMUtils.getTargetNames(pc);
		// Each result row carries two values, the group's names and its combined probability,
		// written by position, so the target name list is expected to have two entries.
		Table result = new Table(targetNames);
		String[] fieldNames = new String[targetFields.size()];
		for (int i = 0; i < targetFields.size(); i++) {
			fieldNames[i] = targetFields.get(i).getVarName();
		}
		
		// Scratch table reused for every row to order the chosen group's members by their
		// probability (field 1) before their names are joined.
		Table sortTable = new Table(new String[] {"a", "b"});
		StringBuffer nameBuf = new StringBuffer();
		int count = tables[0].length();
		for (int i = 1; i <= count; i++) {
			int maxIndex = -1;
			double maxPer = 0.0;
			double[] maxGroupPers = null;
			// For each row every group's member probabilities are combined, and the group with the
			// highest combined value wins; the first group evaluated always seeds the maximum
			// because maxIndex starts below zero.
			for (int l = 0; l < index.length; l++) {
				int[] groupIndex = index[l];
				double[] groupPers = new double[groupIndex.length];
				boolean invalidRow = false;
				for (int g = 0; g < groupIndex.length; g++) {
					Object p = tables[groupIndex[g]].getRecord(i).getFieldValue(0);
					if (p == null) {
						invalidRow = true;
						break;
					}
					groupPers[g] = ((Number)p).doubleValue();
				}
				// A null probability in any member stops the search for the whole row, not only
				// for that group. Groups evaluated before it stay candidates; if it was the first
				// group, the row gets two nulls.
				if (invalidRow) {
					break;
				}
				
				double tmpPer = combineProbabilities(groupPers);
				if (tmpPer > maxPer || maxIndex < 0) {
					maxIndex = l;
					maxPer = tmpPer;
					maxGroupPers = groupPers;
				}
			}
			if (maxIndex < 0) {
				result.newLast(new Object[] {null, null});
				continue;
			}
			
			sortTable.clear();
			int[] groupIndex = index[maxIndex];
			for (int g = 0; g < groupIndex.length; g++) {
				sortTable.newLast(new Object[] {Integer.valueOf(groupIndex[g]), maxGroupPers[g]});
			}
			// Member names are joined with commas in the order sortFields leaves the
			// probabilities, for example "y2,y0" when the winning group holds targets 0 and 2.
			sortTable.sortFields(new int[] { 1 });
			nameBuf.setLength(0);
			for (int r = 1; r <= groupIndex.length; r++) {
				int ni = ((Number)sortTable.getRecord(r).getFieldValue(0)).intValue();
				if (nameBuf.length() > 0) {
					nameBuf.append(",");
				}
				nameBuf.append(fieldNames[ni]);
			}
			result.newLast(new Object[] {nameBuf.toString(), maxPer});
		}
		
		return result;
	}
	
	/**
	 * Probability that at least one of several independent events occurs: one minus the product of
	 * the complements. Example 0.5 and 0.2: 1 - 0.5 × 0.8 = 0.6. An empty array gives 0.
	 */
	private static double combineProbabilities(double[] ps) {
		double total = 1.0;
		for (int i = 0; i < ps.length; i++) {
			total *= 1 - ps[i];
		}
		return 1 - total;
	}
	
	/**
	 * Scans every off-diagonal cell for the largest value strictly above 0, keeping the first one
	 * found on ties, and returns the pair as {smaller, larger} index. If no cell exceeds 0 it
	 * returns {0, 0}.
	 */
	private static int[] findClosestPair(double[][] matrix) {
		int len = matrix.length;
		int maxi = 0, maxj = 0;
		double maxVal = 0.0;
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				if (j != i && matrix[i][j] > maxVal) {
					maxi = i;
					maxj = j;
					maxVal = matrix[i][j];
				}
			}
		}
		
		return new int[] {Math.min(maxi, maxj), Math.max(maxi, maxj)};
	}
	
	/**
	 * One agglomerative step: the two most similar groups are found, the higher-numbered one
	 * (col2) is removed and col1 takes over its members. Rows and columns above col2 shift down by
	 * one, so the matrix shrinks from len to len - 1, and the map is rekeyed to match.
	 */
	private static double[][] mergeClosest(double[][] matrix, Map<Integer, List<Integer>> map) {
		int[] max = findClosestPair(matrix);
		int col1 = max[0];
		int col2 = max[1];
		
		int len = matrix.length;
		double[][] newMatrix = new double[len - 1][len - 1];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				// Copies every cell outside row and column col2, moving indices above col2 down by
				// one; with len 4 and col2 = 1, old cell [3][2] becomes [2][1].
				if ((i == col2) || (j == col2)) {
					continue;
				}
				int row = i, col = j;
				if (row > col2) {
					row--;
				}
				if (col > col2) {
					col--;
				}
				newMatrix[row][col] = matrix[i][j];
			}
		}
		
		// The merged group's similarity to any other group is the larger of the two old
		// similarities. oi maps a new index back to the old one, skipping col2: with col2 = 1, new
		// index 1 reads old index 2.
		for (int i = 0; i < len - 1; i++) {
			int oi = i < col2 ? i : i + 1;
			newMatrix[i][col1] = Math.max(matrix[oi][col1], matrix[oi][col2]);
		}
		for (int i = 0; i < len - 1; i++) {
			int oi = i < col2 ? i : i + 1;
			newMatrix[col1][i] = Math.max(matrix[col1][oi], matrix[col2][oi]);
		}
		
		// Members of col2 are appended to col1's list without duplicates; col1's list must exist,
		// which holds while the map keys stay 0 to len - 1.
		List<Integer> cols1 = map.get(col1);
		List<Integer> cols2 = map.get(col2);
		if (cols2 != null) {
			for (Integer i : cols2) {
				if (!cols1.contains(i)) {
					cols1.add(i);
				}
			}
		}
		
		// Keys above col2 shift down in step with the matrix and the last key is dropped, so
		// merging 0 and 2 in {0:[0], 1:[1], 2:[2]} leaves {0:[0, 2], 1:[1]}.
		for (int i = col2 + 1; i < len; i++) {
			map.put(i - 1, map.get(i));
		}
		map.remove(len - 1);
		
		return newMatrix;
	}
	
	/**
	 * 预测单个目标变量
	 * @param pc 模型配置
	 * @param predictData 预测数据
	 * @param mh 消息接收器
	 * @param logFile 日志文件
	 * @param targetField 目标变量
	 * @return 预测结果
	 * @throws Exception
	 */
	private static Table predictTarget(PredictConfig pc, Table predictData,
			MessageHandler mh, String logFile, DMField targetField, String tmpPath) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		List<PrepRecord> transTables = pc.getTransTables();
		File modelDir = pc.getModelDir();
		List<File> dataFileList = new ArrayList<File>();
		// The working directory is tmpPath itself, not a subfolder. It is set on pc and handed to
		// DMUtils.deleteFile in the outer finally on every exit, including the null returns.
		File outDir = new File(tmpPath);
		pc.setTempDir(outDir);
		
		int tar_type = mmd.getTargetType();
		try {
			// Each PrepRecord in the transform list is prepared in turn into its own temporary
			// CSV, using the model's stored impute folder and a scratch impute folder that is
			// deleted after each run.
			if (mmd.isNeedPrepare()) {
				try {
					long t1 = System.currentTimeMillis();
					for (int i = 0; i < transTables.size(); i++) {
						File tmpDataFile = null, tmpImputeDir = null;
						// A random id names the preparation run so terminateProcess can stop it;
						// terminateProcess is called in finally after success and failure alike.
						String pid = UUID.randomUUID().toString();
						try {
							tmpDataFile = IDEUtils.createTempFile(outDir, "prepare", ".csv");
							dataFileList.add(tmpDataFile);
							tmpImputeDir = IDEUtils.createTempDir(outDir, "impute");
							boolean isImpute = mmd.isIntelligenceImpute();
							// For target type 3 this Table path turns intelligent imputing off,
							// whatever the model setting.
							if (mmd.getTargetType() == 3) {
								isImpute = false;
							}
							DMUtils.reprepare(predictData,
									tmpDataFile.getAbsolutePath(),
									transTables.get(i), mmd.isEscape(),
									isImpute, 
									tmpImputeDir.getAbsolutePath(),
									new File(modelDir, "impute").getAbsolutePath(),
									pid, mh, logFile, mmd.getChunkSize());
						} catch (ThreadDeath td) {
							// When the thread is stopped, the preparation run is stopped and null
							// is returned without a message.
							terminateProcess(pid);
							return null;
						} catch (Throwable e) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
							mh.output(DMUtils.getThrowableString(e));
							return null;
						} finally {
							terminateProcess(pid);
							if (tmpImputeDir != null) {
								try {
									DMUtils.deleteFile(tmpImputeDir);
								} catch (Throwable t) {
								}
							}
						}
					}
					long t2 = System.currentTimeMillis();
					mh.output(IdeMessage.get().getMessage("public.preparetime", Long.valueOf(t2 - t1)));
				} catch (Exception e) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
					mh.output(DMUtils.getThrowableString(e));
					return null;
				}
			}
			
			String[] targetNames = DMUtils.getTargetNames(pc);
			Table resultTable = new Table(targetNames);
			
			if (modelDir == null) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.nomodel"));
				return null;
			}
			// Prediction parameters are built from model.ym in the current model folder together
			// with the model's chunk size.
			JSONObject jo = DMUtils.getPredictParamJSONObject(
				new File(modelDir, "model.ym").getAbsolutePath(),
				mmd.getChunkSize(), 
				null
			);
			
			mh.output(IdeMessage.get().getMessage("dialogpredict.startpredict"));
			long t1 = System.currentTimeMillis();
			// With preparation, the model input becomes the first PrepRecord's prepared table,
			// restricted to its prepared columns minus the last one; without preparation the input
			// rows are passed as given.
			if (mmd.isNeedPrepare()) {
				PrepRecord P = transTables.get(0);
				ArrayList<String> predictCols = new ArrayList<String>();
				predictCols.addAll(P.getPreparedCols());
				predictCols.remove(predictCols.size() - 1);
				predictData = P.getResTable2().toTable(predictCols);
			}
			
			// A null result from ImPredict is reported as "no result" and makes the method return
			// null.
			Table resultAll = ImPredict.predict("predict_ide", jo, predictData, infoListener(mh));
			
			long t2 = System.currentTimeMillis();
			String targetName = "";
			targetName = targetField.getVarName();
			mh.output(IdeMessage.get().getMessage("dialogpredict.predicttime", targetName, Long.valueOf(t2 - t1)));
			if (resultAll != null) {
				boolean hasResult = false;
				
				// A multi-target model yields a single result column; otherwise one column is read
				// per target name.
				int resultCount = targetNames.length;
				boolean isMultiTarget = mmd.isMultiTarget();
				if (isMultiTarget) {
					resultCount = 1;
				}
				for (int k = 0; k < resultCount; k++) {
					// Result column k is the field addressed as "#" + (k + 2), so k = 0 reads "#2"
					// and k = 1 reads "#3".
					Table result = resultAll.fieldsValues(new String[] {"#" + (k + 2)});
					// With preparation, restore3 maps the model's output back through the first
					// PrepRecord before it is copied.
					if (mmd.isNeedPrepare()) {
						result = Restore.restore3(result, transTables.get(0));
					}
					if (result != null) {
						BaseRecord record;
						int len = result.length();
						// Row r of each result column goes to row r of resultTable, appending rows
						// as needed, and the value is set by column position k.
						for (int r = 1; r <= len; r++) {
							if (r > resultTable.length()) {
								record = resultTable.newLast();
							} else {
								record = resultTable.getRecord(r);
							}
							record.set(k, result.getRecord(r).getFieldValue(0));
						}
						hasResult = true;
					}
				}
				// The finish message needs at least one non-null result column, but resultTable is
				// returned even when none was filled.
				if (hasResult) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.predictfinish"));
				}
			} else {
				mh.output(IdeMessage.get().getMessage("dialogpredict.noresult"));
				return null;
			}
			return resultTable;
		} finally {
			try {
				DMUtils.deleteFile(outDir);
			} catch (Exception e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
	}
	
	/**
	 * Stops the ImPredict run with the given id and ignores any Throwable, so it can be called
	 * from finally blocks after the run has ended or after the ThreadDeath handler already called
	 * it.
	 */
	public static void terminateProcess(String id) {
		try {
			ImPredict.destroy(id);
		} catch (Throwable t) {
		}
	}

	
	/**
	 * Adapter that forwards ImPredict's text messages to mh and ignores record callbacks.
	 */
	private static InfoListener infoListener(final MessageHandler mh) {
		return new InfoListener() {
			@Override
			public void infoReceived(String info) {
				mh.output(info);
			}
			
			@Override
			public void recordReceived(BaseRecord r) {
			}
		};
	}
	
	/**
	 * 针对大数据分组的大文件预测
	 * @param pc 模型配置
	 * @param predictData 预测数据
	 * @param mh 消息接收器
	 * @param logFile 日志文件
	 * @return 预测结果
	 * @throws Exception
	 */
	private static Table predictBigGroup(PredictConfig pc, Table predictData,
			MessageHandler mh, String logFile, String tmpPath) throws Exception {
		GroupInfo gi = pc.getGroupInfo();
		Sequence bigPrepRecords = pc.getBigPrepRecords();
		// bigPrepRecords is a 1-based Sequence with one entry per data group, each an ArrayList
		// holding one PrepRecord per target field; a missing GroupInfo or an empty sequence ends
		// the run.
		if (gi == null || bigPrepRecords == null || bigPrepRecords.length() == 0) {
			mh.output(IdeMessage.get().getMessage("dialogpredict.transtablenull"));
			return null;
		}
		ModelMetaData mmd = pc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		Table[] subTables = new Table[targetFields.size()];
		
		File modelDir = pc.getModelDir();
		for (int i = 0; i < subTables.length; i++) {
			try {
				// With several targets, target i gets a slice keeping only the i-th PrepRecord of
				// every group, plus model folder model<i+1>. The full sequence stays in the local
				// variable, so each iteration slices from the original, while pc keeps the last
				// slice afterwards.
				if (subTables.length > 1) {
					Sequence subBigPrepRecords = new Sequence();
					int len = bigPrepRecords.length();
					for (int j = 1; j <= len; j++) {
						ArrayList<PrepRecord> transTables = (ArrayList<PrepRecord>) bigPrepRecords.get(j);
						ArrayList<PrepRecord> subTransTables = new ArrayList<PrepRecord>();
						subTransTables.add(transTables.get(i));
						subBigPrepRecords.add(subTransTables);
					}
					pc.setBigPrepRecords(subBigPrepRecords);
					pc.setModelDir(new File(modelDir, "model" + (i + 1)));
				}
				subTables[i] = predictBigTarget(pc, predictData, mh, logFile, targetFields.get(i), tmpPath);
			} finally {
				pc.setModelDir(modelDir);
			}
		}
		return combineGroupTables(subTables, pc);
	}
	
	/**
	 * 针对大数据分组的大文件预测，单个目标变量的预测结果
	 */
	private static Table predictBigTarget(PredictConfig pc, Table predictData,
			MessageHandler mh, String logFile, DMField targetField, String tmpPath) throws Exception {
		// Predicts one target for every data group and collects the values into per-target columns
		// matched back to input rows by ID.
		GroupInfo gi = pc.getGroupInfo();
		Sequence bigPrepRecords = pc.getBigPrepRecords();
		// groupCount is the number of data groups; targetCount comes from the first group's list
		// size, and every group is indexed up to it.
		int groupCount = bigPrepRecords.length();
		
		File modelDir = pc.getModelDir();
		ModelMetaData mmd = pc.getModelMetaData();
		List<String[]> dataFileList = new ArrayList<String[]>();
		// Fresh working directory under tmpPath for the prepared group files, deleted when the
		// method ends.
		File outDir = IDEUtils.createTempDir(new File(tmpPath), TMP_DIR_PREFIX);
		
		try {
			int targetCount = ((List<PrepRecord>) bigPrepRecords.get(1)).size();
			try {
				long t1 = System.currentTimeMillis();
				// For enumerated targets (type 3) each group keeps a separate impute folder per
				// target index, impute_<i>; other targets share the group's impute folder.
				boolean isEnumTarget = (targetField.getDataType() == 3);
				for (int i = 0; i < targetCount; i++) {
					PrepRecord[] prs = new PrepRecord[groupCount];
					String[] outNames = new String[groupCount];
					String[] imputeDirs = new String[groupCount];
					// One base temp name per target index; group g's prepared output is
					// <base>_<g>.csv, so groups 0 and 1 give base_0.csv and base_1.csv. These
					// names are stored in dataFileList at position i for the prediction loop
					// below.
					String tmpDataFile = IDEUtils.createTempFile(outDir, "prepare", "").getAbsolutePath();
					for (int g = 0; g < groupCount; g++) {
						List<PrepRecord> transTables = (List<PrepRecord>) bigPrepRecords.get(g + 1);
						prs[g] = transTables.get(i);
						File gDir = new File(modelDir, "g_" + g);
						if (isEnumTarget) {
							imputeDirs[g] = new File(gDir, "impute_" + i).getAbsolutePath();
						} else {
							imputeDirs[g] = new File(gDir, "impute").getAbsolutePath();
						}
						outNames[g] = tmpDataFile + "_" + g + "." + "csv";
					}
					
					File prepareTmpDir = null;
					String pid = UUID.randomUUID().toString();
					try {
						dataFileList.add(outNames);
						prepareTmpDir = IDEUtils.createTempDir(outDir, "impute");
						// reprepareBig splits the input rows by GroupInfo and prepares each group
						// with its own PrepRecord into outNames[g].
						DMUtils.reprepareBig(predictData, gi, outNames, prs,
								mmd.isEscape(),
								mmd.isIntelligenceImpute(),
								prepareTmpDir.getAbsolutePath(),
								imputeDirs, pid, mh, logFile, mmd.getChunkSize());
					} catch (ThreadDeath td) {
						terminateProcess(pid);
						return null;
					} catch (Throwable e) {
						mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
						mh.output(DMUtils.getThrowableString(e));
						return null;
					} finally {
						terminateProcess(pid);
						if (prepareTmpDir != null) {
							try {
								DMUtils.deleteFile(prepareTmpDir);
							} catch (Throwable t) {
							}
						}
					}
				}
				long t2 = System.currentTimeMillis();
				mh.output(IdeMessage.get().getMessage("public.preparetime", Long.valueOf(t2 - t1)));
			} catch (Exception e) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
				mh.output(DMUtils.getThrowableString(e));
				return null;
			}
			
			
			byte targetType = targetField.getDataType();
			
			if (targetType == 3) {
				targetType = 1;
			}
			
			String[] colNames = new String[targetCount];
			Expression[] exps = new Expression[targetCount];
			// The result table has an ID column followed by _1 to _n, one column per target index;
			// the ID column is dropped from the returned table.
			String[] colNamesWithID = new String[targetCount + 1];
			colNamesWithID[0] = "ID";
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = "_" + (i + 1);
				exps[i] = new Expression(colNames[i]);
				colNamesWithID[i + 1] = "_" + (i + 1);
			}
			
			Sequence targetVals = targetField.getListValues();
			Table resultTable = new Table(colNamesWithID);
			int COL_ID = 0;
			int dataLen = predictData.length();
			List<Object> idList = new ArrayList<Object>();
			// The first field of each input row serves as its ID; idList keeps them in input order
			// so group outputs can be matched back.
			for (int i = 0; i < dataLen; i++) {
				BaseRecord r = resultTable.newLast();
				Object id = predictData.getRecord(i + 1).getFieldValue(0);
				idList.add(id);
				r.set(0, id);
			}
			
			for (int i = 0; i < targetCount; i++) {
				String[] outNames = dataFileList.get(i);
				for (int g = 0; g < outNames.length; g++) {
					File tmpDataFile = null;
					try {
						PrepRecord pr = ((List<PrepRecord>) bigPrepRecords.get(g + 1)).get(i);
						tmpDataFile = new File(outNames[g]);
						// Group g's model folder is g_<g>/model<i+1> for enumerated targets and
						// g_<g> otherwise. pc.getModelDir() is used because the local modelDir is
						// overwritten here, and a missing folder ends the run.
						File gDir = new File(pc.getModelDir(), "g_" + g);
						if (targetField.getDataType() == 3) {
							modelDir = new File(gDir, "model" + String.valueOf(i + 1));
						} else {
							modelDir = gDir;
						}
						
						if (!modelDir.exists()) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.nomodel"));
							return null;
						}
						
						JSONObject jo = DMUtils.getPredictParamJSONObject(
								new File(modelDir, "model.ym").getAbsolutePath(),
								mmd.getChunkSize(), null);
						
						mh.output(IdeMessage.get().getMessage("dialogpredict.startpredict"));
						long t1 = System.currentTimeMillis();
						// The group's prepared table, limited to its prepared columns minus the
						// last one, becomes the model input; reassigning predictData here is
						// harmless because idList was already filled.
						ArrayList<String> predictCols = new ArrayList<String>();
						predictCols.addAll(pr.getPreparedCols());
						predictCols.remove(predictCols.size() - 1);
						predictData = pr.getResTable2().toTable(predictCols);
						Table groupResult = ImPredict.predict("predict_ide", jo, predictData, infoListener(mh));
						
						String targetName = "";
						// With several target indexes, the timing message names the target by its
						// class value from the field's value list, or by its index when that value
						// is null.
						if (targetCount > 1) {
							Object targetVal = targetVals.get(i + 1);
							if (targetVal == null) {
								targetName = i + "";
							} else {
								targetName = targetVal.toString();
							}
						}
						mh.output(IdeMessage.get().getMessage("dialogpredict.predicttime", targetName, Long.valueOf(System.currentTimeMillis() - t1)));
						if (groupResult != null) {
							groupResult = Restore.restore3(groupResult, pr);
							// Matching scans idList forward from the previous hit, so group output
							// rows must follow input order. Example: idList [a, b, c, d] and group
							// rows b, d: b is found at 1, the scan resumes at 2 and finds d at 3,
							// so rows 2 and 4 of resultTable receive column 1 of the group output.
							int index = 0;
							BaseRecord record;
							int len = groupResult.length();
							for (int r = 1; r <= len; r++) {
								Object ID = groupResult.getRecord(r).getFieldValue(0);
								index = indexOfId(idList, ID, index);
								record = resultTable.getRecord(index + 1);
								record.set(i + 1, groupResult.getRecord(r).getFieldValue(1));
								index++;
							}
						} else {
							mh.output(IdeMessage.get().getMessage("dialogpredict.noresult"));
							return null;
						}
					} finally {
						// Each group's prepared CSV is deleted as soon as that group has been
						// predicted.
						if (tmpDataFile != null) {
							try {
								tmpDataFile.delete();
							} catch (Exception e) {
								mh.output(DMUtils.getThrowableString(e));
							}
						}
					}
				}
			}
			
			return resultTable.fieldsValues(colNames); 
		} finally {
			try {
				DMUtils.deleteFile(outDir);
			} catch (Exception e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
	}
	
	/**
	 * 进行聚类
	 * @param pc 模型配置
	 * @param resultData 表格式的预测数据
	 * @param mh 消息接收器
	 * @return 是否拟合成功
	 * @throws Exception
	 */
	public static boolean predictCluster(PredictConfig pc, DMCTable resultData,
			MessageHandler mh, LogInfo logInfo, File tmpDir) throws Exception {
		File modelDir = pc.getModelDir();
		ClusterInfo ci = pc.getClusterInfo();
		ArrayList<Double> weights = ci.getWeight();
		
		// The sub tables hold the cluster copies; the finally block closes them and deletes their
		// block files whether or not prediction succeeded.
		DMCTable[] subTables = new DMCTable[weights.size()];
		boolean isSuccess = false;
		try {
			for (int i = 0; i < weights.size(); i++) {
				File tmpDataFile = pc.createTempDataFile(tmpDir);
				// Each cluster gets its own copy of resultData in a new temporary file, set as
				// pc's predict data, and the nested predict writes that cluster's prediction
				// columns into the copy.
				subTables[i] = resultData.createDMCTable(tmpDataFile.getAbsolutePath(), null, false);
				pc.setPredictData(subTables[i]);
				try {
					pc.setTransTables((ArrayList<PrepRecord>) pc.getClusterTransTables().get(i));
					pc.setModelDir(new File(modelDir, "g_" + i));
					isSuccess = predict(pc, subTables[i], mh, logInfo, tmpDir.getAbsolutePath());
				} finally {
					pc.setModelDir(modelDir);
				}
				// The first failing cluster stops the loop, and the merge below is skipped.
				if (!isSuccess) {
					break;
				}
			}
			
			if (isSuccess) {
				// The weighted columns replace resultData's target columns, and resultData becomes
				// pc's predict data again.
				mergeWeightedColumns(resultData, subTables, DMUtils.getTargetNames(pc), weights);
				pc.setPredictData(resultData);
			}
			
			return isSuccess;
		} finally {
			for (DMCTable subTable : subTables) {
				if (subTable != null) {
					subTable.close();
					String filePath = subTable.getBlockFile().pathName;
					DMUtils.deleteFile(new File(filePath));
				}
			}
		}
	}
	
	/**
	 * For each target name, one reader per cluster table streams values in row order while a
	 * writer fills a freshly added column of result; an existing column of that name is deleted
	 * first. result.length() rows are written, and each reader advances once per row.
	 */
	private static void mergeWeightedColumns(DMCTable result, DMCTable[] tables, String[] targetNames, ArrayList<Double> weights) throws Exception {
		double totalWeight = 0.0;
		for (double weight : weights) {
			totalWeight += weight;
		}
		
		for (String name : targetNames) {
			ArrayList<DMCColumnReader> readers = new ArrayList<DMCColumnReader>();
			for (int i = 0; i < tables.length; i++) {
				DMCColumnReader reader = new DMCColumnReader(tables[i].getColumn(name));
				readers.add(reader);
			}
			
			DMCColumn col = result.getColumn(name);
			if (col != null) {
				result.deleteCol(name);
			}
			
			col = result.addColumn(name);
			DMDataColWriter writer = null;
			int len = result.length();
			try {
				writer = new DMDataColWriter(col);
				for (int r = 0; r < len; r++) {
					double sum = 0.0;
					int count = 0;
					for (int i = 0; i < readers.size(); i++) {
						// A failed read counts as a missing value for that table and row; the row
						// is still written.
						try {
							DMCColumnReader reader = readers.get(i);
							Object val = reader.next();
							if (val != null && val instanceof Number) {
								sum += ((Number)val).doubleValue() * weights.get(i);
								count++;
							}
						} catch (Throwable t) {
						}
					}
					
					// The divisor is the sum of all weights, as in weightedAverageTables; a row
					// with no numeric value gets NaN.
					double avg = count == 0 ? Double.NaN : sum / totalWeight;
					writer.addObject(avg);
				}
			} finally {
				// The writer is finished before the readers; a writer failure is printed, and
				// reader failures are ignored.
				if (writer != null) {
					try {
						writer.finish();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				
				for (DMCColumnReader reader : readers) {
					try {
						reader.finish();
					} catch (Throwable t) {
					}
				}
			}
		}
	}
	
	/**
	 * 进行预测
	 * @param pc 模型配置
	 * @param resultData 表格式的预测数据
	 * @param mh 消息接收器
	 * @param tempPath 临时目录
	 * @return 是否拟合成功
	 * @throws Exception
	 */
	public static boolean predict(PredictConfig pc, DMCTable resultData,
			MessageHandler mh, LogInfo logInfo, String tempPath) throws Exception {
		mh.output(IdeMessage.get().getMessage("dialogmodeling.preparedata"));
		ModelMetaData mmd = pc.getModelMetaData();
		File dmctFile = null;
		DMCTable predictData = null;
		// The input is first rewritten by repretreatPredictData into a temporary matrix file under
		// tempPath. predictData is that copy and is fed to the models, while resultData receives
		// the prediction columns.
		try {
			try {
				File tmpDir = new File(tempPath);
				dmctFile = IDEUtils.createTempFile(tmpDir, PREDICT_DATA_PREFIX, "mtx");
				predictData = DMUtils.repretreatPredictData(resultData, pc, dmctFile.getAbsolutePath());
			} catch (Exception e) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.preparepredictdataerror"));
				mh.output(DMUtils.getThrowableString(e));
				return false;
			}
			try {
				// Same field-list check as the Table version, with mh passed on for messages.
				if (!DMUtils.repretreatFieldList(predictData, mmd.getSelectedFieldList(false), mh)) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.predictdataerror"));
					return false;
				}
			} catch (Exception e) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.enumtransfailed", e.getMessage()));
				mh.output(DMUtils.getThrowableString(e));
				return false;
			}
			mh.output(IdeMessage.get().getMessage("public.startprepare"));
			
			// Big-data-group models go through the grouped DMCTable path; all others predict per
			// target field.
			if (pc.getModelMetaData().isBigDataGroup()) {
				return predictDmcBigGroup(pc, predictData, resultData, mh, logInfo, tempPath);
			} else {
				return predictDmcWithTargets(pc, predictData, resultData, mh, logInfo, tempPath);
			}
			
		} finally {
			// The prepared copy is closed and its file deleted on every exit, including the early
			// false returns.
			if (predictData != null) {
				try {
					predictData.close();
				} catch (Exception e) {
				}
			}
			if (dmctFile != null) {
				try {
					DMUtils.deleteFile(dmctFile);
				} catch (Exception e) {
				}
			}
		}
	}
	
	
	/**
	 * Decides whether the loaded data can measure the model. canCalcModel is set when every target
	 * field exists as a column and none of them is wholly empty; targetHasNull is set when a
	 * target column has some empty cells. Empty data or a failed config check throws RQException.
	 */
	public static void checkPredictData(PredictConfig pc, DMCTable srcData, MessageHandler mh) throws Exception {
		if (srcData == null || srcData.length() == 0) {
			throw new RQException(IdeMessage.get().getMessage("panelpredict.predictloaddata"));
		}
		
		if (!DMUtils.checkPredictConfig(pc)) {
			throw new RQException(IdeMessage.get().getMessage("panelpredict.predictconfigerror"));
		}
		
		boolean containsTarget = containsAllTargetFields(
				pc.getModelMetaData().getTargetFields(), srcData.getColNames());
		boolean targetHasNull = false;
		boolean notNull = false;
		// Each target column is scanned to its end, counting empty values; the loop stops at the
		// first target found wholly or partly empty.
		if (containsTarget) {
			List<DMField> targetFields = pc.getModelMetaData().getTargetFields();
			notNull = true;
			for (DMField targetField : targetFields) {
				Sequence targetVals = DMUtils.getFieldValues(targetField);
				DMCColumnReader colReader = null;
				
				int nullCount = 0;
				int len = srcData.length();
				byte targetType = targetField.getDataType();
				boolean isEnumType = DMUtils.isEnumType(targetType);
				try {
					colReader = DMUtils.getDMCColumnReader(srcData, targetField.getVarName());
					if (colReader != null) {
						while (colReader.hasNext()) {
							Object val = colReader.next();
							if (DMUtils.isNull(val)) {
								nullCount++;
							} else {
								// For enumerated targets a value must appear in the field's value
								// list either as itself or as its string form; firstIndexOf is
								// 1-based, so a result below 1 means absent. With list ["A", "B"]
								// and value 1, neither 1 nor "1" is found.
								if (isEnumType && 
										targetVals.firstIndexOf(val) < 1 && 
										targetVals.firstIndexOf(val.toString()) < 1) {
									mh.output(IdeMessage.get().getMessage("panelpredict.targetotherdata", 
											targetField.getVarName(),
											val.toString()));
									// Returning here leaves pc's flags as they were before the
									// call.
									return;
								}
							}
						}
					}
				} finally {
					if (colReader != null) {
						colReader.finish();
					}
				}
				
				// A wholly empty target column means the model cannot be measured, even though the
				// column exists.
				if (nullCount == len) {
					containsTarget = false;
					mh.output(IdeMessage.get().getMessage("panelpredict.targetallempty", 
							targetField.getVarName(),
							System.getProperty("line.separator")));
					notNull = false;
					break;
				} else if (nullCount != 0) {
					targetHasNull = true;
					mh.output(IdeMessage.get().getMessage("panelpredict.targethasempty", 
							targetField.getVarName(),
							System.getProperty("line.separator")));
					notNull = false;
					break;
				}
			}
		}
		// notNull stays true only when every target column was checked and none had an empty cell.
		if (notNull) {
			mh.output(IdeMessage.get().getMessage("panelpredict.targetcanmp", "",
					System.getProperty("line.separator")));
		}
		pc.setCanCalcModel(containsTarget);
		pc.setTargetHasNull(targetHasNull);
	}
	
	
	/**
	 * True only when the target list is non-empty and each target's variable name equals,
	 * case-sensitively, some non-null column name; a null or empty target list, or null columns,
	 * give false.
	 */
	private static boolean containsAllTargetFields(List<DMField> targetFields, String[] cols) {
		if (targetFields == null || targetFields.isEmpty()) {
			return false;
		}
		if (cols == null) {
			return false;
		}
		
		for (DMField targetField : targetFields) {
			boolean containsTarget = false;
			for (String col : cols) {
				if (col != null && col.equals(targetField.getVarName())) {
					containsTarget = true;
					break;
				}
			}
			
			if (!containsTarget) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Same checks as the DMCTable overload on an in-memory Table: column names come from the data
	 * structure and values from fieldValues instead of a column reader.
	 */
	public static void checkPredictData(PredictConfig pc, Table srcData, MessageHandler mh) throws Exception {
		if (srcData == null || srcData.length() == 0) {
			throw new RQException(IdeMessage.get().getMessage("panelpredict.predictloaddata"));
		}
		
		if (!DMUtils.checkPredictConfig(pc)) {
			throw new RQException(IdeMessage.get().getMessage("panelpredict.predictconfigerror"));
		}
		
		boolean containsTarget = containsAllTargetFields(
				pc.getModelMetaData().getTargetFields(), srcData.dataStruct().getFieldNames());
		boolean targetHasNull = false;
		boolean notNull = false;
		if (containsTarget) {
			List<DMField> targetFields = pc.getModelMetaData().getTargetFields();
			notNull = true;
			for (DMField targetField : targetFields) {
				Sequence targetVals = DMUtils.getFieldValues(targetField);
				int nullCount = 0;
				int len = srcData.length();
				byte targetType = targetField.getDataType();
				boolean isEnumType = DMUtils.isEnumType(targetType);
				Sequence vals = srcData.fieldValues(targetField.getVarName());
				// A null value sequence leaves nullCount at 0, so the column counts as fully
				// filled.
				if (vals != null) {
					int count = vals.length();
					for (int i = 1; i <= count; i++) {
						Object val = vals.get(i);
						if (DMUtils.isNull(val)) {
							nullCount++;
						} else {
							if (isEnumType && 
									targetVals.firstIndexOf(val) < 1 && 
									targetVals.firstIndexOf(val.toString()) < 1) {
								mh.output(IdeMessage.get().getMessage("panelpredict.targetotherdata", 
										targetField.getVarName(),
										val.toString()));
								return;
							}
						}
					}
				}
				
				if (nullCount == len) {
					containsTarget = false;
					mh.output(IdeMessage.get().getMessage("panelpredict.targetallempty", 
							targetField.getVarName(),
							System.getProperty("line.separator")));
					notNull = false;
					break;
				} else if (nullCount != 0) {
					targetHasNull = true;
					mh.output(IdeMessage.get().getMessage("panelpredict.targethasempty", 
							targetField.getVarName(),
							System.getProperty("line.separator")));
					notNull = false;
					break;
				}
			}
		}
		if (notNull) {
			mh.output(IdeMessage.get().getMessage("panelpredict.targetcanmp", "",
					System.getProperty("line.separator")));
		}
		pc.setCanCalcModel(containsTarget);
		pc.setTargetHasNull(targetHasNull);
	}
	
	/**
	 * 使用模型进行预测
	 * @param pc 模型配置
	 * @param predictData 预测数据
	 * @param resultData 表格式的预测数据
	 * @param mh 消息接收器
	 * @return 是否预测成功
	 * @throws Exception
	 */
	private static boolean predictDmcWithTargets(PredictConfig pc,
			DMCTable predictData, DMCTable resultData, MessageHandler mh, LogInfo logInfo, String tempPath) throws Exception {
		// Predicts each target field against DMCTables and, for several targets, merges their
		// probability columns into resultData through combineGroupColumns.
		ModelMetaData mmd = pc.getModelMetaData();
		ArrayList<PrepRecord> transTables = pc.getTransTables();
		// Preparation needs a non-empty transform list with one PrepRecord per target field, in
		// target order.
		if (mmd.isNeedPrepare() && 
				(transTables == null || transTables.isEmpty())) {
			mh.output(IdeMessage.get().getMessage("dialogpredict.transtablenull"));
			return false;
		}
		File modelDir = pc.getModelDir();
		List<DMField> targetFields = mmd.getTargetFields();
		// Result copies exist only for several targets; a single target writes straight into
		// resultData, and these slots stay null.
		File[] subResultFiles = new File[targetFields.size()];
		DMCTable[] subResultDatas = new DMCTable[targetFields.size()];
		
		File tmpDir = new File(tempPath);
		try {
			for (int i = 0; i < targetFields.size(); i++) {
				File tmpDataFile = null;
				DMCTable subPredictData = null;
				boolean subOk = false;
				try {
					// With several targets, target i gets a one-element transform list, copies of
					// the input and the result in temp files, and model folder model<i+1>;
					// predictDmcTarget then writes its probability column into the result copy.
					if (targetFields.size() > 1) {
						if (mmd.isNeedPrepare()) {
							ArrayList<PrepRecord> subTransTables = new ArrayList<PrepRecord>();
							subTransTables.add(transTables.get(i));
							pc.setTransTables(subTransTables);
						}
						tmpDataFile = pc.createTempDataFile(tmpDir);
						subPredictData = predictData.createDMCTable(tmpDataFile.getAbsolutePath(), null, false);
						pc.setPredictData(subPredictData);
						subResultFiles[i] = IDEUtils.createTempFile(tmpDir, "result", "mtx");
						subResultDatas[i] = resultData.createDMCTable(subResultFiles[i].getAbsolutePath(), null, false);
						pc.setModelDir(new File(modelDir, "model" + (i + 1)));
						subOk = predictDmcTarget(pc, subPredictData, subResultDatas[i], mh, 
								logInfo, targetFields.get(i), tempPath);
					} else {
						subOk = predictDmcTarget(pc, predictData, resultData, mh, 
								logInfo, targetFields.get(i), tempPath);
					}
				} finally {
					// The full transform list and the model folder are put back after each target,
					// and the input copy is closed and deleted, while the result copies stay open
					// until combineGroupColumns has read them.
					pc.setTransTables(transTables);
					pc.setModelDir(modelDir);
					if (subPredictData != null) {
						try {
							subPredictData.close();
						} catch (Exception e) {
						}
					}
					DMUtils.deleteFile(tmpDataFile);
				}
				
				if (!subOk) {
					return false;
				}
			}
			// combineGroupColumns returns at once for a single target, whose result already sits
			// in resultData.
			if (targetFields.size() > 0) {
				combineGroupColumns(pc, subResultDatas, resultData);
			}
			return true;
		} finally {
			// The result copies are closed and their files deleted on every exit.
			if (subResultDatas != null) {
				for (DMCTable dmct : subResultDatas) {
					if (dmct != null) {
						try {
							dmct.close();
						} catch (Throwable t) {
						}
					}
				}
			}
			if (subResultFiles != null) {
				for (File f : subResultFiles) {
					if (f != null) {
						try {
							DMUtils.deleteFile(f);
						} catch (Throwable t) {
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same grouping as combineGroupTables for DMCTables. Each sub result's column targetNames[1],
	 * the column predictDmcTarget writes when there are several targets, supplies both the
	 * similarity matrix and the per-row probabilities. The winning group's names and combined
	 * probability go to targetNames[0] and targetNames[1] of resultData.
	 */
	private static void combineGroupColumns(PredictConfig pc, DMCTable[] tables, DMCTable resultData) throws Exception {
		if (tables.length == 1) {
			return;
		}
		
		int L = pc.getTargetGroupNumber();
		int len = tables.length;
		double[][] matrix = new double[len][len];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < len; j++) {
				if (i == j) {
					matrix[i][j] = 0.0;
				} else if (j > i) {
					matrix[i][j] = matrix[j][i];
				} else {
					// The whole column is read into memory each time a cell below the diagonal is
					// computed.
					Sequence si = readColumn(tables[i], DMUtils.getTargetNames(pc)[1]);
					Sequence sj = readColumn(tables[j], DMUtils.getTargetNames(pc)[1]);
					matrix[i][j] = Spearman.spearman(si, sj) + 1;
				}
			}
		}
		
		int[][] index = clusterGroupIndex(matrix, L);
		
		ModelMetaData mmd = pc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		String[] targetNames = DMUtils.getTargetNames(pc);
		
		String[] fieldNames = new String[targetFields.size()];
		for (int i = 0; i < targetFields.size(); i++) {
			fieldNames[i] = targetFields.get(i).getVarName();
		}
		
		Table sortTable = new Table(new String[] {"a", "b"});
		StringBuffer nameBuf = new StringBuffer();
		
		List<DMCColumnReader> colReaders = new ArrayList<DMCColumnReader>();
		Sequence seq1 = new Sequence();
		Sequence seq2 = new Sequence();
		try {
			for (int i = 0; i < tables.length; i++) {
				// One reader per sub table is advanced exactly once per row, so the k-th value
				// always belongs to the same row in every table; the row count comes from
				// tables[0].
				DMCColumnReader colReader = new DMCColumnReader(tables[i].getColumn(targetNames[1]));
				colReaders.add(colReader);
			}
			int count = tables[0].length();
			for (int i = 1; i <= count; i++) {
				// Here maxGroupPers == null marks "no group yet" instead of a negative maxIndex.
				int maxIndex = 0;
				double maxPer = 0.0;
				double[] maxGroupPers = null;
				Object[] rowVals = new Object[colReaders.size()];
				for (int k = 0; k < rowVals.length; k++) {
					rowVals[k] = colReaders.get(k).next();
				}
				
				for (int l = 0; l < index.length; l++) {
					int[] groupIndex = index[l];
					double[] groupPers = new double[groupIndex.length];
					boolean invalidRow = false;
					for (int g = 0; g < groupIndex.length; g++) {
						Object p = rowVals[groupIndex[g]];
						if (p == null) {
							invalidRow = true;
							break;
						}
						groupPers[g] = ((Number)p).doubleValue();
					}
					// A null probability stops the group search for the whole row, as in
					// combineGroupTables.
					if (invalidRow) {
						break;
					}
					
					double tmpPer = combineProbabilities(groupPers);
					if (tmpPer > maxPer || maxGroupPers == null) {
						maxIndex = l;
						maxPer = tmpPer;
						maxGroupPers = groupPers;
					}
				}
				if (maxGroupPers == null) {
					seq1.add(null);
					seq2.add(null);
					continue;
				}
				
				sortTable.clear();
				int[] groupIndex = index[maxIndex];
				for (int g = 0; g < groupIndex.length; g++) {
					sortTable.newLast(new Object[] {Integer.valueOf(groupIndex[g]), maxGroupPers[g]});
				}
				sortTable.sortFields(new int[] { 1 });
				nameBuf.setLength(0);
				for (int r = 1; r <= groupIndex.length; r++) {
					int ni = ((Number)sortTable.getRecord(r).getFieldValue(0)).intValue();
					if (nameBuf.length() > 0) {
						nameBuf.append(",");
					}
					nameBuf.append(fieldNames[ni]);
				}
				seq1.add(nameBuf.toString());
				seq2.add(maxPer);
			}
		} finally {
			for (DMCColumnReader colReader : colReaders) {
				if (colReader != null) {
					colReader.finish();
				}
			}
		}
		
		// Each output column is added when absent and replaced otherwise, so reruns overwrite
		// earlier values.
		if (resultData.getColumn(targetNames[0]) == null) {
			resultData.addCol(targetNames[0], seq1);
		} else {
			resultData.replaceColValue(targetNames[0], seq1);
		}
		
		if (resultData.getColumn(targetNames[1]) == null) {
			resultData.addCol(targetNames[1], seq2);
		} else {
			resultData.replaceColValue(targetNames[1], seq2);
		}
	}
	
	
	/**
	 * Reads a whole column into memory in order; the reader is finished even when reading fails.
	 */
	private static Sequence readColumn(DMCTable table, String name) throws Exception {
		Sequence seq = new Sequence();
		DMCColumnReader reader = new DMCColumnReader(table.getColumn(name));
		try {
			while (reader.hasNext()) {
				seq.add(reader.next());
			}
		} finally {
			reader.finish();
		}
		return seq;
	}
	
	/**
	 * Starts with every table in its own group, keyed by matrix index, and merges the two most
	 * similar groups until the matrix has at most L rows; with L at or above the table count
	 * nothing merges. Example: three tables, L = 2 and the highest similarity between 0 and 2 give
	 * {{0, 2}, {1}}.
	 */
	private static int[][] clusterGroupIndex(double[][] matrix, int L) {
		int len = matrix.length;
		Map<Integer, List<Integer>> map = new HashMap<Integer, List<Integer>>();
		for (int i = 0; i < len; i++) {
			ArrayList<Integer> cols = new ArrayList<Integer>();
			cols.add(Integer.valueOf(i));
			map.put(i, cols);
		}
		
		while (matrix.length > L) {
			matrix = mergeClosest(matrix, map);
		}
		
		int[][] index = new int[map.size()][];
		for (int i = 0; i < map.size(); i++) {
			List<Integer> mapCols = map.get(i);
			// A missing key stops the conversion, and the remaining rows of index stay null.
			if (mapCols == null) {
				break;
			}
			
			index[i] = new int[mapCols.size()];
			for (int j = 0; j < mapCols.size(); j++) {
				index[i][j] = mapCols.get(j).intValue();
			}
		}
		
		return index;
	}
	
	/**
	 * 预测某个目标变量及其子模型
	 */
	private static boolean predictDmcTarget(PredictConfig pc, DMCTable predictData,
			DMCTable resultData, MessageHandler mh, LogInfo logInfo, DMField targetField, String tempPath) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		List<PrepRecord> transTables = pc.getTransTables();
		File modelDir = pc.getModelDir();
		List<File> dataFileList = new ArrayList<File>();
		// Fresh working directory under tempPath, set on pc and deleted when the method ends.
		File outDir = IDEUtils.createTempDir(new File(tempPath), TMP_DIR_PREFIX);
		pc.setTempDir(outDir);
		File logFile = null;
		if (logInfo != null) {
			logFile = logInfo.getLogFile();
		}
		
		try {
			// The log file is shared: when logInfo has none, one is created under tempPath and
			// stored back, so later calls in the same run append to it.
			if (logInfo != null && logFile == null) {
				logFile = IDEUtils.createTempFile(new File(tempPath), "log_", "log");
				logInfo.setLogFile(logFile);
			}
			
			if (mmd.isNeedPrepare()) {
				try {
					long t1 = System.currentTimeMillis();
					for (int i = 0; i < transTables.size(); i++) {
						File tmpDataFile = null, tmpImputeDir = null;
						String pid = UUID.randomUUID().toString();
						try {
							tmpDataFile = IDEUtils.createTempFile(outDir, "prepare", ".csv");
							dataFileList.add(tmpDataFile);
							tmpImputeDir = IDEUtils.createTempDir(outDir, "impute");
							
							// This reprepare overload also receives the number of PrepRecords and
							// the 1-based position of the current one.
							DMUtils.reprepare(predictData,
									tmpDataFile.getAbsolutePath(),
									transTables.get(i), mmd.isEscape(),
									mmd.isIntelligenceImpute(), 
									tmpImputeDir.getAbsolutePath(),
									new File(modelDir, "impute").getAbsolutePath(),
									pid, mh, transTables.size(), i + 1, 
									logFile == null ? null : logFile.getAbsolutePath(), mmd
											.getChunkSize());
						} catch (ThreadDeath td) {
							terminateProcess(pid);
							return false;
						} catch (Throwable e) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
							mh.output(DMUtils.getThrowableString(e));
							return false;
						} finally {
							terminateProcess(pid);
							if (tmpImputeDir != null) {
								try {
									DMUtils.deleteFile(tmpImputeDir);
								} catch (Throwable t) {
								}
							}
						}
					}
					long t2 = System.currentTimeMillis();
					mh.output(IdeMessage.get().getMessage("public.preparetime", Long.valueOf(t2 - t1)));
				} catch (Exception e) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
					mh.output(DMUtils.getThrowableString(e));
					return false;
				}
			}
			
			String[] targetNames = DMUtils.getTargetNames(pc);
			File resultFile = null;
			File predictParamFile = null;
			File destFile = null;
			try {
				try {
					// Three temp files go into outDir: the parameter JSON, the dest CSV for
					// ImPredict's export, and the .r result file for the model output. Failure to
					// create any of them ends the run with createtmpfailed.
					predictParamFile = IDEUtils.createTempFile(outDir, 
							"predict_model", ".json");
				} catch (Exception e) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
					return false;
				}
				try {
					destFile = IDEUtils.createTempFile(outDir, "dest", ".csv");
				} catch (Exception e) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
					return false;
				}
				try {
					resultFile = IDEUtils.createTempFile(outDir, "result", ".r");
				} catch (Exception e) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
					return false;
				}
				
				if (modelDir == null) {
					mh.output(IdeMessage.get().getMessage("dialogpredict.nomodel"));
					return false;
				}
				mh.output(IdeMessage.get().getMessage("dialogpredict.startpredict"));
				
				long t1 = System.currentTimeMillis();
				String jsonPath = predictParamFile.getAbsolutePath();
				// The JSON names model.ym, the dest file, the result file, the chunk size and the
				// log path; ImPredict receives only the JSON path.
				DMUtils.exportPredictParamJson(jsonPath, new File(modelDir, "model.ym")
						.getAbsolutePath(), destFile.getAbsolutePath(),
						resultFile.getAbsolutePath(), mmd.getChunkSize(), 
						logFile == null ? null : logFile.getAbsolutePath());
				
				// Columns passed to ImPredict: the first PrepRecord's prepared columns except the
				// last one, or every column of the input when there is no preparation.
				ArrayList<String> predictCols = new ArrayList<String>();
				if (mmd.isNeedPrepare()) {
					PrepRecord P = transTables.get(0);
					predictCols.addAll(P.getPreparedCols());
					predictCols.remove(predictCols.size() - 1);
				} else {
					String[] colNames = predictData.getColNames();
					if (colNames != null) {
						for (String cn : colNames) {
							predictCols.add(cn);
						}
					}
				}
				
				// The export options start as "ct" and become "ctq" when the model uses escaping.
				String exportOpt = "ct";
				if (mmd.isEscape()) {
					exportOpt += "q";
				}
				DMCTable resTable;
				if (mmd.isNeedPrepare()) {
					PrepRecord P = transTables.get(0);
					resTable = P.getResTable();
				} else {
					resTable = predictData;
				}
				
				ImPredict.predict("predict_ide", jsonPath, resTable, 
						destFile.getAbsolutePath(), 
						predictCols, exportOpt, "UTF-8", infoListener(mh));
				
				long t2 = System.currentTimeMillis();
				String targetName = "";
				targetName = targetField.getVarName();
				mh.output(IdeMessage.get().getMessage("dialogpredict.predicttime", targetName, Long.valueOf(t2 - t1)));
				
				// The presence of the result file is the success test; a missing file returns
				// false.
				if (resultFile.exists() && resultFile.isFile()) {
					boolean hasResult = false;
					int COL_RESULT = 0;
					
					boolean isMultiTarget = mmd.isMultiTarget();
					int resultCount = targetNames.length;
					if (isMultiTarget) {
						resultCount = 1;
					}
					for (int k = 0; k < resultCount; k++) {
						// readResultOnly reads result k from the file, which restore3 then maps
						// back through the first PrepRecord when preparation is used.
						Table result = DMUtils.readResultOnly(resultFile, k);
						if (mmd.isNeedPrepare()) {
							result = Restore.restore3(result,
									transTables.get(0));
						}
						if (result != null) {
							String targetColName = targetNames[k];
							// With several target fields every sub-model's output goes to
							// targetNames[1], the column combineGroupColumns later reads from each
							// sub result; with one, result k goes to targetNames[k].
							if (mmd.getTargetFields().size() > 1) {
								targetColName = targetNames[1];
							}
							
							if (resultData.getColumn(targetColName) != null) {
								resultData.replaceColValue(targetColName, result.fieldValues(0));
							} else {
								resultData.addCol(targetColName, result.fieldValues(0));
							}
							hasResult = true;
						}
					}
					if (hasResult) {
						mh.output(IdeMessage.get().getMessage("dialogpredict.predictfinish"));
					}
				} else {
					mh.output(IdeMessage.get().getMessage("dialogpredict.noresult"));
					return false;
				}
				
				return true;
			} finally {
				// The dest CSV is deleted here; the JSON and result files go with outDir in the
				// outer finally.
				if (destFile != null) {
					try {
						DMUtils.deleteFile(destFile);
					} catch (Exception e) {
						mh.output(DMUtils.getThrowableString(e));
					}
				}
			}
		} finally {
			try {
				DMUtils.deleteFile(outDir);
			} catch (Exception e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
	}
	
	/**
	 * 预测大数据分组，针对表格式的预测数据
	 */
	private static boolean predictDmcBigGroup(PredictConfig pc,
			DMCTable predictData, DMCTable resultData, MessageHandler mh, LogInfo logInfo, String tempPath) throws Exception {
		GroupInfo gi = pc.getGroupInfo();
		Sequence bigPrepRecords = pc.getBigPrepRecords();
		if (gi == null || bigPrepRecords == null || bigPrepRecords.length() == 0) {
			mh.output(IdeMessage.get().getMessage("dialogpredict.transtablenull"));
			return false;
		}
		ModelMetaData mmd = pc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		// subTables is only used for its length, the number of target fields.
		Table[] subTables = new Table[targetFields.size()];
		
		File modelDir = pc.getModelDir();
		
		File tmpDir = new File(tempPath);
		
		DMCTable[] subResultDatas = new DMCTable[subTables.length];
		File[] subResultFiles = new File[subTables.length];
		try {
			for (int i = 0; i < subTables.length; i++) {
				boolean subOk = false;
				// With several targets each one gets a slice with only its PrepRecord per group,
				// copies of the input and the result, and model folder model<i+1>. The model
				// folder is restored and the input copy closed and deleted afterwards, while pc
				// keeps the last slice of big prep records.
				if (subTables.length > 1) {
					Sequence subBigPrepRecords = new Sequence();
					int len = bigPrepRecords.length();
					for (int j = 1; j <= len; j++) {
						ArrayList<PrepRecord> transTables = (ArrayList<PrepRecord>) bigPrepRecords.get(j);
						ArrayList<PrepRecord> subTransTables = new ArrayList<PrepRecord>();
						subTransTables.add(transTables.get(i));
						subBigPrepRecords.add(subTransTables);
					}
					pc.setBigPrepRecords(subBigPrepRecords);
					File tmpDataFile = pc.createTempDataFile(tmpDir);
					DMCTable subPredictData = predictData.createDMCTable(tmpDataFile.getAbsolutePath(), null, false);
					pc.setPredictData(subPredictData);
					try {
						subResultFiles[i] = IDEUtils.createTempFile(tmpDir, "result", "mtx");
						subResultDatas[i] = resultData.createDMCTable(subResultFiles[i].getAbsolutePath(), null, false);
						pc.setModelDir(new File(modelDir, "model" + (i + 1)));
						
						subOk = predictDmcBigTarget(pc, subPredictData, subResultDatas[i], 
								mh, logInfo, targetFields.get(i), tempPath);
					} finally {
						pc.setModelDir(modelDir);
						try {
							subPredictData.close();
						} catch (Exception e) {
						}
						DMUtils.deleteFile(tmpDataFile);
					}
				} else {
					// A single target writes straight into resultData, so combineGroupColumns has
					// nothing to merge.
					subOk = predictDmcBigTarget(pc, predictData, resultData, 
							mh, logInfo, targetFields.get(i), tempPath);
				}
				if (!subOk) {
					return false;
				}
			}
			if (targetFields.size() > 0) {
				combineGroupColumns(pc, subResultDatas, resultData);
			}
			return true;
		} finally {
			for (DMCTable dmct : subResultDatas) {
				if (dmct != null) {
					try {
						dmct.close();
					} catch (Throwable t) {
					}
				}
			}
			for (File f : subResultFiles) {
				if (f != null) {
					try {
						DMUtils.deleteFile(f);
					} catch (Throwable t) {
					}
				}
			}
		}
	}
	
	/**
	 * 预测大数据分组，针对单个目标变量及其子模型
	 */
	private static boolean predictDmcBigTarget(PredictConfig pc,
			DMCTable predictData, DMCTable resultData, MessageHandler mh, LogInfo logInfo, 
			DMField targetField, String tempPath) throws Exception {
		GroupInfo gi = pc.getGroupInfo();
		Sequence bigPrepRecords = pc.getBigPrepRecords();
		int groupCount = bigPrepRecords.length();
		
		File modelDir = pc.getModelDir();
		ModelMetaData mmd = pc.getModelMetaData();
		List<String[]> dataFileList = new ArrayList<String[]>();
		File outDir = IDEUtils.createTempDir(new File(tempPath), TMP_DIR_PREFIX);
		pc.setTempDir(outDir);
		File logFile = null;
		if (logInfo != null) {
			logFile = logInfo.getLogFile();
		}
		
		try {
			if (logInfo != null && logFile == null) {
				logFile = IDEUtils.createTempFile(new File(tempPath), "log_", "log");
				logInfo.setLogFile(logFile);
			}
			
			// The number of target indexes comes from the first group's PrepRecord list.
			int multiTargetCount = ((List<PrepRecord>) bigPrepRecords.get(1)).size();
			try {
				long t1 = System.currentTimeMillis();
				for (int i = 0; i < multiTargetCount; i++) {
					PrepRecord[] prs = new PrepRecord[groupCount];
					String[] outNames = new String[groupCount];
					String[] imputeDirs = new String[groupCount];
					String tmpDataFile = IDEUtils.createTempFile(outDir, "prepare", "").getAbsolutePath();
					for (int g = 0; g < groupCount; g++) {
						List<PrepRecord> transTables = (List<PrepRecord>) bigPrepRecords.get(g + 1);
						prs[g] = transTables.get(i);
						File gDir = new File(modelDir, "g_" + g);
						// Here every target index shares g_<g>/impute as its impute folder.
						imputeDirs[g] = new File(gDir, "impute").getAbsolutePath();
						outNames[g] = tmpDataFile + "_" + g + "." + "csv";
					}
					
					File prepareTmpDir = null;
					String pid = UUID.randomUUID().toString();
					try {
						dataFileList.add(outNames);
						prepareTmpDir = IDEUtils.createTempDir(outDir, "impute");
						DMUtils.reprepareBig(predictData, gi, outNames, prs,
								mmd.isEscape(),
								mmd.isIntelligenceImpute(),
								prepareTmpDir.getAbsolutePath(),
								imputeDirs, pid, mh, logFile == null ? null : logFile.getAbsolutePath(), mmd.getChunkSize());
					} catch (ThreadDeath td) {
						terminateProcess(pid);
						return false;
					} catch (Throwable e) {
						mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
						mh.output(DMUtils.getThrowableString(e));
						return false;
					} finally {
						terminateProcess(pid);
						if (prepareTmpDir != null) {
							try {
								DMUtils.deleteFile(prepareTmpDir);
							} catch (Throwable t) {
							}
						}
					}
				}
				long t2 = System.currentTimeMillis();
				mh.output(IdeMessage.get().getMessage("public.preparetime", Long.valueOf(t2 - t1)));
			} catch (Exception e) {
				mh.output(IdeMessage.get().getMessage("dialogpredict.predictprepareerror", e.getMessage()));
				mh.output(DMUtils.getThrowableString(e));
				return false;
			}
			
			String[] colNames = new String[multiTargetCount];
			Expression[] exps = new Expression[multiTargetCount];
			String[] colNamesWithID = new String[multiTargetCount + 1];
			colNamesWithID[0] = "ID";
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = "_" + (i + 1);
				exps[i] = new Expression(colNames[i]);
				colNamesWithID[i + 1] = "_" + (i + 1);
			}
			
			List<DMField> targetFields = mmd.getTargetFields();
			String[] targetNames = DMUtils.getTargetNames(pc);
			int COL_ID = 1;
			int dataLen = predictData.length();
			// IDs are read from the input's first column, taken by name for the column reader
			// below.
			String idName = predictData.getColumn(1).getName();
			for (int i = 0; i < multiTargetCount; i++) {
				// resultSeq starts with one null per input row; each group fills the positions of
				// its rows, and rows no group predicts stay null.
				Sequence resultSeq = new Sequence();
				for (int r = 0; r < dataLen; r++) {
					resultSeq.add(null);
				}
				String[] outNames = dataFileList.get(i);
				for (int g = 0; g < outNames.length; g++) {
					File tmpDataFile = null, resultFile = null, predictParamFile = null, destFile = null;
					try {
						PrepRecord pr = ((List<PrepRecord>) bigPrepRecords
								.get(g + 1)).get(i);
						// Groups without a prepared result table are skipped; the finally block
						// still runs but has nothing to delete yet.
						if (pr.getResTable() == null) {
							continue;
						}
						tmpDataFile = new File(outNames[g]);
						try {
							resultFile = IDEUtils.createTempFile(outDir, "result", ".r");
						} catch (Exception e) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
							return false;
						}
						try {
							predictParamFile = IDEUtils.createTempFile(outDir, 
									"predict_model", ".json");
						} catch (Exception e) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
							return false;
						}
						try {
							destFile = IDEUtils.createTempFile(outDir, "dest", ".csv");
						} catch (Exception e) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.createtmpfailed", e.getMessage()));
							return false;
						}
						
						// Model folder for group g as in predictBigTarget: g_<g>/model<i+1> for
						// type 3 targets, g_<g> otherwise, and it must exist.
						File gDir = new File(pc.getModelDir(), "g_" + g);
						if (targetField.getDataType() == 3) {
							modelDir = new File(gDir, "model" + String.valueOf(i + 1));
						} else {
							modelDir = gDir;
						}
						
						if (!modelDir.exists()) {
							mh.output(IdeMessage.get().getMessage("dialogpredict.nomodel"));
							return false;
						}
						
						String jsonPath = predictParamFile.getAbsolutePath();
						DMUtils.exportPredictParamJson(
								jsonPath,
								new File(modelDir, "model.ym").getAbsolutePath(),
								destFile.getAbsolutePath(), 
								resultFile.getAbsolutePath(), 
								mmd.getChunkSize(), logFile == null ? null : logFile.getAbsolutePath());
						
						mh.output(IdeMessage.get().getMessage("dialogpredict.startpredict"));
						long t1 = System.currentTimeMillis();
						
						ArrayList<String> predictCols = new ArrayList<String>();
						predictCols.addAll(pr.getPreparedCols());
						predictCols.remove(predictCols.size() - 1);
						
						String exportOpt = "ct";
						if (mmd.isEscape()) {
							exportOpt += "q";
						}
						ImPredict.predict("predict_ide", jsonPath, pr.getResTable(), 
								destFile.getAbsolutePath(), predictCols, 
								exportOpt, "UTF-8", infoListener(mh));
						
						String targetName = "";
						if (multiTargetCount > 1) {
							targetName = targetNames[i];
						}
						mh.output(IdeMessage.get().getMessage("dialogpredict.predicttime", targetName, Long.valueOf(System.currentTimeMillis() - t1)));
						if (resultFile.exists() && resultFile.isFile()) {
							// readResult reads result i from the file, and restore3 maps it back
							// through the group's PrepRecord.
							Table groupResult = DMUtils.readResult(resultFile, i);
							if (groupResult != null) {
								groupResult = Restore.restore3(groupResult, pr);
								// index is the 1-based position of the reader's next value.
								// Example: IDs [a, b, c, d] and group rows b, d: b is matched
								// after skipping a, giving 1 + 1 = 2; index becomes 3, c is
								// skipped and d gives 3 + 1 = 4.
								int index = 1;
								
								DMCColumnReader colReader = null;
								try {
									// Each group opens a new reader, so the scan restarts at the
									// first row; within a group, result rows must follow the input
									// order.
									colReader = DMUtils.getDMCColumnReader(predictData, idName);
									
									int len = groupResult.length();
									for (int r = 1; r <= len; r++) {
										Object ID = groupResult.getRecord(r).getFieldValue(0);
										index = indexOfIdInColumn(colReader, ID, index);
										resultSeq.set(index, groupResult.getRecord(r).getFieldValue(1));
										index++;
									}
								} finally {
									if (colReader != null) {
										colReader.finish();
									}
								}
							}
						} else {
							mh.output(IdeMessage.get().getMessage("dialogpredict.noresult"));
							return false;
						}
					} finally {
						if (tmpDataFile != null) {
							try {
								tmpDataFile.delete();
							} catch (Exception e) {
								mh.output(DMUtils.getThrowableString(e));
							}
						}
						
						if (resultFile != null) {
							try {
								resultFile.delete();
							} catch (Exception e) {
								mh.output(DMUtils.getThrowableString(e));
							}
						}
					}
				}
				
				// The filled sequence is added or replaced as column targetNames[i] of resultData.
				if (resultData.getColumn(targetNames[i]) != null) {
					resultData.replaceColValue(targetNames[i], resultSeq);
				} else {
					resultData.addCol(targetNames[i], resultSeq);
				}
			}
			
			return true;
		} finally {
			try {
				DMUtils.deleteFile(outDir);
			} catch (Exception e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
	}
	
	/**
	 * Returns the position of the first element equal to val at or after startIndex, or -1 when
	 * none matches; val must not be null because equals is called on it.
	 */
	private static int indexOfId(List<Object> list, Object val, int startIndex) {
		int size = list.size();
		for (int i = startIndex; i < size; i++) {
			if (val.equals(list.get(i))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Reads forward from the reader's current position and returns startIndex plus the number of
	 * values skipped before the match, leaving the reader just past it. The result is the match's
	 * true position only when startIndex is the position of the reader's next value; -1 means the
	 * reader ran out.
	 */
	private static int indexOfIdInColumn(DMCColumnReader colReader, Object val, 
			int startIndex) throws Exception {
		int count = 0;
		while (colReader.hasNext()) {
			Object tmp = colReader.next();
			if (val.equals(tmp)) {
				return startIndex + count;
			}
			count++;
		}
		return -1;
	}
	
	
	/**
	 * 计算模型表现评估
	 * @param predictData 预测数据
	 * @param pc 模型配置
	 * @param targetField 目标变量
	 * @param mh 消息接收器
	 * @return 模型表现评估
	 * @throws Exception
	 */
	public static ModelPerformance[] calcModelPerformances(DMCTable predictData, PredictConfig pc, DMField targetField,	
			MessageHandler mh) throws Exception {
		// A null config, metadata or data gives null rather than an exception.
		if (pc == null) {
			return null;
		}
		ModelMetaData mmd = pc.getModelMetaData();
		if (mmd == null || predictData == null) {
			return null;
		}
		String idName = mmd.getIdName();
		int targetCount = DMUtils.getTargetNames(pc).length;
		ModelPerformance[] mps = new ModelPerformance[targetCount];
		int count = predictData.length();
		// The evaluated row count is the group maximum for big-data-group models, then capped by
		// iMaxRowCount; 50,000 rows with a cap of 10,000 gives 10,000.
		if (mmd.isBigDataGroup()) {
			count = mmd.getGroupMaxCount();
		}
		count = Math.min(count, ConfigOptions.iMaxRowCount.intValue());
		// One performance is computed per target name, and any null result makes the whole call
		// return null.
		for (int i = 0; i < targetCount; i++) {
			Table p = buildPerformanceTable(predictData, pc, targetField, i,
					idName, count);
			// initPredictPTable prepares the table for this field and index before it is
			// evaluated.
			ModelPerformanceImpl.initPredictPTable(p, targetField, i);
			mps[i] = calcModelPerformance(p, targetField, i, pc.getModelMetaData().getAccuracySetting(), mh);
			if (mps[i] == null) {
				return null;
			}
		}
		return mps;
	}
	
	
	/**
	 * 根据已有表格，重新计算使用表格数据计算一个模型表现评估
	 * @param p 模型拟合结果
	 * @param targetField 目标变量
	 * @param targetIndex 该变量的第几个子模型
	 * @param mh 消息接收器
	 * @return 模型表现评估数据
	 */
	public static ModelPerformance calcModelPerformance(Table p, DMField targetField, int targetIndex, 
					AccuracySetting as, MessageHandler mh) {
		
		// Starts from a new ModelPerformance. Each measure is taken from it when its getter
		// returns a value and is computed otherwise, then stored, and the chart flag is set at the
		// end.
		ModelPerformance mp = new ModelPerformance();
		// Enumerated targets get classification measures from ModelEvaluation type 1: accuracy
		// under the AccuracySetting, ROC, lift and recall, AUC, GINI derived from AUC (so AUC
		// comes first), and KS.
		if (DMUtils.isEnumType(targetField.getDataType())) {
			ModelEvaluation eval;
			
			Table accuTable;
			Table rocTable;
			Table liftAndRecallTable;
			Double auc;
			Double gini;
			Double ks;
			
			if (mp.isChartCalculated()) {
				accuTable = mp.getAccuTable();
				rocTable = mp.getRocTable();
				liftAndRecallTable = mp.getLiftAndRecallTable();
				auc = mp.getAUC();
				gini = mp.getGINI();
				ks = mp.getKS();
			} else {
				eval = new ModelEvaluation(p, (byte) 1);
				accuTable = mp.getAccuTable();
				if (accuTable == null) {
					accuTable = DMUtils.calcAccuracy(eval, as);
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
			mp.setAUC(new Double(auc.doubleValue()));
			mp.setGINI(new Double(gini.doubleValue()));
			mp.setKS(new Double(ks.doubleValue()));
			mp.setChartCalculated(true);
		} else {
			// Other targets get regression measures from ModelEvaluation type 11 and a comparison
			// table from ModelDraw; RMSE is derived from MSE, so MSE is computed first.
			try {
				if (mp.isChartCalculated()) {
					@SuppressWarnings("unused")
					Double r2 = mp.getSquareR();
					@SuppressWarnings("unused")
					Double mse = mp.getMSE();
					@SuppressWarnings("unused")
					Double rmse = mp.getRMSE();
					@SuppressWarnings("unused")
					Double gini = mp.getGINI();
					@SuppressWarnings("unused")
					Table residualTable = mp.getResidualTable();
					@SuppressWarnings("unused")
					Table resultControlTable = mp.getResultControlTable();
				} else {
					ModelDraw md = new ModelDraw(p, (byte) 11);
					Table resultControlTable = md.comparison();
					ModelEvaluation eval = new ModelEvaluation(p, (byte) 11);
					Double r2 = mp.getSquareR();
					if (r2 == null) {
						r2 = eval.squareR();
						mp.setSquareR(r2);
					}
					Double mse = mp.getMSE();
					if (mse == null) {
						mse = eval.MSE();
						mp.setMSE(mse);
					}
					Double rmse = mp.getRMSE();
					if (rmse == null) {
						rmse = eval.RMSE(mse);
						mp.setRMSE(rmse);
					}
					Double gini = mp.getGINI();
					if (gini == null) {
						gini = eval.allGINI();
						mp.setGINI(gini);
					}
					Double mae = mp.getMAE();
					if (mae == null) {
						mae = eval.MAE();
						mp.setMAE(mae);
					}
					Double mape = mp.getMAPE();
					if (mape == null) {
						mape = eval.MAPE();
						mp.setMAPE(mape);
					}
					
					// Residuals are sorted by field 1 and sampled down to iMaxScatterCount points
					// when there are more.
					Table residualTable = eval.residual();
					residualTable.sortFields(new int[] { 1 });
					if (residualTable.length() > ConfigOptions.iMaxScatterCount.intValue()) {
						residualTable = DMUtils.getSampleTable(residualTable, ConfigOptions.iMaxScatterCount.intValue());
					}
					mp.setResidualTable(residualTable);
					mp.setResultControlTable(resultControlTable);
					mp.setChartCalculated(true);
				}
			} catch (ClassCastException e) {
				// A ClassCastException during evaluation is reported with the target name and
				// yields null, which in turn makes calcModelPerformances return null.
				mh.output(IdeMessage.get().getMessage("predictimpl.ptypeerror", targetField.getVarName()));
				return null;
			}
		}
		return mp;
	}

	
	/**
	 * 根据预测结果表格，拼接真实结果和预测结果，计算模型表现需要用到的表格数据
	 * @param predictData 预测结果
	 * @param pc 模型配置
	 * @param targetField 目标变量
	 * @param targetIndex 多个子模型中的第几个子模型
	 * @param idName 样本ID列名
	 * @return 模型表现评估数据
	 * @throws Exception
	 */
	private static Table buildPerformanceTable(DMCTable predictData, PredictConfig pc,
			DMField targetField, int targetIndex, String idName, int count) throws Exception {
		// Builds a table of ID, predicted value and actual value for up to count rows, then drops
		// rows missing either value.
		if (predictData == null || targetField == null) {
			return null;
		}
		ModelMetaData mmd = pc.getModelMetaData();
		String[] targetNames = DMUtils.getTargetNames(pc);
		// Multi-target models keep their prediction in targetNames[1]; otherwise the column at
		// targetIndex is used.
		String targetColName = targetNames[targetIndex];
		if (mmd.isMultiTarget()) {
			targetColName = targetNames[1];
		}
		Table data;
		// Without an ID column the rows are numbered from 1 in ID_AUTO, and reading stops once
		// count rows have been stored.
		if (idName == null) {
			data = new Table(new String[] {"ID_AUTO", targetColName, targetField.getVarName()});
			ArrayList<String> cols = new ArrayList<String>();
			cols.add(targetColName);
			cols.add(targetField.getVarName());
			DMCTableReader reader = new DMCTableReader(predictData, cols);
			int index = 1;
			while (reader.hasNext()) {
				Object[] rowData = reader.next();
				if (index > count) {
					break;
				}
				data.newLast(new Object[] {index, rowData[0], rowData[1]});
				index++;
			}
			reader.finish();
		} else {
			// With an ID column, the first min(count, length) rows of the ID, predicted and actual
			// columns are fetched.
			data = predictData.fetch(new String[] { idName, targetColName, targetField.getVarName() }, 1, Math.min(count, predictData.length()));
		}
		
		// Rows where the predicted or the actual value is null are located with pselect, using the
		// quoted column names, and deleted, so the returned table may hold fewer than count rows.
		Sequence nullPos = (Sequence) data.pselect(new Expression("'" + targetColName + "'==null || '" + targetField.getVarName() + "'==null"), "a", new Context());
		if (nullPos != null && nullPos.length() > 0) {
			data.delete(nullPos, null);
		}
		return data;
	}

}
