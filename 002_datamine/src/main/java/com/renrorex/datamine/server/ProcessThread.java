/*
 * Runs one data-mining request on its own thread. run reads the action code, pulls typed
 * parameters from the request by string key, handles the action in one switch case and writes
 * results into the response under string keys. Most cases work either on a single .mtx file loaded
 * from the server data directory or on a .mtc cluster configuration whose sub-files sit on remote
 * servers reached through IDEClient, trying each server of a sub-file in turn. State that outlives
 * a request lives in the session (prediction configs under generated ids, used by later actions)
 * and in the static registry ServerVariables.predictConfigFiles (actions 201 to 205). Any
 * throwable is logged and returned as the response error, while ThreadDeath instead stops every
 * thread of the session.
 */
package com.renrorex.datamine.server;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ClusterFile;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.ClusterUtils;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.graph.GraphUtil;
import com.renrorex.datamine.metadata.CalcBalance;
import com.renrorex.datamine.metadata.ClusterFileConfig;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMFieldTypeConfig;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.MtxFile;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.FieldInfoCluster;
import com.renrorex.datamine.server.impl.BuildModelImpl;
import com.renrorex.datamine.server.impl.BuildModelManager;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;
import com.renrorex.datamine.server.impl.FieldStatisticsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProcessThread extends Thread {
	/**
	 * The constructor sets the request, response and session once; run reads parameters from the
	 * request, writes results to the response and keeps longer-lived state in the session.
	 */
	DMRequest request;
	DMResponse response;
	DMSession session;

	public ProcessThread(DMRequest req, DMResponse res, DMSession sess) {
		this.request = req;
		this.response = res;
		this.session = sess;
	}

	/**
	 * terminateSessionThreads calls this on every thread of a session; run catches ThreadDeath
	 * apart from other throwables, so a stop delivered that way produces no error text on the
	 * response.
	 */
	public void terminate() {
		DMUtils.terminateThread(this);
	}

	public DMResponse getDMResponse() {
		return this.response;
	}

	/**
	 * Chooses the configured unit with the fewest running tasks, skipping units in errorUrls and
	 * units whose count could not be read. Being static synchronized, concurrent callers take
	 * turns on the class lock. Example: units A (3 tasks), B (unreachable), C (1 task) with
	 * errorUrls [C] gives A. Because the test is a strict less-than, the earliest unit in the list
	 * wins a tie. The result is null when no units are configured or every unit is skipped.
	 */
	private synchronized static String selectLeastBusyUrl(List<String> errorUrls) {
		List<String> units = ServerVariables.config.getUnitList();
		if (units == null || units.isEmpty())
			return null;

		long minTask = Long.MAX_VALUE;
		String url = null;
		for (String unit : units) {
			// A null errorUrls list excludes nothing.
			if (errorUrls != null && errorUrls.contains(unit))
				continue;

			long taskNumber = getTaskNumber(unit);
			// -1 is the marker getTaskNumber returns for a failed query, so that unit is left out
			// of the comparison.
			if (taskNumber == -1)
				continue;

			if (taskNumber < minTask) {
				minTask = taskNumber;
				url = unit;
			}
		}
		return url;
	}

	/**
	 * Asks a unit for its task count and turns any exception into -1, which selectLeastBusyUrl
	 * treats as unreachable.
	 */
	private static long getTaskNumber(String url) {
		try {
			return IDEClient.getTaskNumber(url);
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public void run() {
		// The action code picks the switch case below; an unknown code falls to default and leaves
		// the response untouched.
		int action = this.request.getAction();
		try {
			DMUtils.debug("ClientIP=" + this.session.getAttribute("IP") + "; SessionID=" + this.session.getId()
					+ "; Action=" + action);

			switch (action) {
			// Fills three lists from the data directory and the data-source configuration; none of
			// them depends on request parameters.
			case 1: { // list files, data files and data sources
				String dataPath = ServerVariables.dataPath;
				List<String> fileNames = DMService.listFiles(dataPath);
				this.response.setAttr("8", fileNames);

				List<String> dataFileNames = DMService.listDataFiles(dataPath);
				this.response.setAttr("23", dataFileNames);
				List<String> dsNames = DMService.getDSNames();
				this.response.setAttr("18", dsNames);
				break;
			}
			case 2: { // load model config
				String fileName = (String) this.request.getParam("1");
				// The extension picks the loader; a name that is neither .mtx nor .mtc leaves key
				// "2" unset on the response.
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					// getDataFile checks the path again, so the config is built only for an
					// existing file inside the data directory.
					ModelConfig mc = DMService.newModelConfig(getDataFile(fileName), dmct);
					mc.setSrcFilePath(fileName);
					this.response.setAttr("2", mc);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;

					// For a cluster file the model config was saved inside the .mtc by action 24,
					// so it is returned as stored with its source path updated.
					ModelConfig mc = cfc.getModelConfig();
					mc.setSrcFilePath(fileName);
					this.response.setAttr("2", mc);
				}
				break;
			}
			case 3: { // fetch data
				ModelMetaData mmd = (ModelMetaData) this.request.getParam("2");
				String fileName = (String) this.request.getParam("1");
				String[] colNames = (String[]) this.request.getParam("4");
				Object startObj = this.request.getParam("6");
				int count = ((Integer) this.request.getParam("7")).intValue();
				// The start offset defaults to 0 when the parameter is missing or not an Integer;
				// count has no such default and must be sent.
				int start = 0;
				if ((startObj != null) && ((startObj instanceof Integer))) {
					start = ((Integer) startObj).intValue();
				}

				ExportOpt exportOpt = (ExportOpt) this.request.getParam("56");

				Table total = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					// The table is closed in finally even when fetching throws, and a failing
					// close is ignored so it cannot replace the fetch result or its exception.
					try {
						total = DMService.fetchData(mmd, dmct, start, count, colNames, exportOpt);
					} finally {
						try {
							dmct.close();
						} catch (Exception e) {
						}
					}
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					ClusterFile cf = cfc.getClusterFile();
					// The sub-files are read in order as one long table, with start as an offset
					// into the whole. Example: sub-files of 100 and 50 rows with start 120 and
					// count 20 skip the first (start becomes 20) and ask the second for 20 rows
					// from offset 20.
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					for (ClusterFileInfo cfi : cfis) {
						String subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						// The servers of one sub-file are tried in order; each successful step
						// leaves this inner loop with break.
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								DataInfo di = IDEClient.getDataInfo(server, subFileName);
								int subSize = di.getDataSize();
								// The break after the subtraction means one server's size is
								// enough to skip the whole sub-file.
								if (start >= subSize) {
									start -= subSize;
									break;
								} else {
									// Only the rows still missing are requested: count while
									// nothing is gathered, otherwise count minus the rows already
									// in total.
									Table subTable = IDEClient.fetchData(server, mmd, subFileName, start,
											total == null ? count : count - total.length(),
											colNames, exportOpt, null);
									// After the first fetch the offset is used up, so later
									// sub-files are read from their beginning.
									start = 0;
									if (subTable != null) {
										if (total == null) {
											total = subTable;
										} else {
											total.append(subTable, null);
										}
										break;
									}
								}
							} catch (Exception ex) {
								// A failure on the last server of a sub-file ends the action with
								// that exception; earlier failures are only written to the
								// session's system output before the next server is tried.
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}

						// Stops visiting sub-files once exactly count rows have been gathered.
						if (total != null && total.length() == count)
							break;
					}
				}

				this.response.setAttr("10", total);
				break;
			}
			case 4: { // field statistics
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				List<String> fieldNames = (List<String>) this.request.getParam("4");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();
				String fileName = (String) this.request.getParam("1");

				String targetName = (String) this.request.getParam("66");

				List<DMField> fieldList = null;
				// The target field is looked up in the client's metadata before the data is
				// loaded; it goes to both the local and the cluster statistics.
				DMField targetField = mc.getModelMetaData().getDMField(targetName);
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					// The statistics read the table through mc, so the source data must be set
					// before fieldStatistics is called.
					mc.setSrcData(dmct);
					ArrayList<FieldInfoCluster> fieldInfoList = (ArrayList<FieldInfoCluster>) this.request
							.getParam("55");
					fieldList = DMService.fieldStatistics(mc, fieldNames, fetchCount, fieldInfoList, session,
							targetField);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					// For a cluster file the manager runs the statistics over all sub-files with
					// the same field names, fetch count and target.
					FieldStatisticsManager manager = new FieldStatisticsManager(mc, cfc.getClusterFile().getCFs(),
							fieldNames, fetchCount, session, targetField);
					try {
						fieldList = manager.startStatistics();
					} catch (ThreadDeath td) {
						if (manager != null) {
							manager.stopAllThread();
						}
					}

				}

				this.response.setAttr("13", fieldList);
				break;
			}
			case 5: { // build model
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fileName = (String) this.request.getParam("1");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();

				byte[] datas = null;
				String log = null;
				String resLog = null;
				if (isMtxFile(fileName)) {

					DMCTable dmct = loadDMCTable(fileName);
					mc.setSrcData(dmct);

					// The result array holds the model bytes at index 0, the log at 1 and the
					// result log at 2; a null array leaves all three null.
					Object[] result = DMService.buildModel(mc, session);
					if (result != null) {
						datas = (byte[]) result[0];
						log = result[1] == null ? null : (String) result[1];
						resLog = result[2] == null ? null : (String) result[2];
					}
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					ClusterFile cf = cfc.getClusterFile();
					BuildModelManager manager = null;
					PredictConfig pc = null;
					try {
						manager = new BuildModelManager(mc, cf, fetchCount, session);
						// The manager builds the model across the sub-files; its predict config is
						// written as a pcf file in the temp path and returned as bytes.
						pc = manager.startModeling();
						if (pc != null) {
							File pcfFile = BuildModelImpl.createPcfFile(pc, ServerVariables.tempPath,
									mc.getMessageHandler());
							datas = DMService.getFileBytes(pcfFile);
							log = pc.getLog();
						}
					} catch (ThreadDeath td) {
						if (manager != null) {
							manager.stopAllThread();
						}
					} finally {
						// The model directory of the config is deleted in finally, after its bytes
						// have been read, whether building finished or was stopped.
						if (pc != null) {
							pc.deleteModelDir();
						}
					}

				}

				// For a cluster build resLog stays null, since only the local branch sets it.
				this.response.setAttr("3", datas);
				this.response.setAttr("38", log);
				this.response.setAttr("57", resLog);
				break;
			}
			case 6: { // data quality
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();

				// Data quality reads the file named by the model config's source path rather than
				// by parameter "1".
				DMCTable dmct = loadDMCTable(mc.getSrcFilePath());
				mc.setSrcData(dmct);
				DataQuality dq = DMService.calcDataQuality(mc, fetchCount);

				this.response.setAttr("9", dq);
				break;
			}
			case 7: { // system output
				// Returns the text gathered for this session by DMService.systemOutput, where the
				// cluster loops also log failed servers.
				String outputString = DMService.getSystemOutput(session);
				this.response.setAttr("12", outputString);
				break;
			}
			case 8: { // data balance
				String fileName = (String) this.request.getParam("1");
				String targetName = (String) this.request.getParam("5");
				CalcBalance cb = (CalcBalance) this.request.getParam("49");
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					// The local branch replaces cb with the computed balance.
					cb = DMService.calcDataBalance(dmct, targetName, cb);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					String subFileName;
					for (ClusterFileInfo cfi : cfis) {
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								// Each sub-file call gets the cb returned by the previous one, so
								// the last non-null result is what the response carries; a null
								// result keeps the earlier cb.
								CalcBalance subCB = IDEClient.calcDataBalance(server, subFileName, targetName, cb);
								if (subCB != null) {
									cb = subCB;
								}
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
				}
				this.response.setAttr("11", cb);
				break;
			}
			case 9: { // add compute column
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fieldName = (String) this.request.getParam("5");
				String computeExp = (String) this.request.getParam("15");
				String transField = (String) this.request.getParam("75");
				DMFieldTypeConfig dtConfig = (DMFieldTypeConfig) this.request.getParam("50");
				DMField field = null;
				// Model type 2 marks a config built from a cluster file, the type that action 24
				// stores; every other type is treated as a single .mtx file.
				if (mc.getModelType() != 2) {
					DMCTable dmct = loadDMCTable(mc.getSrcFilePath());
					mc.setSrcData(dmct);
					// The local branch returns dtConfig as passed in under key "50" beside the
					// computed field.
					field = DMService.getComputeCol(mc, fieldName, computeExp, transField, dtConfig, null);
					this.response.setAttr("50", dtConfig);
				} else {
					// The cluster branch ignores the sent dtConfig, starts from a new one and
					// passes it through each sub-file call, keeping the value returned.
					dtConfig = new DMFieldTypeConfig();
					ClusterFileConfig cfc = loadClusterFileConfig(mc.getSrcFilePath());
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					String subFileName;
					for (ClusterFileInfo cfi : cfis) {
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								// mc's source path is pointed at each sub-file before the remote
								// call, so after the loop mc names the last sub-file.
								mc.setSrcFilePath(subFileName);
								dtConfig = IDEClient
										.addComputeCol(server, mc, fieldName, computeExp, transField, dtConfig);
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
					// The field returned to the client is rebuilt from the final type config and
					// marked as a compute column carrying the expression.
					field = DMUtils.getDMFieldFromDTConfig(dtConfig);
					field.setVarName(fieldName);
					field.setComputeCol(true);
					field.setComputeExp(computeExp);
				}
				this.response.setAttr("14", field);
				break;
			}
			case 10: { // terminate
				String fileName = (String) this.request.getParam("1");

				// All threads of the session are stopped first; for a cluster file each remote
				// server is then told to terminate too.
				terminateSessionThreads(this.session);
				if ((fileName != null) && (isMtcFile(fileName))) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					// The set makes sure a server hosting several sub-files is sent only one
					// terminate.
					HashSet<String> hs = new HashSet<String>();
					for (ClusterFileInfo cfi : cfis) {
						ArrayList<String> servers = cfi.getServers();
						for (String server : servers) {
							if (hs.contains(server))
								continue;
							IDEClient.terminate(server);
							hs.add(server);
						}
					}
				}
				break;
			}
			case 11: { // create mtx file
				byte fromType = ((Byte) this.request.getParam("17")).byteValue();
				List<String> mtxNames = (List<String>) this.request.getParam("24");
				if ((mtxNames != null) && (!mtxNames.isEmpty())) {
					// Each target name is resolved under the data directory, checked, and replaced
					// in the request's own list by its absolute path before the list is passed on.
					for (int i = 0; i < mtxNames.size(); i++) {
						String fileName = mtxNames.get(i);
						File mtxFile = new File(ServerVariables.dataPath, fileName);
						// A name is refused when it resolves outside the data directory, or when
						// the file already exists and is not writable.
						if (!isInDataPath(mtxFile) || ((mtxFile.exists()) && (!mtxFile.canWrite())))
							throw new RQException(
									IdeMessage.get().getMessage("processthread.filecannotwrite", fileName));
						fileName = mtxFile.getAbsolutePath();
						mtxNames.set(i, fileName);
					}

					// fromType 0 builds the file from a database query and uses only the first
					// target name; fromType 1 builds from data files; any other value creates
					// nothing.
					if (fromType == 0) {
						String dsName = (String) this.request.getParam("21");
						String sql = (String) this.request.getParam("22");
						DMService.createMtxFromDB(mtxNames.get(0), dsName, sql);
					} else if (fromType == 1) {
						List<String> dataFileNames = (List<String>) this.request.getParam("19");
						if ((dataFileNames != null) && (!dataFileNames.isEmpty())) {
							for (int i = 0; i < dataFileNames.size(); i++) {
								String dataFileName = dataFileNames.get(i);
								// Each data file must exist inside the data directory; getDataFile
								// throws otherwise, before any file is created.
								dataFileName = getDataFile(dataFileName).getAbsolutePath();
								dataFileNames.set(i, dataFileName);
							}
							DSConfig dsc = (DSConfig) this.request.getParam("20");
							DMService.createMtxFromFile(mtxNames, dataFileNames, dsc);
						}
					}
				}

				break;
			}
			case 12: { // fetch column data
				String fileName = (String) this.request.getParam("1");
				String colName = (String) this.request.getParam("5");
				double[] area = (double[]) this.request.getParam("25");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();
				Sequence vals = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					vals = DMService.fetchColData(dmct, colName, area, fetchCount);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					// The cluster fetch also gets the total row count stored in the model config
					// of the .mtc.
					vals = DMService.fetchColDataCluster(cfc.getClusterFile().getCFs(), cfc.getModelConfig()
							.getRowCount(), fetchCount, colName, area, session);
				}

				this.response.setAttr("26", vals);
				break;
			}
			case 13: { // list schemas
				String dsName = (String) this.request.getParam("21");
				List<String> schemas = DMService.getDBSchemas(dsName);
				this.response.setAttr("27", schemas);
				break;
			}
			case 14: { // list tables
				String dsName = (String) this.request.getParam("21");
				String schema = (String) this.request.getParam("27");
				List<String> tables = DMService.getDBTables(dsName, schema);
				this.response.setAttr("28", tables);
				break;
			}
			case 15: { // list columns
				String dsName = (String) this.request.getParam("21");
				String schema = (String) this.request.getParam("27");
				String table = (String) this.request.getParam("28");
				List<String> columns = DMService.getDBColumns(dsName, schema, table);
				this.response.setAttr("29", columns);
				break;
			}
			case 16: { // predict with an uploaded pcf
				byte[] data = (byte[]) this.request.getParam("32");
				if ((data != null) && (data.length != 0)) {
					String fileName = (String) this.request.getParam("1");
					// The temporary directory is named after the session id, so files from one
					// session's predictions share one place under the temp path.
					File tmpDir = IDEUtils.createTempDir(new File(ServerVariables.tempPath), this.session.getId());
					File f = new File(tmpDir, "predict.pcf");
					DMUtils.writeFile(data, f);
					// The uploaded bytes are written to predict.pcf and read back into a predict
					// config, whose metadata is then pointed at the same temporary directory.
					PredictConfig pc = DMUtils.readPredictConfig(f.getAbsolutePath(), tmpDir);
					pc.getModelMetaData().setTempPath(tmpDir.getAbsolutePath());
					DMCTable dmct = null;
					boolean isSuccess;
					try {
						dmct = loadDMCTable(fileName);
						File tmpDataFile = pc.createTempDataFile(new File(ServerVariables.tempPath));
						// Prediction runs on a table created at a new temporary data file path,
						// not on the source table loaded from fileName.
						DMCTable cloneDmct = dmct.createDMCTable(tmpDataFile.getAbsolutePath(), null, false);
						pc.setPredictData(cloneDmct);
						isSuccess = DMService.predict(pc, cloneDmct, tmpDir, session, false);
					} finally {
						// The source table is closed and the config's temp directory removed
						// whether or not prediction succeeded; failures in this cleanup are
						// ignored.
						if (dmct != null)
							try {
								dmct.close();
							} catch (Exception e) {
							}
						if (pc != null)
							try {
								DMUtils.deleteFile(pc.getTempDir());
							} catch (Throwable t) {
							}
					}
					// On success the config is kept in the session under a random UUID, returned
					// to the client; actions 17, 19, 21, 32 and 33 look it up by that id.
					if (isSuccess) {
						String predictID = UUID.randomUUID().toString();
						this.session.setAttribute(predictID, pc);
						this.response.setAttr("33", predictID);
						this.response.setAttr("34", pc.getModelPerformance());
						this.response.setAttr("35", Boolean.valueOf(pc.isCanCalcModel()));
						this.response.setAttr("36", Boolean.valueOf(pc.isTargetHasNull()));
						this.response.setAttr("38", pc.getLog());
						this.response.setAttr("57", pc.getResLog());
					}
				} else {
					throw new RQException(IdeMessage.get().getMessage("processthread.emptypcf"));
				}
				break;
			}
			case 17: { // fetch predict data
				String predictId = (String) this.request.getParam("33");
				String[] colNames = (String[]) this.request.getParam("4");
				int start = ((Integer) this.request.getParam("6")).intValue();
				int count = ((Integer) this.request.getParam("7")).intValue();
				ExportOpt exportOpt = (ExportOpt) this.request.getParam("56");

				// The id must come from a successful action 16 in this same session, since only
				// there is the config stored.
				PredictConfig pc = (PredictConfig) this.session.getAttribute(predictId);
				if (pc == null) {
					throw new RQException("Predict config is not found.");
				}
				DMCTable dmct = pc.getPredictData();
				if (dmct == null) {
					throw new RQException("Predict data is not found.");
				}
				if (colNames == null) {
					// With no column list every column of the prediction table is returned.
					colNames = dmct.getColNames();
				}
				Table table = dmct.fetch(colNames, start, count);
				// The export options are applied to the fetched rows before they are sent.
				table = DMUtils.getExportTable(table, exportOpt);
				this.response.setAttr("10", table);
				break;
			}
			case 18: { // total size, column names and types
				String fileName = (String) this.request.getParam("1");
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					this.response.setAttr("37", Integer.valueOf(dmct.length()));
					this.response.setAttr("4", dmct.getColNames());
					int colCount = dmct.getColumnCount();
					byte[] types = new byte[colCount];
					for (int i = 0; i < colCount; i++) {
						// getColumn counts from 1 while the types array counts from 0, hence i +
						// 1.
						types[i] = (byte) dmct.getColumn(i + 1).getType();
					}
					this.response.setAttr("42", types);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					// For a cluster file the row count, names and types come from the stored model
					// config, without contacting any server.
					ModelConfig mc = cfc.getModelConfig();
					this.response.setAttr("37", Integer.valueOf(mc.getRowCount()));
					List<DMField> fieldList = mc.getModelMetaData().getFieldList();
					int colCount = fieldList.size();
					String[] colNames = new String[colCount];
					byte[] types = new byte[colCount];
					for (int i = 0; i < colCount; i++) {
						DMField field = fieldList.get(i);
						colNames[i] = field.getVarName();
						types[i] = field.getDataType();
					}
					this.response.setAttr("4", colNames);
					this.response.setAttr("42", types);
				}
				break;
			}
			case 19: { // destroy predict config
				String predictId = (String) this.request.getParam("33");
				PredictConfig pc = (PredictConfig) this.session.getAttribute(predictId);
				// An unknown id does nothing.
				if (pc != null)
					pc.destroy();
				break;
			}
			case 21: { // sort predict data
				String predictId = (String) this.request.getParam("33");
				String[] colNames = (String[]) this.request.getParam("4");
				String opt = (String) this.request.getParam("39");
				Expression[] exps = new Expression[colNames.length];
				for (int i = 0; i < colNames.length; i++) {
					// Each column name is parsed as a sort expression; opt is passed on to sort
					// unchanged.
					exps[i] = new Expression(colNames[i]);
				}

				PredictConfig pc = (PredictConfig) this.session.getAttribute(predictId);
				DMCTable dmct = pc.getPredictData();
				// The prediction table is sorted in place, so later fetches by actions 17, 32 and
				// 33 see the new order.
				dmct.sort(exps, opt, null);
				break;
			}
			case 22: { // create predict data file
				String fileName = (String) this.request.getParam("1");
				DMCTable dmct = loadDMCTable(fileName);

				// The new file gets the prefix predict_data and the extension .mtx in the temp
				// path.
				File predictDataFile = IDEUtils.createTempFile(new File(ServerVariables.tempPath), "predict_data",
						".mtx");

				MtxFile mtxFile = new MtxFile();
				mtxFile.setTable(dmct);
				mtxFile.setMtxFile(predictDataFile);
				String mtxFileName = predictDataFile.getName();
				// The MtxFile holding the loaded table and its target file is stored in the
				// session under the file's name, and that name is the key the client receives.
				this.session.setAttribute(mtxFileName, mtxFile);

				this.response.setAttr("1", mtxFileName);
				break;
			}
			case 23: { // split into cluster files
				String fileName = (String) this.request.getParam("1");
				ClusterInfo ci = (ClusterInfo) this.request.getParam("40");
				boolean isSorted = ((Boolean) this.request.getParam("43")).booleanValue();
				ArrayList<String> fileNames = (ArrayList<String>) this.request.getParam("53");
				DMCTable dmct = loadDMCTable(fileName);

				// The split tables are written to a new directory under the temp path; its name
				// goes back to the client so action 24 can delete it.
				File tmpDir = IDEUtils.createTempDir(new File(ServerVariables.tempPath), "ClusterFiles");

				ClusterFile cf = ClusterUtils.createClusterFiles(dmct, ci, isSorted, tmpDir.getAbsolutePath(), true);
				// Outside custom mode the group names come from the cluster info's suffixes
				// instead of the names sent by the client.
				if (ci.getMode() != ClusterInfo.MODE_CUSTOM) {
					fileNames = ci.getSuffix();
				}
				ArrayList<ClusterFileInfo> cfs = new ArrayList<ClusterFileInfo>();

				List<DMCTable> tables = cf.getTables();
				int groupCount = tables.size();
				ArrayList<String> filePaths = new ArrayList<String>();
				int[] dataLens = new int[groupCount];
				// Names are paired with tables by position, so there must be at least as many
				// names as groups. For each group the row count and block file path are recorded
				// and the table closed.
				for (int i = 0; i < groupCount; i++) {
					String name = fileNames.get(i);
					ClusterFileInfo tcfi = new ClusterFileInfo(fileName, name);
					cfs.add(tcfi);
					DMCTable t = tables.get(i);
					dataLens[i] = t.length();
					filePaths.add(t.getBlockFile().pathName);
					t.close();
				}
				cf.setFileInfo(cfs);
				// The returned base name loses its extension; for example sales.mtx becomes sales.
				if (fileName.endsWith(".mtx"))
					fileName = fileName.substring(0, fileName.length() - "mtx".length() - 1);
				this.response.setAttr("41", cf);
				this.response.setAttr("1", fileName);
				this.response.setAttr("47", tmpDir.getName());
				this.response.setAttr("8", filePaths);
				this.response.setAttr("54", dataLens);
				break;
			}
			case 24: { // distribute and save cluster file
				// The temp directory name is read before the try so the finally block can remove
				// it even if distribution fails.
				String tmpDirName = (String) this.request.getParam("47");
				try {
					ClusterFile cf = (ClusterFile) this.request.getParam("41");
					String url = (String) this.request.getParam("44");
					String mtcName = (String) this.request.getParam("48");
					String mtxName = (String) this.request.getParam("1");
					// A trailing .mtx or .mtc is stripped whatever its case; for example Sales.MTC
					// becomes Sales.
					if (mtcName.toLowerCase().endsWith(".mtx"))
						mtcName = mtcName.substring(0, mtcName.length() - "mtx".length() - 1);
					else if (mtcName.toLowerCase().endsWith(".mtc"))
						mtcName = mtcName.substring(0, mtcName.length() - "mtc".length() - 1);
					ArrayList<String> filePaths = (ArrayList<String>) this.request.getParam("8");
					ArrayList<ClusterFileInfo> cfs = cf.getCFs();
					// Each distribution gets its own relative directory, the mtc name followed by
					// a random UUID, so repeated splits of one file do not share paths.
					String dir = mtcName + UUID.randomUUID().toString();
					for (int i = 0; i < cfs.size(); i++) {
						ClusterFileInfo cfi = cfs.get(i);
						String fileName = cfi.getFileName();
						// A sub-file name without the .mtx extension gets it added.
						if (!fileName.toLowerCase().endsWith(".mtx")) {
							fileName = fileName + ".mtx";
						}
						List<String> servers = cfi.getServers();
						String toPath = dir + "/" + fileName;
						// The sub-file entry is rewritten to the relative path under the new
						// directory before the config is saved, so later loads of the .mtc name
						// dir/file.
						cfi.setFileName(toPath);
						for (String server : servers) {
							// Every server of a sub-file is told to fetch that sub-file's block
							// file from url; filePaths must keep the order of the sub-files, as
							// action 23 returns them.
							IDEClient.noticeGetFile(server, url, filePaths.get(i), toPath, true);
						}
					}
					ClusterFileConfig cfc = new ClusterFileConfig();
					cfc.setClusterFile(cf);
					DMCTable dmct = loadDMCTable(mtxName);
					ModelConfig mc = DMService.newModelConfig(getDataFile(mtxName), dmct);
					mc.setSrcFilePath(mtxName);
					// Type 2 marks the model config as built on a cluster file, which action 9
					// checks.
					mc.setModelType((byte) 2);
					cfc.setModelConfig(mc);
					File mtcFile = new File(ServerVariables.dataPath, mtcName + "." + "mtc");
					// The .mtc must land inside the data directory, and it is written only after
					// all servers have been notified.
					if (!isInDataPath(mtcFile))
						throw new RQException(
								IdeMessage.get().getMessage("processthread.filecannotwrite", mtcName + "." + "mtc"));
					DMUtils.writeObject(mtcFile.getAbsolutePath(), cfc);
				} finally {
					// The split files from action 23 are deleted whether or not distribution
					// succeeded.
					DMUtils.deleteFile(new File(ServerVariables.tempPath, tmpDirName));
				}
				break;
			}
			case 25: { // get file from server
				String url = (String) this.request.getParam("44");
				String fromFile = (String) this.request.getParam("45");
				String toFile = (String) this.request.getParam("46");
				boolean isGetData = ((Boolean) this.request.getParam("52")).booleanValue();
				File f;
				// With isGetData the target is resolved under the data directory; otherwise toFile
				// is taken as given but must still resolve inside it.
				if (isGetData)
					f = new File(ServerVariables.dataPath, toFile);
				else
					f = new File(toFile);
				if (!isInDataPath(f))
					throw new RQException(
							IdeMessage.get().getMessage("processthread.filecannotwrite", toFile));
				File pFile = f.getParentFile();
				// Missing parent directories are created before the download.
				if ((pFile != null) && (!pFile.exists())) {
					pFile.mkdirs();
				}

				IDEClient.getFileOnServer(url, fromFile, f.getAbsolutePath());
				break;
			}
			case 26: { // write a file to the given stream
				String readFile = (String) this.request.getParam("fileName");
				// Only files whose canonical path lies inside the temp directory can be streamed.
				if (!isInDir(new File(ServerVariables.tempPath), new File(readFile)))
					throw new RQException(IdeMessage.get().getMessage("processthread.filenotfound", readFile));
				OutputStream os = (OutputStream) this.request.getParam("os");
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(readFile);

					// The file is copied in chunks of 10240 bytes until read returns -1; the
					// output stream is left open for the caller.
					byte[] buf = new byte[10240];
					for (;;) {
						int n = fis.read(buf);
						if (n == -1)
							break;
						os.write(buf, 0, n);
					}
				} finally {
					try {
						fis.close();
					} catch (Throwable th) {
					}
				}
				break;
			}
			case 27: { // field info list
				String fileName = (String) this.request.getParam("1");
				String targetName = (String) this.request.getParam("5");
				List<String> fieldNames = (List<String>) this.request.getParam("4");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();
				if (isMtxFile(fileName)) {
					// The local branch builds one entry per requested field, in the order of
					// fieldNames.
					ArrayList<FieldInfoCluster> fieldInfoList = new ArrayList<FieldInfoCluster>();

					DMCTable dmct = loadDMCTable(fileName);
					for (String fName : fieldNames) {
						FieldInfoCluster fieldInfo = DMUtils.getFieldInfoCluster(dmct, fName, targetName, fetchCount);
						fieldInfoList.add(fieldInfo);
					}
					this.response.setAttr("55", fieldInfoList);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					ArrayList<ClusterFileInfo> cfis = cfc.getClusterFile().getCFs();
					ArrayList<FieldInfoCluster> fieldInfoList = DMService.getClusterFieldInfoList(cfis, targetName,
							fieldNames, fetchCount, session);
					this.response.setAttr("55", fieldInfoList);
				}
				break;
			}
			case 28: { // max and min of a column
				String fileName = (String) this.request.getParam("1");
				String colName = (String) this.request.getParam("5");
				Object[] results = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					// The local branch returns the result of calcMaxAndMin as is.
					results = DMUtils.calcMaxAndMin(dmct, colName);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					Object min = null;
					Object max = null;
					String subFileName;
					// The cluster branch merges each sub-file's pair with Variant.compare: the
					// smaller minimum and the larger maximum win. Example: [3, 9] and [1, 7] give
					// [1, 9]. A sub-file returning null is skipped, so if all do the result is
					// [null, null].
					for (ClusterFileInfo cfi : cfis) {
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								Object[] mm = IDEClient.calcMinAndMax(server, subFileName, colName);
								if (mm != null) {
									if (min == null) {
										min = mm[0];
									} else if (Variant.compare(mm[0], min) < 0) {
										min = mm[0];
									}
									if (max == null) {
										max = mm[1];
									} else if (Variant.compare(mm[1], max) > 0) {
										max = mm[1];
									}
								}
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
					results = new Object[] { min, max };
				}
				this.response.setAttr("58", results);
				break;
			}
			case 29: { // check ratios
				String fileName = (String) this.request.getParam("1");
				String[] fieldNames = (String[]) this.request.getParam("4");
				String message = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					message = DMUtils.checkRatios(dmct, fieldNames);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					String subFileName;
					// Sub-files stop being checked as soon as one has reported a message.
					for (ClusterFileInfo cfi : cfis) {
						if (message != null)
							break;
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								String subMessage = IDEClient.checkRatio(server, subFileName, fieldNames);
								// Only a message that StringUtils.isValidString accepts is kept;
								// otherwise the next sub-file is checked.
								if (StringUtils.isValidString(subMessage)) {
									message = subMessage;
								}
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
				}
				this.response.setAttr("59", message);
				break;
			}
			case 30: { // first value of a field
				String fileName = (String) this.request.getParam("1");
				String fieldName = (String) this.request.getParam("5");
				Object firstValue = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					firstValue = DMUtils.getFirstValue(dmct, fieldName);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					String subFileName;
					// Sub-files are visited in order and the search ends at the first non-null
					// value.
					for (ClusterFileInfo cfi : cfis) {
						if (firstValue != null)
							break;
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								Object subValue = IDEClient.getFirstValue(server, subFileName, fieldName);
								if (subValue != null) {
									firstValue = subValue;
								}
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
				}
				this.response.setAttr("60", firstValue);
				break;
			}
			case 31: { // column data by ids
				String fileName = (String) this.request.getParam("1");
				String fieldName = (String) this.request.getParam("5");
				List<DMField> fieldList = (List<DMField>) this.request.getParam("13");
				Sequence ids = (Sequence) this.request.getParam("61");
				Table colData = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					// The id column comes from the client's field list, matched against the table.
					DMField idField = DMUtils.getIDField(fieldList, dmct);
					String idName = idField == null ? null : idField.getVarName();
					colData = DMUtils.getColByIDs(dmct, fieldName, idName, ids);
					// The rows are aligned to the order of the requested ids on the id column, or
					// on a column named ID when none is found.
					colData.align(new Expression(idName == null ? "ID" : idName), ids, null, new Context());
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					colData = DMService.fetchColDataByIDCluster(cfc.getClusterFile().getCFs(), fieldName, fieldList,
							ids, session);
				}
				this.response.setAttr("10", colData);
				break;
			}
			case 32: { // predict data by ids
				String predictId = (String) this.request.getParam("33");
				String fieldName = (String) this.request.getParam("5");
				List<DMField> fieldList = (List<DMField>) this.request.getParam("13");
				Sequence ids = (Sequence) this.request.getParam("61");
				PredictConfig pc = (PredictConfig) this.session.getAttribute(predictId);
				if (pc == null) {
					throw new RQException("Predict config is not found.");
				}
				DMCTable dmct = pc.getPredictData();
				if (dmct == null) {
					throw new RQException("Predict data is not found.");
				}
				DMField idField = DMUtils.getIDField(fieldList, dmct);
				// Unlike action 31 the rows are returned in the order getColByIDs produces,
				// without aligning to ids.
				String idName = idField == null ? "ID" : idField.getVarName();
				Table colData = DMUtils.getColByIDs(dmct, fieldName, idName, ids);
				this.response.setAttr("10", colData);
				break;
			}
			case 33: { // residuals of predicted against original values
				String predictId = (String) this.request.getParam("33");
				String fieldName = (String) this.request.getParam("5");
				String oy = (String) this.request.getParam("65");
				String py = (String) this.request.getParam("64");
				int count = ((Integer) this.request.getParam("7")).intValue();
				byte restoreType = ((Byte) this.request.getParam("67")).byteValue();

				PredictConfig pc = (PredictConfig) this.session.getAttribute(predictId);
				if (pc == null) {
					throw new RQException("Predict config is not found.");
				}
				DMCTable dmct = pc.getPredictData();
				if (dmct == null) {
					throw new RQException("Predict data is not found.");
				}
				// A sample of up to count rows holds three columns in a fixed order: the field,
				// the original value oy, then the predicted value py.
				Table table = DMUtils.getSampleTable(dmct, new String[] { fieldName, oy, py }, count);
				// With option a, pselect returns the positions of all rows where either value is
				// null, and those rows are deleted before the residuals are computed.
				Sequence nullPos = (Sequence) table.pselect(new Expression("'" + py + "'==null || '" + oy + "'==null"),
						"a", new Context());
				if ((nullPos != null) && (nullPos.length() > 0)) {
					table.delete(nullPos, null);
				}
				if (table != null) {
					PrepRecord pr = pc.getRestorePrepRecord();
					if (pr != null) {
						// When the model has a restore record the sample is mapped back with it
						// using restoreType before subtracting.
						DMUtils.unrestore(table, pr, restoreType, 0);
					}

					// Each residual is predicted minus original, py - oy, read from positions 2
					// and 1; for example an original 10 predicted as 12 gives 2.
					Table newTable = new Table(new String[] { fieldName, "RESIDUAL" });
					int len = table.length();
					for (int i = 1; i <= len; i++) {
						BaseRecord r = table.getRecord(i);
						Object y1 = r.getFieldValue(1);
						Object y2 = r.getFieldValue(2);
						// Rows whose values are still null after the restore are left out.
						if ((y1 != null) && (y2 != null)) {
							newTable.newLast(new Object[] { r.getFieldValue(0), Variant.subtract(y2, y1) });
						}
					}

					this.response.setAttr("10", newTable);
				}
				break;
			}
			case 34: { // graph data
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fieldName = (String) this.request.getParam("5");
				String targetName = (String) this.request.getParam("66");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();

				DMField field = mc.getModelMetaData().getDMField(fieldName);
				String fileName = mc.getSrcFilePath();
				Table table = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					mc.setSrcData(dmct);
					// The local branch reads up to fetchCount values of the field, checks them and
					// computes the graph, which is stored on the field object.
					Sequence seq = DMUtils.getFixCol(mc.getSrcData(), field.getVarName(), fetchCount);
					DMUtils.checkFieldSequence(seq, field);
					GraphUtil.calcGraph(field, seq, null);
					table = field.getGraphData();
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					// The cluster branch runs the statistics for the field and the target over all
					// sub-files, then takes the graph data of the entry named fieldName.
					List<String> fieldNames = new ArrayList<String>();
					fieldNames.add(fieldName);
					fieldNames.add(targetName);
					FieldStatisticsManager manager = new FieldStatisticsManager(mc, cfc.getClusterFile().getCFs(),
							fieldNames, fetchCount, session, mc.getModelMetaData().getDMField(targetName));
					try {
						List<DMField> fieldList = manager.startStatistics();
						if (fieldList != null) {
							for (DMField f : fieldList) {
								if (fieldName.equals(f.getVarName())) {
									table = f.getGraphData();
									break;
								}
							}
						}
					} catch (ThreadDeath td) {
						if (manager != null) {
							manager.stopAllThread();
						}
					}

				}

				this.response.setAttr("10", table);
				break;
			}
			case 35: { // group frequency table
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fieldName = (String) this.request.getParam("5");
				String targetName = (String) this.request.getParam("66");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();

				DMField field = mc.getModelMetaData().getDMField(fieldName);
				String fileName = mc.getSrcFilePath();
				Table table = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);

					mc.setSrcData(dmct);
					// The group graph data is stored on the field, from which the frequency table
					// is read.
					FieldStatisticsImpl
							.calcGroupGraphData(field, null, mc.getSrcData(), targetName, fetchCount);
					table = field.getGroupFrequencyTable();
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					List<String> fieldNames = new ArrayList<String>();
					fieldNames.add(fieldName);
					fieldNames.add(targetName);
					FieldStatisticsManager manager = new FieldStatisticsManager(mc, cfc.getClusterFile().getCFs(),
							fieldNames, fetchCount, session, mc.getModelMetaData().getDMField(targetName));
					try {
						List<DMField> fieldList = manager.startStatistics();
						if (fieldList != null) {
							for (DMField f : fieldList) {
								if (fieldName.equals(f.getVarName())) {
									table = f.getGroupFrequencyTable();
									break;
								}
							}
						}
					} catch (ThreadDeath td) {
						if (manager != null) {
							manager.stopAllThread();
						}
					}

				}

				this.response.setAttr("10", table);
				break;
			}
			case 36: { // target class values
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fieldName = (String) this.request.getParam("5");

				String fileName = mc.getSrcFilePath();
				DMField targetField = mc.getModelMetaData().getDMField(fieldName);
				Sequence totalVals = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					// The distinct values are set on the target field and read back from it.
					DMUtils.setFieldValues(dmct, targetField);
					totalVals = targetField.getListValues();
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					totalVals = new Sequence();
					for (ClusterFileInfo cfi : cfis) {
						String subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								// mc's source path is pointed at each sub-file before the remote
								// call, so after the loop mc names the last sub-file.
								mc.setSrcFilePath(subFileName);
								Sequence seq = IDEClient.getTargetClassValues(server, mc, fieldName);
								// Each sub-file's values are merged into the running sequence with
								// union.
								totalVals = totalVals.union(seq, false);
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
				}

				this.response.setAttr("26", totalVals);
				break;
			}
			case 37: { // group descriptive statistics table
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fieldName = (String) this.request.getParam("5");
				String targetName = (String) this.request.getParam("66");
				int fetchCount = ((Integer) this.request.getParam("7")).intValue();

				String fileName = mc.getSrcFilePath();
				DMField field = mc.getModelMetaData().getDMField(fieldName);
				DMField targetField = mc.getModelMetaData().getDMField(targetName);
				Table table = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					mc.setSrcData(dmct); // the statistics read the data of mc, as in case 35
					FieldStatisticsImpl.calcGroupDescStatisticsTable(mc, field, targetField, fetchCount);
					// The target's values are set after the table has been calculated, on a field
					// object separate from the one whose table is returned.
					DMUtils.setFieldValues(dmct, targetField);
					table = field.getGroupDescStatisticsTable();
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					List<String> fieldNames = new ArrayList<String>();
					fieldNames.add(fieldName);
					fieldNames.add(targetName);
					FieldStatisticsManager manager = new FieldStatisticsManager(mc, cfc.getClusterFile().getCFs(),
							fieldNames, fetchCount, session, targetField);
					try {
						List<DMField> fieldList = manager.startStatistics();
						if (fieldList != null) {
							for (DMField f : fieldList) {
								if (fieldName.equals(f.getVarName())) {
									table = f.getGroupDescStatisticsTable();
									break;
								}
							}
						}
					} catch (ThreadDeath td) {
						if (manager != null) {
							manager.stopAllThread();
						}
					}

				}

				this.response.setAttr("10", table);
				break;
			}
			case 38: { // variable selection
				ModelConfig mc = (ModelConfig) this.request.getParam("2");
				String fileName = mc.getSrcFilePath();
				String method = (String) this.request.getParam("72");
				int featuresNumber = ((Integer) this.request.getParam("73")).intValue();
				double lossRate = ((Double) this.request.getParam("74")).doubleValue();
				// Method, feature count and loss rate come from separate parameters and are packed
				// into one parameter object.
				VarSelectParam param = new VarSelectParam();
				param.setMethod(method);
				param.setFeaturesNumber(featuresNumber);
				param.setLossRate(lossRate);
				List<String> names = null;
				String log = null;
				String resLog = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					mc.setSrcData(dmct);
					// The result array holds the selected names at index 0, the log at 1 and the
					// result log at 2.
					Object[] result = DMService.varSelect(mc, param, this.session);
					if (result != null) {
						names = (List<String>) result[0];
						log = result[1] == null ? null : (String) result[1];
						resLog = result[2] == null ? null : (String) result[2];
					}
				} else if (isMtcFile(fileName)) {
				}
				this.response.setAttr("4", names);
				this.response.setAttr("38", log);
				this.response.setAttr("57", resLog);
				break;
			}
			case 39: { // check Box-Cox
				String fileName = (String) this.request.getParam("1");
				String fieldName = (String) this.request.getParam("5");
				String message = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					message = DMUtils.checkBoxCox(dmct, fieldName);
				} else if (isMtcFile(fileName)) {
					ClusterFileConfig cfc = loadClusterFileConfig(fileName);
					if (cfc == null)
						return;
					ClusterFile cf = cfc.getClusterFile();
					ArrayList<ClusterFileInfo> cfis = cf.getCFs();
					String subFileName;
					for (ClusterFileInfo cfi : cfis) {
						// Sub-files stop being checked as soon as one has reported a message.
						if (message != null)
							break;
						subFileName = cfi.getFileName();
						ArrayList<String> servers = cfi.getServers();
						for (int i = 0; i < servers.size(); i++) {
							try {
								String server = servers.get(i);
								String subMessage = IDEClient.checkBoxCox(server, subFileName, fieldName);
								if (StringUtils.isValidString(subMessage)) {
									message = subMessage;
								}
								break;
							} catch (Exception ex) {
								if (i == servers.size() - 1) {
									throw ex;
								}
								DMService.systemOutput(session, DMUtils.getThrowableString(ex));
							}
						}
					}
				}
				this.response.setAttr("59", message);
				break;
			}
			case 40: { // target value 1
				String fileName = (String) this.request.getParam("1");
				String fieldName = (String) this.request.getParam("5");
				int fixCount = ((Integer) this.request.getParam("7")).intValue();
				Object[] target1 = null;
				if (isMtxFile(fileName)) {
					DMCTable dmct = loadDMCTable(fileName);
					if (dmct == null)
						return;
					// getTarget1 works on up to fixCount values of the field.
					Sequence targetVals = DMUtils.getFixCol(dmct, fieldName, fixCount);
					target1 = FieldStatisticsImpl.getTarget1(targetVals);
				} else if (isMtcFile(fileName)) {
				}
				this.response.setAttr("60", target1);
				break;
			}
			case 101: { // least busy unit
				List<String> errorUrls = (List<String>) this.request.getParam("44");
				// An empty or null errorUrls list excludes nothing; the reply is null when no unit
				// qualifies.
				String url = selectLeastBusyUrl(errorUrls);
				this.response.setAttr("44", url);
				break;
			}
			case 102: // task weight
				// Returns the task weight kept statically in DMRequestProcessor.
				this.response.setAttr("68", DMRequestProcessor.taskWeight);
				break;
			case 201: { // register pcf file
				byte[] data = (byte[]) this.request.getParam("32");

				if ((data == null) || (data.length == 0)) {
					throw new RQException(IdeMessage.get().getMessage("processthread.emptypcf"));
				}
				String fileName = (String) this.request.getParam("1");
				boolean replace = ((Boolean) this.request.getParam("71")).booleanValue();
				// The registry is keyed by the name exactly as sent, with or without the .pcf
				// extension.
				PredictConfig pc = (PredictConfig) ServerVariables.predictConfigFiles.get(fileName);
				if (pc != null) {
					// An existing entry is kept unless replace is set; the action then ends
					// without marking success under key "70".
					if (!replace) {
						break;
					}
					removePredictConfig(fileName);
				}

				File pcfDir = new File(ServerVariables.tempPath, "pcf");
				if (!pcfDir.exists()) {
					pcfDir.mkdirs();
				}
				// The model directory drops a .pcf extension when present. Example: m.pcf is
				// written as pcf/m.pcf with model directory pcf/m, and m alone gives the same two
				// paths.
				String modelDirName = fileName;
				File f;
				if (!fileName.toLowerCase().endsWith(".pcf")) {
					f = new File(pcfDir, fileName + "." + "pcf");
				} else {
					f = new File(pcfDir, fileName);
					modelDirName = fileName.substring(0, fileName.length() - 1 - "pcf".length());
				}
				// Both the pcf file and its model directory must resolve inside the pcf directory
				// under the temp path.
				if (!isInDir(pcfDir, f) || !isInDir(pcfDir, new File(pcfDir, modelDirName)))
					throw new RQException(IdeMessage.get().getMessage("processthread.filecannotwrite", fileName));
				DMUtils.writeFile(data, f);

				File modelDir = new File(pcfDir, modelDirName);
				if (!modelDir.exists()) {
					modelDir.mkdirs();
				}
				// The config is read with its model directory, registered, and the uploaded pcf
				// file removed; the registered config keeps using the model directory.
				pc = DMUtils.readPredictConfig(f.getAbsolutePath(), modelDir);
				ServerVariables.predictConfigFiles.put(fileName, pc);
				DMUtils.deleteFile(f);

				// Success is marked with key "70" on the request's parameters.
				this.request.setParam("70", Boolean.valueOf(true));
				break;
			}
			case 202: { // delete pcf file
				String fileName = (String) this.request.getParam("1");

				// A name that is not registered leaves everything as it is, yet success is still
				// marked.
				removePredictConfig(fileName);
				this.request.setParam("70", Boolean.valueOf(true));
				break;
			}
			case 203: { // delete all pcf files
				boolean isSuccess = false;
				// An empty registry counts as success; otherwise success is set once any entry has
				// been cleaned up.
				if (ServerVariables.predictConfigFiles.isEmpty()) {
					isSuccess = true;
				} else {
					Iterator<String> it = ServerVariables.predictConfigFiles.keySet().iterator();
					while (it.hasNext()) {
						String name = it.next();
						PredictConfig pc = (PredictConfig) ServerVariables.predictConfigFiles.get(name);
						// The model directory and temp data file of each config are deleted before
						// the registry is cleared and the whole pcf directory removed.
						pc.deleteModelDir();
						pc.deleteTempDataFile();
						isSuccess = true;
					}
					ServerVariables.predictConfigFiles.clear();

					File pcfDir = new File(ServerVariables.tempPath, "pcf");
					if (pcfDir.exists()) {
						DMUtils.deleteFile(pcfDir);
					}

				}

				if (isSuccess) {
					this.request.setParam("70", Boolean.valueOf(true));
				}
				break;
			}
			case 204: { // scoring with a registered pcf
				Table data = (Table) this.request.getParam("10");
				if ((data == null) || (data.length() == 0)) {
					throw new RQException("Scoring data is null.");
				}
				String pcfName = (String) this.request.getParam("69");
				File tmpDir = IDEUtils.createTempDir(new File(ServerVariables.tempPath), this.session.getId());

				// The named config must already have been registered by action 201.
				PredictConfig pc = (PredictConfig) ServerVariables.predictConfigFiles.get(pcfName);
				if (pc == null) {
					throw new RQException("Predict config: " + pcfName + " is not found.");
				}
				// Scoring works on pc.deepClone(), so setPredictData and the temp files below are
				// applied to the clone and not to the registered entry.
				pc = pc.deepClone();
				DMCTable dmct = null;
				File tmpDataFile = null;
				boolean isSuccess;
				try {
					// The scoring rows are written through a cursor into a temporary data file,
					// and prediction runs on the table built there.
					TableCursor cursor = new TableCursor(data);
					tmpDataFile = pc.createTempDataFile(new File(ServerVariables.tempPath));
					dmct = new DMCTable(tmpDataFile.getAbsolutePath(), cursor);
					pc.setPredictData(dmct);
					isSuccess = DMService.predict(pc, dmct, tmpDir, this.session, true);
					if (isSuccess) {
						// move the last column to the front
						String[] names = dmct.getColNames();
						String[] newNames = new String[names.length];
						newNames[0] = names[(names.length - 1)];
						System.arraycopy(names, 0, newNames, 1, names.length - 1);
						Table table = dmct.fetch(newNames, 1, dmct.length());
						this.response.setAttr("10", table);
					}
				} finally {
					// The table, the temporary data file, the session temp directory and the
					// clone's temp directory are removed whatever happened; failures in the last
					// step are ignored.
					if (dmct != null)
						try {
							dmct.close();
						} catch (Exception e) {
						}
					if (tmpDataFile != null)
						DMUtils.deleteFile(tmpDataFile);
					if (tmpDir != null)
						DMUtils.deleteFile(tmpDir);
					if (pc != null)
						try {
							DMUtils.deleteFile(pc.getTempDir());
						} catch (Throwable t) {
						}
				}
				// The logs are returned only after a successful prediction.
				if (isSuccess) {
					this.response.setAttr("38", pc.getLog());
					this.response.setAttr("57", pc.getResLog());
				}
				break;
			}
			case 205: { // scoring with a registered pcf, returning a result object
				Table data = (Table) this.request.getParam("10");
				if ((data == null) || (data.length() == 0)) {
					throw new RQException("Scoring data is null.");
				}

				String pcfName = (String) this.request.getParam("69");

				File tmpDir = IDEUtils.createTempDir(new File(ServerVariables.tempPath), this.session.getId());

				PredictConfig pc = (PredictConfig) ServerVariables.predictConfigFiles.get(pcfName);
				if (pc == null) {
					throw new RQException("Predict config: " + pcfName + " is not found.");
				}
				pc = pc.deepClone();
				try {
					// This form passes the table straight to DMService.predict and returns the
					// table and log of its result; a null result sets nothing.
					PredictResult pr = DMService.predict(pc, data, tmpDir, this.session);
					if (pr != null) {
						this.response.setAttr("10", pr.getTable());
						this.response.setAttr("38", pr.getLog());
					}
				} finally {
					// The session temp directory is deleted whatever happened, ignoring any
					// failure.
					if (pc != null)
						try {
							DMUtils.deleteFile(tmpDir);
						} catch (Throwable t) {
						}
				}
				break;
			}
			default:
				break;
			}
		} catch (ThreadDeath td) {
			// A stopped thread ends by stopping every other thread of its session, and no error is
			// put on the response.
			terminateSessionThreads(this.session);
		} catch (Throwable t) {
			// Every other throwable is logged and its text becomes the response error, so the
			// client gets an error reply instead of a missing one.
			DMUtils.error(t);
			this.response.setError(DMUtils.getThrowableString(t));
		}
	}

	/**
	 * Calls terminate on every thread registered for the session, holding the map's lock while
	 * iterating so other code locking the same map cannot change it meanwhile. A null session does
	 * nothing.
	 */
	private static void terminateSessionThreads(DMSession session) {
		if (session == null)
			return;

		Map<String, ProcessThread> threads = DMRequestProcessor.getSessionThreads(session);
		synchronized (threads) {
			Iterator<String> ids = threads.keySet().iterator();
			while (ids.hasNext()) {
				ProcessThread pt = threads.get(ids.next());
				pt.terminate();
			}
		}
	}

	/**
	 * Deletes the config's model directory and temp data file, then pcf/fileName if it exists,
	 * then removes the registry entry; a name not in the registry does nothing.
	 */
	private static void removePredictConfig(String fileName) {
		PredictConfig pc = (PredictConfig) ServerVariables.predictConfigFiles.get(fileName);
		if (pc != null) {
			pc.deleteModelDir();
			pc.deleteTempDataFile();

			File pcfDir = new File(ServerVariables.tempPath, "pcf");
			if (pcfDir.exists()) {
				File pcfFile = new File(pcfDir, fileName);
				if (pcfFile.exists()) {
					DMUtils.deleteFile(pcfFile);
				}
			}
			ServerVariables.predictConfigFiles.remove(fileName);
		}
	}

	/**
	 * Tests the extension without regard to case, so A.MTX counts; null is not an .mtx file.
	 */
	private boolean isMtxFile(String fileName) {
		if (fileName == null)
			return false;

		return fileName.toLowerCase().endsWith(".mtx");
	}

	/**
	 * Tests the extension without regard to case, so A.MTC counts; null is not an .mtc file.
	 */
	private boolean isMtcFile(String fileName) {
		if (fileName == null)
			return false;

		return fileName.toLowerCase().endsWith(".mtc");
	}

	/**
	 * Resolves the name under the data directory through getDataFile, which throws for a missing
	 * or outside file, then loads the table from its absolute path.
	 */
	private static DMCTable loadDMCTable(String fileName) throws Exception {
		File dataFile = getDataFile(fileName);
		DMCTable dmct = new DMCTable();
		dmct.load(dataFile.getAbsolutePath());
		return dmct;
	}

	/**
	 * Resolves the name the same way and reads the object stored in the file as a
	 * ClusterFileConfig.
	 */
	private static ClusterFileConfig loadClusterFileConfig(String fileName) throws Exception {
		File dataFile = getDataFile(fileName);
		ClusterFileConfig cfc = (ClusterFileConfig) DMUtils.readObject(dataFile.getAbsolutePath());
		return cfc;
	}

	/**
	 * The name is resolved against the data directory and must be an existing regular file inside
	 * it; otherwise an RQException with the file-not-found message is thrown.
	 */
	private static File getDataFile(String fileName) {
		File dataFile = new File(ServerVariables.dataPath, fileName);
		if ((dataFile == null) || (!dataFile.isFile()) || (!dataFile.exists()) || (!isInDataPath(dataFile))) {
			throw new RQException(IdeMessage.get().getMessage("processthread.filenotfound", fileName));
		}
		return dataFile;
	}

	/**
	 * Tests containment by canonical path prefix. The separator is appended so that /tmp/data does
	 * not match /tmp/database/x. The directory itself is not counted as inside, and an IOException
	 * from canonicalisation gives false.
	 */
	private static boolean isInDir(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean isInDataPath(File f) {
		try {
			// The canonical form of dataPath/. resolves the dot, and the canonical path of f
			// collapses .. segments, so data/../x.mtx resolves to the parent directory and fails
			// the prefix test.
			String base = new File(ServerVariables.dataPath, ".").getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
