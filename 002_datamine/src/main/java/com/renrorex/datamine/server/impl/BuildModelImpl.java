/*
 * Builds predictive models from a ModelConfig and packages each result as a PredictConfig whose
 * model directory holds the files produced by ImBuildModel. The buildModel overloads lead to one
 * entry point. With several targets it builds one sub-model per target field through
 * buildModelFromConfig and merges them with mergePredictConfigs; otherwise it builds once. Each
 * single build clones the metadata, exports the source data to a temporary table, computes balance
 * parameters and row-id groups, optionally runs prepare, then calls runModelBuild once per group,
 * or once overall. Temporary files and directories are removed in finally blocks at each stage,
 * and createPcfFile later writes a finished PredictConfig to a file.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.GroupInfo;
import com.renrorex.datamine.function.ImBuildModel;
import com.renrorex.datamine.function.PrepInfo;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.RowIds;
import com.renrorex.datamine.metadata.param.DataInfoParam;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.predict.supermodel.SuperModel;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.PythonServerManager;
import com.renrorex.datamine.server.config.LogInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BuildModelImpl {
	public static final int RESULT_P = 1;
	public static final int RESULT_FILE = 2;
	public static final int RESULT_P1 = 3;

	/**
	 * Builds with isRemote true and normal imputation off.
	 */
	public static PredictConfig buildModel(ModelConfig mc, String id,
			LogInfo logInfo) throws Exception {
		return buildModel(mc, id, logInfo, true);
	}

	/**
	 * Same as the full overload, with normal imputation off.
	 */
	public static PredictConfig buildModel(ModelConfig mc, String id,
			LogInfo logInfo, boolean isRemote) throws Exception {
		return buildModel(mc, id, logInfo, isRemote, false);
	}

	public static PredictConfig buildModel(ModelConfig mc, String id,
			LogInfo logInfo, boolean isRemote, boolean isNormalImpute)
			throws Exception {
		MessageHandler mh = mc.getMessageHandler();

		if (mh != null) {
			mh.output(IdeMessage.get().getMessage("mining.verifytf"));
		}

		// The support check only chooses which status message is sent; the build goes ahead either
		// way.
		boolean isTFSupport = PythonServerManager.isTensorFlowSupport();
		if (isTFSupport && mh != null) {
			mh.output(IdeMessage.get().getMessage("mining.tfstarted"));
		} else {
			mh.output(IdeMessage.get().getMessage("mining.tfnotstarted"));
		}

		ModelMetaData mmd = mc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		PredictConfig pcf;
		// Each target is built as its own single-target model with isMultiTarget true, so pcs[i]
		// always belongs to targetFields.get(i).
		if (mmd.isMultiTarget()) {
			PredictConfig[] pcs = new PredictConfig[targetFields.size()];
			for (int i = 0; i < pcs.length; i++) {
				/**
				 * 多目标拟合分别拟合
				 */
				DMField targetField = targetFields.get(i);
				pcs[i] = buildModelFromConfig(mc, id, logInfo, isRemote,
						targetField, true, isNormalImpute);
				// On the first failing target, the model directories of the targets already built
				// are deleted and null is returned; for example, a failure at i = 2 removes the
				// directories of pcs[0] and pcs[1].
				if (pcs[i] == null) {
					for (int j = 0; j < i; j++) {
						pcs[j].deleteModelDir();
					}
					return null;
				}
			}

			try {
				pcf = mergePredictConfigs(pcs, id, mc.getMessageHandler());
			} catch (Throwable e) {
				throw e;
			}
		} else {
			// Single target: only the first entry of the target list is used.
			pcf = buildModelFromConfig(mc, id, logInfo, isRemote,
					targetFields.get(0), false, isNormalImpute);
		}

		// Record count and model version are stamped only on a successful result.
		if (pcf != null) {
			pcf.setOriginalRecordCount(mc.getRowCount());
			pcf.setModelVersion(DMUtils.readModelVersion());
		}

		return pcf;
	}

	/**
	 * Returns the lone config unchanged when there is one. Otherwise it creates a new model
	 * directory, takes metadata, cluster info and group info from the first sub-model, copies each
	 * sub-model's files into a 1-based "modelN" subfolder, and collects one transform record,
	 * performance and present per target.
	 */
	private static PredictConfig mergePredictConfigs(PredictConfig[] pcs,
			String id, MessageHandler mh) throws IOException {
		if (pcs == null || pcs.length == 0) {
			return null;
		}
		if (pcs.length == 1) {
			return pcs[0];
		}

		PredictConfig pc = new PredictConfig();
		pc.createModelDir(id);
		File modelDir = pc.getModelDir();
		ModelMetaData mmd = pcs[0].getModelMetaData();
		pc.setModelMetaData(mmd);
		// Whether the merge uses cluster layout is decided from the first sub-model alone and then
		// applied to all of them.
		boolean isCluster = pcs[0].getClusterInfo() != null;
		if (isCluster) {
			pc.setClusterInfo(pcs[0].getClusterInfo());
		}

		if (mmd.isBigDataGroup()) {
			pc.setGroupInfo(pcs[0].getGroupInfo());
		}
		ArrayList<ArrayList<PrepRecord>> clusterTransTables = new ArrayList<ArrayList<PrepRecord>>();
		Sequence bigPrepRecords = new Sequence();
		ArrayList<PrepRecord> transTables = new ArrayList<PrepRecord>();

		ModelPerformance[] modelPerformances = new ModelPerformance[pcs.length];
		ModelPresent[] modelPresents = new ModelPresent[pcs.length];

		// Targets are paired with pcs by position, so pcs must follow the order of this list.
		List<DMField> targetFields = mmd.getTargetFields();
		for (int i = 0; i < pcs.length; i++) {
			DMField targetField = targetFields.get(i);
			ModelMetaData subMmd = pcs[i].getModelMetaData();
			DMField subTargetField = subMmd.getDMField(targetField.getVarName());
			if (subTargetField != null) {
				// 枚举值需要用子模型的
				targetField.setListValues(subTargetField.getListValues());
			} else {
				// A target missing from its sub-model is only reported, with its 1-based position;
				// merging goes on.
				if (mh != null) {
					mh.output("No target: " + targetField.getVarName() + " " + (i + 1));
				}
			}
			// Files are copied before the sub-model directory is deleted, so afterwards they exist
			// only under modelN; the third target, for example, lands in "model3".
			DMUtils.copyDir(pcs[i].getModelDir(), new File(modelDir, "model" + (i + 1)));
			pcs[i].deleteModelDir();
			if (isCluster) {
				ArrayList<ArrayList<PrepRecord>> subClusterTransTables = pcs[i].getClusterTransTables();
				// For each cluster j, list j gathers the first transform record of every
				// sub-model, so clusterTransTables.get(j).get(i) belongs to target i; a list is
				// created when the first sub-model reaches cluster j.
				for (int j = 0; j < subClusterTransTables.size(); j++) {
					ArrayList<PrepRecord> subTransTables = subClusterTransTables.get(j);
					ArrayList<PrepRecord> groupTransTables = j < clusterTransTables.size()
							? clusterTransTables.get(j) : null;
					if (groupTransTables == null) {
						groupTransTables = new ArrayList<PrepRecord>();
						clusterTransTables.add(groupTransTables);
					}
					groupTransTables.add(subTransTables.get(0));
				}
			} else {
				if (mmd.isBigDataGroup()) {
					Sequence subBigPrepRecords = pcs[i].getBigPrepRecords();
					// The same layout for big-data groups, but kept in a 1-based Sequence, so
					// group j of every target lands at index j.
					for (int j = 1; j <= subBigPrepRecords.length(); j++) {
						ArrayList<PrepRecord> subTransTables = (ArrayList<PrepRecord>) subBigPrepRecords.get(j);
						ArrayList<PrepRecord> groupTransTables = j <= bigPrepRecords.length()
								? (ArrayList<PrepRecord>) bigPrepRecords.get(j) : null;
						if (groupTransTables == null) {
							groupTransTables = new ArrayList<PrepRecord>();
							bigPrepRecords.add(groupTransTables);
						}
						groupTransTables.add(subTransTables.get(0));
					}
				} else {
					// Plain case: one transform record per target, in target order.
					transTables.add(pcs[i].getTransTables().get(0));
				}
			}
			// Only slot 0 of each sub-model's performance and present arrays is kept, placed at
			// slot i.
			modelPerformances[i] = pcs[i].getModelMetaData().getModelPerformance()[0];
			modelPresents[i] = pcs[i].getModelPresents()[0];
		}

		if (isCluster) {
			pc.setClusterTransTables(clusterTransTables);
		} else {
			if (mmd.isBigDataGroup()) {
				pc.setBigPrepRecords(bigPrepRecords);
			} else {
				pc.setTransTables(transTables);
			}
		}

		/**
		 * 多目标用第一个子模型的记录作为默认数据
		 */
		pc.setSelectedRecord(pcs[0].getSelectedRecord());

		pc.getModelMetaData().setModelPerformance(modelPerformances);
		pc.setModelPresents(modelPresents);

		return pc;
	}

	/**
	 * Builds one single-target model. It returns null when enumeration pretreatment, prepare or
	 * the build fails, and also on ThreadDeath, after ending the external process registered under
	 * id and removing the model directory. Other exceptions remove the model directory and are
	 * rethrown. The finally block removes whichever temporary resources were created.
	 */
	private static PredictConfig buildModelFromConfig(ModelConfig mc,
			String id, LogInfo logInfo, boolean isRemote, DMField targetField,
			boolean isMultiTarget, boolean isNormalImpute) throws Exception {
		PredictConfig pc = new PredictConfig();
		File dmctFile = null;
		ModelMetaData mmd = null;
		DMCTable srcData = null;
		File mainDir = null;
		MessageHandler mh = mc.getMessageHandler();
		try {
			String tempPath = mc.getModelMetaData().getTempPath();
			mainDir = IDEUtils.createTempDir(new File(tempPath), id);
			pc.setTempDir(mainDir);

			mh.output(IdeMessage.get()
					.getMessage("dialogmodeling.preparedata"));
			// Each target gets its own metadata from cloneModelMetaData with empty model and
			// function lists, so this build's results are collected separately.
			mmd = cloneModelMetaData(mc);

			// A normal-imputation request turns off both intelligent imputation and its fallback
			// flag.
			if (isNormalImpute) {
				mmd.setIntelligenceImpute(false);
				mmd.setNormalImputeWhenFaild(false);
			}

			// Looks the target up again by name in the cloned metadata, so later setters act on
			// the clone's field object.
			targetField = mmd.getDMField(targetField.getVarName());
			ArrayList<DMField> fieldList = mmd.getSelectedFieldList(true);
			// Fixes the column order as ID (or a null placeholder), feature fields, then the
			// target, and stores that order as the model field names.
			fieldList = initFieldList(mmd, mc.getSrcData(), targetField);

			List<String> cols = mmd.getModelFieldNames();
			// This copy is written back after prepare, so the build step sees the column list
			// exactly as initFieldList set it.
			ArrayList<String> cloneCols = new ArrayList<String>();
			cloneCols.addAll(cols);

			long t1 = System.currentTimeMillis();
			// Locally, compute columns are prepared on the source first and included in the
			// export; remotely, they are left out of the export and prepared on the exported table
			// afterwards.
			dmctFile = createDMCTableFile(mc, id, mainDir, isRemote);
			if (!isRemote) DMService.prepareComputeCol(mc.getModelMetaData(), mc.getSrcData(), mh);
			srcData = mc.getSrcData().createDMCTable(dmctFile.getAbsolutePath(),
					getNormalFieldNames(mmd, !isRemote), true);
			if (isRemote) {
				DMService.prepareComputeCol(mc.getModelMetaData(), srcData, mh);
			}

			long t2 = System.currentTimeMillis();
			mh.output(IdeMessage.get().getMessage("dialogmodeling.preparedatatime", t2 - t1));

			/**
			 * 选中变量个数
			 */
			int selectCount = mmd.getModelFieldNames().size();
			// Without an ID field the first model name is the null placeholder, so it is not
			// counted; for example, [null, a, b, y] gives 3.
			if (mmd.getIDField() == null) selectCount--;
			mh.output(IdeMessage.get().getMessage("dialogmodeling.selectvarcount", mmd.getFieldList().size(), selectCount));

			/** 枚举转化 */
			if (mmd.isNeedPrepare()) {
				mh.output(IdeMessage.get().getMessage("public.enumtrans"));
				// A failed pretreatment ends this build with null.
				if (!DMUtils.pretreatFieldList(srcData, fieldList, mh)) {
					return null;
				}
				mh.output(IdeMessage.get().getMessage("dialogmodeling.enumtranstime", (System.currentTimeMillis() - t2)));
			} else {
				DMUtils.setFieldValues(srcData, mmd.getFieldList());
			}

			// Stores the per-target balance parameter and row-id groups in mmd, where
			// runModelBuild reads them.
			calcModelParam(mmd, srcData, targetField, mainDir, mh);

			File logFile = null;
			if (logInfo != null) {
				logFile = logInfo.getLogFile();
			}
			
			pc.setModelMetaData(mmd);
			if (logFile != null) {
				mmd.setLogFile(logFile.getAbsolutePath());
			}

			Object prepareResult = null;
			// With prepare, the model directory is created inside prepare(); without it, here, so
			// pc.getModelDir() is set before the build step in both cases.
			if (mmd.isNeedPrepare()) {
				prepareResult = prepare(id, pc, srcData, fieldList, mh, mainDir, targetField);
				if (prepareResult == null) {
					return null;
				}
			} else {
				pc.createModelDir(id);
			}

			mmd.setModelFieldNames(cloneCols);

			boolean isSuccess = buildWithPrepareResult(id, pc, srcData, prepareResult,
					mh, mainDir, (logFile == null ? null : logFile.getAbsolutePath()), targetField, isMultiTarget);
			if (!isSuccess) {
				return null;
			}
		} catch (java.lang.ThreadDeath td) {
			terminateProcess(id);
			if (pc.getModelDir() != null) {
				DMUtils.deleteFile(pc.getModelDir());
			}
			return null;
		} catch (Exception ex) {
			// Any other exception also removes the partial model directory, then propagates.
			if (pc.getModelDir() != null) {
				DMUtils.deleteFile(pc.getModelDir());
			}
			throw ex;
		} catch (Throwable th) {
			throw th;
		} finally {
			/**
			 * 每一个步骤保证删除临时文件
			 */
			try {
				// Each cleanup step has its own try, so one failure does not skip the rest; errors
				// are only reported to the handler.
				if (mmd != null
						&& StringUtils.isValidString(mmd.getPrepareTempDir())) {
					DMUtils.deleteFile(new File(mmd.getPrepareTempDir()));
				}
			} catch (Throwable tt3) {
				mh.output(DMUtils.getThrowableString(tt3));
			}

			try {
				// The table is closed before its backing file is deleted in the next step.
				if (srcData != null) {
					srcData.close();
				}
			} catch (Throwable tt3) {
				mh.output(DMUtils.getThrowableString(tt3));
			}

			try {
				if (dmctFile != null) {
					DMUtils.deleteFile(dmctFile);
				}
			} catch (Throwable tt3) {
				mh.output(DMUtils.getThrowableString(tt3));
			}

			try {
				if (mainDir != null) {
					DMUtils.deleteFile(mainDir);
				}
			} catch (Throwable tt3) {
				mh.output(DMUtils.getThrowableString(tt3));
			}
		}
		return pc;
	}

	public static File createPcfFile(PredictConfig pc, String tempPath,
			MessageHandler mh) throws Exception {
		return createPcfFile(pc, tempPath, null, mh);
	}

	/**
	 * Returns null with a "no model file" message when pc is null or its model directory is
	 * missing, not a directory, or empty. Otherwise it writes the config together with the model
	 * directory into one file and returns that file.
	 */
	public static File createPcfFile(PredictConfig pc, String tempPath,
			String fileName, MessageHandler mh) throws Exception {
		if (pc == null) {
			mh.output(IdeMessage.get().getMessage("dialogmodeling.nomodelfile"));
			return null;
		}

		File modelDir = pc.getModelDir();
		if (modelDir.exists() && modelDir.isDirectory()) {
			File[] files = modelDir.listFiles();
			if (files == null || files.length == 0) {
				mh.output(IdeMessage.get()
						.getMessage("dialogmodeling.nomodelfile"));
				return null;
			}
		} else {
			mh.output(IdeMessage.get().getMessage("dialogmodeling.nomodelfile"));
			return null;
		}
		mh.output(IdeMessage.get().getMessage("dialogmodeling.genmodelfile"));
		File tmpPcfFile;

		// Without a name, a "temp_" file is created under tempPath and marked for deletion on JVM
		// exit; a given name is used as is and kept.
		if (fileName == null) {
			tmpPcfFile = IDEUtils.createTempFile(new File(tempPath), "temp_", "pcf");
			tmpPcfFile.deleteOnExit();
		} else {
			tmpPcfFile = new File(fileName);
		}

		// Failure is signalled by a non-null message rather than an exception.
		String errMsg = DMUtils.writePredictConfig(
				tmpPcfFile.getAbsolutePath(), pc, modelDir);
		if (errMsg != null) {
			mh.output(errMsg);
			return null;
		}

		mh.output(IdeMessage.get().getMessage("dialogmodeling.genfilesucc"));
		return tmpPcfFile;
	}

	/**
	 * 每个模型都重新深度复制一遍模型参数
	 */
	public static ModelMetaData cloneModelMetaData(ModelConfig mc) {
		ModelMetaData mmd = mc.getModelMetaData().deepClone();

		// runModelBuild later appends the ensemble method name to this function list.
		mmd.setModelList(new ArrayList<SuperModel>());
		mmd.setFunctionList(new ArrayList<String>());
		return mmd;
	}

	/**
	 * Keeps the model field names in order. It drops compute columns only when containsCompute is
	 * false, and it keeps names with no field definition; for example, [id, a, c, y] with c
	 * computed gives [id, a, y].
	 */
	public static ArrayList<String> getNormalFieldNames(ModelMetaData mmd,
			boolean containsCompute) {
		List<String> fieldNames = mmd.getModelFieldNames();
		ArrayList<String> normalNames = new ArrayList<String>();
		for (String name : fieldNames) {
			DMField field = mmd.getDMField(name);
			if (field != null) {
				if (containsCompute) {
					normalNames.add(name);
				} else {
					if (!field.isComputeCol()) {
						normalNames.add(name);
					}
				}
			} else {
				normalNames.add(name);
			}
		}
		return normalNames;
	}

	/**
	 * 终止建模进程
	 * 
	 * @param id
	 */
	public static void terminateProcess(String id) {
		// Errors are swallowed, so the call can be made for an id that has no running process, as
		// the finally block in prepare does.
		try {
			ImBuildModel.destroy(id);
		} catch (Throwable tt) {
		}
	}

	/**
	 * Detects the ID field and records it on mmd, then builds the column list. Feature fields that
	 * fail checkFieldSelected are marked non-source and left out. The returned field list is
	 * parallel to the stored column names.
	 */
	public static ArrayList<DMField> initFieldList(ModelMetaData mmd,
			DMCTable dmct, DMField targetField) throws Exception {
		ArrayList<DMField> fieldList = mmd.getSelectedFieldList(true);
		DMField idField = DMUtils.getIDField(fieldList, dmct);
		mmd.setIDField(idField);

		ArrayList<String> cols = new ArrayList<String>();

		/**
		 * 加上ID字段
		 */
		if (idField == null) {
			// The null placeholder keeps the ID slot at index 0 whether or not an ID field exists.
			cols.add(null);
		} else {
			cols.add(idField.getVarName());
		}
		for (DMField f : fieldList) {
			if (!f.isTarget()) {
				// Fields with data type code 20 are skipped without being marked non-source,
				// unlike unselected fields.
				if (f.getDataType() == 20) {
					continue;
				}
				if (DMUtils.checkFieldSelected(dmct, f)) {
					cols.add(f.getVarName());
				} else {
					f.setSource(false);
				}
			}
		}
		// The target is always last; runModelBuild passes the last prepared column to the JSON
		// export as the target name.
		cols.add(targetField.getVarName());

		/**
		 * 设置一下字段列
		 */
		mmd.setModelFieldNames(cols);
		ArrayList<DMField> newFieldList = new ArrayList<DMField>();
		for (String name : cols) {
			newFieldList.add(DMUtils.getDMField(fieldList, name));
		}
		return newFieldList;
	}

	/**
	 * Derives the path of the exported table from a temporary data file by inserting "_prepare"
	 * before ".mtx", or appending it otherwise. For example, x.mtx becomes x_prepare.mtx and x.dat
	 * becomes x.dat_prepare. The returned file is not created here, only marked for deletion on
	 * exit.
	 */
	public static File createDMCTableFile(ModelConfig mc, String id,
			File mainDir, boolean isRemote) {
		String sDmctFile;
		if (isRemote) {
			sDmctFile = mc.createTempDataFile(mainDir, id).getAbsolutePath();
		} else {
			sDmctFile = IDEUtils.createTempFile(mainDir, id, "mtx")
					.getAbsolutePath();
		}
		if (sDmctFile.endsWith("." + "mtx")) {
			sDmctFile = sDmctFile.substring(0, sDmctFile.length()
					- "mtx".length() - 1)
					+ "_prepare" + "." + "mtx";
		} else {
			sDmctFile = sDmctFile + "_prepare";
		}
		final File dmctFile = new File(sDmctFile);
		dmctFile.deleteOnExit();

		return dmctFile;
	}

	/**
	 * For type code 3, builds one RowIds per enumeration value and resets the balance parameter to
	 * 1 when any class has majority × param greater than the row count; for example, 900 × 2 >
	 * 1000. For type code 1, builds a single RowIds and resets when minority × param exceeds the
	 * majority count; for example, 100 × 10 > 950. A parameter of 0 skips both checks, and other
	 * types leave groupIds null.
	 */
	public static void calcModelParam(ModelMetaData mmd, DMCTable srcData,
			DMField targetField, File mainDir, MessageHandler handler)
			throws Exception {
		int tIndex = mmd.getMultiTargetIndex(targetField.getVarName());
		int[] balanceParams = mmd.getBalanceParams();
		int balanceParam = balanceParams[tIndex];
		byte targetType = targetField.getDataType();
		Float target1Percent = null;
		List<RowIds> groupIds = null;
		if (targetType == 3 || targetType == 1) {
			int count = srcData.length();

			if (targetType != 1) {
				groupIds = getGroupIndex(srcData, targetField, mainDir);
				for (int i = 0, len = groupIds.size(); i < len; i++) {
					RowIds rowIds = groupIds.get(i);
					int majCount = rowIds.getMajorityCount();
					int minCount = rowIds.getMinorityCount();
					if (balanceParam != 0) {
						if (majCount * balanceParam > count) {
							double ratio = (double) majCount / minCount;
							handler.output(IdeMessage
									.get()
									.getMessage(
											"dialogmodeling.errorbalance",
											ControlUtils.format(ratio)));
							/**
							 * 当数据不平衡时，不使用balance
							 */
							balanceParam = 1;
							// One reset is enough, so the loop stops at the first class that fails
							// the check.
							break;
						}
					}
				}
			} else {
				Object average = DMUtils.getDMCColAverage(srcData,
						targetField.getVarName());
				// A null column average leaves target1Percent and groupIds null, so no row ids are
				// built.
				if (average != null) {
					target1Percent = new Float(((Number) average).floatValue());
					groupIds = new ArrayList<RowIds>();

					RowIds rowIds = getRowIds(srcData, targetField, mainDir);
					groupIds.add(rowIds);

					int majCount = rowIds.getMajorityCount();
					int minCount = rowIds.getMinorityCount();
					if (balanceParam != 0) {
						if (minCount * balanceParam > majCount) {
							double ratio = (double) majCount / minCount;
							handler.output(IdeMessage
									.get()
									.getMessage(
											"dialogmodeling.errorbalance",
											ControlUtils.format(ratio)));

							/**
							 * 当数据不平衡时，不使用balance
							 */
							balanceParam = 1;
						}
					}
				}
			}
		}

		// The value is written back at this target's index, where runModelBuild reads it.
		balanceParams[tIndex] = balanceParam;
		mmd.setBalanceParams(balanceParams);

		ArrayList<Float> P1 = new ArrayList<Float>();
		P1.add(target1Percent);
		mmd.setGroupIds(groupIds);
	}

	// 二分类问题：目标值为1的行号记为少数类，其余行号记为多数类
	public static RowIds getRowIds(DMCTable dmct, DMField field, File tmpDir)
			throws Exception {
		RowIds rowIds = new RowIds(tmpDir);
		DMCColumnReader colReader = null;
		try {
			colReader = DMUtils.getDMCColumnReader(dmct, field.getVarName());
			if (colReader != null) {
				int i = 1;
				while (colReader.hasNext()) {
					final Object val = colReader.next();

					if (val != null) {
						if (((Number) val).intValue() == 1) {
							rowIds.outMinority(i);
							i++;
						} else {
							rowIds.outMajority(i);
							i++;
						}
					} else {
						rowIds.outMajority(i);
						i++;
					}
				}
			}
		} finally {
			rowIds.close();
			if (colReader != null) {
				colReader.finish();
			}
		}
		return rowIds;
	}

	/**
	 * One-vs-rest split: values are matched by intValue against 0..n-1, and the row becomes
	 * minority in its own group and majority in every other. Example with three values: row 5
	 * holding 2 is minority in group 2 and majority in groups 0 and 1. A null value skips the row
	 * but still uses up its number.
	 */
	public static List<RowIds> getGroupIndex(DMCTable dmct, DMField field,
			File tmpDir) throws Exception {
		int targetCount = field.getListValues().length();
		List<RowIds> groupLists = new ArrayList<RowIds>();
		for (int i = 0; i < targetCount; i++) {
			groupLists.add(new RowIds(tmpDir));
		}

		DMCColumnReader colReader = null;
		try {
			colReader = DMUtils.getDMCColumnReader(dmct, field.getVarName());
			if (colReader != null) {
				int i = 0;
				while (colReader.hasNext()) {
					Object obj = colReader.next();
					i++;
					if (obj != null) {
						for (int j = 0; j < targetCount; j++) {
							RowIds rowIds = groupLists.get(j);
							if (((Number) obj).intValue() == j) {
								rowIds.outMinority(i);
							} else {
								rowIds.outMajority(i);
							}
						}
					}
				}
			}
		} finally {
			for (RowIds rowIds : groupLists) {
				rowIds.close();
			}
			if (colReader != null) {
				colReader.finish();
			}
		}
		return groupLists;
	}

	public static Object prepare(String id, PredictConfig pc,
			DMCTable srcData, List<DMField> fieldList, MessageHandler handler,
			File mainDir, DMField targetField) throws Exception {
		// The model directory is created here, before prepare writes its impute directory into it.
		return prepare(id, pc.getModelMetaData(), pc.createModelDir(id),
				srcData, fieldList, handler, mainDir, targetField);
	}

	/**
	 * Records on mmd the prepare CSV path, a temporary impute directory and an impute directory
	 * inside modelDir, then runs DMUtils.prepare under a fresh UUID process id. It returns that
	 * result, or null on ThreadDeath. The finally block ends the prepare process and deletes the
	 * temporary directory in every case.
	 */
	public static Object prepare(String id, ModelMetaData mmd, File modelDir,
			DMCTable srcData, List<DMField> fieldList, MessageHandler handler,
			File mainDir, DMField targetField) throws Exception {
		handler.output(IdeMessage.get().getMessage("public.startprepare"));
		long startTime = System.currentTimeMillis();

		String preparePath = IDEUtils.createTempFile(mainDir, "prepare",
				".csv").getAbsolutePath();

		mmd.setPrepareDataPath(preparePath);
		File prepareTmpDir = null;
		String pid = UUID.randomUUID().toString();

		try {
			prepareTmpDir = IDEUtils.createTempDir(mainDir, "impute");
			mmd.setPrepareTempDir(prepareTmpDir.getAbsolutePath());
			// The impute directory sits inside modelDir, so it becomes part of the model files
			// that createPcfFile writes out.
			mmd.setImputeDir(new File(modelDir, "impute").getAbsolutePath());

			Object prepareResult = DMUtils.prepare(mmd, srcData, handler, pid, targetField);
			
			handler.output(IdeMessage
					.get()
					.getMessage(
							"public.preparetime",
							(System.currentTimeMillis() - startTime)));
			handler.output(IdeMessage.get().getMessage("public.prepareend"));

			return prepareResult;
		} catch (java.lang.ThreadDeath td) {
			terminateProcess(pid);
			return null;
		} finally {
			terminateProcess(pid);

			if (prepareTmpDir != null) {
				try {
					DMUtils.deleteFile(prepareTmpDir);
				} catch (Throwable tt) {
				}
			}
		}
	}

	/**
	 * Handles three cases. A Sequence carries group info at position 1 and one PrepInfo per group
	 * from position 2 on, each built into its own subfolder. A single PrepInfo is built into
	 * modelDir. A null result is accepted only when no prepare is needed. Field importances are
	 * then read from the advice files, and a missing importance map counts as failure.
	 */
	private static boolean buildWithPrepareResult(String id, PredictConfig pc,
			DMCTable srcData, Object prepareResult, MessageHandler handler,
			File mainDir, String logFile, DMField targetField,
			boolean isMultiTarget) throws Exception {
		boolean isSuccess = true;
		ModelMetaData mmd = pc.getModelMetaData();

		handler.output(IdeMessage.get().getMessage("public.buildmodel"));
		long startTime = System.currentTimeMillis();

		File modelDir = pc.getModelDir();
		ArrayList<String> impPaths = new ArrayList<String>();
		ArrayList<PrepRecord> Ps = new ArrayList<PrepRecord>();
		if (prepareResult != null) {
			if (prepareResult instanceof Sequence) {
				/**
				 * prepareResult是序列的话表示prepare时有分组结果
				 */
				Sequence results = (Sequence) prepareResult;
				pc.setGroupInfo((GroupInfo) results.get(1));
				Sequence bigPrepRecords = new Sequence();

				int modelPresentCount = 1;
				List<ModelPresent[]> groupMps = new ArrayList<ModelPresent[]>();

				// For example, a result of length 4 holds group info plus three groups, built into
				// g_0, g_1 and g_2.
				for (int i = 2, len = results.length(); i <= len; i++) {
					PrepInfo pi = (PrepInfo) results.get(i);
					ArrayList<PrepRecord> prs = new ArrayList<PrepRecord>();
					prs.add(pi.getPrepInfo());
					bigPrepRecords.add(prs);

					/**
					 * 每一组创建一个子目录，把模型文件全部放于子目录中
					 */
					File groupModelDir = new File(modelDir, "g_" + (i - 2));
					groupModelDir.mkdir();
					boolean tmp = buildWithPrepInfo(pc, id, pi, srcData, mmd,
							groupModelDir, impPaths, Ps, handler, mainDir,
							logFile, targetField, isMultiTarget);
					// After the first failing group isSuccess stays false, but the remaining
					// groups are still built.
					if (isSuccess) {
						isSuccess = tmp;
					}
					/**
					 * 收集每组的ModelPresent，稍后合并
					 */
					ModelPresent[] mps = pc.getModelPresents();
					groupMps.add(mps);
					// Each group starts from a fresh one-slot array, because runModelBuild writes
					// its present into slot index 0.
					pc.setModelPresents(new ModelPresent[1]);
				}
				// The first non-null group present absorbs the others through merge; for groups A,
				// B, C this calls A.merge(B), then A.merge(C).
				ModelPresent[] mergedMps = new ModelPresent[modelPresentCount];
				for (int i = 0; i < modelPresentCount; i++) {
					ModelPresent mergedMp = null;
					for (int g = 0; g < groupMps.size(); g++) {
						ModelPresent[] mps = groupMps.get(g);
						if (mps != null) {
							if (mergedMp == null) {
								mergedMp = mps[i];
							} else {
								mergedMp.merge(mps[i]);
							}
						}
					}
					mergedMps[i] = mergedMp;
				}
				pc.setModelPresents(mergedMps);
				pc.setBigPrepRecords(bigPrepRecords);
			} else {
				PrepInfo pi = (PrepInfo) prepareResult;
				ArrayList<PrepRecord> prs = new ArrayList<PrepRecord>();
				prs.add(pi.getPrepInfo());
				pc.setTransTables(prs);

				isSuccess = buildWithPrepInfo(pc, id, (PrepInfo) prepareResult,
						srcData, mmd, modelDir, impPaths, Ps, handler, mainDir,
						logFile, targetField, isMultiTarget);
			}
		} else {
			if (mmd.isNeedPrepare()) {
				handler.output("Prepare result is null.");
				return false;
			}

			isSuccess = buildWithPrepInfo(pc, id, null, srcData, mmd,
					modelDir, impPaths, Ps, handler, mainDir, logFile,
					targetField, isMultiTarget);
		}

		// Importance is read from every advice file collected in impPaths and, when prepared, from
		// the matching PrepRecords.
		HashMap<String, Double> imp = DMUtils.readImp(Ps, impPaths, mmd.isNeedPrepare());
		if (imp != null) {
			ArrayList<DMField> allList = mmd.getFieldList();
			if (allList != null) {
				for (DMField f : allList) {
					Double impVal = imp.get(f.getVarName());
					if (impVal != null) {
						f.setImp(impVal);
					} else {
						// Fields absent from the importance map get 0 rather than keeping an older
						// value.
						f.setImp(0d);
					}
				}
			}
		} else {
			isSuccess = false;
		}

		if (isSuccess) {
			handler.output(IdeMessage.get().getMessage("dialogmodeling.modelingtime",
					(System.currentTimeMillis() - startTime)));
		}

		try {
			// Performance is computed even after a failed build; errors here are only reported and
			// do not change the result.
			ModelPerformance[] mps = calcModelPerformances(pc, targetField);
			if (mps != null) {
				pc.getModelMetaData().setModelPerformance(mps);
			}
		} catch (Exception e) {
			handler.output(DMUtils.getThrowableString(e));
		}

		return isSuccess;
	}

	/**
	 * Without prepare, builds directly on the source data with no PrepRecord. With prepare, a null
	 * PrepInfo returns false; otherwise the build uses the record's result table, and the file
	 * named by prepInfo.getFn() is deleted afterwards. Slot index 0 is always used.
	 */
	private static boolean buildWithPrepInfo(PredictConfig pc, String id,
			PrepInfo prepInfo, DMCTable srcData, ModelMetaData mmd,
			File modelDir, ArrayList<String> impPaths, ArrayList<PrepRecord> Ps,
			MessageHandler handler, File mainDir, String logFile,
			DMField targetField, boolean isMultiTarget) throws Exception {
		if (!mmd.isNeedPrepare()) {
			pc.setModelPresents(new ModelPresent[1]);
			return runModelBuild(id, pc, srcData, null, modelDir
					.getAbsolutePath(), impPaths, Ps, null, 0, logFile,
					handler, mainDir, targetField);
		}

		if (prepInfo == null) {
			return false;
		}

		boolean isSuccess = true;
		boolean isAdvSelect = mmd.isAdvanceSelect();

		PrepRecord P = prepInfo.getPrepInfo();

		pc.setModelPresents(new ModelPresent[1]);
		if (isAdvSelect) {
			/**
			 * 删除和合并，参数准备
			 */
			ArrayList<String> deleteVars = P.getDelCns();
			ArrayList<String> biGroups = P.getBinaryCns();
			removeDeletedVars(modelDir, deleteVars);
			encodeBinaryVars(modelDir, biGroups);
		}
		isSuccess = runModelBuild(id, pc, srcData, P, modelDir
				.getAbsolutePath(), impPaths, Ps, prepInfo.getFn(), 0, logFile,
				handler, mainDir, targetField);

		return isSuccess;
	}

	/**
	 * Writes a JSON settings file, runs the external build on the chosen table and collects
	 * outputs from modelDir: the advice file for importance, the default record, the ensemble
	 * method name and the model present.
	 */
	private static boolean runModelBuild(String id, PredictConfig pc,
			DMCTable srcData, PrepRecord P, String modelDir,
			ArrayList<String> impPaths, ArrayList<PrepRecord> Ps,
			String prepareDataPath, int index, String logFile, MessageHandler handler,
			File mainDir, DMField targetField) throws Exception {
		File dirFile = new File(modelDir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File buildModelParamFile = null;
		File destFile = null;
		try {
			ModelMetaData mmd = pc.getModelMetaData();

			DMCTable resTable;
			if (mmd.isNeedPrepare()) {
				resTable = P.getResTable();
			} else {
				resTable = srcData;
			}

			int colCount;
			if (pc.getModelMetaData().isNeedPrepare()) {
				colCount = P.getPreparedCols() == null ? 0 : P.getPreparedCols()
						.size();
				// Two or fewer prepared columns, for example [id, y], close the result table and
				// raise an error.
				if (colCount <= 2) {
					if (resTable != null) {
						try {
							resTable.close();
						} catch (Exception ex) {
						}
					}
					throw new RQException(IdeMessage.get().getMessage(
							"modeling.novarprepare"));
				}
			} else {
				colCount = srcData.getColumnCount();
			}

			/**
			 * 建模参数的临时json文件
			 */
			buildModelParamFile = IDEUtils.createTempFile(mainDir,
					"model_settings", ".json");

			byte targetType = mmd.getTargetType();
			boolean isResample = mmd.isResample();
			if (DMUtils.isEnumType(targetType)) {
				isResample = false;
			}

			int ip = pc.getModelMetaData().getTestDataPercent();
			// For example, a test percent of 20 gives 0.2f; 0 stays 0.
			float p = ip == 0 ? 0 : new Double(ip / 100.0).floatValue();

			int tIndex = mmd.getMultiTargetIndex(targetField.getVarName());
			// k is the balance parameter after any reset in calcModelParam.
			int k = pc.getModelMetaData().getBalanceParams()[tIndex];

			DataInfoParam dataInfo = null;
			try {
				RowIds rowIds = null;
				// Only type code 1 passes row ids and k to getDataInfoParam; other types pass the
				// row count. An error here is reported and leaves dataInfo null while the build
				// goes on.
				if (mmd.getGroupIds() != null && !mmd.getGroupIds().isEmpty()) {
					rowIds = (RowIds) mmd.getGroupIds().get(index);
				}
				if (targetType == 1) {
					dataInfo = DMUtils.getDataInfoParam(rowIds, k, p,
							ConfigOptions.iResampleMultiple, colCount);
				} else if (targetType == 3) {
					dataInfo = DMUtils.getDataInfoParam(null, srcData
							.length(), p, ConfigOptions.iResampleMultiple,
							colCount);
				} else {
					dataInfo = DMUtils.getDataInfoParam(null, srcData
							.length(), p, ConfigOptions.iResampleMultiple,
							colCount);
				}
			} catch (Exception ex) {
				handler.output(ex.getMessage());
			}

			// The advice file feeds importance, the p file feeds the default record, and the json
			// file supplies the method name and model present.
			String adviseFile = new File(modelDir, "a.csv").getAbsolutePath();
			String pFile = new File(modelDir, "p.csv").getAbsolutePath();
			String jsonFile = new File(modelDir, "i.json").getAbsolutePath();

			if (!DMUtils.isOptimalParamEnabled()) {
				mmd.setOptimalParam(false);
			}

			String jsonPath = buildModelParamFile.getAbsolutePath();
			String modelPath = new File(modelDir, "model.ym").getAbsolutePath();

			ArrayList<String> preparedCols;
			if (mmd.isNeedPrepare()) {
				preparedCols = P.getPreparedCols();
			} else {
				String[] colNames = srcData.getColNames();
				preparedCols = new ArrayList<String>();
				for (String cn : colNames) {
					preparedCols.add(cn);
				}
			}

			destFile = IDEUtils.createTempFile(mainDir, "dest", ".csv");

			// The export option is "ct", or "ctq" when escaping is on.
			String exportOpt = "ct";
			if (mmd.isEscape()) {
				exportOpt += "q";
			}

			DMUtils.exportBuildModelParamJson(mmd, jsonPath, destFile
					.getAbsolutePath(), preparedCols.get(preparedCols.size() - 1),
					"UTF-8", isResample, modelPath, pFile, adviseFile, jsonFile,
					logFile, dataInfo, srcData, handler);

			// The process is registered under id, which terminateProcess(id) uses after a
			// ThreadDeath; info lines are forwarded to the handler and records are ignored.
			ImBuildModel.buildModel(id, jsonPath,
					resTable, destFile.getAbsolutePath(), preparedCols, new InfoListener() {

						public void infoReceived(String info) {
							handler.output(info);
						}

						public void recordReceived(BaseRecord r) {
						}

					}, exportOpt, "UTF-8");
			impPaths.add(adviseFile);
			if (mmd.isNeedPrepare()) {
				Ps.add(P);
			}

			/**
			 * 最好弄个赋值，全部赋值，只要不报错
			 */
			if (pc.getSelectedRecord() == null) {
				selectDefaultRecord(pFile, pc, mmd, srcData, mmd.getIDField());
			}

			String method = null;
			try {
				method = DMUtils.readJsonResultString(jsonFile, "ensemble_method");
				if (StringUtils.isValidString(method)) {
					mmd.getFunctionList().add(method);
				}
			} catch (Throwable ex) {
				handler.output(IdeMessage.get().getMessage("dialogmodeling.nofuncname"));
			}

			// The present is stored at slot index, with the flag true only for type code 1.
			pc.getModelPresents()[index] = DMUtils
					.getModelPresent(jsonFile, (targetType == 1));
			return true;
		} finally {
			// Removes the settings JSON, the prepare data file and the dest CSV, each in its own
			// try so one failure does not stop the others.
			try {
				if (buildModelParamFile != null
						&& StringUtils.isValidString(buildModelParamFile
								.getAbsolutePath())) {
					DMUtils.deleteFile(new File(buildModelParamFile
							.getAbsolutePath()));
				}
			} catch (Throwable tt) {
				handler.output(DMUtils.getThrowableString(tt));
			}

			try {
				if (prepareDataPath != null) {
					File prepareDataFile = new File(prepareDataPath);
					if (prepareDataFile != null && prepareDataFile.exists()) {
						DMUtils.deleteFile(prepareDataFile);
					}
				}
			} catch (Throwable tt) {
				handler.output(DMUtils.getThrowableString(tt));
			}

			try {
				if (destFile != null && destFile.exists()) {
					DMUtils.deleteFile(destFile);
				}
			} catch (Throwable tt) {
				handler.output(DMUtils.getThrowableString(tt));
			}
		}
	}

	private static void encodeBinaryVars(File dir, ArrayList<String> biGroups) {
	}

	private static void removeDeletedVars(File dir, ArrayList<String> deleteVars) {
	}

	/**
	 * Finds the row whose ID equals the one DMUtils.perfectID reads from the p file, falling back
	 * to row 1 when there is no ID field, no match or an out-of-range row. It then replaces each
	 * non-target source field with a 0-based position in its list values. Any exception abandons
	 * the step silently, leaving the selected record unset.
	 */
	private static void selectDefaultRecord(String filePath,
			PredictConfig pc, ModelMetaData mmd, DMCTable srcData, DMField idField) {

		try {
			Object id = DMUtils.perfectID(filePath, new Integer(1));
			int index = 1;
			int tlen = srcData.length();
			if (id != null && idField != null) {
				DMCColumnReader colReader = null;
				try {
					colReader = DMUtils.getDMCColumnReader(srcData, idField.getVarName());
					if (colReader != null) {
						for (int i = 0; colReader.hasNext(); i++) {
							Object tmpId = colReader.next();
							if (id.equals(tmpId)) {
								// 记录序号从1开始
								index = i + 1;
								break;
							}
						}
					}
				} finally {
					if (colReader != null) {
						colReader.finish();
					}
				}
			}

			if (index < 1 || index > tlen) {
				index = 1;
			}

			BaseRecord r = DMUtils.getRecord(srcData, index);
			if (r == null) {
				return;
			}

			for (String fn : mmd.getSelectedFieldNames(true)) {
				DMField f = mmd.getDMField(fn);
				if (!f.isTarget() && f.isSource()) {
					Sequence vals = f.getListValues();

					int i = r.getFieldIndex(fn);
					if (vals == null) {
						// Fields without list values are set to 0.
						r.set(i, new Integer(0));
					} else {
						Object val = r.getFieldValue(i);
						switch (f.getDataType()) {
						case 1:
						case 2:
						case 3:
						case 20:
							// The Sequence position is 1-based, so it is shifted down by one and
							// floored at 0; for example, value C in [A, B, C] gives 2.
							r.set(i, new Integer(Math.max(0, vals.firstIndexOf(val) - 1)));
							break;
						case 13: {
							// Dates are compared as long values, and when no match is found the
							// position of the field average is used instead.
							Long tmp = DMUtils.getDateLong(val);
							Sequence seq = new Sequence();
							for (int j = 1, len = vals.length(); j <= len; j++) {
								seq.add(DMUtils.getDateLong(vals.get(j)));
							}
							int number = seq.firstIndexOf(tmp);
							if (number > 0) {
								r.set(i, new Integer(number - 1));
							} else {
								number = IDEUtils.getNumberIndex(f.getListValues(), (Long) f.getAvg());
								r.set(i, new Integer(Math.max(0, number - 1)));
							}
						}
							break;
						default:
							// Other types fall back to the position of the field average when the
							// value is not in the list.
							int number = f.getListValues().firstIndexOf(val);
							if (number > 0) {
								r.set(i, new Integer(number - 1));
							} else {
								number = IDEUtils.getNumberIndex(f.getListValues(), (Number) f.getAvg());
								r.set(i, new Integer(Math.max(0, number - 1)));
							}
							break;
						}
					}
				}
			}

			pc.setSelectedRecord(r);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Builds one performance per target count. For type code 3, the P table is read with count
	 * equal to that target count; otherwise with 1. A missing P table makes the whole result null.
	 * A second table, read with flag 1, supplies the metrics for prepared data, copied into the
	 * "1" fields when present.
	 */
	public static ModelPerformance[] calcModelPerformances(PredictConfig pc, DMField targetField) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		byte targetType = mmd.getTargetType();
		int targetCount = DMUtils.getTargetCount(pc.getModelMetaData());

		ModelPerformance[] mps = new ModelPerformance[targetCount];
		for (int index = 0; index < targetCount; index++) {
			int count = 1;
			if (targetType == 3) {
				count = targetCount;
			}
			Table p = pc.getPTable(index, count, (byte) 0);
			if (p == null) {
				return null;
			}
			mps[index] = ModelPerformanceImpl.calcModelPerformance(p, targetField, pc.getModelMetaData().getAccuracySetting());

			Table p2 = pc.getPTable(index, 1, (byte) 1);
			ModelPerformance mp2 = ModelPerformanceImpl.calcPreparedModelPerformance(p2, targetField);
			if (mp2 != null) {
				mps[index].setMSE1(mp2.getMSE1());
				mps[index].setRMSE1(mp2.getRMSE1());
				mps[index].setSquareR1(mp2.getSquareR1());
				mps[index].setGINI1(mp2.getGINI1());
				mps[index].setMAE1(mp2.getMAE1());
				mps[index].setMAPE1(mp2.getMAPE1());
				mps[index].setResidualTable1(mp2.getResidualTable1());
			}
		}

		return mps;
	}
}
