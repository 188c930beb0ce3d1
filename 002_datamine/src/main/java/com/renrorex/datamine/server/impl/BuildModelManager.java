/*
 * Builds a model by splitting the work across cluster nodes: each group in the cluster file goes
 * to one of its servers, is built on a background thread, and the per-group PredictConfig results
 * are then merged into one. startModeling polls every 100 ms, handing out groups through
 * nextRunableServer and startBuild until every slot of predictConfigs is filled. Build threads
 * write into the shared per-group arrays and into runningServers and failedServers, and access to
 * those two lists is guarded by locking on the lists themselves. After the merge it recomputes
 * performance figures and fills in default cluster weights, and stopAllThread runs at the end
 * whether or not modeling succeeded.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Table;
import com.renrorex.datamine.function.ClusterFile;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.DMSession;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.ServerVariables;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 建模时远程控制的管理类
 *
 */
public class BuildModelManager {
	// 要建的模型配置
	private ModelConfig modelConfig;
	// CF文件
	private ClusterFile clusterFile;
	// 建模时用于每组的CF文件信息
	private ArrayList<ClusterFileInfo> clusterFileInfos = null;
	// 当前算模型所在的session
	private DMSession session;
	// 每个节点建完模型后生成的模型配置对象
	private PredictConfig[] predictConfigs = null; 
	// 未建完模型的正在运行的节点信息
	private List<RunableServer> runningServers = new ArrayList<RunableServer>();
	// 临时模型目录
	private File modelDir;
	// IDE与每个节点通信的线程
	private RemoteMessageThread[] remoteThreads = null;
	// 每个节点建模时的主线程
	private Thread[] buildThreads = null;
	// 每个节点建模时的临时模型文件
	private File[] modelFiles = null;
	// 每组取样的数量
	private int fetchCount;
	// 最后一个失败的错误信息
	private Throwable lastError;
	//失败的节点
	private List<RunableServer> failedServers = new ArrayList<RunableServer>();
	// 保证合在一起的节点信息不杂乱
	private byte[] lock = new byte[0];
	
	/**
	 * 构造
	 * @param mc
	 * @param cf
	 * @param fetchCount
	 * @param session
	 */
	public BuildModelManager(ModelConfig mc,ClusterFile cf,int fetchCount,DMSession session) {
		modelConfig = mc;
		clusterFile = cf;
		this.fetchCount = fetchCount;
		clusterFileInfos = cf.getCFs();
		this.session = session;
		// Every per-group array is sized by the number of cluster file entries, so index i in each
		// array refers to the same group; a slot stays null until that group's build fills it.
		int groupCount = clusterFileInfos.size();
		predictConfigs = new PredictConfig[groupCount];
		remoteThreads = new RemoteMessageThread[groupCount];
		buildThreads = new Thread[groupCount];
		modelFiles = new File[groupCount];
		modelDir = new File(ServerVariables.tempPath, "model");
	}
	
	/**
	 * 开始节点建模
	 * @return
	 * @throws Throwable
	 */
	public PredictConfig startModeling() throws Throwable {
		PredictConfig pc = null;
		try {
			// The loop ends only when every group has a result; if a group has no usable server
			// left, nextRunableServer throws, and control leaves through the finally below.
			while(!isAllModeled()) {
				RunableServer rs = nextRunableServer();
				if(rs != null) {
					startBuild(rs.index, rs.server);
				}
				// At most one build is started per pass, so several idle groups are started about
				// 100 ms apart.
				Thread.sleep(100);
			}
			StringBuffer logBuf = new StringBuffer();
			Table[] restoreTables = null;
			Table[] preparedTables = null;
			ModelPresent[] mps = null;	
			ArrayList<ArrayList<PrepRecord> > clusterTransTables = new ArrayList<ArrayList<PrepRecord> >();
			int targetCount = 0;
			ArrayList<String> modelFieldNames = null;
			// When the configured row count exceeds fetchCount, every group's tables are thinned
			// by the same ratio; e.g. 10000 rows with fetchCount 2000 gives scale 0.2, so a group
			// table of 500 rows keeps 100.
			boolean isResample = modelConfig.getRowCount() > fetchCount;
			double scale = (double)fetchCount / modelConfig.getRowCount();
			int subCount;
			for(int i=0;i<predictConfigs.length;i++) {
				ModelPresent[] mpsTmp = predictConfigs[i].getModelPresents();
				logBuf.append(predictConfigs[i].getLog());
				// The first group's config becomes the merged result; its tables seed the arrays
				// and later groups are appended to them.
				if (pc==null) {
					pc = predictConfigs[i];
					modelFieldNames = pc.getModelMetaData().getModelFieldNames();
					targetCount = pc.getMPCount();
					restoreTables = new Table[targetCount];
					preparedTables = new Table[targetCount];
					mps = new ModelPresent[targetCount];
					for(int j=0;j<targetCount;j++) {
						// The table fetched with flag 0 feeds restoreTables and the one with flag
						// 1 feeds preparedTables; both are sampled to the same subCount so the two
						// stay the same size.
						Table tmpTable = pc.getPTable(j, (byte) 0);
						if (isResample) {
							subCount = (int) (scale * tmpTable.length());
						} else {
							subCount = tmpTable.length();
						}
						restoreTables[j] = DMUtils.getSampleTable(tmpTable, subCount);
						tmpTable = pc.getPTable(j, (byte) 1);
						preparedTables[j] = DMUtils.getSampleTable(tmpTable, subCount);
						mps[j] = mpsTmp[j];
					}
				} else {
					// Field names from later groups are added only when not yet present, so the
					// merged list is their union in first-seen order.
					ArrayList<String> tmpFieldNames = predictConfigs[i].getModelMetaData().getModelFieldNames();
					for(String name:tmpFieldNames) {
						if (name!=null && !modelFieldNames.contains(name)) {
							modelFieldNames.add(name);
						}
					}
					// restoreTables.length is the first group's targetCount, and every later group
					// is read for that many tables.
					for(int j=0;j<restoreTables.length;j++) {
						Table tmpTable = predictConfigs[i].getPTable(j, (byte) 0);
						if (isResample) {
							subCount =(int)( scale * tmpTable.length());
						} else {
							subCount = tmpTable.length();
						}
						tmpTable = DMUtils.getSampleTable(tmpTable, subCount);
						restoreTables[j].append(tmpTable, null);
						tmpTable = predictConfigs[i].getPTable(j, (byte) 1);
						tmpTable = DMUtils.getSampleTable(tmpTable, subCount);
						preparedTables[j].append(tmpTable, null);
					}
					for(int j=0;j<targetCount;j++) {
						// Each target's model present absorbs the matching present from this
						// group.
						mps[j].merge(mpsTmp[j]);
					}
				} // end else
				// One transform table list is kept per group, in group index order.
				clusterTransTables.add(predictConfigs[i].getTransTables());
			}
			ModelMetaData mmd = pc.getModelMetaData();
			List<DMField> fieldList = mmd.getFieldList();
			// 需要将 目标字段排在建模字段的末尾
			ArrayList<String> sortedModelFieldNames = new ArrayList<String>();
			// The merged field order is rebuilt from the metadata field list, keeping non-target
			// fields that appear in the merged names in their metadata order.
			for(DMField field : fieldList) {
				if (field != null && !field.isTarget() && modelFieldNames.contains(field.getVarName())) {
					sortedModelFieldNames.add(field.getVarName());
				}
			}
			// Only the first target field is appended, whatever targetCount is.
			sortedModelFieldNames.add(mmd.getTargetFields().get(0).getVarName());
			pc.getModelMetaData().setModelFieldNames(sortedModelFieldNames);
			pc.setClusterTransTables(clusterTransTables);
			pc.setModelPresents(mps);
			ModelPerformance[] mpfs = new ModelPerformance[targetCount];
			// 计算新的模型评价指标
			List<DMField> targetFields = pc.getModelMetaData().getTargetFields();
			for(int i=0;i<targetCount;i++) {
				DMField targetField = targetFields.get(i);
				// Performance is recomputed from the merged restore samples; when the prepared
				// tables yield figures, they overwrite the measures whose names end in 1.
				mpfs[i] = ModelPerformanceImpl.calcModelPerformance(restoreTables[i], targetField, 
					pc.getModelMetaData().getAccuracySetting());
				ModelPerformance mp2 = ModelPerformanceImpl.calcPreparedModelPerformance(preparedTables[i], targetField);
				if (mp2!=null) {
					mpfs[i].setMSE1(mp2.getMSE1());
					mpfs[i].setRMSE1(mp2.getRMSE1());
					mpfs[i].setSquareR1(mp2.getSquareR1());
					mpfs[i].setGINI1(mp2.getGINI1());
					mpfs[i].setMAE1(mp2.getMAE1());
					mpfs[i].setMAPE1(mp2.getMAPE1());
					mpfs[i].setResidualTable1(mp2.getResidualTable1());
				}
			}
			
			pc.getModelMetaData().setModelPerformance(mpfs);
			pc.setLog(logBuf.toString());
			pc.setModelDir(modelDir);
			ClusterInfo ci = clusterFile.getClusterInfo();
			ArrayList<Double> weights = ci.getWeight();
			// With no weights given, each cluster suffix gets weight 1.0, e.g. three suffixes give
			// [1.0, 1.0, 1.0], and the list is stored back on the ClusterInfo.
			if (weights==null || weights.isEmpty()) {
				int count = ci.getSuffix().size();
				weights = new ArrayList<Double>();
				for(int i=0;i<count;i++) {
					weights.add(1.0);
				}
				ci.setWeight(weights);
			}
			pc.setClusterInfo(ci);//加集群信息
			pc.setModelVersion(DMUtils.readModelVersion());//加上模型版本信息
		} finally {
			stopAllThread();
		}
		return pc;
	}
	
	/**
	 * 停止所有的建模线程
	 */
	public void stopAllThread() {
		// 停止远程通信线程
		if(remoteThreads != null) {
			for(RemoteMessageThread rmt : remoteThreads) {
				// Only message threads that have not finished are terminated.
				if(rmt != null && !rmt.isFinished()) {
					DMUtils.terminateThread(rmt);
				}
			}
		}
		// 终止远程IDE
		synchronized(runningServers) {
			for(RunableServer server : runningServers) {
				try {
					// Any server still listed as running gets a remote terminate; errors are
					// swallowed so the remaining servers and the cleanup below still run.
					IDEClient.terminate(server.server); //取消节点建模任务
				} catch (Throwable e) {
				}
			}
		}
		// 停止远程通信主线程
		if(buildThreads != null) {
			for(Thread thread : buildThreads) {
				DMUtils.terminateThread(thread);
			}
		}
		// 删除每个节点的模型临时文件
		if(modelFiles != null) {
			// Temporary pcf files are removed for each group that created one.
			for (File pcfFile : modelFiles) {
				if(pcfFile != null) {
					DMUtils.deleteFile(pcfFile);
				}
			}
		}
	}
	
	/**
	 * 是否所有的数据组都已经训练完了
	 * @return
	 */
	private boolean isAllModeled() {
		for(PredictConfig pc:predictConfigs) {
			// Returns false at the first group still without a result.
			if (pc==null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 获取一个不在建模中的server,所有的ip都在计算中时，返回null
	 * @return
	 * @throws Throwable
	 */
	private RunableServer nextRunableServer() throws Throwable {
		// Groups are scanned in index order, and the first unfinished group with a free server is
		// the one handed out.
		for(int i=0;i<clusterFileInfos.size();i++) {
			ClusterFileInfo cfi = clusterFileInfos.get(i);
			if (predictConfigs[i]==null) {//该组未计算完成
				ArrayList<String> servers = cfi.getServers();
				boolean isErrorData = true;
				for(String server:servers) {
					// hasFailed matches on either the group index or the server, so once a group
					// records a failure, every server of that group counts as failed.
					if (!hasFailed(i, server)) {//只要该组中有一个server未失败，就要继续计算
						isErrorData = false;
						break;
					}
				}
				if (isErrorData) {
					// The error thrown is the last failure recorded by any build thread, not
					// necessarily one from this group.
					throw lastError;
				}
				for(String server:servers) {//属于同一组的每一个服务节点，每一次只分配一个建模服务
					// isRunning also matches on index or server, so a group is never built twice
					// at once and a server never runs two groups at once.
					if (!isRunning(i, server)) {//找到一个不在计算中的服务
						RunableServer rs = new RunableServer(i,server);
						synchronized (runningServers) {
							// Registering before returning keeps the next poll from assigning this
							// group or server again.
							runningServers.add(rs);
						}
						return rs;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 该组中的该服务是否失败
	 * 只要该组中有一个服务建模失败，整个建模就要停下来
	 * @param index 组索引
	 * @param server 服务地址
	 * @return 已经失败，返回true
	 */
	private boolean hasFailed(int index, String server) {
		synchronized(failedServers) {
			for(RunableServer rs : failedServers) {
				if(index == rs.index || server.equals(rs.server))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * 该组中的该服务是否正在建模
	 * @param index 组索引
	 * @param server 服务地址
	 * @return 建模中，返回true
	 */
	private boolean isRunning(int index, String server) {
		synchronized (runningServers) {
			for(RunableServer rs:runningServers) {
				if (index==rs.index || server.equals(rs.server)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * 建模时服务端向客户端发送消息
	 * @param server
	 * @param message
	 */
	private void outputMessage(String server, String message) {
		// Locking on lock keeps messages from concurrent nodes from interleaving; invalid or empty
		// messages are dropped.
		synchronized(lock) {
			if(StringUtils.isValidString(message)) {
				String SEP = IDEUtils.getLineSeparator();
				// Each message is prefixed with a line separator and the server name followed by a
				// colon, then another separator.
				message = SEP + server + ":" + SEP + message;
				DMService.systemOutput(session, message);
			}
		}
	}
	
	/**
	 * 在分组计算时计算该组的模型
	 * @param index 组索引
	 * @param server 服务地址
	 */
	private void startBuild(final int index, final String server) {
		final ClusterFileInfo cfi = clusterFileInfos.get(index);
		// The message thread relays remote output through outputMessage, tagged with this server.
		remoteThreads[index] = new RemoteMessageThread(new MessageHandler() {
			public void output(String message) {
				outputMessage(server, message);
			}
		}, server);
		remoteThreads[index].start();
		buildThreads[index] = new Thread() {
			public void run() {
				// Each group builds into its own subdirectory named g_ plus the group index under
				// modelDir.
				File subModelDir = new File(modelDir, "g_"+index);
				try {
					// 创建模型临时文件
					modelFiles[index] = IDEUtils.createTempFile(new File(ServerVariables.tempPath),"temp_", "pcf");
					// The temp file path is written into the shared model metadata before the
					// remote build is requested.
					modelConfig.getModelMetaData().setModelFile(modelFiles[index].getAbsolutePath());
					// A non-null result fills this group's slot, which is what isAllModeled waits
					// for.
					predictConfigs[index] = IDEClient.buildModel(server, modelConfig, 
							cfi.getFileName(), subModelDir, fetchCount, remoteThreads[index]);
					if (predictConfigs[index]!=null && 
							StringUtils.isValidString(predictConfigs[index].getResLog()))
					{//输出计算日志信息
						outputMessage(server, predictConfigs[index].getResLog());
					}
				} catch (ThreadDeath death) {
				} catch (Throwable t) {
					// Recording the failure makes nextRunableServer treat this group as failed and
					// rethrow lastError.
					lastError = t;
					synchronized (failedServers) {
						failedServers.add(new RunableServer(index,server));// 记录失败的服务
					}
					outputMessage(server, DMUtils.getThrowableString(t));
				} finally {
					if(remoteThreads[index] != null)
						remoteThreads[index].stopThread();
					// 一组只存在一个这样的服务，计算结束后该组中无正在运行的服务
					synchronized (runningServers) {
						// Removing the entry frees both the group and the server for the next
						// assignment; only the first matching entry is removed.
						for (int i = 0; i < runningServers.size(); i++) {
							RunableServer rs = runningServers.get(i);
							if (rs.index == index && rs.server.equals(server)) {
								runningServers.remove(i);
								break;
							}
						}
					}
				}
			}
		};
		buildThreads[index].start();
	}
}
