/*
 * Gathers per-field statistics for a data set split into partitions across cluster servers,
 * running one worker thread per partition and merging their results. startStatistics fetches
 * shared field info and then polls every 50 ms. On each poll, nextRunnableServer picks a partition
 * whose result is still null and a server that has neither failed nor is busy, and
 * startServerThread asks that server for statistics and stores the list in nodeFieldLists at the
 * partition's index. A failed server is recorded in failedServers so the partition is retried on
 * another of its servers, and once every server of a pending partition has failed, the most
 * recently stored error is thrown. runningServers and failedServers are shared with the workers
 * under locks on themselves, and stopAllThread runs in a finally block at the end.
 */
package com.renrorex.datamine.server.impl;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.DMSession;
import com.renrorex.datamine.server.config.FieldInfoCluster;

import java.util.ArrayList;
import java.util.List;

public class FieldStatisticsManager {
	private ModelConfig modelConfig;
	private List<String> fieldNames;
	private int fetchCount;
	private DMSession session;

	/**
	 * Holds one slot per partition; allFieldListsReady treats any null slot as unfinished.
	 */
	ArrayList<List<DMField>> nodeFieldLists = new ArrayList<List<DMField>>(); // 每个服务器产生的结果
	private Thread[] threads = null;
	private List<RunableServer> runningServers = new ArrayList<RunableServer>();
	private int[] dataSizes; // 每个服务器的数据条数
	/**
	 * Overwritten by each failing worker; nextRunnableServer throws whatever it holds when a
	 * partition has no usable server left.
	 */
	private Throwable error = null; // 出现错误的异常对象
	/**
	 * Stays 1 unless the model's row count exceeds fetchCount: 10,000 rows with a fetchCount of
	 * 2,000 gives 0.2, so a partition holding 5,000 rows is asked for 1,000.
	 */
	private double sampleRatio = 1; // 数据并不立即抽样，只在具体进行计算的时候进行抽样
	private ModelMetaData modelMetaData;
	private ArrayList<ClusterFileInfo> clusterFileInfos;
	/** 暂存区域字段序列集合 **/
	private ArrayList<FieldInfoCluster> fieldInfoClusters;
	/** 目标字段 */
	private DMField targetField;

	private List<RunableServer> failedServers = new ArrayList<RunableServer>(); // 执行失败的服务器对象

	/**
	 * A zero-length array used only as a monitor, so that messages from concurrent workers are
	 * written one at a time.
	 */
	private byte[] outputLock = new byte[0];

	/**
	 * Every per-partition structure is sized from clusterFileInfos, so that list must keep its
	 * size afterwards; an empty list makes allFieldListsReady true at once.
	 */
	public FieldStatisticsManager(ModelConfig modelConfig,
			ArrayList<ClusterFileInfo> clusterFileInfos,
			List<String> fieldNames, int fetchCount, DMSession session,
			DMField targetField) {
		this.modelConfig = modelConfig;
		this.fieldNames = fieldNames;
		this.fetchCount = fetchCount;
		this.session = session;
		this.modelMetaData = modelConfig.getModelMetaData();
		this.clusterFileInfos = clusterFileInfos;
		this.targetField = targetField;

		int nodeCount = clusterFileInfos.size();
		nodeFieldLists = new ArrayList<List<DMField>>();
		for (int i = 0; i < nodeCount; i++) {
			nodeFieldLists.add(null);
		}

		threads = new Thread[nodeCount];
		dataSizes = new int[nodeCount];
	}

	/**
	 * Returns the merged field list; a worker error that leaves a partition with no usable server
	 * is rethrown here, and threads and remote jobs are stopped whether the call succeeds or
	 * fails.
	 */
	public List<DMField> startStatistics() throws Throwable {
		try {
			String targetName = null;
			if (targetField != null) {
				targetName = targetField.getVarName();
			}

			ArrayList<String> cols = new ArrayList<>();
			cols.addAll(fieldNames);
			// The target column is appended once, after the requested fields, so the cluster field
			// info also covers it.
			if (targetName != null && !cols.contains(targetName)) {
				cols.add(targetName);
			}
			if (modelConfig.getRowCount() > fetchCount) {
				sampleRatio = ((double) fetchCount) / modelConfig.getRowCount();
			}

			fieldInfoClusters = DMService.getClusterFieldInfoList(
					clusterFileInfos, targetName, cols, fetchCount, session);

			// Each pass starts at most one new worker; the loop ends only when every partition has
			// a result or nextRunnableServer throws.
			while (!allFieldListsReady()) {
				RunableServer rs = nextRunnableServer();
				if (rs != null) {
					startServerThread(rs.index, rs.server);
				}
				Thread.sleep(50);
			}

			List<DMField> fieldList = DMService.mergeFieldStatistics(
					modelConfig, nodeFieldLists, dataSizes, fieldInfoClusters);

			// 是连续型目标列再将连续型列与目标列进行关联性计算
			if (DMUtils.isNumberType(targetField.getDataType())) {
				Sequence targetVals = null;
				for (DMField f : fieldList) {
					if (!f.isTargetStatistics()
							&& DMUtils.isNumberType(f.getDataType())
							&& !f.isTarget()) {
						Sequence vals = DMService.fetchColDataCluster(
								clusterFileInfos, modelConfig.getRowCount(),
								fetchCount, f.getVarName(), null, session);
						// The target column is fetched on the first numeric field and reused for
						// the rest.
						if (targetVals == null) {
							targetVals = DMService.fetchColDataCluster(
									clusterFileInfos, modelConfig.getRowCount(),
									fetchCount, targetField.getVarName(), null,
									session);
						}

						// Each field gets its own copy of the target values, so changes
						// numberTargetStatistics makes to the sequence it receives do not reach
						// the next field.
						Sequence cloneTargetVals = new Sequence();
						cloneTargetVals.addAll(targetVals);
						DMService.numberTargetStatistics(f, targetField, vals,
								cloneTargetVals);
					}
				}
			}
			return fieldList;
		} finally {
			stopAllThread();
		}
	}

	/**
	 * Scans partitions in order and returns the first pending one that has a usable server. The
	 * pair is registered in runningServers before returning, so the next poll does not start it
	 * twice. Returns null when every pending partition is already busy.
	 */
	private RunableServer nextRunnableServer() throws Throwable {
		for (int i = 0; i < clusterFileInfos.size(); i++) {
			ClusterFileInfo cfi = clusterFileInfos.get(i);
			if (nodeFieldLists.get(i) == null) {
				ArrayList<String> servers = cfi.getServers();
				boolean isErrorData = true;
				for (String server : servers) {
					if (!isServerFailed(i, server)) {
						isErrorData = false;
						break;
					}
				}

				// A pending partition whose listed servers have all failed cannot finish, so the
				// stored worker error is thrown.
				if (isErrorData) {
					throw error;
				}

				for (String server : servers) {
					if (!isServerFailed(i, server) && !isServerRunning(i, server)) {
						RunableServer rs = new RunableServer(i, server);
						synchronized (runningServers) {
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
	 * Matches on the same server name, so one failure counts for that server and the node can move
	 * to another of its servers.
	 */
	private boolean isServerFailed(int index, String server) {
		synchronized (failedServers) {
			for (RunableServer rs : failedServers) {
				if (!server.equals(rs.server)) {
					continue;
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * True when the partition already has a worker on any server, or when the server is busy with
	 * another partition, so each server handles one partition at a time.
	 */
	private boolean isServerRunning(int index, String server) {
		synchronized (runningServers) {
			for (RunableServer rs : runningServers) {
				if (index != rs.index) {
					if (!server.equals(rs.server)) {
						continue;
					}
				}
				return true;
			}
			return false;
		}
	}

	private void startServerThread(final int index, final String server) {
		threads[index] = new Thread() {
			@Override
			public void run() {
				ClusterFileInfo cfi = clusterFileInfos.get(index);
				try {
					String subFileName = cfi.getFileName();

					// 设置好modelMetaData的变量值再提交执行
					ModelMetaData mmd = modelMetaData.deepClone();
					List<DMField> fl = mmd.getFieldList();
					for (DMField f : fl) {
						if (f.isTarget()) {
							continue; // 目标变量特殊计算，先略过不处理
						}

						f.setGraphStatistics(false);
					}
					modelConfig.setModelMetaData(mmd);

					// The partition's row count is read first, because the sample size sent in the
					// next call is that count times sampleRatio, truncated to an int.
					DataInfo di = IDEClient.getDataInfo(server, subFileName);
					FieldStatisticsManager.this.dataSizes[index] = di
							.getDataSize();

					// 生成字段统计数据
					fl = IDEClient.fieldStatistics(server, modelConfig,
							subFileName, fieldNames, (int) (dataSizes[index]
									* sampleRatio), fieldInfoClusters,
							targetField.getVarName());
					// Filling the slot is what marks the partition as done for allFieldListsReady.
					nodeFieldLists.set(index, fl);
				} catch (ThreadDeath td) {
				} catch (Throwable t) {
					// ThreadDeath from stopAllThread ends quietly; other failures are reported,
					// kept and recorded, so the node moves to another of its servers, and the
					// error is thrown when it has none left.
					error = t;
					synchronized (failedServers) {
						failedServers.add(new RunableServer(index, server));
					}
					outputError(server, DMUtils.getThrowableString(t));
				} finally {
					// Removes only this worker's entry, matched on both index and server, after
					// success or failure; if the slot is still null, the partition can then be
					// started again.
					synchronized (runningServers) {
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
		threads[index].start();
	}

	/**
	 * Terminates the local worker threads, then asks each server still listed as running to
	 * terminate. Setting threads to null makes a second call skip the thread step.
	 */
	public void stopAllThread() {
		if (threads != null) {
			for (Thread thread : threads) {
				DMUtils.terminateThread(thread);
			}
			threads = null;
		}

		synchronized (runningServers) {
			for (RunableServer server : runningServers) {
				try {
					IDEClient.terminate(server.server);
				} catch (Throwable t) { // 忽略中止失败
				}
			}

			runningServers.clear();
		}
	}

	private boolean allFieldListsReady() {
		for (List<DMField> fl : nodeFieldLists) {
			if (fl == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 输出服务器的错误信息
	 * 
	 * @param server
	 *            服务器
	 * @param message
	 *            提示信息
	 */
	private void outputError(String server, String message) {
		synchronized (outputLock) {
			// Invalid messages are dropped; valid ones are prefixed with the server name on a line
			// of its own.
			if (StringUtils.isValidString(message)) {
				String separator = IDEUtils.getLineSeparator();
				message = separator + server + ":" + separator + message;
				DMService.systemOutput(session, message);
			}
		}
	}
}
