/*
 * Holds everything needed to run predictions from a built model, together with the working state
 * of one prediction run. The persistent part covers the model metadata, the preprocessing records
 * (flat, per big-data group or per cluster), the dataset info, the performance data, the group
 * count, the version and the binary threshold. writeExternal writes this part after a leading
 * format byte, and readExternal reads back only the fields that the stored format byte says are
 * present. The transient part (model directory, temp data file, transformed data, logs) is set
 * during a run, read by getPTable to locate and restore the p.csv outputs, and released by
 * destroy.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.GroupInfo;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MessageHandlerIDE;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.server.ISessionCache;
import com.renrorex.datamine.server.MessageHandler;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * 预测配置信息
 * 
 *
 */
public class PredictConfig implements Externalizable,ISessionCache{

	private static final long serialVersionUID = 0x30001;
	public static final String FILE_META_DATA = "metadata.dat";	//元数据文件名称
	
	//下面的信息需要序列化，用于从模型定义文件创建预测配置文件

	//模型元数据信息，不包括预测阶段实际参与预测的记录数量信息
	private ModelMetaData modelMetaData = null;		//模型的元数据信息
	private ArrayList<PrepRecord> transTables = null;	//特征数据预处理信息
	private GroupInfo groupInfo = null;
	/**
	 * Group-wise preprocessing for big-data grouping: element g+1 is the list of PrepRecord for
	 * folder g_<g>, and length() gives the group count.
	 */
	private Sequence bigPrepRecords = null;
	private ClusterInfo clusterInfo = null;
	/**
	 * Outer index is the cluster (folder g_<g>); inner index is the target or model, as chosen by
	 * getPTable.
	 */
	private ArrayList<ArrayList<PrepRecord>> clusterTransTables = null;	//特征数据预处理信息
	
	private BaseRecord selectedRecord;	//数据集的记录信息（当后缀类型为dm时有效）
	private Table savedTable;	//数据集的数据信息（当后缀类型为csv时有效）
	
	//模型评价指标
	private ModelPerformance[] modelPerformance = null;	//模型的评估指标
	private ModelPresent[] modelPresents = null;		//模型的建模过程展示
	
	//目标分类组数量
	private int targetGroupNumber = ConfigOptions.iTargetGroupNumber;
	
	//原始数据记录数量	防止目标字段有缺失：该字段是从模型数据集中计算出来的，不是预测阶段用户输入的样本数量
	private int originalRecordCount;
	
	private String modelVersion = null;	//创建模型时用的版本
	
	/**
	 * A negative value means no threshold, so isOutputLabel returns false and scores are not
	 * turned into labels.
	 */
	private double threshold = -1;//二分类模型的阀值
	
	//下面的内容不需要序列化
	private transient File modelDir = null;			//模型目录
	private transient File tempDataFile = null;		//模型数据临时文件
	private transient DMCTable predictData = null;		//已经过变换的预测数据
	private transient File tempDir = null;			//临时文件目录
	private transient String log = null;			//调用python过程预处理时的错误日志
	private transient boolean canCalcModel = false;	//模型是否已经Ready
	
	
	//目标字段是否有空值
	private transient boolean targetHasNull = false;
	
	//结果日志
	private transient String resLog = null;
	
	/**
	 * 获得模型的元数据信息
	 * @return 返回模型的预测指标
	 */
	public ModelMetaData getModelMetaData() {
		return modelMetaData;
	}

	/**
	 * 设置模型的预测指标
	 */
	public void setModelMetaData(ModelMetaData modelMetaData) {
		this.modelMetaData = modelMetaData;
	}

	/**
	 * 获得当前选择的数据的记录信息
	 * @return 返回后缀类型时表的数据记录信息
	 */
	public BaseRecord getSelectedRecord() {
		return selectedRecord;
	}

	/**
	 * 设置当前选择的数据的记录信息
	 */
	public void setSelectedRecord(BaseRecord selectedRecord) {
		this.selectedRecord = selectedRecord;
	}

	/**
	 * 获得数据集的信息
	 * @return 返回数据集的表信息
	 */
	public Table getSavedTable() {
		return savedTable;
	}

	/**
	 * 设置数据集的信息
	 */
	public void setSavedTable(Table savedTable) {
		this.savedTable = savedTable;
	}

	/**
	 * 获得变量的预处理信息
	 * @return 返回数据集的字段变换信息
	 */
	public ArrayList<PrepRecord> getTransTables() {
		return transTables;
	}

	/**
	 * 设置变量的预处理信息
	 */
	public void setTransTables(ArrayList<PrepRecord> transTables) {
		this.transTables = transTables;
	}

	/**
	 * 获得模型的评估指标
	 * @return 返回模型的评估指标
	 */
	public ModelPerformance[] getModelPerformance() {
		return modelPerformance;
	}

	/**
	 * 设置模型的评估指标
	 */
	public void setModelPerformance(ModelPerformance[] modelPerformances) {
		this.modelPerformance = modelPerformances;
	}

	/**
	 * 获得模型的建模过程信息
	 * @return 返回模型的建模过程信息
	 */
	public ModelPresent[] getModelPresents() {
		return modelPresents;
	}

	/**
	 * 设置模型的建模过程信息
	 */
	public void setModelPresents(ModelPresent[] modelPresents) {
		this.modelPresents = modelPresents;
	}

	/**
	 * 获得目标字段进行分组后的组数量
	 * @return 返回目标字段进行分组后的组数量
	 */
	public int getTargetGroupNumber() {
		return targetGroupNumber;
	}

	/**
	 * 设置目标字段进行分组后的组数量
	 */
	public void setTargetGroupNumber(int targetGroupNumber) {
		this.targetGroupNumber = targetGroupNumber;
	}

	/**
	 * 获得模型数据原始样本数量
	 * @return 返回模型数据的原始样本数量
	 */
	public int getOriginalRecordCount() {
		return originalRecordCount;
	}

	/**
	 * 设置模型数据原始样本数量
	 */
	public void setOriginalRecordCount(int originalRecordCount) {
		this.originalRecordCount = originalRecordCount;
	}

	/**
	 * 获得创建模型时使用的版本
	 * @return 返回创建模型时使用的版本
	 */
	public String getModelVersion() {
		return modelVersion;
	}

	/**
	 * 设置创建模型时使用的版本
	 */
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	/**
	 * 创建并返回模型目录
	 * @return 返回模型目录
	 */
	public File createModelDir(String pre) {
		// Replaces modelDir without deleting any directory it held before.
		this.modelDir = IDEUtils.createTempDir(pre);
		return this.modelDir;
	}
	
	/**
	 * 设置模型文件所在的目录
	 * @param modelDir 模型文件所在的目录
	 */
	public void setModelDir(File modelDir){
		this.modelDir = modelDir;
	}
	
	/**
	 * 返回模型文件所在的目录
	 * @return 模型文件所在的目录
	 */
	public File getModelDir(){
		return modelDir;
	}
	
	
	/**
	 * 删除模型所在的目录
	 * @return 删除成功返回true，否则返回false
	 */
	public boolean deleteModelDir(){
		// The reference is kept when deletion fails, so a later call or destroy can try again.
		boolean isDelete = DMUtils.deleteFile(modelDir);
		if (isDelete){
			this.modelDir = null;
		}
		return isDelete;
	}

	/**
	 * 返回已转换的数据信息
	 * @return 返回已转换的数据信息
	 */
	public DMCTable getPredictData() {
		return predictData;
	}

	/**
	 * 设置已经转换的数据信息
	 * @param predictData 已经转换的数据信息
	 */
	public void setPredictData(DMCTable predictData) {
		this.predictData = predictData;
	}

	/**
	 * 返回临时文件的保存目录
	 * @return 返回临时文件的保存目录
	 */
	public File getTempDir() {
		return tempDir;
	}

	/**
	 * 设置临时文件的保存目录
	 * @param tempDir 临时文件的保存目录
	 */
	public void setTempDir(File tempDir) {
		this.tempDir = tempDir;
	}

	private final String tempPrefix="predict";
	/**
	 * restoreType values passed through getPTable to DMUtils.restorePTable.
	 */
	public static final byte RESTORE_ALL = 0;  //转换所有字段
	public static final byte RESTORE_NONE = 1; //不做转换
	public static final byte RESTORE_X = 2;  //只转换X字段
	
	/**
	 * 返回本次预测的临时文件
	 * @return 返回临时文件
	 */
	public File createTempDataFile() {
		this.tempDataFile = IDEUtils.createTempFile(tempPrefix, ".mtx");
		// The file is also marked for removal at JVM exit, in case deleteTempDataFile or destroy
		// is never called.
		this.tempDataFile.deleteOnExit();
		return this.tempDataFile;
	}
	
	/**
	 * 返回本次预测的临时文件
	 * @return 返回临时文件
	 */
	public File createTempDataFile(File tmpDir) {
		this.tempDataFile = IDEUtils.createTempFile(tmpDir, tempPrefix, "mtx");
		this.tempDataFile.deleteOnExit();
		return this.tempDataFile;
	}
	
	/**
	 * 设置本次预测的临时文件
	 * @param tempDataFile 临时文件
	 */
	public void setTempDataFile(File tempDataFile) {
		this.tempDataFile = tempDataFile;
	}
	
	/**
	 * 获得本次预测的临时文件
	 * @return 返回临时文件
	 */
	public File getTempDataFile(){
		return this.tempDataFile;
	}
	
	/**
	 * 删除本次预测的临时文件
	 */
	public void deleteTempDataFile(){
		// predictData is closed before the file is deleted; close errors are ignored so the
		// deletion and the field reset still happen.
		if (predictData!=null) {
			try {
				predictData.close();
			}catch(Exception x){}	
		}
		
		DMUtils.deleteFile(this.tempDataFile);
		this.tempDataFile = null;
	}

	/**
	 * 返回模型是否可以创建的标志
	 * @return 返回是否可以创建模型
	 */
	public boolean isCanCalcModel() {
		return canCalcModel;
	}

	/**
	 * 设置模型是否可以创建的标志
	 * @param canCalcModel 模型是否可以创建的标志
	 */
	public void setCanCalcModel(boolean canCalcModel) {
		this.canCalcModel = canCalcModel;
	}

	/**
	 * 返回目标字段是否有空值
	 * @return 返回目标字段是否有空值
	 */
	public boolean isTargetHasNull() {
		return targetHasNull;
	}

	/**
	 * 设置目标字段是否有空值
	 * @param targetHasNull 目标字段是否有空值
	 */
	public void setTargetHasNull(boolean targetHasNull) {
		this.targetHasNull = targetHasNull;
	}
	
	public double getThreshold() {
		return threshold;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	
	/**
	 * Needs modelMetaData to be set; labels are produced only for a binary target (type 1) with a
	 * threshold of zero or more.
	 */
	public boolean isOutputLabel() {
		//目标类型1：二分类
		return threshold>=0 && modelMetaData.getTargetType()==1;
	}
	
	public int getOutputLabel(double value) {
		// A value equal to the threshold counts as positive: with threshold 0.5, a score of 0.5
		// gives 1 and 0.49 gives 0.
		return value>=threshold? 1 : 0;
	}

	/**
	 * 测试P.csv文件是否存在
	 * @return 存在返回true，否则返回false
	 */
	public boolean isPTableExists(){
		// Checks the same folder layouts that getPTable reads, and returns false on the first
		// missing or non-regular file; any exception, such as unset metadata or bigPrepRecords,
		// also yields false.
		try{
			if (modelDir==null) return false;
			
			int targetCount = getMPCount();
			boolean isMultiTarget = this.modelMetaData.isMultiTarget();
			
			// Big-data layout: modelDir/g_<g>/p.csv, or modelDir/g_<g>/model<i+1>/p.csv for
			// multi-target models. For example, 2 targets and 3 groups check g_0..g_2 under model1
			// and model2, six files in all.
			if (this.modelMetaData.isBigDataGroup()){
				int groupCount = bigPrepRecords.length();
				
				// When targetCount is above 1 but the model is not multi-target, the same
				// g_<g>/p.csv is checked once per target.
				if (targetCount>1){
					for (int i=0;i<targetCount;i++){
						for (int g=0;g<groupCount;g++){
							File gDir = new File(modelDir, "g_"+g);
							
							File pFile;
							if (isMultiTarget){
								File mDir = new File(gDir, "model"+(i+1));
								pFile = new File(mDir, "p.csv");
							}else{
								pFile = new File(gDir, "p.csv");
							}
							
							if (!pFile.exists()||!pFile.isFile()) return false;
						}
					}
				}else{
					for (int g=0;g<groupCount;g++){
						File gDir = new File(modelDir, "g_"+g);
						
						File pFile = new File(gDir, "p.csv");
						
						if (!pFile.exists()||!pFile.isFile()) return false;
					}
				}
				
				return true;
			}else if (clusterInfo!=null){
				// The group count comes from the number of cluster weights; each cluster has its
				// own g_<g> folder.
				ArrayList<Double> weights = clusterInfo.getWeight();
				int groupCount = weights.size();
				
				for (int g=0;g<groupCount;g++){
					File gDir = new File(modelDir, "g_"+g);
					
					if (targetCount>1){
						for (int i=0;i<targetCount;i++){
							File pFile;
							if (isMultiTarget){
								File mDir = new File(gDir, "model"+(i+1));
								pFile = new File(mDir, "p.csv");
							}else{
								pFile = new File(gDir, "p.csv");
							}
							
							if (!pFile.exists()||!pFile.isFile()) return false;
						}
					}else{
						File pFile = new File(gDir, "p.csv");
						
						if (!pFile.exists()||!pFile.isFile()) return false;
					}
				}
				
				return true;
			}else{
				// Flat layout: p.csv sits directly in modelDir, or in model<i+1> per target.
				if (targetCount>1){
					for (int i=0;i<targetCount;i++){
						File pFile ;
						if (isMultiTarget){
							File mDir = new File(modelDir, "model"+(i+1));
							pFile = new File(mDir, "p.csv");
						}else{
							pFile = new File(modelDir, "p.csv");
						}
						if (!pFile.exists()||!pFile.isFile()) return false;
					}
					
					return true;
				}else{
					File pFile = new File(modelDir, "p.csv");
					if (!pFile.exists()||!pFile.isFile()) return false;
					return true;
				}
			}
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * 如果是多分类建模方式返回模型类别的数量，否则返回多目标变量的数量
	 * @return
	 */
	public int getMPCount() {
		//目标类型3：多分类
		if (modelMetaData.getTargetType()==3){
			DMField targetField = modelMetaData.getTargetFields().get(0);
			return targetField.getListValues().length();
		}else{
			return modelMetaData.getTargetFields().size();
		}
	}
	
	/**
	 * 读取p.csv思路：单目标：只有1个文件；多目标：如果是多个模型，有多个文件，否则只有1个文件
	 * @param targetIndex 目标字段索引，从0开始
	 * @param restoreType 是否进行反变换
	 * @return 返回转换后的p.csv中的表数据
	 * @throws Exception 
	 */
	public Table getPTable(int targetIndex,byte restoreType) throws Exception{
		// The count is taken from getMPCount, so targetIndex should lie between 0 and that count
		// minus one.
		return getPTable(targetIndex,getMPCount(),restoreType);
	}
	
	/**
	 * 读取p.csv思路：单目标：只有1个文件；多目标：如果是多个模型，有多个文件，否则只有1个文件
	 * @param targetIndex 目标字段索引，从0开始
	 * @param restoreType 是否进行反变换
	 * @return 返回转换后的p.csv中的表数据
	 * @throws Exception 
	 */
	public Table getPTable(int targetIndex,int targetCount,byte restoreType) throws Exception{
		// opt is only taken from a text data-source config and is passed to the CSV reader. Here
		// multi-target means more than one target field: each target then reads its own
		// model<targetIndex+1>/p.csv. Otherwise one p.csv holds all classes and readMultiClassPCSV
		// extracts the part for targetIndex.
		if (modelDir==null) return null;
		
		DSConfig dsc = modelMetaData.getDSConfig();
		String opt = null;
		if (dsc!=null && dsc instanceof DSConfigTxt) {
			opt = dsc.getOpt();
		}
		
		List<DMField> targetFields = this.modelMetaData.getTargetFields();
		boolean isMultiTarget = targetFields.size()>1;
		
		// In big-data mode each group table is always restored, using that group's PrepRecord list
		// from bigPrepRecords at 1-based position g+1.
		if (this.modelMetaData.isBigDataGroup()){
			if (bigPrepRecords==null) return null;
			
			int groupCount = bigPrepRecords.length();
			
			if (targetCount>1){
				List<Table> groupTables = new ArrayList<Table>();
				for (int g=0;g<groupCount;g++){
					File gDir = new File(modelDir, "g_"+g);
					
					Table groupTable=null;
					if (isMultiTarget){
						File mDir = new File(gDir, "model"+(targetIndex+1));
						File pFile = new File(mDir, "p.csv");
						groupTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
					}else{
						File pFile = new File(gDir, "p.csv");
						
						groupTable = DMUtils.readMultiClassPCSV(pFile.getAbsolutePath(), targetIndex, targetCount,targetFields.get(0));
					}
					// A single unreadable group makes the whole result null rather than a partial
					// table.
					if (groupTable==null) return null;
					
					List<PrepRecord> prs = (List<PrepRecord>) this.bigPrepRecords.get(g+1);
					// A multi-target model has one PrepRecord per target, while a multiclass model
					// shares the first one.
					int prIndex = isMultiTarget ? targetIndex : 0;
					DMUtils.restorePTable(groupTable, prs.get(prIndex),restoreType);
					groupTables.add(groupTable);
				}
				
				Table pTable = combineTables(groupTables);
				return pTable;
			}else{
				List<Table> groupTables = new ArrayList<Table>();
				for (int g=0;g<groupCount;g++){
					File gDir = new File(modelDir, "g_"+g);
					
					File pFile = new File(gDir, "p.csv");
					
					Table groupTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
					if (groupTable==null) return null;
					
					List<PrepRecord> prs = (List<PrepRecord>) this.bigPrepRecords.get(g+1);
					DMUtils.restorePTable(groupTable, prs.get(0),restoreType);
					groupTables.add(groupTable);
				}
				
				Table pTable = combineTables(groupTables);
				return pTable;
			}
		}else if (this.clusterInfo!=null){
			// In cluster mode, restoring happens only when the metadata says preparation was done,
			// using clusterTransTables[g][prIndex].
			ArrayList<Double> weights = this.clusterInfo.getWeight();
			List<Table> groupTables = new ArrayList<Table>();
			for (int g=0;g<weights.size();g++){
				File gDir = new File(modelDir, "g_"+g);
				
				if (targetCount>1){
					Table pTable = null;
					if (isMultiTarget){
						File mDir = new File(gDir, "model"+(targetIndex+1));
						File pFile = new File(mDir, "p.csv");
						pTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
					}else{
						File pFile = new File(gDir, "p.csv");
						
						pTable = DMUtils.readMultiClassPCSV(pFile.getAbsolutePath(),targetIndex,targetCount,targetFields.get(0));
					}
					if (pTable==null) return null;
					
					if (this.modelMetaData.isNeedPrepare()){
						int prIndex = isMultiTarget ? targetIndex : 0;
						DMUtils.restorePTable(pTable, this.clusterTransTables.get(g).get(prIndex),restoreType);
					}
					groupTables.add(pTable);
				}else{
					File pFile = new File(gDir, "p.csv");
					
					Table pTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
					if (pTable==null) return null;
					
					if (this.modelMetaData.isNeedPrepare()){
						DMUtils.restorePTable(pTable, this.clusterTransTables.get(g).get(0),restoreType);
					}
					groupTables.add(pTable);
				}
				
			}
			
			Table pTable = combineTables(groupTables);
			return pTable;
		}else{
			// Flat mode restores with transTables, also only when preparation was done.
			if (targetCount>1){
				Table pTable;
				if (isMultiTarget){
					File mDir = new File(modelDir, "model"+(targetIndex+1));
					File pFile = new File(mDir, "p.csv");
					pTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
				}else{
					File pFile = new File(modelDir, "p.csv");
					
					pTable = DMUtils.readMultiClassPCSV(pFile.getAbsolutePath(),targetIndex,targetCount, targetFields.get(0));
				}
				if (pTable==null) return null;
				
				if (this.modelMetaData.isNeedPrepare()){
					int prIndex = isMultiTarget ? targetIndex : 0;
					DMUtils.restorePTable(pTable, this.transTables.get(prIndex),restoreType);
				}
				return pTable;
			}else{
				File pFile = new File(modelDir, "p.csv");
				
				Table pTable = DMUtils.readPythonCSV(pFile.getAbsolutePath(),opt);
				if (pTable==null) return null;
				
				if (this.modelMetaData.isNeedPrepare()){
					DMUtils.restorePTable(pTable, this.transTables.get(0),restoreType);
				}
				
				return pTable;
			}
		}
	}
	
	/**
	 * Builds an empty table with the first group's structure and appends every group in list
	 * order, so the rows run g_0, g_1 and so on; for example, groups of 100 and 50 rows give 150
	 * rows. An empty or null list gives null.
	 */
	private Table combineTables(List<Table> groupTables){
		if (groupTables==null||groupTables.isEmpty()) return null;
		Table pTable = new Table(groupTables.get(0).dataStruct());
		
		Table[] gts = new Table[groupTables.size()];
		for (int i=0;i<groupTables.size();i++){
			gts[i] = groupTables.get(i);
		}
		
		pTable.append(gts,"");
		
		return pTable;
	}
	
	private transient MessageHandler messageHandler = null;
	/**
	 * Created lazily as an IDE handler when none was set, so callers always get a handler.
	 */
	public MessageHandler getMessageHandler(){
		if (messageHandler==null){
			this.messageHandler = new MessageHandlerIDE();
		}
		return this.messageHandler;
	}
	
	public void setMessageHandler(MessageHandler handler){
		this.messageHandler = handler;
	}

	public ClusterInfo getClusterInfo() {
		return clusterInfo;
	}

	public void setClusterInfo(ClusterInfo clusterInfo) {
		this.clusterInfo = clusterInfo;
	}

	public GroupInfo getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(GroupInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	public Sequence getBigPrepRecords() {
		return bigPrepRecords;
	}

	public void setBigPrepRecords(Sequence bigPrepRecords) {
		this.bigPrepRecords = bigPrepRecords;
	}

	public ArrayList<ArrayList<PrepRecord>> getClusterTransTables() {
		return clusterTransTables;
	}

	public void setClusterTransTables(
			ArrayList<ArrayList<PrepRecord>> clusterTransTables) {
		this.clusterTransTables = clusterTransTables;
	}
	
	public String getLog() {
		return log;
	}
	
	public void setLog(String log) {
		this.log = log;
	}
	
	public String getResLog() {
		return resLog;
	}

	public void setResLog(String resLog) {
		this.resLog = resLog;
	}
	
	/**
	 * Picks the first preprocessing record in the same order of precedence as the data layouts:
	 * the first group of bigPrepRecords, then the first cluster, then transTables; null when a
	 * flat model needed no preparation.
	 */
	public PrepRecord getRestorePrepRecord(){
		  if (this.getBigPrepRecords()!=null){
			  List<PrepRecord> prs = (List<PrepRecord>) this.getBigPrepRecords().get(1);
			  return prs.get(0);
		  }else if (this.getClusterInfo()!=null){
			  List<PrepRecord> prs = this.getClusterTransTables().get(0);
			  return prs.get(0);
		  }else{
			  if (this.modelMetaData.isNeedPrepare()){
				  return this.transTables.get(0);
			  }else{
				  return null;
			  }
		  }
	}
	
	/**
	 * Each cleanup step has its own try, so a failure closing the data does not stop deletion of
	 * the temp file or the model directory. ThreadDeath is swallowed quietly and other errors are
	 * logged. On success deleteModelDir also clears modelDir.
	 */
	public void destroy(){
		 try{
			 if (predictData!=null) predictData.close();
		 }catch(ThreadDeath td){
		 }catch(Throwable t){
			 DMUtils.error(t);
		 }
		 
		 try{
			 if (this.tempDataFile!=null) DMUtils.deleteFile(tempDataFile);
		 }catch(ThreadDeath td){
		 }catch(Throwable t){
			 DMUtils.error(t);
		 }
		 
		 try{
			 deleteModelDir();
		 }catch(ThreadDeath td){
		 }catch(Throwable t){
			 DMUtils.error(t);
		 }
	}
	
	/**
	 * Only modelMetaData and transTables are deep-copied; every other field, including modelDir,
	 * tempDataFile and predictData, is shared by reference, so destroy on either copy deletes
	 * files and closes data the other still points at. messageHandler and resLog are not copied.
	 */
	public PredictConfig deepClone(){
		PredictConfig pc  = new PredictConfig();
		
		//下面的信息需要序列化，用于从模型定义文件创建预测配置文件

		//模型元数据信息，不包括预测阶段实际参与预测的记录数量信息
		if (modelMetaData!=null) pc.setModelMetaData(this.modelMetaData.deepClone());
		
		if (transTables!=null){
			ArrayList<PrepRecord> cloneTransTables = new ArrayList<PrepRecord>();
			for (PrepRecord pr : transTables){
				cloneTransTables.add(pr.deepClone());
			}
			pc.setTransTables(cloneTransTables);
		}
		
		pc.setGroupInfo(this.groupInfo);
		pc.setBigPrepRecords(this.bigPrepRecords);
		pc.setClusterInfo(this.clusterInfo);
		pc.setClusterTransTables(this.clusterTransTables);
		
		pc.setSelectedRecord(this.selectedRecord);	//数据集的记录信息（当后缀类型为dm时有效）
		pc.setSavedTable(this.savedTable);	//数据集的数据信息（当后缀类型为csv时有效）
		
		//模型评价指标
		pc.setModelPerformance(modelPerformance);	//模型的评估指标
		pc.setModelPresents(modelPresents);		//模型的建模过程展示
		
		//目标分类组数量
		pc.setTargetGroupNumber(targetGroupNumber);
		pc.setModelVersion(modelVersion);
		
		//下面的内容不需要序列化
		pc.setModelDir(modelDir);			//模型目录
		pc.setTempDataFile(tempDataFile);		//模型数据临时文件
		pc.setPredictData(predictData);		//已经过变换的预测数据
		pc.setTempDir(tempDir);			//临时文件目录
		pc.setLog(log);			//调用python过程预处理时的错误日志
		pc.setCanCalcModel(canCalcModel);	//模型是否已经Ready
		
		
		//目标字段是否有空值
		pc.setTargetHasNull(targetHasNull);
		pc.setOriginalRecordCount(originalRecordCount);
		pc.setThreshold(threshold);
		
		return pc;
	}
	
	/**
	 * Copies only the persistent fields, by reference, and leaves this object's transient run
	 * state untouched.
	 */
	public void setPredictConfig(PredictConfig tmppc){
		this.setModelMetaData(tmppc.getModelMetaData());
		this.setSavedTable(tmppc.getSavedTable());
		this.setSelectedRecord(tmppc.getSelectedRecord());
		this.setTransTables(tmppc.getTransTables());
		this.setModelPerformance(tmppc.getModelPerformance());
		this.setModelPresents(tmppc.getModelPresents());
		this.setGroupInfo(tmppc.getGroupInfo());
		this.setBigPrepRecords(tmppc.getBigPrepRecords());
		this.setClusterInfo(tmppc.getClusterInfo());
		this.setClusterTransTables(tmppc.getClusterTransTables());
		this.setTargetGroupNumber(tmppc.getTargetGroupNumber());
		this.setOriginalRecordCount(tmppc.getOriginalRecordCount());
		this.setModelVersion(tmppc.getModelVersion());
		this.setThreshold(tmppc.getThreshold());
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading byte is the format number that readExternal checks; the write order must
		// match the read order exactly.
		out.writeByte(8);
		out.writeObject(modelMetaData);
		out.writeObject(transTables);
		out.writeObject(selectedRecord);
		out.writeObject(savedTable);
		out.writeObject(modelPerformance);
		out.writeObject(modelPresents);
		out.writeObject(groupInfo);
		out.writeObject(bigPrepRecords);
		out.writeObject(clusterInfo);
		out.writeObject(clusterTransTables);
		out.writeInt(targetGroupNumber);
		out.writeInt(originalRecordCount);
		out.writeObject(modelVersion);
		
		//ver 8
		out.writeDouble(threshold);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		
		// Older streams lack later fields, and those fields keep their initial values. For
		// example, a format-5 stream stops after targetGroupNumber, leaving originalRecordCount 0,
		// modelVersion null and threshold -1.
		int ver = in.readByte();
		
		modelMetaData = (ModelMetaData)in.readObject();
		transTables = (ArrayList)in.readObject();
		selectedRecord = (BaseRecord)in.readObject();
		savedTable = (Table)in.readObject();
		// Formats below 3 carry one extra object at this position, which is read and discarded to
		// keep the stream aligned.
		if (ver<3) in.readObject();
		modelPerformance = (ModelPerformance[])(ModelPerformance[])in.readObject();
		modelPresents = (ModelPresent[])(ModelPresent[])in.readObject();
		
		if (ver>1){
			groupInfo = (GroupInfo)in.readObject();
			bigPrepRecords = (Sequence)in.readObject();
		}
		
		if (ver>3){
			clusterInfo = (ClusterInfo)in.readObject();
			clusterTransTables = (ArrayList)in.readObject();
		}
		
		if (ver>4){
			targetGroupNumber = in.readInt();
		}
		
		if (ver>5){
			originalRecordCount = in.readInt();
		}
		
		if (ver>6){
			modelVersion = (String) in.readObject();
		}
		
		if (ver>7){
			threshold = in.readDouble();
		}
	}
}
