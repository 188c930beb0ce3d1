package com.renrorex.datamine.ide;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.function.ClusterFile;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.ide.config.ClusterGroupInfo;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.config.ServerDataConfig;
import com.renrorex.datamine.ide.config.VarSelectResult;
import com.renrorex.datamine.metadata.CalcBalance;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMFieldTypeConfig;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMClient;
import com.renrorex.datamine.server.DMRequest;
import com.renrorex.datamine.server.DMResponse;
import com.renrorex.datamine.server.config.FieldInfoCluster;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 所有前端与服务器端通讯信息都在此类
 *
 */
public class IDEClient{
	//对话框中文件表格列序列
	public final static int COL_ID=0;//ID列
	public final static int COL_DATA=1;//对应的数据文件列
	
	/**
	 * 获取下个可用服务器
	 * @param surl 服务器地址
	 * @param errorUrls 出错的服务器地址集合
	 * @return 下个可用服务器地址，如果no available server，则返回null
	 * @throws Exception 
	 */
	public static String getAvailableServer(String surl,List<String> errorUrls) throws Exception {
		// A null address yields null, even when servers are configured.
		if(surl == null) return null;
		List<ServerConfig> units = ConfigOptions.recentServers;
		// With no configured servers there is nothing to balance across, so the caller's address
		// is returned as is.
		if(units == null || units.isEmpty()){
			return surl;
		}
		long minTask = Long.MAX_VALUE;
		String url = null;
		// Picks the server with the fewest tasks. The strict comparison keeps the first one listed
		// on a tie, so counts 3, 1, 1 pick the second server. A server that throws or reports -1
		// is skipped, and surl is only a candidate if it appears in the list.
		for(ServerConfig unit : units){
			String unitUrl = unit.getUrl();
			if(errorUrls!= null){
				if(errorUrls.contains(unitUrl)){
					continue;
				}
			}
			try{
				long taskNumber = getTaskNumber(unitUrl);
				if(taskNumber != -1 && taskNumber < minTask){
					minTask = taskNumber;
					url = unitUrl;
				}
			}catch(Throwable t){
				continue;
			}
		}
		// The chosen server becomes the shared default used by the overloads without an address.
		// When every server was skipped, null is returned and the default stays unchanged.
		if(url != null) defaultServer = url;
		return url;
	}

	/**
	 * 获取任务数
	 * @param surl 服务器地址
	 * @return
	 * @throws Exception
	 */
	public static long getTaskNumber(String surl) throws Exception {
		if(surl == null) return -1; 
		Map<String,Object> params = new HashMap<String, Object>();
		// getAvailableUrl must stay false here, otherwise getResponse would call
		// getAvailableServer, which calls this method again without end. retry false makes an
		// unreachable server throw at once, so getAvailableServer can skip it.
		DMResponse res = getResponse(surl,102,params,false,false,null);
		// A missing count fails on unboxing. getAvailableServer catches that and treats the server
		// as unavailable.
		long count = (Long)res.getAttr("68");
		return count;
	}
	

	/**
	 * 字段统计
	 * @param mc
	 * @param colNames
	 * @param targetName 目标列名称
	 * @return
	 * @throws Exception
	 */
	public static List<DMField> fieldStatistics(ModelConfig mc, List<String> colNames, String targetName, RemoteMessageThread rmt) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		return fieldStatistics(surl, mc,mc.getSrcFilePath(),colNames, ConfigOptions.iMaxRowCount.intValue() ,null, targetName, rmt);
	}
	
	/**
	 * 字段统计
	 * @param surl
	 * @param mc
	 * @param fileName
	 * @param colNames
	 * @param fetchCount
	 * @param fieldInfoList
	 * @param targetName
	 * @return
	 * @throws Exception
	 */
	public static List<DMField> fieldStatistics(String surl,ModelConfig mc,String fileName,List<String> colNames,
			int fetchCount, ArrayList<FieldInfoCluster> fieldInfoList, String targetName)
			throws Exception {
		return fieldStatistics(surl, mc,fileName,colNames, fetchCount, fieldInfoList, targetName, null);
	}
	
	/**
	 * 字段统计
	 * @param surl
	 * @param mc
	 * @param fileName
	 * @param colNames
	 * @param fetchCount
	 * @param fieldInfoList
	 * @param targetName
	 * @return
	 * @param rmt
	 * @throws Exception
	 */
	public static List<DMField> fieldStatistics(String surl,ModelConfig mc,String fileName,List<String> colNames,
			int fetchCount, ArrayList<FieldInfoCluster> fieldInfoList, String targetName, RemoteMessageThread rmt)
			throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("1", fileName);
		params.put("4", colNames);
		params.put("7", fetchCount);
		params.put("55", fieldInfoList);
		params.put("66", targetName);
		DMResponse res = getResponse(surl, 4, params,rmt);
		List<DMField> newFieldList = (List<DMField>)res.getAttr("13");
		return newFieldList;
	}
	
	/**
	 * 获取单个直方图数据
	 * @param mc
	 * @param colName
	 * @param targetName
	 * @return
	 * @throws Exception
	 */
	public static Table getGraphData(ModelConfig mc, String colName, String targetName, int fetchCount) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("5", colName);
		params.put("66", targetName);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl, 34, params);
		Table graphData = (Table)res.getAttr("10");
		return graphData;
	}
	
	/**
	 * 获取分组后的直方图数据
	 * @param mc
	 * @param colName
	 * @param targetName
	 * @param fetchCount
	 * @return
	 * @throws Exception
	 */
	public static Table getGroupGraphData(ModelConfig mc, String colName, String targetName, int fetchCount) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("5", colName);
		params.put("66", targetName);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl, 35, params);
		Table graphData = (Table)res.getAttr("10");
		return graphData;
	}

	//导入数据界面选择文件后获取数据质量
	public static DataQuality calcDataQuality(ModelConfig mc, int fetchCount)throws Exception {
		return calcDataQuality(mc, fetchCount, null);
	}
	
	public static DataQuality calcDataQuality(ModelConfig mc, int fetchCount, RemoteMessageThread rmt)throws Exception {
		String surl = getDefaultServer();
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl, 6, params, rmt);
		DataQuality dq = (DataQuality)res.getAttr("9");
		return dq;
	}
	
	/**
	 * 取得最大值和最小值
	 * @param surl
	 * @param fileName
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	public static Object[] calcMinAndMax(String surl, String fileName, String colName) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", colName);
		DMResponse res = getResponse(surl, 28, params);
		Object[] mm = (Object[])res.getAttr("58");
		return mm;
	}
	
	/**
	 * 获取文件列表
	 * @param surl 服务器地址
	 * @return
	 * @throws Exception
	 */
	public static ServerDataConfig listFiles(String surl) throws Exception {
		DMResponse res = getResponse(surl, 1, null);
		ServerDataConfig config = new ServerDataConfig();
		config.mtxFiles = (List<String>)res.getAttr("8");
		config.dataFiles = (List<String>)res.getAttr("23");
		config.dsNames = (List<String>)res.getAttr("18");
		return config;
	}
	
	/**
	 * 创建多个mtx
	 * @param surl 服务器地址
	 * @param newNames mtx名称集合
	 * @param dataNames mtx对应的数据文件名称集合
	 * @param dsc 数据抽取信息
	 * @throws Exception 
	 */
	public static void createMtx(String surl, List<String> newNames, List<String> dataNames, DSConfig dsc) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("17",(byte)1); //从文件读取
		params.put("24",newNames);
		params.put("19",dataNames);
		params.put("20",dsc);
		// Goes only to surl with no second attempt, so the mtx is created on that server or the
		// call fails.
		getResponse(surl, 11, params,false,false,null);
	}

	/**
	 * 创建mtx
	 * @param surl 服务器地址
	 * @param newName 客户端文件名称
	 * @param dsName 服务器端数据源名称
	 * @param sql 数据获取语句
	 * @throws Exception 
	 */
	public static void createMtx(String surl, String newName, String dsName, String sql) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("17",(byte)0); //从数据库读取
		List<String> newNames = new ArrayList<String>();
		newNames.add(newName);
		params.put("24",newNames);
		params.put("21",dsName);
		params.put("22",sql);
		// Goes only to surl with no second attempt, so the mtx is created on that server or the
		// call fails.
		getResponse(surl, 11, params,false,false,null);
	}

	/**
	 * 获取主服务器集群亲合性分组信息 
	 * @param surl 服务器地址
	 * @param dataName 数据文件名称
	 * @param ci 集群信息
	 * @param isSorted 是否有序
	 * @throws Exception 
	 */
	public static ClusterGroupInfo clusterGroup(String surl, String dataName, ClusterInfo ci, boolean isSorted) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", dataName);
		params.put("40", ci);
		params.put("43", isSorted);
		// ci must not be null.
		params.put("53", ci.getSuffix());
		DMResponse res = getResponse(surl, 23, params);
		ClusterFile cf = (ClusterFile)res.getAttr("41");
		String fileName = (String)res.getAttr("1");
		String dir = (String)res.getAttr("47");
		ArrayList<String> filePaths = (ArrayList<String>)res.getAttr("8");
		int[] dataLens = (int[])res.getAttr("54");
		return new ClusterGroupInfo(cf, fileName, dir, filePaths, dataLens);
	}

	/**
	 * 生成集群文件
	 * @param surl 服务器地址
	 * @param mtxName 集群文件名称 
	 * @param cgi 存储集群文件所需信息
	 * @throws Exception 
	 */
	public static void clusterGenerate(String surl, String mtxName, ClusterGroupInfo cgi) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("44", surl);
		params.put("41", cgi.getCf());
		params.put("48", cgi.getFileName());
		params.put("47", cgi.getDir());
		params.put("8", cgi.getFilePaths());
		params.put("1", mtxName);
		getResponse(surl, 24, params);
	}
	
	/**
	 * 通知子服务器从主服务器上下载mtx
	 * @param surl 服务器地址
	 * @param localUrl
	 * @param fromPath
	 * @param toPath
	 * @param isGetData
	 * @throws Exception
	 */
	public static void noticeGetFile(String surl, String localUrl, String fromPath, String toPath, boolean isGetData) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("44", localUrl);
		params.put("45", fromPath);
		params.put("46", toPath);
		params.put("52", isGetData);
		getResponse(surl, 25, params);
	}
	
	/**
	 * 从服务器上获取文件，保实到指定路径
	 * 用于打开集群文件的情况，因为有时候集群文件可能不在主机上
	 * @param surl 服务器地址
	 * @param serverFilePath 服务器端文件名称
	 * @param savePath 将服务器上的文件保存到此路径
	 * @throws Exception
	 */
	public static void getFileOnServer(String surl, String serverFilePath, String savePath) throws Exception {
		// Bypasses getResponse, so there is no server switching, no second attempt and no
		// error-string check. The request parameters use names rather than numbered keys.
		DMClient.setServerUrl(surl);
		DMRequest req = new DMRequest(26);
		req.setParam("fileName",serverFilePath);
		req.setParam("saveName",savePath);
		DMClient.getFile(req);
	}
	
	/**
	 * 生成新的ModelConfig对象
	 * @param surl
	 * @param fileName 数据文件名称
	 * @return
	 * @throws Exception
	 */
	public static ModelConfig newModelConfig(String surl, String fileName) throws Exception{
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		DMResponse res = getResponse(surl, 2, params);
		ModelConfig mc = (ModelConfig)res.getAttr("2");
		return mc;
	}
	
	/**
	 * 服务器上获取数据信息
	 * @param surl
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static DataInfo getDataInfo(String surl, String fileName) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		DMResponse res = getResponse(surl, 18, params);
		Integer len = (Integer)res.getAttr("37");
		// A missing length is taken as 0 rows.
		int dataSize = len == null ? 0 : len.intValue(); 
		String[] colNames = (String[])res.getAttr("4");
		byte[] colTypes = (byte[])res.getAttr("42");
		return new DataInfo(fileName,dataSize,colNames,colTypes);
	}
	
	/**
	 * 获取字段集群信息
	 * @param surl
	 * @param fileName 训练数据名称 
	 * @param targetName 目标列名称
	 * @param colNames 字段列名
	 * @param fetchCount
	 * @return
	 * @throws Exception
	 */
	public static ArrayList<FieldInfoCluster> getFieldInfoCluster(String surl, String fileName, String targetName,
			List<String> colNames,int fetchCount) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", targetName);
		params.put("4", colNames);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl, 27, params);
		ArrayList<FieldInfoCluster> fieldInfoList = (ArrayList<FieldInfoCluster>)res.getAttr("55");
		return fieldInfoList;
	}
	
	/**
	 * 获取数据
	 * @param mc
	 * @param endRow
	 * @param colNames
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static Table fetchData(ModelConfig mc,int endRow, String[] colNames, RemoteMessageThread rmt) throws Exception {
		// endRow is sent as the row count, starting at row 0.
		return fetchData(mc.getModelMetaData(), mc.getSrcFilePath(), 0, endRow, colNames, null, rmt);
	}
	
	public static Table fetchData(ModelMetaData mmd, String dataName, int startRow, int count, String colNames[], ExportOpt opt, RemoteMessageThread rmt) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		return fetchData(surl,mmd,dataName,startRow,count,colNames, opt, rmt);
	}
	
	/**
	 * 从服务器端持续获取数据
	 * @param surl
	 * @param mmd
	 * @param dataName 数据名称
	 * @param startRow
	 * @param count
	 * @param colNames
	 * @param opt 导出选项
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static Table fetchData(String surl, ModelMetaData mmd, String dataName, int startRow, int count, String colNames[], ExportOpt opt, RemoteMessageThread rmt) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mmd);
		params.put("1", dataName);
		params.put("6", startRow);
		params.put("7", count);
		params.put("4", colNames);
		params.put("56", opt);
		DMResponse res = getResponse(surl, 3, params,rmt);
		Table data = (Table)res.getAttr("10");
		return data;
	}
	
	/**
	 * 取得列字段的部分值
	 * @param fileName
	 * @param fieldName
	 * @param area
	 * @param fetchCount
	 * @return
	 * @throws Exception
	 */
	public static Sequence fetchColData(String fileName,String fieldName,double[] area,int fetchCount) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		return fetchColData(surl,fileName,fieldName,area,fetchCount);
	}
	
	/**
	 * 根据数据名称以及列名称获取数据
	 * @param surl
	 * @param fileName
	 * @param fieldName
	 * @param area
	 * @param fetchCount
	 * @return
	 * @throws Exception
	 */
	public static Sequence fetchColData(String surl,String fileName,String fieldName,double[] area,int fetchCount) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", fieldName);
		params.put("25", area);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl,12, params);
		Sequence data = (Sequence)res.getAttr("26");
		return data;
	}
	
	/**
	 * 根据ID的集合获取对应的数据
	 * @param surl
	 * @param fileName
	 * @param fieldName
	 * @param fieldList
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public static Table fetchColDataByID(String surl,String fileName,String fieldName,List<DMField> fieldList, Sequence ids) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", fieldName);
		params.put("13", fieldList);
		params.put("61", ids);
		DMResponse res = getResponse(surl, 31, params);
		Table data = (Table)res.getAttr("10");
		return data;
	}
	
	/**
	 * 计算数据平衡性
	 * @param surl
	 * @param fileName
	 * @param targetName
	 * @return
	 */
	public static float calcDataBalance(String surl,String fileName,String targetName) throws Exception {
		if(surl == null){
			// Returns 1 when there is no server or no result, so callers always get a value.
			return 1;
		}
		CalcBalance cb = calcDataBalance(surl, fileName, targetName,null);
		if(cb == null){
			return 1;
		}else{
			return cb.getDataBalance();
		}
	}
	
	/**
	 * 数据平衡性计算
	 * @param surl
	 * @param fileName
	 * @param targetName
	 * @param cb
	 * @return
	 * @throws Exception
	 */
	public static CalcBalance calcDataBalance(String surl,String fileName,String targetName,CalcBalance cb) throws Exception{
		Map<String, Object> params = new HashMap<String,Object>();
		params.put("1", fileName);
		params.put("5", targetName);
		params.put("49", cb);
		DMResponse res = getResponse(surl, 8, params);
		return (CalcBalance)res.getAttr("11");
	}
	
	/**
	 * 建立模型
	 * @param mc
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static PredictConfig buildModel(ModelConfig mc, RemoteMessageThread rmt) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		return buildModel(surl, mc,mc.getSrcFilePath(),null, ConfigOptions.iMaxRowCount.intValue(), rmt);
	}
	
	public static PredictConfig buildModel(String surl,ModelConfig mc,String fileName, File tmpDir, int fetchCount) throws Exception {
		return buildModel(surl, mc,fileName,tmpDir, fetchCount, null);
	}
	
	/**
	 * 获取建模结果
	 * @param surl
	 * @param mc
	 * @param fileName
	 * @param tmpDir
	 * @param fetchCount
	 * @param rmt 远程消息类
	 * @return
	 * @throws Exception
	 */
	public static PredictConfig buildModel(String surl,ModelConfig mc,String fileName, File tmpDir, int fetchCount, RemoteMessageThread rmt) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("1", fileName);
		params.put("7", fetchCount);
		DMResponse res = getResponse(surl, 5, params, rmt);
		byte[] datas = (byte[])res.getAttr("3");
		// Null model bytes yield null, and the local model file is left untouched.
		if(datas == null){
			return null;
		}
		String pcfFile = IDEUtils.getDataFilePath(mc.getModelMetaData().getModelFile());
		FileOutputStream fos = null;
		try
		{
			// Overwrites the local file named by the model metadata. The predict config is then
			// read back from this file together with tmpDir.
			fos = new FileOutputStream(pcfFile);
			fos.write(datas);
			fos.flush();
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					// Errors on close are ignored because the data has already been written and
					// flushed.
					fos.close();
				}
				catch(Exception ex)
				{
				}
			}
		}
		PredictConfig pcf = DMUtils.readPredictConfig(pcfFile, tmpDir);
		String log = (String)res.getAttr("38");
		//主服务器产生的日志
		pcf.setLog(log);
		String resLog = (String)res.getAttr("57");
		pcf.setResLog(resLog);
		return pcf;
	}
	
	/**
	 * 变量筛选
	 * @param mc
	 * @param param
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static VarSelectResult varSelect(ModelConfig mc,VarSelectParam param, RemoteMessageThread rmt) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		// param must not be null.
		params.put("72", param.getMethod());
		params.put("73", param.getFeaturesNumber());
		params.put("74", param.getLossRate());
		DMResponse res = getResponse(surl, 38, params,rmt);
		List<String> fieldNames = (List<String>)res.getAttr("4");
		String log = (String)res.getAttr("38");
		String resLog = (String)res.getAttr("57");
		return new VarSelectResult(fieldNames,log, resLog);
	}
	
	
	/**
	 * 获取主服务器的输出信息
	 * @param surl
	 * @return
	 */
	public static String getSystemOutput(String surl) {
		if(surl == null)
		{
			return null;
		}
		try{
			// No server switching and no second attempt. Any failure, including an error string
			// from the server, yields null.
			DMResponse res = getResponse(surl, 7,null,false,false);
			String output = (String)res.getAttr("12");
			return output;
		}catch(Throwable ex){
		}
		return null;
	}
	
	/**
	 * 获取数据库schema
	 * @param surl 服务器地址
	 * @param dsName 数据源名称
	 * @return
	 * @throws Exception 
	 */
	public static List<String> getDBSchemas(String surl, String dsName) throws Exception{
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("21", dsName);
		DMResponse res = getResponse(surl, 13, params);
		return (List<String>)res.getAttr("27");
	}

	/**
	 * 获取数据源schema下的表名字
	 * @param surl
	 * @param dsName
	 * @param schema
	 * @return
	 * @throws Exception
	 */
	public static List<String> getDBTables(String surl, String dsName, String schema) throws Exception{
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("21", dsName);
		params.put("27", schema);
		DMResponse res = getResponse(surl, 14, params);
		return (List<String>)res.getAttr("28");
	}
	
	/**
	 * 设置服务器
	 * @param serverUrls
	 */
	public static void setServers(List<String> serverUrls){
		// An empty list clears the configuration. getDefaultServer then returns null, and
		// getAvailableServer passes addresses through unchanged.
		if(serverUrls == null || serverUrls.isEmpty()){
			ConfigOptions.recentServers = null;
			return;
		}
		ArrayList<ServerConfig> serverConfigs = new ArrayList<ServerConfig>();
		for(String url : serverUrls){
			serverConfigs.add(new ServerConfig(url));
		}
		ConfigOptions.recentServers = serverConfigs;
	}

	/**
	 * 获取数据表的字段名字
	 * @param surl
	 * @param dsName
	 * @param schema
	 * @param table
	 * @return
	 * @throws Exception
	 */
	public static List<String> getDBColumns(String surl, String dsName, String schema, String table) throws Exception{
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("21", dsName);
		params.put("27", schema);
		params.put("28", table);
		DMResponse res = getResponse(surl, 15, params);
		return (List<String>)res.getAttr("29");
	}

	public static void uploadPcf(String surl,String name,String pcfFile, boolean replace) throws Exception{
		// A null or empty server list sends only to surl. Otherwise surl is ignored and the model
		// file goes to every configured server, and one failure does not stop the others.
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if(servers == null || servers.isEmpty()) {
			doUploadPcf(surl, name, pcfFile, replace);
		} else {
			StringBuffer buf = new StringBuffer();
			Exception error = null;
			for(ServerConfig server : servers) {
				try {
					doUploadPcf(server.getUrl(), name, pcfFile, replace);
				} catch (Exception e) {
					buf.append(server.getUrl()+": "+e.getMessage());
					error = e;
				}
			}
			// The messages of all failed servers are joined with no separator, and the last
			// failure becomes the cause.
			if(buf.length()>0) {
				throw new RQException(buf.toString(), error);
			}
		}
	}
	
	private static void doUploadPcf(String surl,String name,String pcfFile, boolean replace) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("32", DMUtils.file2Bytes(pcfFile));
		params.put("1", name);
		params.put("71", replace);
		// Goes straight to the given server with no switching and no second attempt, so each
		// server in the fan-out is addressed exactly.
		getResponse(surl, 201, params,false,false);
	}
	
	public static void removePcf(String surl,String name) throws Exception {
		// Follows the same fan-out rule as uploadPcf: surl is used only when no server list is
		// set.
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if(servers == null || servers.isEmpty()) {
			doRemovePcf(surl, name);
		} else {
			StringBuffer buf = new StringBuffer();
			Exception error = null;
			for(ServerConfig server : servers) {
				try {
					doRemovePcf(server.getUrl(), name);
				} catch (Exception e) {
					buf.append(server.getUrl()+": "+e.getMessage());
					error = e;
				}
			}
			if(buf.length()>0) {
				throw new RQException(buf.toString(), error);
			}
		}
	}
	
	public static void doRemovePcf(String surl,String name) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", name);
		// Goes only to the given server, with no switching and no second attempt.
		getResponse(surl, 202, params,false,false);
	}
	
	public static void clearPcf(String surl) throws Exception {
		// Follows the same fan-out rule as uploadPcf: surl is used only when no server list is
		// set.
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if(servers == null) {
			doClearPcf(surl);
		} else {
			StringBuffer buf = new StringBuffer();
			Exception error = null;
			for(ServerConfig server : servers) {
				try {
					doClearPcf(server.getUrl());
				} catch (Exception e) {
					buf.append(server.getUrl()+": "+e.getMessage());
					error = e;
				}
			}
			if(buf.length()>0) {
				throw new RQException(buf.toString(), error);
			}
		}
	}
	
	public static void doClearPcf(String surl) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		// Goes only to the given server, with no switching and no second attempt.
		getResponse(surl, 203, params,false,false);
	}
	
	public static PredictResult predict(String surl, String pcfFileName,Table predictData) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("69", pcfFileName);
		params.put("10", predictData);
		DMResponse res = getResponse(surl, 205, params);
		PredictResult result = new PredictResult();
		Table table = (Table)res.getAttr("10");
		String log = (String)res.getAttr("38");
		String realUrl = (String)res.getAttr(AVAILABLE_URL_KEY);
		result.setTable(table);
		result.setLog(log);
		result.setPredictURL(realUrl);
		return result;
	}
	
	public static PredictResult predictByDMCTable(String surl, String pcfFileName,Table predictData) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("69", pcfFileName);
		params.put("10", predictData);
		DMResponse res = getResponse(surl, 204, params);
		PredictResult result = new PredictResult();
		Table table = (Table)res.getAttr("10");
		String log = (String)res.getAttr("38");
		String realUrl = (String)res.getAttr(AVAILABLE_URL_KEY);
		result.setTable(table);
		result.setLog(log);
		result.setPredictURL(realUrl);
		return result;
	}
	
	/**
	 * 预测
	 * @param surl
	 * @param pcfFile
	 * @param dataName
	 * @return
	 * @throws Exception
	 * @param rmt
	 */
	public static PredictResult predict(String surl, String pcfFile,String dataName, RemoteMessageThread rmt) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("32", DMUtils.file2Bytes(pcfFile));
		params.put("1", dataName);
		// The model file bytes go to surl without balancing. Only a failed first attempt moves to
		// another server, and that server's address is returned through AVAILABLE_URL_KEY.
		DMResponse res = getResponse(surl, 16, params, false);
		ModelPerformance[] mps = (ModelPerformance[])res.getAttr("34");
		String predictID = (String)res.getAttr("33");
		Boolean canCalcModel = (Boolean)res.getAttr("35");
		Boolean targetHasNull = (Boolean)res.getAttr("36");
		String log = (String)res.getAttr("38");
		String resLog = (String)res.getAttr("57");
		
		// Flags the server did not send default to false.
		PredictResult result = new PredictResult(predictID,mps,canCalcModel==null ? false:canCalcModel,
				targetHasNull==null ? false:targetHasNull,log, resLog);
		result.setPredictURL((String)res.getAttr(AVAILABLE_URL_KEY));
		return result;
	}
	
	/**
	 * 获取预测数据
	 * @param surl
	 * @param predictID 预测表ID
	 * @param pageStart 起始页id
	 * @param pageCount 页大小
	 * @param colNames 字段名称
	 * @return
	 * @throws Exception
	 */
	public static Table getPredictData(String surl, String predictID,int pageStart, int pageCount,String colNames[],ExportOpt opt) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("33", predictID);
		params.put("6", pageStart);
		params.put("7", pageCount);
		params.put("4", colNames);
		params.put("56", opt);
		// isPredict only changes the error text when the server fails. With retry false there is
		// no second attempt.
		DMResponse res = getResponse(surl, 17, params, false,false,null,true);
		return (Table)res.getAttr("10");
	}
	
	/**
	 * 通过ID序列获取对应的数据
	 * @param surl
	 * @param predictID
	 * @param colName
	 * @param fieldList
	 * @param ids
	 * @return
	 * @throws Exception
	 */
	public static Table getPredictDataByID(String surl, String predictID, String colName,List<DMField> fieldList,Sequence ids) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("33", predictID);
		params.put("5", colName);
		params.put("13", fieldList);
		params.put("61", ids);
		DMResponse res = getResponse(surl, 32, params,false,false);
		return (Table)res.getAttr("10");
	}

	/**
	 * 根据还原类型还原预测值
	 * @param surl
	 * @param predictID
	 * @param colName
	 * @param oy
	 * @param py
	 * @param fetchCount
	 * @param restoreType
	 * @return
	 * @throws Exception
	 */
	public static Table getResidualTable(String surl, String predictID, String colName, String oy, String py, int fetchCount, byte restoreType) throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("33", predictID);
		params.put("5", colName);
		params.put("65", oy);
		params.put("64", py);
		params.put("7", fetchCount);
		params.put("67", restoreType);
		DMResponse res = getResponse(surl, 33, params,false,false);
		return (Table)res.getAttr("10");
	}
	
	/**
	 * 对数据文件进行排序，加上ID，返回新文件的名称
	 * @param surl
	 * @param fileName
	 * @param colNames
	 * @return
	 * @throws Exception
	 */
	public static String sortData(String surl, String fileName, String[] colNames)throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("4", colNames);
		DMResponse res = getResponse(surl, 22, params);
		return (String)res.getAttr("1");
	}

	/**
	 * 对预测数据进行排序
	 * @param surl
	 * @param predictID 模型ID
	 * @param colNames 字段名称
	 * @param opt
	 * @param rmt
	 * @throws Exception
	 */
	public static void sortPredictData(String surl, String predictID, String[] colNames, String opt, RemoteMessageThread rmt)throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("33", predictID);
		params.put("4", colNames);
		params.put("39",opt);
		// With retry false a failure throws before the fallback, so rmt is never redirected to
		// another server here.
		getResponse(surl, 21, params, false,false,rmt,true);
	}

	/**
	 * 预测完毕后通知服务器关闭此次预测
	 * @param surl
	 * @param predictID 模型ID
	 * @throws Exception
	 */
	public static void predictClose(String surl, String predictID)throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("33", predictID);
		// Goes only to the given server, which has to be the one holding the prediction identified
		// by predictID.
		getResponse(surl, 19, params,false,false);
	}

	//客户端向服务器发心跳指令
	public static void sessionActive(String surl,boolean showMessage){
		try
		{	
			// Uses the default path, so a heartbeat may switch servers and retry once. Failures
			// are only shown when showMessage is set.
			getResponse(surl, 20, new HashMap());
		}
		catch (Throwable e)
		{
			if(showMessage){
				DMUtils.error(e);
			}
		}
	}
	
	//添加计算字段
	public static DMField addComputeCol(ModelConfig mc, String fieldName, String computeExp, String transField) throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		DMFieldTypeConfig dtc = addComputeCol(surl, mc, fieldName, computeExp, transField, null);
		// dtc is never null here, because the overload always creates one.
		return dtc.getField();
	}
	/**
	 * 添加计算字段
	 * @param surl
	 * @param mc
	 * @param fieldName
	 * @param computeExp
	 * @return
	 * @throws Exception
	 */
	public static DMFieldTypeConfig addComputeCol(String surl, ModelConfig mc, String fieldName, String computeExp, String transField, DMFieldTypeConfig dtConfig) throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("5", fieldName);
		params.put("15", computeExp);
		params.put("75", transField);
		params.put("50",dtConfig);
		DMResponse res = getResponse(surl, 9, params);
		DMField field = (DMField)res.getAttr("14");
		DMFieldTypeConfig dtc = (DMFieldTypeConfig)res.getAttr("50");
		// The server may send no type config. A new one is created so the field can still be
		// attached, and callers never get null.
		if(dtc == null){
			dtc = new DMFieldTypeConfig();
		}
		dtc.setField(field);
		return dtc;
	}
	/**
	 * 检查字段比率
	 * @param surl
	 * @param fileName
	 * @param fieldNames
	 * @return
	 * @throws Exception
	 */
	public static String checkRatio(String surl, String fileName, String[] fieldNames)throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("4", fieldNames);
		DMResponse res = getResponse(surl, 29, params);
		return (String)res.getAttr("59");
	}
	
	/**
	 * 获取最佳λ值
	 * @param fileName
	 * @param fieldName
	 */
	public static String checkBoxCox(String fileName,String fieldName)throws Exception {
		String surl = getDefaultServer();
		if(surl == null) {
			return null;
		}
		return checkBoxCox(surl,fileName,fieldName);
	}
	
	public static String checkBoxCox(String surl,String fileName,String fieldName)throws Exception {
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", fieldName);
		DMResponse res = getResponse(surl, 39, params);
		return (String)res.getAttr("59");
	}
	
	/**
	 * 获取目标列变量的第一个不为null的值
	 * @param fileName
	 * @param fieldName
	 * @param fixCount
	 * @return
	 * @throws Exception
	 */
	public static Object[] getTarget1(String fileName,String fieldName, int fixCount) throws Exception {
		String surl = getDefaultServer();
		if(surl == null){
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", fieldName);
		params.put("7", fixCount);
		DMResponse res = getResponse(surl, 40, params);
		return (Object[])res.getAttr("60");
	}
	

	/**
	 * 获取字段第一个不为null的值
	 * @param surl
	 * @param fileName
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Object getFirstValue(String surl,String fileName,String fieldName)throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", fileName);
		params.put("5", fieldName);
		DMResponse res = getResponse(surl, 30, params);
		return res.getAttr("60");
	}
	
	
	/**
	 * 获取分类目标列的值集合
	 * @param mc
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Sequence getTargetClassValues(ModelConfig mc,String fieldName)throws Exception{
		String surl = getDefaultServer();
		if(surl == null){
			return null;
		}
		return getTargetClassValues(surl,mc,fieldName);
	}
	/**
	 * 获取分类目标列的值集合
	 * @param surl
	 * @param mc
	 * @param fieldName
	 * @return
	 * @throws Exception
	 */
	public static Sequence getTargetClassValues(String surl,ModelConfig mc,String fieldName)throws Exception{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("5", fieldName);
		DMResponse res = getResponse(surl, 36,params);
		return (Sequence)res.getAttr("26");
	}
	
	/**
	 * 获取分组描述统计表
	 * @param mc
	 * @param fieldName
	 * @param targetName
	 * @param fixCount
	 * @return
	 * @throws Exception
	 */
	public static Table calcGroupDescStatisticsTable(ModelConfig mc,String fieldName, String targetName, int fixCount)throws Exception{
		String surl = getDefaultServer();
		if(surl == null){
			return null;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("2", mc);
		params.put("5", fieldName);
		params.put("66", targetName);
		params.put("7", fixCount);
		DMResponse res = getResponse(surl, 37,params);
		return (Table)res.getAttr("10");
	}


	/**
	 * 终结操作
	 * @param surl 
	 * @throws Exception
	 */
	public static void terminate(String surl) throws Exception {
		terminate(surl, null);
	}
	
	/**
	 * 终结操作
	 * @param surl
	 * @param clusterFileName
	 * @throws Exception 
	 */
	public static void terminate(String surl,String clusterFileName) throws Exception{
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("1", clusterFileName);
		getResponse(surl, 10, params);
	}
	
	/**
	 * 获取主服务器返回结果，默认会获取最新的可用URL
	 * @param surl 
	 * @param action
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params) throws Exception{
		// Default path: balance across servers and try a second time on failure.
		return getResponse(surl, action, params,true,null);
	}
	/**
	 * 同上但是是有rmt的版本
	 * @param surl
	 * @param action
	 * @param params
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,RemoteMessageThread rmt) throws Exception{
		return getResponse(surl, action, params,true,rmt);
	}
	
	/** 
	 * 是否选取最新URL，无RemoteMessageThread
	 * @param surl
	 * @param action
	 * @param params
	 * @param getAvailableUrl
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,boolean getAvailableUrl) throws Exception{
		return getResponse(surl, action, params,getAvailableUrl,null);
	}
	/**
	 * 是否选取最新URL，有RemoteMessageThread
	 * @param surl
	 * @param action
	 * @param params
	 * @param getAvailableUrl
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,boolean getAvailableUrl,RemoteMessageThread rmt) throws Exception{
		return getResponse(surl, action, params, getAvailableUrl,true, rmt);
	}
	
	/**
	 * 有无监控线程，主动关闭服务器的时候使用没有监控线程的版本
	 * @param surl
	 * @param action
	 * @param params
	 * @param getAvailableUrl 是否获取最新可用服务器
	 * @param retry 超时是否重试
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,boolean getAvailableUrl,boolean retry) throws Exception{
		// Same as the overload above, without a monitor thread, so there is nothing to redirect or
		// stop on failure.
		return getResponse(surl, action, params,getAvailableUrl, retry, null);
	}

	/**
	 * 有无监控线程，主动关闭服务器的时候使用没有监控线程的版本
	 * @param surl
	 * @param action
	 * @param params
	 * @param getAvailableUrl 是否获取最新可用服务器
	 * @param retry
	 * @param rmt
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,boolean getAvailableUrl,boolean retry,RemoteMessageThread rmt) throws Exception{
		// Not a prediction call, so a failure keeps the server's original error message.
		return getResponse(surl, action, params, getAvailableUrl, retry, rmt, false);
	}
	
	/**
	 * 用于预测
	 * @param surl
	 * @param action
	 * @param params
	 * @param getAvailableUrl
	 * @param retry
	 * @param rmt
	 * @param isPredict
	 * @return
	 * @throws Exception
	 */
	public static DMResponse getResponse(String surl,int action,Map<String,Object> params,boolean getAvailableUrl,boolean retry,RemoteMessageThread rmt, boolean isPredict) throws Exception{
		/*取得可用的UR*/
		String realUrl = surl;
		// When getAvailableUrl is true, every request first asks each configured server for its
		// task count and goes to the least loaded one. One call can therefore cost an extra round
		// trip per server. With no configured servers, the given surl is used unchanged.
		if(getAvailableUrl){
			realUrl = getAvailableServer(surl,null);
		}
		DMClient.setServerUrl(realUrl);
		
		DMRequest req = new DMRequest(action);
		if(params!=null && !params.isEmpty()){
			Iterator<String> it = params.keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				Object value = params.get(key);
				req.setParam(key, value);
			}
		}
		
		// Seeding the list with the address just used stops the fallback below from choosing the
		// same server again. With no configured servers, getAvailableServer ignores this list and
		// returns surl, so the second attempt goes back to the same address.
		List<String> errorUrls = new ArrayList<String>();
		errorUrls.add(realUrl); //加之前的地址，空轮询的时候不取之前的
		DMResponse res = null;
		try{
			// ThreadDeath is swallowed so a stopped thread does not surface as a server error. It
			// leaves res null, so the second-attempt path below runs.
			res = DMClient.getResponse(req);
		}catch(ThreadDeath td){
		}catch(Throwable e){
			// With retry false there is no second attempt, and the failure becomes a
			// ServerDownException. Looking up the next server here still updates defaultServer, so
			// later calls that use the default server move to it.
			if(!retry){
				//出错的话找到下一个有效的服务器
				String error = e.getMessage();
				String tmp = getAvailableServer(realUrl, errorUrls);
				// For prediction calls, when a different server is available, the raw message is
				// replaced by the localized connection message built from it.
				if(isPredict && tmp!=null && !tmp.equals(realUrl)) {
					error = IdeMessage.get().getMessage("ideclient.conerror",e.getMessage());
				}
				throw new ServerDownException(error,e);
			}else{
				// With retry true, the first failure is only reported and the request is sent
				// again below.
				DMUtils.error(e);
			}
		}
		if(res == null){
			// The lookup starts from the original surl rather than realUrl, and it skips the
			// failed address. If another server is found, the monitor thread is pointed at it and
			// the request is rebuilt for the new address.
			realUrl = getAvailableServer(surl, errorUrls);
			if(realUrl!=null){
				if(rmt != null){
					rmt.setURL(realUrl);
				}
				Logger.error(IdeMessage.get().getMessage("ideclient.changeserver"));
				DMClient.setServerUrl(realUrl);
				req = new DMRequest(action);
				if(params!=null && !params.isEmpty()){
					Iterator<String> it = params.keySet().iterator();
					while(it.hasNext()){
						String key = it.next();
						Object value = params.get(key);
						req.setParam(key, value);
					}
				}
			}else{
				// If there is no other server, the monitor thread is stopped but the same request
				// is still tried once more. realUrl is now null, and that null is what gets stored
				// under AVAILABLE_URL_KEY.
				if(rmt != null){
					rmt.stopThread();
				}
			}
			try{
				res = DMClient.getResponse(req);
			}catch(ThreadDeath td){
			}catch(Throwable e){
				// A failure on the second attempt is rethrown as a plain Exception, not as
				// ServerDownException.
				throw new Exception(e.getMessage(),e);
			}
		}
		if(res != null){
			String error = res.getError();
			// A null or blank error string counts as success. Anything else is raised as
			// RQException, even though the call itself went through.
			if(StringUtils.isValidString(error)){
				throw new RQException(error);
			}
			// Records the server that actually answered, so predict and similar callers can report
			// it.
			res.setAttr(AVAILABLE_URL_KEY, realUrl);
		}
		return res;
	}
	
	/**
	 * 方便预测线程切换服务器而写的
	 */
	private static String defaultServer = null;
	
	//客户端从服务器获取结果的时候返回了当前服务器的URL
	private static final String AVAILABLE_URL_KEY = "AVAILABLE_URL";
	
	/**
	 * 方便回话心跳检测服务器
	 * @return
	 */
	public static String getDefaultServer(){
		// Without configured servers this returns null, even if defaultServer was set before. The
		// overloads without an address then return null without contacting any server.
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if(servers == null || servers.isEmpty()){
			return null;
		}
		// Starts lazily from the first configured server. getAvailableServer replaces it whenever
		// it picks another one.
		if(defaultServer == null){
			defaultServer = servers.get(0).getUrl();
		}
		return defaultServer;
	}
}
