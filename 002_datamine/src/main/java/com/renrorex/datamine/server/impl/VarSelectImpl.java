/*
 * Runs variable (feature) selection for a model config and returns the chosen source column names.
 * varSelect is the entry point: it calls selectForTarget once per target field and merges the
 * results. selectForTarget works on a cloned ModelMetaData and a temp directory, and builds a
 * DMCTable from the source data. It then optionally runs preparation and passes the table and the
 * preparation result through runSelect and selectWithInfo to selectWithRecord. selectWithRecord
 * writes a JSON parameter file and a CSV data file, runs ImFeatureSelection, and reads the
 * "selected_col" list back. Every temp file and directory is deleted in finally blocks, and
 * cleanup errors are reported through the MessageHandler rather than thrown.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ImFeatureSelection;
import com.renrorex.datamine.function.ImpV;
import com.renrorex.datamine.function.PrepInfo;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.RowIds;
import com.renrorex.datamine.metadata.param.DataInfoParam;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 变量筛选实现方法
 *
 */

public class VarSelectImpl {

	//多目标时依次对每个目标变量筛选并合并结果
	public static List<String> varSelect(String id, ModelConfig mc, VarSelectParam param, LogInfo logInfo, boolean isRemote) throws Exception{
		List<String> fieldNames;
		ModelMetaData mmd = mc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		// With several targets, each name is kept once, in the order first seen: if target A
		// yields [x,y] and target B yields [y,z], the result is [x,y,z]. A target that returns
		// null is skipped, so this branch returns an empty list rather than null. The
		// single-target branch assumes at least one target field and may return null.
		if(mmd.isMultiTarget()) {
			//新建一个变量列表
			fieldNames = new ArrayList<String>();
			//依次执行变量筛选
			for(int i=0; i<targetFields.size(); i++) {
				DMField targetField = targetFields.get(i);
				List<String> names = selectForTarget(mc, id, logInfo, isRemote, targetField, true, param);
				if(names!=null) {
					for(String n : names) {
						if(!fieldNames.contains(n)) {
							fieldNames.add(n);
						}
					}
				}
			}
		}else {
			// The single-target branch passes isMultiTarget=false, so the selector runs without
			// the multi-target handling.
			fieldNames = selectForTarget(mc, id, logInfo, isRemote, targetFields.get(0), false, param);
		}
		return fieldNames;
	}
	
	/**
	 * 对单个目标变量进行变量筛选
	 */
	private static List<String> selectForTarget(ModelConfig mc, String id, LogInfo logInfo, boolean isRemote, DMField targetField, boolean isMultiTarget, VarSelectParam vsp) throws Exception {
		
		DMCTable srcData = null;
		ModelMetaData mmd = null;
		final MessageHandler mh = mc.getMessageHandler();
		
		File mainDir = null;
		File dmctFile = null;
		
		try
		{
			//创建临时目录
			String tempPath = mc.getModelMetaData().getTempPath();
			// The temp directory is named by the task id under the model's temp path and is
			// removed in the finally block.
			mainDir = IDEUtils.createTempDir(new File(tempPath), id);
			
			mh.output(IdeMessage.get().getMessage("dialogmodeling.preparedata"));
			
			// Work on a clone so that switching off big-data grouping and intelligent imputation
			// does not change the caller's ModelConfig.
			mmd = BuildModelImpl.cloneModelMetaData(mc);
			mmd.setBigDataGroup(false);
			mmd.setIntelligenceImpute(false);
			//更新拆分后的目标变量字段对象
			targetField = mmd.getDMField(targetField.getVarName());
			ArrayList<DMField> fieldList = mmd.getSelectedFieldList(true);
			
			//初始化加工字段，将加工字段加入fieldList中
			fieldList = BuildModelImpl.initFieldList(mmd, mc.getSrcData(), targetField);
			
			List<String> cols = mmd.getModelFieldNames();
			// Snapshot the model field names before the data steps; they are restored at the
			// setModelFieldNames call so selection sees the list as it was here.
			ArrayList<String> cloneCols = new ArrayList<String>();
			cloneCols.addAll(cols);
			long t1 = System.currentTimeMillis();
			
			dmctFile = BuildModelImpl.createDMCTableFile(mc, id, mainDir, isRemote);
			// In local mode, computed columns are prepared on the original source before the table
			// is built; they are then computed again on the new table below in both modes.
			if (!isRemote) DMService.prepareComputeCol(mc.getModelMetaData(), mc.getSrcData(), mh);
			srcData = mc.getSrcData().createDMCTable(dmctFile.getAbsolutePath(), BuildModelImpl.getNormalFieldNames(mmd, !isRemote), true);
			
			//计算并保存独立加工字段值
			DMService.prepareComputeCol(mc.getModelMetaData(), srcData, mh);

			long t2 = System.currentTimeMillis();
			mh.output(IdeMessage.get().getMessage("dialogmodeling.preparedatatime", t2-t1));
			
			int selectCount = mmd.getModelFieldNames().size();
			// The reported count is the model field count, reduced by one when no ID field is set.
			if (mmd.getIDField() == null) {
				selectCount = selectCount-1;
			}
			
			mh.output(IdeMessage.get().getMessage("varselectimpl.selectvarcount", mmd.getFieldList().size(), selectCount));
			
			//2、枚举转换、数据预处理 
			if(mmd.isNeedPrepare()){
				mh.output(IdeMessage.get().getMessage("public.enumtrans"));
				// A false return from the enum conversion ends selection for this target with
				// null.
				if(!DMUtils.pretreatFieldList(srcData, fieldList, mh)){
					return null;
				}
				mh.output(IdeMessage.get().getMessage("dialogmodeling.enumtranstime", System.currentTimeMillis()-t2));
			}else{
				DMUtils.setFieldValues(srcData, mmd.getFieldList());
			}
			
			BuildModelImpl.calcModelParam(mmd, srcData, targetField, mainDir, mh);
			
			File logFile = null;
			if(logInfo!=null){
				logFile = logInfo.getLogFile();
			}
			
			if (logFile!=null) {
				mmd.setLogFile(logFile.getAbsolutePath());
			}
			
			Object prepareResult = null;
			if(mmd.isNeedPrepare()){
				// A null preparation result means preparation failed, so selection is abandoned
				// with null.
				prepareResult = BuildModelImpl.prepare(id, mmd, mainDir, srcData, fieldList, mh, mainDir, targetField);
				if (prepareResult==null) return null;
			}
			
			mmd.setModelFieldNames(cloneCols);
			//3、变量选择
			return runSelect(id, mmd, srcData, prepareResult, mh, mainDir, logFile==null?null:logFile.getAbsolutePath(), targetField, isMultiTarget, vsp);
		}catch(ThreadDeath td){
			BuildModelImpl.terminateProcess(id);
			return null;
		}
		finally{
			// Each cleanup step has its own try so one failure does not skip the rest.
			try {
				if (srcData!=null) {
					srcData.close();
				}
			} catch (Throwable e2) {
				mh.output(DMUtils.getThrowableString(e2));
			}
			
			try {
				if (dmctFile!=null) {
					DMUtils.deleteFile(dmctFile);
				}
			} catch (Throwable e) {
				mh.output(DMUtils.getThrowableString(e));
			}
			
			try {
				if (mainDir!=null) {
					DMUtils.deleteFile(mainDir);
				}
			} catch (Throwable e) {
				mh.output(DMUtils.getThrowableString(e));
			}
			
			try {
				// The preparation step may record its own temp directory on the cloned metadata,
				// which is removed here too.
				if(mmd!=null && StringUtils.isValidString(mmd.getPrepareTempDir())){
					DMUtils.deleteFile(new File(mmd.getPrepareTempDir()));
				}
			} catch (Throwable e) {
				mh.output(DMUtils.getThrowableString(e));
			}
		}
		
	}
	
	private static List<String> runSelect(String id, ModelMetaData mmd, 
			DMCTable srcData, Object prepareResult,
			MessageHandler handler, File mainDir, String logFile, DMField targetField, boolean isMultiTarget, 
			VarSelectParam vsp) throws Exception{
		
		handler.output(IdeMessage.get().getMessage("varselectimpl.startvarselect"));
		long startTime = System.currentTimeMillis();
		
		List<String> names;
		ArrayList<String> impPaths = new ArrayList<String>();
		ArrayList<PrepRecord> prepRecords = new ArrayList<PrepRecord>();

		PrepInfo pi = null;
		// prepareResult is only ever a PrepInfo; when preparation is required, a missing result
		// stops selection.
		if(prepareResult!=null){
			pi = (PrepInfo)prepareResult;
		}else if (mmd.isNeedPrepare()) {
			handler.output("Prepare result is null.");
			return null;
		}
		
		names = selectWithInfo(id, pi, srcData, mmd, impPaths, prepRecords, handler, mainDir, logFile, targetField, isMultiTarget, vsp);
		
		// The elapsed-time message is printed only when at least one name was selected.
		if(names==null || names.isEmpty()){
			return names;
		}
		
		handler.output(IdeMessage.get().getMessage("varselectimpl.varselecttime", System.currentTimeMillis()-startTime));
		return names;
	}
	
	private static List<String> selectWithInfo(String id, PrepInfo prepInfo, 
			DMCTable srcData,
			ModelMetaData mmd, 
			ArrayList<String> impPaths, ArrayList<PrepRecord> prepRecords,
			MessageHandler handler, File mainDir, String logFile, DMField targetField, boolean isMultiTarget, VarSelectParam vsp) throws Exception{
		
		PrepRecord prepRecord = null;
		// The PrepRecord is used only in prepared mode; otherwise null flows through, and later
		// code reads the unprepared table directly.
		if(mmd.isNeedPrepare() && prepInfo!=null){
			prepRecord = prepInfo.getPrepInfo();
		}
		
		// The prepared data file name is passed so selectWithRecord can delete it. Index 0 picks
		// the first group's row ids.
		return selectWithRecord(id, mmd, srcData, prepRecord, impPaths, prepRecords, prepInfo==null?null:prepInfo.getFn(), 0, logFile, handler, mainDir, targetField, vsp);
	}
	
	private static List<String> selectWithRecord(String id, ModelMetaData mmd, DMCTable srcData, PrepRecord prepRecord, 
			ArrayList<String> impPaths, ArrayList<PrepRecord> prepRecords, String prepareDataPath, int index, String logFile, MessageHandler handler, File mainDir, DMField targetField, VarSelectParam vsp) throws Exception {
		
		File paramFile = null; //变量筛选参数
		File destFile = null;
		
		try {
			int colCount;
			if (mmd.isNeedPrepare()) {
				// Prepared mode requires more than two prepared columns; with 0 to 2 columns an
				// RQException is thrown.
				colCount = prepRecord.getPreparedCols() == null ? 0 : prepRecord.getPreparedCols().size();
				if (colCount <= 2) {
					throw new RQException(IdeMessage.get().getMessage("modeling.novarprepare"));
				}
			} else {
				colCount = srcData.getColumnCount();
			}
			
			paramFile = IDEUtils.createTempFile(mainDir, "feature_selection", ".json");
			byte targetType = mmd.getTargetType();
			int testPercent = mmd.getTestDataPercent();
			// Percent is turned into a fraction: 20 becomes 0.2f, and 0 stays 0f.
			float testRatio = testPercent==0 ? 0f : new Double(testPercent/100d).floatValue();
			//获取均衡比
			int tIndex = mmd.getMultiTargetIndex(targetField.getVarName());
			// Balance parameters are stored per target, so the target's position in the
			// multi-target list selects its value.
			int balanceParam=mmd.getBalanceParams()[tIndex];
			DataInfoParam dataInfo = null;
			try{
				//参数：行号、均衡比、测试数据比例、重采样比例、引入变量个数
				 
				RowIds rowIds = null;
				// Row ids come from the group at the given index only when group ids exist.
				if(!(mmd.getGroupIds() == null) && !mmd.getGroupIds().isEmpty()) {
					rowIds = (RowIds) mmd.getGroupIds().get(index);
				}
				// Target type 1 passes the group row ids and the balance ratio; types 3 and others
				// pass null row ids and the table length instead.
				if(targetType == 1) {	//分类
					dataInfo = DMUtils.getDataInfoParam(rowIds, balanceParam, testRatio,
							ConfigOptions.iResampleMultiple,
							colCount);//原始+加工列
				}else if (targetType == 3) { //有序
					dataInfo = DMUtils.getDataInfoParam(null, 
							srcData.length(), 
							testRatio,
							ConfigOptions.iResampleMultiple,
							colCount);//原始+加工列
				}else { //连续
					dataInfo = DMUtils.getDataInfoParam(null, 
							srcData.length(), 
							testRatio,
							ConfigOptions.iResampleMultiple,
							colCount);//原始+加工列
				}
			}catch(Exception ex) {
				// A failure here is only reported; dataInfo stays null and is still passed to the
				// export.
				handler.output(ex.getMessage());
			}
			
			// The feature-selection result is written to this file, whose path is set on the
			// parameter object before export.
			String outFile = new File(mainDir, "i.json").getAbsolutePath();

			if(!DMUtils.isOptimalParamEnabled()){
				mmd.setOptimalParam(false);
			}
			
			String jsonPath = paramFile.getAbsolutePath();
			ArrayList<String> preparedCols;
			if (mmd.isNeedPrepare()) {
				preparedCols = prepRecord.getPreparedCols();
			} else {
				// Without preparation, every column of the source table is treated as a prepared
				// column.
				String[] colNames = srcData.getColNames();
				preparedCols = new ArrayList<String>();
				for (String cn : colNames) {
					preparedCols.add(cn);
				}
			}
			
			//变量筛选所用的数据文件
			destFile = IDEUtils.createTempFile(mainDir, "dest", ".csv");
			// Export options are "ct", with "q" appended when escaping is enabled.
			String exportOpt = "ct";
			if (mmd.isEscape()) {
				exportOpt += "q";//需要转义加q
			}
			vsp.setOutFile(outFile);
			// The parameter JSON receives the CSV path and the last entry of preparedCols as a
			// separate argument.
			DMUtils.exportVarSelectParamJson(vsp, mmd, jsonPath, destFile.getAbsolutePath(), preparedCols.get(preparedCols.size()-1), "UTF-8", logFile, dataInfo,
				srcData, handler);
			
			//将变量筛选所需数据导出到文件
			DMCTable resTable = null;
			if (mmd.isNeedPrepare()) {
				resTable = prepRecord.getResTable();
			} else {
				resTable = srcData;
			}
			
			// The selector reads its data from this CSV, so the export must finish before
			// featureSelect is called.
			resTable.exportSel(new FileObject(destFile.getAbsolutePath(), "UTF-8", null, new Context()), null, exportOpt);
			resTable.close();
			
			// Text messages from the selector are forwarded to the handler; record callbacks are
			// ignored.
			InfoListener listener = new InfoListener() {

				@Override
				public void infoReceived(String info) {
					handler.output(info);
				}

				@Override
				public void recordReceived(BaseRecord r) {
					
				}
				
			};
			
			ImFeatureSelection.featureSelect(id, jsonPath, listener);
			
			// A missing output file is treated as "no result" and returns null.
			if (!new File(outFile).exists()) {
				handler.output(IdeMessage.get().getMessage("varselectimpl.noresult"));
				return null;
			}
			
			Object tmp = DMUtils.readJsonResult(outFile, "selected_col");
			// The result must hold a Sequence under "selected_col"; otherwise the raw JSON is
			// shown and null is returned.
			if(tmp==null || !(tmp instanceof Sequence)) {
				handler.output(
						IdeMessage.get().getMessage(
								"varselectimpl.jsonnokey", 
								"'selected_col'", 
								DMUtils.readJsonString(outFile)));
				return null;
			}
			Sequence seq = (Sequence)tmp;
			//转换为原始变量名
			seq = ImpV.getSrcColName(seq, prepRecord);
			
			List<String> names = new ArrayList<String>();
			int len = seq.length();
			// Sequence indexes start at 1, so the loop runs from 1 to len inclusive.
			for(int i=1; i<=len; i++) {
				Object name = seq.get(i);
				// Entries that are not valid strings are dropped rather than added.
				if(StringUtils.isValidString(name)) {
					names.add((String)name);
				}
			}
			return names;
		} finally {
			// Deletes the parameter JSON, the prepared data file and the exported CSV, each in its
			// own try.
			try {
				if (paramFile!=null && StringUtils.isValidString(paramFile.getAbsolutePath())) {
					DMUtils.deleteFile(new File(paramFile.getAbsolutePath()));
				}
			} catch (Throwable e) {
				handler.output(DMUtils.getThrowableString(e));
			}
			
			try {
				if (prepareDataPath!=null) {
					File prepareDataFile = new File(prepareDataPath);
					if (prepareDataFile!=null && prepareDataFile.exists()) {
						DMUtils.deleteFile(prepareDataFile);
					}
				}
			} catch (Throwable e) {
				handler.output(DMUtils.getThrowableString(e));
			}
			
			try {
				if (destFile!=null && destFile.exists()) {
					DMUtils.deleteFile(destFile);
				}
			} catch (Throwable e) {
				handler.output(DMUtils.getThrowableString(e));
			}
		}
	}
}
