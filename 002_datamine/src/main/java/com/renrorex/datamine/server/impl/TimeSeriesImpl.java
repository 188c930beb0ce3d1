/*
 * Builds time-series predictions for one target column. It exports the source rows to a CSV in a
 * per-run temporary directory and runs one prediction per requested step on a fixed thread pool.
 * It then waits until every step has stored a result and merges the per-step prediction files into
 * one CSV at modelPath. buildModel drives the flow: runPredictStep prepares and runs each step,
 * while exportResults and mergeSubTable join the step outputs column by column. The results array
 * is shared by the worker threads and is guarded by synchronizing on the array itself. Temporary
 * files are removed in a finally block.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.function.ImTimeSeriesPredict;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.cursor.FileCursor;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.metadata.TimeSeriesResult;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimeSeriesImpl {
	/**
	 * Rows read per fetch, both when exporting the source data and when merging the step outputs.
	 */
	private static final int BATCH_SIZE = 1000;
	
	/**
	 * Runs the whole pipeline; id names the temporary directory and, with the step number
	 * appended, each step's run id.
	 */
	public static void buildModel(TimeSeriesConfig tsc, String modelPath, 
			String id, LogInfo logInfo) throws Exception{
		MessageHandler mh = tsc.getMessageHandler();
		if(mh!=null){
			mh.output(IdeMessage.get().getMessage("timeseriesimpl.startpreparedata"));
		}
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		String targetName = tsmd.getTargetSeriesName();
		DMField targetField = tsmd.getDMField(targetName);
		
		//检查数据
		DMCTable dmct = tsc.getSrcData();
		// The check runs before any temporary directory is created, so a failing check leaves
		// nothing to clean up.
		DMUtils.checkTimeSeriesField(dmct, targetField, null);
		
		//导出
		if(mh!=null){
			mh.output(IdeMessage.get().getMessage("timeseriesimpl.startexportdata"));
		}
		
		// Forwards the predictor's progress text to the message handler; records are ignored.
		InfoListener infolistener = new InfoListener() {
			@Override
			public void infoReceived(String info) {
				mh.output(info);
			}

			@Override
			public void recordReceived(BaseRecord r) {
			}
		};

		String tempPath = tsc.getModelMetaData().getTempPath();
		
		//每次执行主动创建目录
		File mainDir = IDEUtils.createTempDir(new File(tempPath), id);
		//创建的源文件
		File destFile = null;
		try{
			mainDir.mkdir();
			String timeline = tsmd.getTimeline();
			destFile = IDEUtils.createTempFile(mainDir, "dest", ".csv");
			exportSourceData(dmct, destFile.getAbsolutePath(), timeline, 
					tsmd.getTargetSeriesName());
			
			// Index i stays aligned across predictSteps, predictStepValueStrs, results and output
			// column 2+i, and the formatted step values become the output column names.
			int[] predictSteps = tsmd.getPredictSteps();
			String[] predictStepValueStrs = new String[predictSteps.length];
			for(int i=0; i<predictSteps.length; i++){
				Object predictStepValue = DMUtils.getPredictStepValue(tsc, predictSteps[i]);
				predictStepValueStrs[i] = DMUtils.formatPredictStepValue(tsmd, predictStepValue);
			}
			
			TimeSeriesResult[] results = new TimeSeriesResult[predictSteps.length];
			int parallelNumber = tsmd.getParallelNumber();
			// A non-positive count falls back to one worker, so with 0 the steps run one after
			// another.
			if(parallelNumber <= 0){
				parallelNumber = 1;
			}
			
			ExecutorService threadPool = Executors.newFixedThreadPool(parallelNumber);
			int runCount = 0;
			for(int i=0; i<predictSteps.length; i++){
				int predictStep = predictSteps[i];

				final int index = i;
				final String df = destFile.getAbsolutePath();

				runCount++;
				// The Thread is only handed to the pool as a Runnable and is never started itself;
				// the pool runs its run method on its own threads.
				Thread t = new Thread() {
					@Override
					public void run() {
						try{
							// The run id joins id and step as strings, e.g. id "abc" with step 3
							// gives "abc3".
							TimeSeriesResult r = runPredictStep(tsc, predictStep, id+predictStep, logInfo, 
									infolistener, mainDir, df);
							synchronized(results){
								results[index] = r;
							}
						}catch (Exception e) {
							// A result with only the step set is stored so the wait loop still
							// counts this slot; its predict file and JSON stay unset.
							TimeSeriesResult r = new TimeSeriesResult();
							r.setPredictStep(predictStep);
							synchronized(results){
								results[index] = r;
							}
							mh.output(DMUtils.getThrowableString(e));
						}
					}
				};
				threadPool.execute(t);
			}
			// shutdown lets queued tasks finish; completion is detected by the polling loop below.
			threadPool.shutdown();
			
			// Polls once a second until the number of filled slots equals the number of submitted
			// tasks; each task fills its slot whether runPredictStep returns or throws an
			// Exception.
			while(true){
				int finishCount = 0;
				synchronized(results){
					for(int i=0; i<results.length; i++){
						if(results[i]!=null){
							finishCount++;
						}
					}
				}
				if(finishCount == runCount){
					break;
				}else{
					Thread.sleep(1000);
				}
			}
			
			//处理最后的数据
			exportResults(timeline, modelPath, results, predictStepValueStrs);
		}finally{
			//删除临时目录中缓存文件
			DMUtils.deleteFile(destFile);
			DMUtils.deleteFile(mainDir);
		}
	}
	
	/**
	 * Each step works in its own "step<n>" subdirectory, so parallel steps never share output file
	 * names, while all steps read the same source CSV.
	 */
	private static TimeSeriesResult runPredictStep(final TimeSeriesConfig tsc, 
			final int predictStep, final String id, LogInfo logInfo, 
			final InfoListener infolistener, File mainDir, String destFile) throws Exception{
		MessageHandler mh = tsc.getMessageHandler();
		File stepMainDir = new File(mainDir, "step" + predictStep);
		try{
			stepMainDir.mkdir();

			//设置参数
			TimeSeriesMetaData mmd = (TimeSeriesMetaData) tsc.getModelMetaData();
			File buildModelParamFile = IDEUtils.createTempFile(stepMainDir, "time_series_predict", ".json");
			String jsonPath = buildModelParamFile.getAbsolutePath();
			
			File logFile = null;
			if(logInfo!=null){
				logFile = logInfo.getLogFile();
			}
			if(logFile!=null){
				mmd.setLogFile(logFile.getAbsolutePath());
			}

			// 主要信息
			File ofileFile = new File(stepMainDir, "ofile.json");
			String ofile = ofileFile.getAbsolutePath();

			// 详细预测结果
			File opredictFile = new File(stepMainDir, "opredict.csv");
			String opredict = opredictFile.getAbsolutePath();
			
			//生成参数文件
			DMUtils.exportTimeSeriesParamJson(mmd, jsonPath, destFile, predictStep, 
					"UTF-8", ofile, opredict, mh);

			if(mh!=null){
				mh.output(IdeMessage.get().getMessage("timeseriesimpl.starttimeseries", Integer.valueOf(predictStep)));
			}
			//执行训练
			ImTimeSeriesPredict.buildModel(id, jsonPath, infolistener);
			
			//解析结果
			TimeSeriesResult result = new TimeSeriesResult();
			result.setPredictStep(predictStep);
			// A missing output file is reported rather than thrown, leaving that field null in the
			// result; exportResults skips a step whose predict file is null.
			if(opredictFile.exists()){
				result.setPredictFile(opredictFile);
			}else{
				mh.output(IdeMessage.get().getMessage("timeseriesimpl.noopredict", predictStep+""));
			}
			
			if(ofileFile.exists()){
				result.setResultJson(DMUtils.readJsonString(ofile));
			}else{
				mh.output(IdeMessage.get().getMessage("timeseriesimpl.noofile", predictStep+""));
			}
			
			return result;
		}catch(Throwable e){
			throw e;
		}
	}
	
	/**
	 * 导出源文件
	 * @throws Exception
	 */
	private static void exportSourceData(DMCTable dmct, 
			String filePath, String timeline, String targetName) throws Exception{
		FileObject fo = new FileObject(filePath, "UTF-8", null, null);
		// The first batch is written with opt and later batches with apOpt; exportResults uses the
		// same pair for its header row and its appended batches.
		String opt = "cqt";
		String apOpt = "acq";
		boolean isAutoID = !StringUtils.isValidString(timeline);
		
		ArrayList<String> names = new ArrayList<String>();
		if(!isAutoID){
			names.add(timeline);
		}
		names.add(targetName);
		DMCTableReader reader = null;
		boolean isFirst = true;
		try{
			int index = 1;
			reader = new DMCTableReader(dmct, names);
			
			Table table = reader.fetch(BATCH_SIZE);
			while(table!=null){
				if(isAutoID){
					Table table1 = new Table(new String[]{"ID_AUTO", targetName});
					int len = table.length();
					for(int i=1; i<=len; i++){
						// Only the target column was requested in this case, so field 0 is the
						// target value.
						table1.newLast(new Object[]{index++, table.getRecord(i).getFieldValue(0)});
					}
					table = table1;
				}

				if(isFirst){
					isFirst = false;
					fo.exportSeries(table, opt, null);
				}else{
					fo.exportSeries(table, apOpt, null);
				}
				table = reader.fetch(BATCH_SIZE);
			}
		}finally{
			if(reader!=null){
				try{
					// Errors from finish are swallowed so they cannot replace an exception thrown
					// while reading.
					reader.finish();
				}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Output columns are the timeline (ID_AUTO when it is null), Original_Y and one column per
	 * step. The first data row holds each step's result JSON, and the following rows are merged
	 * from the prediction files.
	 */
	private static void exportResults(String timeline, String filePath, 
			TimeSeriesResult[] results, String[] predictStepValueStrs){
		if(timeline==null){
			timeline = "ID_AUTO";
		}
		FileObject fo = new FileObject(filePath, "UTF-8", null, null);
		
		String[] colNames = new String[results.length+2];
		colNames[0] = timeline;
		colNames[1] = "Original_Y";
		Object[] firstRow = new Object[colNames.length];
		
		//合并文件
		FileCursor[] fcs = new FileCursor[results.length];
		
		try{
			boolean allColumns = true;
			for(int i=0; i<results.length; i++){
				colNames[2+i] = predictStepValueStrs[i];
				
				firstRow[2+i] = results[i].getResultJson();
				// A step without a predict file leaves its column empty.
				if(results[i].getPredictFile()==null){
					continue;
				}

				FileObject foSub = new FileObject(results[i].getPredictFile().getAbsolutePath(), 
						"UTF-8", null, null);
				// Only the first step that has a predict file reads all its columns; later steps
				// read only Predicted_Y. If step 0 has no file, step 1 supplies the timeline and
				// original values.
				if(allColumns){
					fcs[i] = new FileCursor(foSub, 1, 1, null, "tcq", null);
					allColumns = false;
				}else{
					fcs[i] = new FileCursor(foSub, 1, 1, new String[]{"Predicted_Y"}, null, null, "tcq", null);
				}
			}
			
			//写第一行
			Table exportTable = new Table(colNames);
			exportTable.newLast(firstRow);
			String opt = "cqt";
			fo.exportSeries(exportTable, opt, null);
			
			String apOpt = "acq";
			boolean fetchEnd = false;
			Table subTable;
			// Each pass reads up to BATCH_SIZE rows from every cursor into one table. The merge
			// stops at the first cursor that returns null, or at a pass that reads no rows, and
			// that pass's table is not written.
			while(true){
				exportTable = new Table(colNames);
				for(int i=0; i<fcs.length; i++){
					if(fcs[i]==null){
						continue;
					}
					subTable = (Table) fcs[i].fetch(BATCH_SIZE);
					
					if(subTable==null){
						fetchEnd = true;
						break;
					}else{
						mergeSubTable(exportTable, predictStepValueStrs[i], subTable);
					}
				}
				if(fetchEnd || exportTable.length()==0){
					break;
				}else{
					fo.exportSeries(exportTable, apOpt, null);
				}
			}
		}catch (Exception e) {
			// Any failure during the merge is rethrown as an RQException with a localized message,
			// keeping the cause.
			throw new RQException(IdeMessage.get().getMessage("timeseriesimpl.exportresulterror", e.getMessage()), e);
		}finally{
			//关闭文件
			if(fcs!=null){
				// Close errors are ignored so that every remaining cursor still gets closed.
				for(int i=0; i<fcs.length; i++){
					if(fcs[i]!=null){
						try{
							fcs[i].close();
						}catch(Exception e){
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies one sub table into exportTable by field name, matching rows by their position.
	 */
	private static void mergeSubTable(Table exportTable, String predictStepValueStr, 
			Table subTable){
		String[] exportNames = exportTable.dataStruct().getFieldNames();
		String[] subNames = subTable.dataStruct().getFieldNames();
		// The last field name is replaced by this step's column name, so that field lands under
		// the step's column in exportTable.
		subNames[subNames.length-1] = predictStepValueStr;
		
		// A sub field name with no match in exportTable keeps index 0, so its value goes to the
		// first column.
		int[] fieldIndex = new int[subNames.length];
		for(int i=0; i<subNames.length; i++){
			for(int j=0; j<exportNames.length; j++){
				if(subNames[i].equals(exportNames[j])){
					fieldIndex[i] = j;
					break;
				}
			}
		}
		
		int len = subTable.length();
		BaseRecord subRecord;
		BaseRecord exportRecord;
		for(int i=1; i<=len; i++){
			subRecord = subTable.getRecord(i);
			// The i-th row of each sub table fills the i-th export row; rows are appended when
			// this sub table is longer than what earlier cursors added in this pass.
			if(exportTable.length()>=i){
				exportRecord = exportTable.getRecord(i);
			}else{
				exportRecord = exportTable.newLast();
			}
			
			for(int j=0; j<subRecord.getFieldCount(); j++){
				exportRecord.set(fieldIndex[j], subRecord.getFieldValue(j));
			}
		}
	}
}
