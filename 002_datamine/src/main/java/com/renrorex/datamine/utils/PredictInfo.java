/*
 * Runs predictions with a saved pcf model configuration and reports on the model's performance,
 * parameters and variable importance. An instance holds a PredictConfig and an APIConfig, which
 * supplies the temp path, message handler and log level. The predict overloads lead either to
 * predict(DMCTable), for mtx files and large data, or to predict(Table, boolean), for in-memory
 * tables, and each run works on a deep clone of the config. Static helpers keep a shared registry
 * of titled pcf entries, filled by addDefaultPcf and used by predictDefault and the getDefault*
 * metric getters. Other static helpers forward upload, remove and predict calls to a server whose
 * default URL is set by setDefaultPredictOnServers, and the rest turn config contents into JSON or
 * report files.
 */
package com.renrorex.datamine.utils;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.function.ReportInfo;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.metadata.AccuracySetting;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.server.DMClient;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.ModelPerformanceImpl;
import com.renrorex.datamine.server.impl.PredictImpl;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictInfo {
	// 预测配置
	private PredictConfig predictConfig;
	// 执行预测的配置(临时目录和消息处理器)
	private APIConfig apiConfig = null;	
	// 建模信息(含pcf文件路径)
	private BuildModelInfo buildModelInfo;
	
	// 默认的多个pcf
	private static ArrayList<PcfEntry> defaultPcfs; 
	/**
	 * Set only by setDefaultPredictOnServers to the first non-null entry of its sequence, and read
	 * by every *OnServerDefault method; it is null until that call, and stays null after it if the
	 * sequence is empty.
	 */
	private static String defaultServerUrl; //默认的多个服务器中首个
	
	/**
	 * Reads the pcf file into a PredictConfig. apiConfig is assigned after the read, so a failed
	 * read leaves both fields null and only prints the stack trace.
	 */
	public PredictInfo(String pcfFilePath, APIConfig ac) {
		try {
			predictConfig = DMUtils.readPredictConfig(pcfFilePath);
			apiConfig = ac;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	public PredictInfo(PredictConfig pc, APIConfig ac) {
		apiConfig = ac;
		predictConfig = pc;
	}
	
	/**
	 * Links this instance to its build info so that saveToPcf can default to, and update, the pcf
	 * path recorded there.
	 */
	protected void setBuildModelInfo(BuildModelInfo bmi){
		buildModelInfo = bmi;
	}	
		
	///////////////////////////////////////////////////////////////////////
	////////////根据pcf文件为某个模型进行预测工作///////////////////
	//////////////////////////////////////////////////////////////////////

	/**
	 * 将预测配置信息PredictConfig写到文件中
	 * @param pcfFilePath 为null时则保存到建模信息中的原文件
	 */
	public void saveToPcf(String pcfFilePath) {
		// With no path, the config is written back to the file recorded in the build info. With an
		// explicit path, the config is written there and that path becomes the build info's pcf
		// path, so a later saveToPcf(null) goes to the new file. Any failure is printed and
		// rethrown as a RuntimeException.
		try {
			if(pcfFilePath == null && buildModelInfo != null){
				pcfFilePath = buildModelInfo.getPcfFilePath();
				DMUtils.writePredictConfig(pcfFilePath, predictConfig);
			}else{
				DMUtils.writePredictConfig(pcfFilePath, predictConfig);
				if(buildModelInfo != null){
					buildModelInfo.setPcfFilePath(pcfFilePath);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * 根据pcf为文件中的头模型预测mtx数据文件中的数据(返回预测结果和模型评价)
	 * @param mtxFilePath mtx格式数据文件
	 * @return
	 * @throws Exception
	 */
	public PredictResult predict(String mtxFilePath) throws Exception{
		// Loads the mtx data, copies it into a fresh temp data file under the API temp path and
		// closes the source. The prediction then runs on the copy, so the result refers to the
		// temp file and not to the caller's mtx file.
		File tmpDir = new File(apiConfig.getTempPath());
		DMCTable dmct = new DMCTable();
		dmct.load(mtxFilePath);
		//克隆此dmct到临时数据文件
		File tmpDataFile = predictConfig.createTempDataFile(tmpDir);
		DMCTable cloneDmct = dmct.createDMCTable(tmpDataFile.getAbsolutePath(), null, false);
		dmct.close();
		
		return predict(cloneDmct);
	}
	
	/**
	 * 预测预加工过的数据(返回含所有预测结果的数据和模型评价)
	 * @param predictData 预测数据
	 * @return 带有模型预测评价的数据
	 * @throws Exception
	 */
	public PredictResult predict(DMCTable predictData) throws Exception{
		// Returns null without touching any files when there is no config or no model metadata.
		ModelMetaData mmd = predictConfig == null ? null : predictConfig.getModelMetaData();
		if(mmd == null) return null;
		byte targetType = mmd.getTargetType();
		String log = null;
		boolean isSuccess = false;
		
		MessageHandler mh = apiConfig.getMessageHandler();
		File tmpDir = new File(apiConfig.getTempPath());
		// Each call gets its own new predict_tmp directory, and the deep clone's metadata points
		// at it, so intermediate files from the run go there while predictConfig keeps its
		// original temp path.
		File outDir = IDEUtils.createTempDir(new File(apiConfig.getTempPath()),"predict_tmp");	
		PredictConfig pc1 = predictConfig.deepClone();
		pc1.getModelMetaData().setTempPath(outDir.getAbsolutePath());
		PredictResult pr = null;
			
		try {
			LogInfo logInfo = new LogInfo();
			//在预测前检测字段在预测数据中是否存在
			PredictImpl.checkPredictData(pc1, predictData, mh);

			// Before either branch, checkPredictData has checked that the fields the model needs
			// exist in predictData. A config with cluster info goes through predictCluster, which
			// is given the base temp directory; otherwise the plain predict is used with the
			// per-call output directory.
			ClusterInfo ci = pc1.getClusterInfo();
			if(ci == null){
				isSuccess = PredictImpl.predict(pc1, predictData, mh, logInfo, outDir.getAbsolutePath());
			}else{			
				isSuccess = PredictImpl.predictCluster(pc1, predictData, mh, logInfo, tmpDir);
			}
			
			// Performance is computed only when prediction succeeded and the config allows it. Any
			// other Throwable is sent to the message handler and the result keeps only the predicted
			// data. ThreadDeath is swallowed silently and pr stays null.
			if(isSuccess && pc1.isCanCalcModel()){
				// For more than one target field, calcModelPerformances is called once per target
				// and only the first element of each returned array is kept, so mps[i] lines up
				// with target i and stays null when a call returns null. For one target, or none,
				// the array returned for tfs.get(0), or for null, is used as is.
				try{
					List<DMField> tfs = predictConfig.getModelMetaData().getTargetFields();
					ModelPerformance[] mps;
					if (tfs != null && tfs.size() > 1) {
						mps = new ModelPerformance[tfs.size()];
						for (int i = 0; i < tfs.size(); i++) {
							ModelPerformance[] tmp = PredictImpl.calcModelPerformances(predictData, pc1, tfs.get(i), mh);
							if (tmp != null) mps[i] = tmp[0];
						}
					} else {
						mps = PredictImpl.calcModelPerformances(predictData, pc1, tfs == null ? null : tfs.get(0), mh);
					}
					// saveFileInfo runs before the table is wrapped into the PredictResult, so the
					// result refers to a table whose file info has already been written.
					predictData.saveFileInfo();
					pr = new PredictResult(predictData, mps, targetType);
				} catch (ThreadDeath e1) {
				} catch (Throwable e) {					
					mh.output(DMUtils.getThrowableString(e));
					pr = new PredictResult(predictData, null, targetType);
				}
			} else {
				pr = new PredictResult(predictData, null, targetType);
			}
			//最后一列为预测结果列，把_percentage后缀改为_ratio
			if(predictData != null){
				String[] cns = predictData.getColNames();
				String tcn = cns[cns.length-1];
				if(tcn.endsWith("_percentage")){
					predictData.rename(cns.length, tcn.replaceAll("_percentage", "_ratio"));
				}
			}
		} finally {
			// Runs whether or not prediction threw. The local log is never assigned in this
			// method, so the config's log is set to null after every call.
			predictConfig.setLog(log);
			
			if (predictConfig != null)
			{
			}
		}
		return pr;
	}

	/**
	 * 根据pcf为文件中的头模型预测内存表中的数据(目标列在首列)
	 * @param srcData 需要预测的数据
	 * @return
	 * @throws Exception
	 */
	public Table predict(Table srcData) throws Exception{
		// Same as predict(srcData, true): the prediction column comes first in the returned table.
		return predict(srcData, true);
	}
	
	/**
	 * 预测内存表
	 * @param srcData
	 * @return
	 * @throws Exception
	 */
	public PredictResult predictResult(Table srcData) throws Exception{
		// Writes the in-memory table through a MemoryCursor into a new temp data file. This gives
		// the file-backed DMCTable path, which also computes model performance, unlike
		// predict(Table).
		File tmpDir = new File(apiConfig.getTempPath());
		File tmpDataFile = predictConfig.createTempDataFile(tmpDir);
		ICursor cursor = new MemoryCursor(srcData);
		DMCTable dmct = new DMCTable(tmpDataFile.getAbsolutePath(), cursor);
		return predict(dmct);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////预测部分的static方法///////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 添加一个默认的pcf
	 * @param pcfFilePath 预测模型文件
	 * @param pcfTitle pcf的key值
	 */
	protected static void addDefaultPcf(String pcfFilePath, String pcfTitle) {	
		// Loads the pcf with the default API config and points both the metadata temp path and the
		// config temp dir at the default locations. predictDefault later runs the prediction in
		// that temp dir.
		APIConfig ac = APIConfig.getDefault();
		PredictInfo pi = new PredictInfo(pcfFilePath, ac);
		MessageHandler mh = ac.getMessageHandler();		
		File outDir = IDEUtils.createTempDir(new File(ac.getTempPath()),"predict_tmp");	
		String logFile = IDEUtils.createTempFile(outDir,"prepare",".log").getAbsolutePath();		
		String logLevel = ac.getLogLevel();
		//替换临时目录
		PredictConfig pc = pi.predictConfig;
		ModelMetaData mmd = pc.getModelMetaData();
		mmd.setTempPath(ac.getTempPath());
		pc.setTempDir(outDir);
		
		// Titles match case-insensitively. If an entry with this title already exists, it is
		// updated in place, title casing included, and the contains check stops it from being
		// added twice, so a title maps to at most one entry.
		PcfEntry pci = getPCInfo(pcfTitle);
		if(pci == null){
			pci = new PcfEntry(pcfTitle, pc, logLevel, logFile, mh);
		}else{
			PcfEntry.setPcfTitle(pci,pcfTitle);
			PcfEntry.setPredictConfig(pci,pc);
			PcfEntry.setLogLevel(pci,logLevel);
			PcfEntry.setLogFile(pci,logFile);
			PcfEntry.setMessageHandler(pci,mh);
		}
		// The registry is created lazily here; clearDefaultPcf sets it back to null and this call
		// creates it again.
		if(defaultPcfs == null) defaultPcfs = new ArrayList<PcfEntry>();
		if(!defaultPcfs.contains(pci)) defaultPcfs.add(pci);
	}		
	
	/**
	 * The parameter is compared with entry titles, ignoring case, not with file paths. Only the
	 * first match, scanning from the end, is removed. A null argument or an empty registry does
	 * nothing.
	 */
	protected static void removeDefaultPcf(String pcfFilePath) {
		if (pcfFilePath == null) return;
		int size = defaultPcfs == null?0:defaultPcfs.size();
		for(int i=size-1;i>=0;i--){
			PcfEntry pci = defaultPcfs.get(i);				
			if(pcfFilePath.equalsIgnoreCase(PcfEntry.getPcfTitle(pci))){
				defaultPcfs.remove(i);
				return;
			}
		}
	}
	
	/**
	 * Scans from the end and returns the first entry whose title equals the argument ignoring
	 * case, or null when nothing matches or the registry has not been created.
	 */
	protected static PcfEntry getPCInfo(String pcfFilePath) {
		int size = defaultPcfs == null?0:defaultPcfs.size();
		for(int i=size-1;i>=0;i--){
			PcfEntry pci = defaultPcfs.get(i);
			if(pci !=null && pcfFilePath.equalsIgnoreCase(PcfEntry.getPcfTitle(pci))){
				return pci;
			}
		}
		return null;
	}	
	
	protected static void clearDefaultPcf() {
		defaultPcfs = null;
	}
	
	/**
	 * Always puts the target column first, because it passes targetAhead = true. Returns null when
	 * no entry has this title.
	 */
	protected static Table predictDefault(String pcfTitle,Table srcData) throws Exception {
		for(PcfEntry pci: defaultPcfs){
			if(pci !=null && pcfTitle.equalsIgnoreCase(PcfEntry.getPcfTitle(pci))){
				return predictDefault(pci,srcData,true);
			}
		}
		return null;
	}	
	
	/**
	 * Each getPcf* metric getter rereads the pcf from disk with the default API config and reports
	 * only the first model performance. When no performance exists, the result is 0, which cannot
	 * be told apart from a real zero value.
	 */
	protected static Double getPcfAUC(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getAUC();
	}

	/**
	 * The getDefault* getters read from the registered entry instead of the file and return 0 when
	 * the title is unknown or the entry has no performance.
	 */
	protected static Double getDefaultAUC(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getAUC();
	}	
	
	protected static Double getPcfGINI(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getGINI();
	}

	protected static Double getDefaultGINI(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getGINI();
	}	
	
	protected static Double getPcfKS(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getKS();
	}

	protected static Double getDefaultKS(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getKS();
	}	
	
	protected static Double getPcfMSE(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getMSE();
	}

	protected static Double getDefaultMSE(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getMSE();
	}	
	
	protected static Double getPcfRMSE(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getRMSE();
	}

	protected static Double getDefaultRMSE(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getRMSE();
	}	
	
	protected static Double getPcfSquareR(String pcfFilePath) throws Exception {
		ModelPerformanceInfo mpi = getMPI(pcfFilePath);
		if(mpi==null)return 0d;
		return mpi.getSquareR();
	}

	protected static Double getDefaultSquareR(String  pcfTitle) throws Exception {
		ModelPerformanceInfo mpi = getMPIDefault(pcfTitle);
		if(mpi==null)return 0d;
		return mpi.getSquareR();
	}

	/**
	 * Unlike getMPI, this never computes missing performance: an entry whose config has no
	 * performances gives null.
	 */
	protected static ModelPerformanceInfo getMPIDefault(String  pcfTitle) {
		for (PcfEntry pci : defaultPcfs) {
			if (pci != null && pcfTitle.equalsIgnoreCase(PcfEntry.getPcfTitle(pci))) {
				//获得所有预测评价结果
				PredictConfig pc = PcfEntry.getPredictConfig(pci);
				ModelPerformance[] mps = pc.getModelPerformance();
				if(mps == null || mps.length<1)return null;
				//获得头模型的模型评价
				ModelPerformance mp = mps[0];
				return new ModelPerformanceInfo(mp);
			}
		}
		return null;
	}		
	
	/**
	 * Goes through getModelPerformanceInfo, so when the pcf has no stored performance, it is
	 * computed from the config's tables before the first element is returned.
	 */
	protected static ModelPerformanceInfo getMPI(String pcfFilePath) throws Exception {
		APIConfig ac = APIConfig.getDefault();
		PredictInfo pi = new PredictInfo(pcfFilePath, ac);
		ModelPerformanceInfo[] mpis = pi.getModelPerformanceInfo();
		if(mpis == null || mpis.length<1)return null;
		//获得头模型的模型评价
		return mpis[0];
	}
	
	/**
	 * Sets the client's server URL before the upload; the *OnServerDefault variants call IDEClient
	 * with defaultServerUrl and do not set it.
	 */
	protected static void uploadPcfOnServer(String surl, String pcfFilePath, String pcfTitle, boolean override) throws Exception {
		DMClient.setServerUrl(surl);
		IDEClient.uploadPcf(surl, pcfTitle, pcfFilePath, override); 
	}
	
	protected static void removePcfOnServer(String surl, String pcfTitle) throws Exception {
		DMClient.setServerUrl(surl);
		IDEClient.removePcf(surl, pcfTitle); 
	}
	
	protected static void clearPcfOnServer(String surl) throws Exception {
		DMClient.setServerUrl(surl);
		IDEClient.clearPcf(surl);
	}
	
	protected static void uploadPcfOnServerDefault(String pcfFilePath, String pcfTitle, boolean override) throws Exception {	
		IDEClient.uploadPcf(defaultServerUrl, pcfTitle, pcfFilePath, override); 
	}	
	
	protected static void removePcfOnServerDefault(String pcfTitle) throws Exception {	
		IDEClient.removePcf(defaultServerUrl, pcfTitle); 
	}	
	
	protected static void clearPcfOnServerDefault() throws Exception {	
		IDEClient.clearPcf(defaultServerUrl);
	}	
	
	/**
	 * The prediction runs remotely against the pcf stored on the server under pcfTitle, and only
	 * the table part of the server's result is returned.
	 */
	protected static Table predictOnServer(String surl,String pcfTitle,Table predictData) throws Exception {
		DMClient.setServerUrl(surl);
		com.renrorex.datamine.ide.config.PredictResult pr = IDEClient.predict(surl, pcfTitle, predictData);
		return pr.getTable();
	}
	
	/**
	 * Sequence positions run from 1 to length(). Null elements are skipped, every other element
	 * becomes a ServerConfig by toString(), and the first of them becomes the default URL. For
	 * example, [null, "a", "b"] gives two servers and the default "a". The recent server list in
	 * ConfigOptions is replaced, not extended.
	 */
	protected static void setDefaultPredictOnServers(Sequence surlSeq) throws Exception {
		ArrayList<ServerConfig> serverConfigs = new ArrayList<ServerConfig>();
		defaultServerUrl = null;
		int size = surlSeq == null?0:surlSeq.length();
		for(int i=1;i<=size;i++){
			Object o = surlSeq.get(i);
			if(o != null){
				serverConfigs.add(new ServerConfig(o.toString()));
				if(defaultServerUrl == null){
					defaultServerUrl = o.toString();
				}
			}
		}
		ConfigOptions.recentServers = serverConfigs;
	}
	
	protected static Table predictOnServerDefault(String pcfTitle,Table predictData) throws Exception {
		com.renrorex.datamine.ide.config.PredictResult pr = IDEClient.predict(defaultServerUrl, pcfTitle, predictData);
		return pr.getTable();
	}
	
	/**
	 * Preprocessing uses the default API config's message handler, but the prediction itself uses
	 * the handler, log file, log level and temp dir stored in the entry. srcData is copied with
	 * derive(null), so preprocessing does not change it.
	 */
	protected static Table predictDefault(PcfEntry pci, Table srcData,boolean targetAhead) throws Exception {
		if(pci == null)return null;
		//对数据进行预处理(不改变源数据)		
		Table predictData = srcData.derive(null);
		PredictConfig pc1 = PcfEntry.getPredictConfig(pci).deepClone();
		MessageHandler mh = APIConfig.getDefault().getMessageHandler();
		predictData = DMUtils.repretreatPredictData(predictData, pc1, mh);
		Table bak = PredictImpl.predict(pc1, predictData, PcfEntry.getMessageHandler(pci), PcfEntry.getLogFile(pci), PcfEntry.getLogLevel(pci),PcfEntry.getPredictConfig(pci).getTempDir().getAbsolutePath());
		//添加列名
		ModelMetaData mmd = PcfEntry.getPredictConfig(pci).getModelMetaData();
		List<DMField> tfs = PcfEntry.getPredictConfig(pci).getModelMetaData().getTargetFields();
		if(tfs == null || tfs.size()<1)return null;
		// The output column name comes from the first target field. Target type 1 adds "_ratio"
		// and any other type adds "_predictvalue", e.g. target "churn" of type 1 becomes
		// "churn_ratio".
		String tfn = tfs.get(0).getVarName();
		byte tt = mmd.getTargetType();
		if(tt == 1){
			tfn += "_ratio";
		}else{
			tfn += "_predictvalue";
		}
		
		// Builds a new table of the prediction column followed by all source columns. Row i joins
		// row i of the prediction output, whose field 0 is the predicted value, with row i of
		// srcData, so rows are matched by position and the row count follows the prediction
		// output.
		if(targetAhead){
			DataStruct ds = srcData.dataStruct();
			String[] cns = ds.getFieldNames();
			String[] names = new String[cns.length+1];
			names[0] = tfn;
			for(int i=0,iCount=cns.length;i<iCount;i++){
				names[i+1] = cns[i];
			}
			Table result = new Table(new DataStruct(names));
			for(int i=1,iCount=bak.length();i<=iCount;i++){
				BaseRecord r = result.newLast();
				BaseRecord r0 = bak.getRecord(i);
				BaseRecord r1 = srcData.getRecord(i);
				r.set(0, r0.getFieldValue(0));
				for(int j=0,jCount = cns.length;j<jCount;j++){
					r.set(j+1, r1.getFieldValue(j));
				}
			}
			return result;
		}else{
			// derive with one null expression appends an empty column after the source columns.
			// With source fields a, b, c, the result has four fields, fc is 3, and each row's
			// predicted value is written there.
			String[] names = new String[]{tfn};
			Expression[] exps =  new Expression[]{null};
			Table result = srcData.derive(names, exps, null, new Context());
			int fc = result.dataStruct().getFieldCount()-1;
			for(int i=1,iCount=result.length();i<=iCount;i++){
				BaseRecord r = result.getRecord(i);
				BaseRecord r0 = bak.getRecord(i);
				r.set(fc, r0.getFieldValue(0));
			}
			return result;
		}
	}
	
	/**
	 * Convenience form: reads the pcf with the default API config and returns the in-memory
	 * prediction with the target column first.
	 */
	protected static Table predict(String pcfFilePath, Table srcData) throws Exception {
		APIConfig ac = APIConfig.getDefault();
		PredictInfo pi = new PredictInfo(pcfFilePath, ac);
		return pi.predict(srcData);		
	}
	
	/**
	 * @param srcData
	 * @param targetAhead 是否目标列在首列
	 * @return
	 * @throws Exception
	 */
	public Table predict(Table srcData,boolean targetAhead) throws Exception {
		//对数据进行预处理(不改变源数据)
		MessageHandler mh = apiConfig.getMessageHandler();
		// Same steps as the static predictDefault, but with this instance's handler and log level
		// and a new predict_tmp directory and prepare log for each call. The prediction uses a
		// deep clone of the config, while the column name is taken from the original metadata.
		File outDir = IDEUtils.createTempDir(new File(apiConfig.getTempPath()),"predict_tmp");	
		String logFile = IDEUtils.createTempFile(outDir,"prepare",".log").getAbsolutePath();	
		String logLevel = apiConfig.getLogLevel();

		Table predictData = srcData.derive(null);
		ModelMetaData mmd = predictConfig.getModelMetaData();
		PredictConfig pc1 = predictConfig.deepClone();
		predictData = DMUtils.repretreatPredictData(predictData, pc1, mh);
		Table bak = PredictImpl.predict(pc1, predictData, mh, logFile, logLevel,outDir.getAbsolutePath());

		//添加列名
		List<DMField> tfs = mmd.getTargetFields();
		if(tfs == null || tfs.size()<1)return null;
		String tfn = tfs.get(0).getVarName();
		byte tt = mmd.getTargetType();
		if(tt == 1){
			tfn += "_ratio";
		}else{
			tfn += "_predictvalue";
		}
		if(targetAhead){
			DataStruct ds = srcData.dataStruct();
			String[] cns = ds.getFieldNames();
			String[] names = new String[cns.length+1];
			names[0] = tfn;
			for(int i=0,iCount=cns.length;i<iCount;i++){
				names[i+1] = cns[i];
			}
			Table result = new Table(new DataStruct(names));
			for(int i=1,iCount=bak.length();i<=iCount;i++){
				BaseRecord r = result.newLast();
				BaseRecord r0 = bak.getRecord(i);
				BaseRecord r1 = srcData.getRecord(i);
				r.set(0, r0.getFieldValue(0));
				for(int j=0,jCount = cns.length;j<jCount;j++){
					r.set(j+1, r1.getFieldValue(j));
				}
			}
			return result;
		}else{
			String[] names = new String[]{tfn};
			Expression[] exps =  new Expression[]{null};
			Table result = srcData.derive(names, exps, null, new Context());
			int fc = result.dataStruct().getFieldCount()-1;
			for(int i=1,iCount=result.length();i<=iCount;i++){
				BaseRecord r = result.getRecord(i);
				BaseRecord r0 = bak.getRecord(i);
				r.set(fc, r0.getFieldValue(0));
			}
			return result;
		}
	}
	
	/**
	 * 简单方式进行预测
	 * @param dataFilePath 数据文件(txt/csv格式)
	 * @throws Exception
	 */
	public Table predictSimple(String dataFilePath) throws Exception {
		// The format is chosen by suffix, case-sensitively: names ending in "csv" or "txt" are
		// imported with different option strings and predicted with the target column first. Any
		// other name, or a null path, returns null.
		if(dataFilePath==null){
			return null;
		}
		FileObject fo = new FileObject(dataFilePath);
		if(dataFilePath.endsWith("csv")){
			Table t = (Table)fo.importSeries("ct");
			return predict(t);
		}else if(dataFilePath.endsWith("txt")){
			Table t = (Table)fo.importSeries("t");
			return predict(t);
		}
		return null;
	}
	
	/**
	 * 以mtx文件的方式对大数据进行预测
	 * @param dataFilePath 数据文件(mtx/csv/txt格式)
	 * @throws Exception
	 */
	public PredictResult predictBig(String dataFilePath) throws Exception {
		// mtx files go straight to predict(String). csv and txt files are first converted into a
		// temp mtx file under the API temp path and then predicted the same way. Other suffixes,
		// or a null path, return null.
		if(dataFilePath==null)return null;
		if(dataFilePath.endsWith("mtx")){
			return predict(dataFilePath);
		}else if(dataFilePath.endsWith("csv") || dataFilePath.endsWith("txt")){
			//把文本数据转换成临时mtx文件
			File tmpDir = new File(apiConfig.getTempPath());
			File tmpDataFile = predictConfig.createTempDataFile(tmpDir);

			DmxFileUtils.createMtxFromTxt(tmpDataFile.getAbsolutePath(), dataFilePath, apiConfig);
			return predict(tmpDataFile.getAbsolutePath());
		}
		return null;
	}	
	
	/**
	 * Runs the file-based prediction with the default API config, exports the result table as text
	 * to saveFilePath and then closes that table.
	 */
	protected static void predictBig(String pcfFilePath, String dataFilePath, String saveFilePath) throws Exception {
		APIConfig ac = APIConfig.getDefault();
		PredictInfo pi = new PredictInfo(pcfFilePath, ac);	
		PredictResult pr = pi.predictBig(dataFilePath);
		//保存PredictResult中的预测结果为文本文件
		DMCTable resDmct = pr.getResultDMCTable();		
		DmxFileUtils.exportTxt(saveFilePath, resDmct);
		resDmct.close();
	}
	
	///////////////////////////////////////////////////////////////////
	////////////返回各类模型评价信息///////////
	///////////////////////////////////////////////////////////////////

	/**
	 * 返回模型评价信息
	 * @return 每个目标的模型评价
	 * @throws Exception
	 */
	public ModelPerformanceInfo[] getModelPerformanceInfo() throws Exception {
		// When the config has no stored performances, they are computed and stored in the
		// metadata, so later calls here and in getPerformanceJson reuse them. The returned array
		// has one info object per entry, in target order.
		if(predictConfig !=null){
			ModelPerformance[] mps = predictConfig.getModelMetaData().getModelPerformance();
			if(mps==null){//无预测评价时重新计算
				mps = calcModelPerformances();
				predictConfig.getModelMetaData().setModelPerformance(mps);
			}
			int len = mps.length;
			if(mps != null && len>0){
				ModelPerformanceInfo[] mis = new ModelPerformanceInfo[len];
				for (int  i = 0 ; i< len; i++) {
					mis[i] = new ModelPerformanceInfo(mps[i]);
				}
				return mis;
			}
		}
		return null;
	}
	
	/**
	 * Calculates one performance per target from the config's P table for that index, using a
	 * default AccuracySetting. For multi-target models, target field i is paired with index i;
	 * otherwise every index uses the first target field. An index whose table is null leaves a
	 * null entry.
	 */
	private ModelPerformance[] calcModelPerformances() throws Exception{
		ModelMetaData mmd = predictConfig.getModelMetaData();
		int targetCount = DMUtils.getTargetCount(mmd);
		ModelPerformance[] mps = new ModelPerformance[targetCount];
		for (int index = 0; index < targetCount; index++) {
			Table p = predictConfig.getPTable(index, (byte) 0);
			if(p != null){
				List<DMField> tfs = mmd.getTargetFields();
				DMField targetField = tfs == null? null:tfs.get(mmd.isMultiTarget() ? index : 0);
				mps[index] = ModelPerformanceImpl.calcModelPerformance(p, targetField, new AccuracySetting());
			}
		}
		return mps;
	}
	
	///////////////////////////////////////////////////////////////////
	////////////返回各个模型的参数信息///////////////////////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * 返回各个模型的参数信息
	 * @return null表示没有
	 */
	public ModelPresentInfo[][] getModelPresentInfo(){
		// Builds a jagged array with one row per ModelPresent and one element per model name.
		// Names, indicators and parameters are read in parallel at the same index j. A
		// ModelPresent with no names leaves its row null, and no presents at all gives null.
		ModelPresent[] mprs = predictConfig.getModelPresents();
		int len = mprs == null?0:mprs.length;
		if(len <1)return null;
		ModelPresentInfo[][] mpss = new ModelPresentInfo[len][];
		for (int i = 0; i < len; i++) {
			ModelPresent mp= mprs[i];
			List<String> mns = mp.getModelNames();
			List<String> mis = mp.getModelIndicators();
			List<Properties> params = mp.getModelParams();
			int size = mns == null?0:mns.size();
			if(size > 0){
				mpss[i] = new ModelPresentInfo[size];
				for(int j=0;j<size;j++){
					mpss[i][j] = new ModelPresentInfo(mns.get(j), mis.get(j), params.get(j));
				}
			}
		}
		return mpss;
	}

	///////////////////////////////////////////////////////////////////
	////////返回加工前表的列名///////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * 返回加工前表的列名
	 * @return
	 */
	public List<String> getTableColNames() {
		// Returns the column names before preprocessing from the first PrepRecord only, or null
		// when the config has no transform records.
		List<PrepRecord> prs = predictConfig.getTransTables();//只取第一个PrepRecord
		if(prs != null && prs.size()>0){
			PrepRecord pr = prs.get(0);
			return pr.getIniCns();
		}
		return null;
	}	

	///////////////////////////////////////////////////////////////////
	////////////用于获得某一列的变量重要性////////////////////////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * 用于获得某一列的变量重要性
	 * @param varName 变量名
	 * @throws Exception 
	 */
	public double getVarImportance(String varName) throws Exception {
		// Gives 0 both when the variable is not in the metadata and when it has no field
		// statistics.
		DMField varField = predictConfig.getModelMetaData().getDMField(varName);
		if(varField != null){	
			FieldStatistics fs = varField.getFieldStatistics();
			if(fs!=null){
				return fs.getImp();
			}
		}
		return 0d;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////导出相应的Report报表文件///////////////
	////////////////////////////////////////////////////////////////////////////////

	protected static void exportHtmlReport(String pcfFilePath, String htmlFilePath) throws Exception {
		ReportInfo ri = createReportInfo(pcfFilePath);
		if(ri==null)return;
		ri.exportHtml(htmlFilePath);		
	}
	
	protected static void exportPdfReport(String pcfFilePath, String pdfFilePath) throws Exception {
		ReportInfo ri = createReportInfo(pcfFilePath);
		if(ri==null)return;
		ri.exportPDF(pdfFilePath);
	}
	
	/**
	 * Any failure is printed and rethrown as a RuntimeException. When
	 * the pcf has no dictionary, one is built from the metadata and the first PrepRecord's record
	 * length.
	 */
	private static ReportInfo createReportInfo(String pcfFilePath){
		// Uses the first transform record both for the record length of a generated dictionary and
		// to build the report, so a pcf without transform records fails here and is rethrown as a
		// RuntimeException.
		try {
			//从pcf文件生成ReportInfo
			APIConfig ac = APIConfig.getDefault();
			PredictInfo pi = new PredictInfo(pcfFilePath, ac);
			ModelMetaData mmd = pi.predictConfig.getModelMetaData();
			ArrayList<PrepRecord> prs = pi.predictConfig.getTransTables();//只取第一个
			PrepRecord pr = prs.get(0);
			//字典
			Dict dict = mmd.getDictionary();
			if(dict == null){
				dict = new Dict(mmd, pr.getRecLength());
			}
			return pr.createReportInfo(dict);							
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} 
	}
	
	/**
	 * pcf相关配置信息
	 */
	private static class PcfEntry {
		/**
		 * Registry key. getPCInfo, removeDefaultPcf, predictDefault and getMPIDefault all compare
		 * it ignoring case.
		 */
		private String pcfTitle; //key
		/**
		 * Used for the prediction itself only through a deep clone in predictDefault; its temp dir
		 * and model metadata are read directly.
		 */
		private PredictConfig predictConfig;
		private String logLevel;
		private String logFile;
		private MessageHandler messageHandler;
		
		private PcfEntry(String pcfTitle, PredictConfig pc, String logLevel, String logFile, MessageHandler mh){
			this.pcfTitle = pcfTitle;
			this.predictConfig = pc;
			this.logLevel = logLevel;
			this.logFile = logFile;
			this.messageHandler = mh;
		}

		private static String setPcfTitle(PcfEntry pci, String pcfTitle) {
			pci.pcfTitle = pcfTitle;
			return pcfTitle;
		}

		private static PredictConfig setPredictConfig(PcfEntry pci, PredictConfig predictConfig) {
			pci.predictConfig = predictConfig;
			return predictConfig;
		}

		private static String setLogLevel(PcfEntry pci, String logLevel) {
			pci.logLevel = logLevel;
			return logLevel;
		}

		private static String setLogFile(PcfEntry pci, String logFile) {
			pci.logFile = logFile;
			return logFile;
		}

		private static MessageHandler setMessageHandler(PcfEntry pci, MessageHandler messageHandler) {
			pci.messageHandler = messageHandler;
			return messageHandler;
		}

		private static String getPcfTitle(PcfEntry pci) {
			return pci.pcfTitle;
		}

		private static PredictConfig getPredictConfig(PcfEntry pci) {
			return pci.predictConfig;
		}

		private static MessageHandler getMessageHandler(PcfEntry pci) {
			return pci.messageHandler;
		}

		private static String getLogFile(PcfEntry pci) {
			return pci.logFile;
		}

		private static String getLogLevel(PcfEntry pci) {
			return pci.logLevel;
		}
	}
	
	
	/**
	 * pcf相关配置信息
	 */
	private class PCInfo {
		/**
		 * Holds the same five values as PcfEntry, but as an inner class tied to a PredictInfo
		 * instance rather than a static nested class.
		 */
		private String pcfTitle; //key
		private PredictConfig pc;
		private String logLevel;
		private String logFile;
		private MessageHandler mh;
		
		private PCInfo(String pcfTitle, PredictConfig pc, String logLevel, String logFile, MessageHandler mh){
			this.pcfTitle = pcfTitle;
			this.pc = pc;
			this.logLevel = logLevel;
			this.logFile = logFile;
			this.mh = mh;
		}
	}
	
	/**
	 * 把当前模型评价信息写到文件中(单行文本文件)
	 * @param fo 一般为一个新文件的FileObject
	 * @throws Exception 
	 */
	public void exportPerformanceJson(FileObject fo) throws Exception{
		// Writes the same string that getPerformanceJson returns, including the empty string when
		// there is no model metadata.
		String json = getPerformanceJson();		
		fo.write(json, null);		
	} 
	
	/**
	 * 把当前模型评价信息写到文件中(单行文本文件)
	 * @param jsonFilePath
	 * @throws Exception 
	 */
	public void exportPerformanceJson(String jsonFilePath) throws Exception {
		// The JSON text is written through a UTF-8 writer on the file stream. Each resource is
		// closed in the finally block, and close errors are ignored so they do not hide an
		// exception thrown while writing.
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {		
			fos = new FileOutputStream(jsonFilePath);
			bos = new BufferedOutputStream(fos);
			ow = new OutputStreamWriter(fos,"UTF-8");
			bw = new BufferedWriter(ow);
			String json = getPerformanceJson();
			bw.write(json);
			bw.flush();
		}finally{
			if(bw !=null) try {bw.close();} catch (IOException e) {}
			if(ow!=null) try {ow.close();} catch (IOException e) {}
			if(fos!=null) try {fos.close();} catch (Exception e) {}
			if(bos!=null) try {bos.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * 返回全部模型评价信息
	 * @return
	 * @throws Exception 
	 */
	public String getPerformanceJson() throws Exception{
		// Builds one JSON object with three parts: "Importance", which maps each original column
		// name to its importance (0 when unknown); "Model-Performance", built from the
		// performances and computing and storing them if missing; and "Model-Present". Returns an
		// empty string, not "{}", when there is no metadata.
		ModelMetaData mmd = predictConfig == null?null:predictConfig.getModelMetaData();
		if(mmd == null)return "";		
		JSONObject jo = new JSONObject();
		byte targetType = mmd.getTargetType();
		
		//** Importance **/
		List<String> cols = getTableColNames();
		
		JSONObject subObjs = new JSONObject();
		if(cols != null){
			for (String s: cols){
				putJson(subObjs, s, getVarImportance(s));
			}
		}
		jo.put("Importance", subObjs);
		
		//** Model-Performance **/
		ModelPerformance[] mps = predictConfig.getModelMetaData().getModelPerformance();
		if(mps == null){//无预测评价时重新计算
			mps = calcModelPerformances();
			predictConfig.getModelMetaData().setModelPerformance(mps);
		}
		// Every performance is serialized with the single model-level target type read above.
		int len = mps ==null?0:mps.length;
		if(len >0){
			for (int  i = 0 ; i< len; i++) {
				ModelPerformance mpi = mps[i];
				putJson(jo, "Model-Performance", getPerformanceJson(mpi,targetType));
			}
		}
		
		//** Model-Present **/
		ModelPresent[] mprs = predictConfig.getModelPresents();
		len = mprs == null?0:mprs.length;
		for(int i=0;i<len;i++){
			ModelPresent mp = mprs[i];
			putJson(jo, "Model-Present", getPresentJson(mp));
		}		
		
		return jo.toString();
	}

	//按是否为选定模型分别输出各模型的名称、指标和参数
	protected static String getPresentJson(ModelPresent mp) throws Exception{
		// Models whose name appears in the selected-model list go into the "Select-Models" group
		// and the rest into "Other-Models", with null names skipped. Each group object is stored
		// in the outer object as a JSON string rather than as a nested object, and a group with no
		// models is left out.
		JSONObject jo = new JSONObject();
		JSONObject jo1 = null;
		JSONObject jo2 = null;
		mp.getSelectedModels();

		if(mp != null ){
			List<String> mns = mp.getModelNames();
			List<String> mis = mp.getModelIndicators();
			List<String> sns = mp.getSelectedModels();
			List<Properties> params = mp.getModelParams();
			int size = mns == null?0:mns.size();
			for(int i=0;i<size;i++){
				String name = mns.get(i);
				if(name == null)continue;
				if(sns != null && sns.indexOf(name)>-1){
					if(jo1==null)jo1 = new JSONObject();
					jo1.put("Model", getPresentJson(name, mis.get(i), params.get(i)));//选定模型
				}else{
					if(jo2==null)jo2 = new JSONObject();
					jo2.put("Model", getPresentJson(name, mis.get(i), params.get(i)));//其他模型
				}
			}
		}
		if(jo1!=null){//选定模型
			jo.put("Select-Models", jo1.toString());
		}
		if(jo2!=null){//其他模型
			jo.put("Other-Models", jo2.toString());
		}
		
		return jo.toString();
	}	
	
	/**
	 * Serializes each ModelPerformanceInfo through its own toJson under the "modelPerformance"
	 * key; a null array gives "{}".
	 */
	protected static String getJsonPerformance(ModelPerformanceInfo[] mpfs,byte targetType) throws JSONException {
		JSONObject jo = new JSONObject();
		int len = mpfs ==null?0:mpfs.length;
		for (int  i = 0 ; i< len; i++) {
			ModelPerformanceInfo mpi = mpfs[i];
			putJson(jo, "modelPerformance", mpi.toJson(targetType));
		}
		return jo.toString();
	}

	/**
	 * 导出ModelPerformance为json格式字符串
	 * @param mp
	 * @param targetType
	 * @return
	 * @throws JSONException 
	 */
	protected static String getPerformanceJson(ModelPerformance mp,byte targetType) throws JSONException {
		// Target types 1 and 2 get GINI, AUC and KS plus ROC, lift/recall and accuracy tables.
		// Types 11 and 12 get R-squared, MSE, RMSE, GINI, MAE and MAPE plus residual and
		// actual-versus-predicted tables. A null performance, or any other type, gives "{}".
		JSONObject jo = new JSONObject();
		if(mp == null)return jo.toString();
		if(targetType == 1 || targetType == 2){
			//General Indicators
			putJson(jo, "GINI", mp.getGINI());//Gini系数
			putJson(jo, "AUC", mp.getAUC());//AUC值
			putJson(jo, "KS", mp.getKS());//KS值						
			//Curve Table Data
			putJson(jo, "ROC-Data", getTableJson(mp.getRocTable()));//ROC曲线数据
			putJson(jo, "Lift-Recall-Data", getTableJson(mp.getLiftAndRecallTable()));//提升及回收率数据
			putJson(jo, "Accu-Data", getTableJson(mp.getAccuTable()));//准确性数据						
		}else if(targetType == 12 || targetType == 11){
			//General Indicators
			putJson(jo, "R-SQ", mp.getSquareR());//决定系数
			putJson(jo, "MSE", mp.getMSE());//均方误差
			putJson(jo, "RMSE", mp.getRMSE());//均方根误差
			putJson(jo, "GINI", mp.getGINI());//Gini系数
			putJson(jo, "MAE", mp.getMAE());//平均绝对误差
			putJson(jo, "MAPE", mp.getMAPE());//平均绝对百分比误差
			//Curve Table Data
			putJson(jo, "Residual-Data", getTableJson(mp.getResidualTable()));//残差表数据
			putJson(jo, "Result-Compare-Data", getTableJson(mp.getResultControlTable()));//实际值与预测值对照表数据					
		}		
		
		return jo.toString();
	}
	
	/**
	 * Every property key is turned into a string with toString(), and the properties go into a
	 * nested "properties" object next to the model's name and indicator.
	 */
	protected static String getPresentJson(String name,String indicator, Properties props) throws JSONException {
		JSONObject jo = new JSONObject();
		
		putJson(jo, "Name", name);
		putJson(jo, "Indicator", indicator);
		
		Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
		JSONObject joSub = new JSONObject();
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			putJson(joSub, entry.getKey().toString(), entry.getValue());
		}		
		jo.put("properties", joSub);
		
		return jo.toString();
	}
	
	/**
	 * 把Table导出为json数组，每条记录为一个json字符串
	 * @param tab
	 * @return
	 * @throws JSONException 
	 */
	protected static JSONArray getTableJson(Table tab) throws JSONException {
		// Every field value is stored as a string, with null becoming "", and each record's object
		// is added to the array as a string. For example, a record with a=1 and b=null becomes a
		// string element encoding a as "1" and b as "".
		DataStruct ds = tab.dataStruct();
		String[] fns = ds.getFieldNames();
		int cols = fns.length;
		
		JSONArray array = new JSONArray();
		for (int i = 1,size = tab.length();i<=size;i++) {
			BaseRecord r = tab.getRecord(i);
			Object[] vs = r.getFieldValues();			
			JSONObject jo = new JSONObject();
			for (int j = 0;j< cols;j++){
				Object o = vs[j];
				String str = (o == null)?"":o.toString();
				putJson(jo, fns[j], str);
			}
			array.put(jo.toString());
		}
		
		return array;
	}	
	
	/**
	 * Stores each element as its toString() text, with null elements as empty strings, keeping the
	 * array order.
	 */
	protected static JSONArray toJSONArray(Object[] os){
		JSONArray array = new JSONArray();		
		for (Object o : os) {
			if(o==null){
				array.put("");
			}else{
				array.put(o.toString());
			}
		}
		return array;
	}
	
	/**
	 * Null values become "" and NaN doubles become the string "NaN", because JSONObject.put
	 * rejects non-finite numbers with a JSONException. All other values are stored as given,
	 * replacing any value already under the key.
	 */
	protected static void putJson(JSONObject jo, String key, Object v) throws JSONException {
		if(v == null){
			jo.put(key, "");
		}else if(v instanceof Double){
			if(Double.isNaN((Double)v)){
				jo.put(key.toString(), "NaN");
			}else{
				jo.put(key.toString(), v);
			}
		}else{
			jo.put(key.toString(), v);
		}
	}
}
