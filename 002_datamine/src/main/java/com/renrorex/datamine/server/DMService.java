/*
 * Static service methods behind the mining server. They list data files, build model
 * configurations from column tables, fetch rows that include derived (computed) columns, run model
 * building, variable selection and prediction with per-session log capture, and merge per-node
 * field statistics from a cluster into one result. Computed columns are resolved recursively:
 * collectUsedCols and getUsedCols find the stored columns an expression needs, and the
 * prepareComputeCol and derive methods add missing computed columns to a Table or DMCTable,
 * dependencies first. Session logging flows through a LogInfo stored under KEY_LOG_INFO:
 * systemOutput appends to it, getSystemOutput drains it together with new log-file text, and
 * getLog returns the whole buffer and deletes the log file. The cluster helpers try each server of
 * a file in turn and rethrow only when the last server fails.
 */
package com.renrorex.datamine.server;

import com.quatafen.common.DBInfo;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.DBCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.DMCTableWriter;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.function.DMFunctionLib;
import com.renrorex.datamine.function.Pearson;
import com.renrorex.datamine.function.Spearman;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.graph.GraphUtil;
import com.renrorex.datamine.metadata.CalcBalance;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMFieldTypeConfig;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.FieldInfoCluster;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;
import com.renrorex.datamine.server.impl.DMCColumnReplaceImpl;
import com.renrorex.datamine.server.impl.DataQualityImpl;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;
import com.renrorex.datamine.server.impl.PredictImpl;
import com.renrorex.datamine.server.impl.VarSelectImpl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class DMService {

	/**
	 * Session attribute key for the current LogInfo. The build, selection and predict methods
	 * replace it with a fresh LogInfo before work starts, and getOrCreateLogInfo, getLog and the
	 * message handler read it, so all output from one run lands in one place.
	 */
	public static final String KEY_LOG_INFO = "LogInfo";
	/**
	 * Session attribute key read by info; when its value is a valid string, it prefixes every
	 * message that info logs for that session.
	 */
	public static final String KEY_IP = "IP";

	// Added variables are computed here in every program (IDE, embedding API, ym2 functions and
	// mining server), so the project's script functions are registered with this class.
	static {
		new DMFunctionLib();
	}

	/**
	 * 取路径下面所有mtx、mtc文件
	 * 
	 * @param dataPath
	 * @return
	 */
	public static List<String> listFiles(String dataPath) {
		// Suffixes carry no dot, so the match is a plain case-sensitive endsWith: "a.mtx" matches
		// but "a.MTX" does not.
		List<String> suffix = new ArrayList<String>();
		suffix.add("mtx");
		suffix.add("mtc");
		return listFiles(dataPath, suffix);
	}

	public static List<String> listDataFiles(String dataPath) {
		List<String> suffix = new ArrayList<String>();
		suffix.add("txt");
		suffix.add("csv");
		return listFiles(dataPath, suffix);
	}

	/**
	 * Returns only the bare file names, not paths, in the order File.listFiles gives them. A
	 * missing path or a path that is not a directory throws RQException. Null is returned only
	 * when listFiles itself returns null, which happens on an I/O error. A name that ends with
	 * more than one suffix in the list is added once per matching suffix.
	 */
	public static List<String> listFiles(String dataPath, List<String> suffix) {
		File dir = new File(dataPath);
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			throw new RQException(
					IdeMessage.get().getMessage("dmserverconfig.nodatapath"));
		}
		// File.listFiles returns null rather than an empty array when the directory cannot be
		// read.
		File[] files = dir.listFiles();
		if (files != null) {
			List<String> names = new ArrayList<String>();
			for (File f : files) {
				if (f != null && f.isFile()) {
					for (String suf : suffix) {
						if (f.getName().endsWith(suf)) {
							names.add(f.getName());
						}

					}
				}
			}
			return names;
		}
		return null;
	}

	/**
	 * Builds one DMField per column, in column order, taking the name, the type cast to byte and
	 * the choose flag (stored as the source flag). The model type is fixed at 1. Row and column
	 * counts come from the table. Smart imputation is switched on or off by DMUtils.canImpute from
	 * the data file's size in bytes.
	 */
	public static ModelConfig newModelConfig(File dataFile, DMCTable dmct)
			throws Exception {
		ModelConfig mc = new ModelConfig();
		ModelMetaData mmd = mc.getModelMetaData();
		ArrayList<DMField> fieldList = new ArrayList<DMField>();
		int cc = dmct.getColumnCount();
		for (int i = 0; i < cc; i++) {
			// DMCTable columns are addressed from 1, so loop index i maps to column i + 1.
			DMCColumn col = dmct.getColumn(i + 1);
			DMField field = new DMField();
			field.setVarName(col.getName());
			field.setDataType((byte) col.getType());
			field.setSource(col.isChoose());
			fieldList.add(field);
		}

		// Runs only after the full field list exists, so the target and ID fields are picked from
		// all columns of the table.
		DMUtils.initTargetAndIDField(fieldList, dmct);
		mmd.setFieldList(fieldList);
		// 设置智能填充
		mmd.setIntelligenceImpute(DMUtils.canImpute(dataFile.length(), true));

		mc.setModelMetaData(mmd);
		mc.setModelType((byte) 1);
		mc.setRowCount(dmct.length());
		mc.setColCount(cc);

		return mc;
	}

	public static DataQuality calcDataQuality(ModelConfig mc, int fixCount)
			throws Exception {
		// Thin delegate; fixCount is passed unchanged to DataQualityImpl.
		DataQuality dq = DataQualityImpl.calcDataQuality(mc, fixCount);
		return dq;
	}

	/**
	 * 根据字段名和数量取数据
	 * 
	 * @param start
	 *            从1开始
	 * @param count
	 * @param colNames
	 * @param exportOpt
	 * @return
	 * @throws Exception
	 */
	public static Table fetchData(ModelMetaData mmd, DMCTable dmct, int start,
			int count, String[] colNames, ExportOpt exportOpt) throws Exception {
		// Null metadata, a null table or a table with no column names gives null instead of an
		// empty table.
		if (mmd == null || dmct == null) {
			return null;
		}
		if (colNames == null) {
			colNames = dmct.getColNames();
		}

		if (colNames == null) {
			return null;
		}
		// When any requested column is a computed field, its inputs must be fetched and the column
		// derived; otherwise the requested columns are read straight from storage.
		boolean hasCompute = hasComputeColumn(mmd.getFieldList(), colNames);

		Table t;
		if (hasCompute) {
			ArrayList<DMField> totalList = mmd.getFieldList();
			ArrayList<String> cols = new ArrayList<String>();
			for (String cn : colNames) {
				cols.add(cn);
			}

			// usedCols holds the requested plain columns plus every column the requested computed
			// fields depend on. Example: request {a, r} with r = "x/y" and x, y stored gives
			// usedCols [a, x, y].
			ArrayList<String> usedCols = getUsedCols(totalList, cols);

			List<DMField> usedFields = new ArrayList<DMField>();
			for (int i = 0; i < usedCols.size(); i++) {
				usedFields.add(mmd.getDMField(usedCols.get(i)));
			}
			// Requested computed columns are not in usedCols themselves, so their fields are
			// appended here to be derived after their inputs.
			for (String cn : colNames) {
				if (!usedCols.contains(cn)) {
					usedFields.add(mmd.getDMField(cn));
				}
			}

			String[] uns = new String[usedCols.size()];
			for (int i = 0; i < uns.length; i++) {
				uns[i] = usedCols.get(i);
			}
			// A start of 0 or less reads count rows through DMUtils.getTableFromDMCTable. A
			// positive start is a 1-based row number passed to fetch.
			if (start <= 0) {
				t = DMUtils.getTableFromDMCTable(dmct, count, uns);
			} else {
				t = dmct.fetch(uns, start, count);
			}
			// Derives every computed field in usedFields, dependencies first; for the example
			// above, r is added from x and y.
			t = prepareComputeCol(t, usedFields);
			if (t != null) {
				// Projects back to exactly the requested columns in the requested order, dropping
				// helper columns such as x and y.
				t = t.fieldsValues(colNames);
			}

		} else {
			if (start <= 0) {
				t = DMUtils.getTableFromDMCTable(dmct, count, colNames);
			} else {
				t = dmct.fetch(colNames, start, count);
			}
		}

		// Export options are applied on both paths, so callers always get exported formatting.
		t = DMUtils.getExportTable(t, exportOpt);

		return t;
	}

	private static boolean hasComputeColumn(List<DMField> totalList,
			String[] colNames) {
		// True as soon as one requested name equals the name of a field flagged as computed; names
		// not in the field list are ignored.
		if (totalList == null || colNames == null) {
			return false;
		}
		for (DMField f : totalList) {
			if (f.isComputeCol()) {
				for (String cn : colNames) {
					if (cn.equals(f.getVarName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 取固定条数的数据，按比例
	 * 
	 * @return
	 */
	public static Sequence fetchColData(DMCTable dmct, String colName,
			double[] area, int fetchCount) throws Exception {
		// Delegates to DMUtils.getFixCol with the column name and the fetch count only.
		return DMUtils.getFixCol(dmct, colName, fetchCount);
	}

	/**
	 * 单表字段统计量计算
	 * 
	 * @param mc
	 * @param fixCount
	 * @return
	 */
	public static ArrayList<DMField> fieldStatistics(ModelConfig mc,
			List<String> fieldNames, int fixCount,
			ArrayList<FieldInfoCluster> fieldInfoList, DMSession session,
			DMField targetField) throws Exception {
		// Derives the requested computed columns onto the source table first. With a null handler,
		// a failed derive is always rethrown, even for a target field.
		prepareComputeCol(mc.getModelMetaData(), mc.getSrcData(), fieldNames,
				null);

		MessageHandler handler = getMessageHandler(session);
		try {
			// prepareServerModelConfig may return a different config; mc is reassigned, so the
			// finally block deletes the temp data file of the config actually used.
			mc = FieldStatisticsImpl.prepareServerModelConfig(mc, fieldNames,
					targetField);

			return FieldStatisticsImpl.fieldStatistics(mc, fieldNames, fixCount,
					fieldInfoList, handler, targetField);

		} finally {
			// Cleanup errors are sent to the session log instead of being thrown, so they neither
			// replace the statistics result nor hide an exception already in flight.
			try {
				if (mc != null) {
					mc.deleteTempDataFile();
				}
			} catch (Exception e) {
				handler.output(e.getMessage());
			}
		}
	}

	public static DMCTable mergeDMCTables(List<String> mtxFilePaths,
			String mergeFile) throws Exception {
		// Null or empty input gives null, and no merge file is created.
		if (mtxFilePaths == null || mtxFilePaths.isEmpty()) {
			return null;
		}

		// The structure of the merged table is copied from the first source file, and the writer
		// is created only then. Each later file is assumed to share that column layout.
		DMCTable totalTable = new DMCTable(mergeFile);
		boolean copyStruct = true;

		DMCTableWriter writer = null;
		try {
			DMCTableReader reader = null;
			for (String path : mtxFilePaths) {
				DMCTable table = null;
				try {
					table = new DMCTable();
					table.load(path);
					if (copyStruct) {
						totalTable.copyStruct(table);
						copyStruct = false;
						writer = new DMCTableWriter(totalTable);
					}
					// Rows are copied one record at a time in list order, so the merged row order
					// is file order followed by row order within each file.
					reader = new DMCTableReader(table, null);
					while (reader.hasNext()) {
						writer.add(reader.next());
					}
				} finally {
					// Each source reader and table is released as soon as that file is done. The
					// single writer is finished once, after every file has been copied.
					if (reader != null) {
						reader.finish();
					}
					if (table != null) {
						table.close();
					}
				}
			}
		} finally {
			if (writer != null) {
				writer.finish();
			}
		}
		return totalTable;
	}

	public static CalcBalance calcDataBalance(DMCTable dmct, String targetName,
			CalcBalance cb) throws Exception {
		// count1 counts rows equal to the first non-null target value and count0 counts every
		// other non-null value, so only two-class balance is measured.
		int count1 = 0;
		int count0 = 0;
		DMCColumnReader colReader = null;
		// Passing the previous CalcBalance continues a running count over several tables. Its
		// firstVal decides which class counts as count1, so the classes stay consistent across
		// calls.
		if (cb == null) {
			cb = new CalcBalance();
		}
		Object firstVal = cb.getFirstVal();
		try {
			colReader = DMUtils.getDMCColumnReader(dmct, targetName);
			if (colReader != null) {
				while (colReader.hasNext()) {
					Object val = colReader.next();
					// Null and missing values (as DMUtils.isNull judges them) are skipped and
					// count toward neither class.
					if (DMUtils.isNull(val)) {
						continue;
					}
					if (firstVal == null) {
						firstVal = val;
						count1++;
						continue;
					}

					if (firstVal.equals(val)) {
						count1++;
					} else {
						count0++;
					}
				}
			}
		} finally {
			if (colReader != null) {
				colReader.finish();
			}
		}

		// Example: values A, B, A, null, A give count1 = 3 and count0 = 1. If cb already held 2
		// and 4, the totals become 5 and 5, so the balance is 1.0.
		count1 += cb.getCount1();
		count0 += cb.getCount0();
		int maj = Math.max(count1, count0);
		int min = Math.min(count1, count0);
		// Balance is the majority count divided by the minority count in double arithmetic. When
		// one class is absent the divisor is 0, which gives Infinity, or NaN when both counts are
		// 0.
		float dataBalance = new Double((double) maj / min).floatValue();

		cb.setDataBalance(dataBalance);
		cb.setFirstVal(firstVal);
		cb.setCount1(count1);
		cb.setCount0(count0);

		return cb;
	}

	/**
	 * Returns {model file bytes, full log, console output}. It returns null when BuildModelImpl
	 * yields no PredictConfig or no file bytes could be read.
	 */
	public static Object[] buildModel(ModelConfig mc, DMSession session)
			throws Exception {
		// The handler writes into whatever LogInfo the session holds, so messages sent after the
		// next setAttribute land in this run's fresh LogInfo.
		mc.setMessageHandler(getMessageHandler(session));

		String id = session.getId();

		String tempPath = ServerVariables.tempPath;
		mc.getModelMetaData().setTempPath(tempPath);
		File pcfFile = null;
		PredictConfig pc = null;
		String log = null;
		String resLog = null;
		try {
			// A fresh LogInfo with its own temp log file replaces any earlier one, so this run's
			// log does not include output from earlier requests.
			LogInfo logInfo = new LogInfo();
			File logFile = IDEUtils.createTempFile(new File(tempPath), "log_",
					"log");
			logInfo.setLogFile(logFile);

			session.setAttribute(KEY_LOG_INFO, logInfo);
			pc = BuildModelImpl.buildModel(mc, id, logInfo);
			if (pc == null) {
				return null;
			}

			pcfFile = BuildModelImpl
					.createPcfFile(pc, tempPath, mc.getMessageHandler());
		} finally {
			// Logs are read only when a model was produced; otherwise log stays null and info logs
			// nothing. getSystemOutput runs before getLog because getLog deletes the log file.
			if (pc != null) {
				resLog = getSystemOutput(session); // 得到控制台日志
				log = getLog(session);
			}

			info(session, log);

			// The temp data file is removed whether or not the build succeeded or threw.
			mc.deleteTempDataFile();

			if (pc != null) {
				// Failures while removing the model directory and temp directory are only written
				// to the session log, so cleanup cannot replace the build's own result or
				// exception.
				try {
					pc.deleteModelDir();
				} catch (Throwable t) {
					mc.getMessageHandler().output(
							DMUtils.getThrowableString(t));
				}
				try {
					if (pc.getTempDir() != null) {
						DMUtils.deleteFile(pc.getTempDir());
					}
				} catch (Throwable t) {
					mc.getMessageHandler().output(
							DMUtils.getThrowableString(t));
				}
			}

			try {
				if (pc != null && pc.getTempDir() != null) {
					DMUtils.deleteFile(pc.getTempDir());
				}
			} catch (Throwable t) {
				mc.getMessageHandler().output(DMUtils.getThrowableString(t));
			}
		}

		// getFileBytes also deletes the model file after reading it, so the bytes are the only
		// copy handed back.
		byte[] datas = getFileBytes(pcfFile);
		if (datas == null) {
			return null;
		}

		return new Object[] { datas, log, resLog };
	}

	public static byte[] getFileBytes(File pcfFile) throws Exception {
		// A null file gives null, which buildModel treats as a failed build.
		if (pcfFile == null) {
			return null;
		}

		FileInputStream fis = null;
		try {
			// 转成二进制返回，可以不用压缩。
			fis = new FileInputStream(pcfFile.getAbsolutePath());
			// Reads the whole file into memory. The finally block closes the stream and deletes
			// the file whether or not the read succeeded, and ignores any error from either step.
			byte[] datas = IDEUtils.inputStream2Bytes(fis);
			return datas;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

			if (pcfFile != null) {
				try {
					DMUtils.deleteFile(pcfFile);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same logging pattern as buildModel. It returns {selected names, full log, console output},
	 * and the logs are read even when selection throws.
	 */
	public static Object[] varSelect(ModelConfig mc, VarSelectParam param,
			DMSession session) throws Exception {

		mc.setMessageHandler(getMessageHandler(session));

		String id = session.getId();

		String tempPath = ServerVariables.tempPath;
		mc.getModelMetaData().setTempPath(tempPath);
		List<String> names = null;
		String log = null;
		String resLog = null;
		try {
			LogInfo logInfo = new LogInfo();
			File logFile = IDEUtils.createTempFile(new File(tempPath), "log_",
					"log");
			logInfo.setLogFile(logFile);

			session.setAttribute(KEY_LOG_INFO, logInfo);
			names = VarSelectImpl.varSelect(id, mc, param, logInfo, true);
		} finally {
			// Console output is drained before getLog, which deletes the log file that
			// getSystemOutput also reads.
			resLog = getSystemOutput(session); // 得到控制台日志
			log = getLog(session);
			info(session, log);

			mc.deleteTempDataFile();

		}

		return new Object[] { names, log, resLog };
	}

	public static void info(DMSession session, String message) {
		// Null or invalid messages are dropped, so callers may pass a null log.
		if (!StringUtils.isValidString(message)) {
			return;
		}
		if (session != null) {
			Object ip = session.getAttribute(DMService.KEY_IP);
			if (StringUtils.isValidString(ip)) {
				// Example: with IP set to "h1", the message "done" is logged as "h1: " followed by
				// a line separator and "done".
				message = ip + ": " + IDEUtils.getLineSeparator() + message;
			}
		}
		DMUtils.info(message);
	}

	/**
	 * 获取配置的数据源
	 * 
	 * @return
	 */
	public static List<String> getDSNames() {
		// Returns null, not an empty list, when no data source model is loaded. Names follow the
		// model's order.
		if (MINING.dsModel == null) {
			return null;
		}
		DataSourceListModel dsModel = MINING.dsModel;
		List<String> dsNames = new ArrayList<String>();
		for (int i = 0; i < dsModel.size(); i++) {
			dsNames.add(dsModel.getDataSource(i).getName());
		}
		return dsNames;
	}

	public static void createMtxFromDB(String mtxName, String dsName,
			String sql) throws Throwable {
		// getDataSource throws when the name is unknown or the source is closed, so no cursor is
		// opened in those cases.
		DataSource ds = getDataSource(dsName);
		Context ctx = IDEUtils.prepareContext(MINING.dsModel);
		// The SQL runs on the data source's own DB session. The context comes from the same data
		// source model, so the cursor sees the configured data sources.
		ICursor cursor = new DBCursor(sql, null, null, new DBObject(
				ds.getDBSession()), null, ctx);

		createMtx(mtxName, cursor, null);
	}

	public static void createMtxFromFile(List<String> mtxNames,
			List<String> dataFileNames, DSConfig dsc) throws Exception {
		// mtxNames and dataFileNames are parallel lists, and mtxNames drives the count, so
		// dataFileNames must hold at least as many entries. dsc is reused and given each source
		// path in turn.
		for (int i = 0; i < mtxNames.size(); i++) {
			String fileName = dataFileNames.get(i);
			String mtxName = mtxNames.get(i);
			dsc.setSrcFilePath(fileName);

			// The current formats, the default Locale and the null strings are saved so the
			// finally block can put them back after each file. Env formats and Locale.setDefault
			// are JVM-wide settings.
			String sDateFormat = Env.getDateFormat();
			String sTimeFormat = Env.getTimeFormat();
			String sDateTimeFormat = Env.getDateTimeFormat();
			Locale defaultLocale = Locale.getDefault();
			String[] nullStrings = Env.getNullStrings();
			try {
				// The cast requires a text data source config; any other DSConfig type throws
				// ClassCastException before any setting is changed.
				DSConfigTxt dsct = (DSConfigTxt) dsc;
				Env.setDateFormat(dsct.getDateFormat());
				Env.setTimeFormat(dsct.getTimeFormat());
				Env.setDateTimeFormat(dsct.getDateTimeFormat());
				Locale.setDefault(dsct.getLocale());

				DMUtils.setMissingFormat(dsct.getMissingFormat());

				// The cursor is built after the file-specific formats and locale are set, so
				// parsing during createMtx uses them.
				ICursor cursor = dsc.calcCursor();
				createMtx(mtxName, cursor, null);
			} finally {
				Env.setDateFormat(sDateFormat);
				Env.setTimeFormat(sTimeFormat);
				Env.setDateTimeFormat(sDateTimeFormat);
				Locale.setDefault(defaultLocale);
				Env.setNullStrings(nullStrings);
			}
		}
	}

	/**
	 * The source must be an ICursor or a ResultSet; anything else throws ClassCastException in the
	 * ResultSet cast.
	 */
	public static void createMtx(String filePath, Object cursorOrResultSet,
			DSConfig dsc) throws Exception {
		DMCTable srcTable;
		if (cursorOrResultSet instanceof ICursor) {
			srcTable = new DMCTable(filePath, (ICursor) cursorOrResultSet);
		} else {
			srcTable = new DMCTable(filePath, (ResultSet) cursorOrResultSet);
		}

		try {
		if (srcTable != null) {
			String[] colNames = srcTable.getColNames();
			if (colNames != null) {
				DMField field;
				for (String colName : colNames) {
					// Each column's type and choose flag are inferred from its data and written
					// onto the column before saveFileInfo saves the table's file info.
					field = DMUtils.getDMFieldFromData(srcTable, colName);
					DMCColumn col = srcTable.getColumn(colName);
					col.setDataType(field.getDataType());
					col.setChoose(field.isSource());
				}
			}
		}

			srcTable.saveFileInfo();
		} finally {
			// The table is closed even when type detection or saving fails.
			srcTable.close();
		}
	}

	public static void detectDataType(DMCTable srcTable) throws Exception {
		detectDataType(srcTable, null);
	}

	/**
	 * Each column's type comes from the text config's declared type at the same position when that
	 * type is non-zero, and from inference on the data otherwise. index always equals j, so
	 * declared types and formats line up with columns in order.
	 */
	public static void detectDataType(DMCTable srcTable, DSConfig dsc)
			throws Exception {

		DMField field = null;
		int cc = srcTable.getColumnCount();
		int index = 0;
		byte[] fieldTypes = null;
		String[] formats = null;
		if (dsc != null && (dsc instanceof DSConfigTxt)) {
			DSConfigTxt dscTxt = (DSConfigTxt) dsc;
			// Only a DSConfigTxt supplies declared types and formats; for any other config, or
			// none, every column is inferred.
			formats = dscTxt.getFormats();
			fieldTypes = dscTxt.getFieldTypes();
		}

		for (int j = 0; j < cc; j++) {
			String varName = srcTable.getColumn(j + 1).getName();
			if (fieldTypes != null && fieldTypes.length > index
					&& fieldTypes[index] != 0) {

				field = new DMField();
				field.setDataType(fieldTypes[index]);
				if (field.getDataType() != 0) {
					field.setTypeDefined(true);
				} else {
					field.setDataType((byte) 3);
				}

				// A declared format is kept only when it is a valid string; otherwise the field
				// carries no format.
				String format = formats != null && formats.length > index
						&& StringUtils.isValidString(formats[index]) ? formats[index]
						: null;
				field.setDataFormat(format);

			} else {

				DMCColumnReader colReader = null;

				try {
					colReader = DMUtils.getDMCColumnReader(srcTable, varName);
					if (colReader != null) {
						field = DMUtils.getDMFieldFromData(srcTable, varName);

						// For inferred type code 13 with no format yet, a format is taken from the
						// Java class of the value DMUtils.getDMCColIfn returns, and only when a
						// config was given.
						if (field.getDataType() == 13
								&& !StringUtils.isValidString(field
										.getDataFormat())) {
							Object val = DMUtils.getDMCColIfn(srcTable,
									varName);
							if (val != null && (val instanceof Date)
									&& dsc != null) {
								// java.sql.Date, Time and Timestamp all extend java.util.Date, so
								// the narrower checks must come first; the last branch takes
								// Timestamp and any other Date.
								if (val instanceof java.sql.Date) {
									field.setDataFormat(Env
											.getDateFormat());
								} else if (val instanceof Time) {
									field.setDataFormat(Env
											.getTimeFormat());
								} else if (val instanceof Timestamp
										|| val instanceof Date) {
									field.setDataFormat(Env
											.getDateTimeFormat());
								}
							}
						}
					}
				} finally {
					if (colReader != null) {
						colReader.finish();
					}
				}
			}
			if (field != null) {
				srcTable.getColumn(varName).setDataType(field.getDataType());
			}
			index++;
		}

	}

	private static DataSource getDataSource(String dsName) {
		// Throws RQException with the name when the source is missing or closed, so every caller
		// gets either an open data source or an exception.
		DataSourceListModel dsModel = MINING.dsModel;
		DataSource ds = dsModel.getDataSource(dsName);
		if (ds == null) {
			throw new RQException(IdeMessage.get().getMessage(
					"dmservice.dsnull", dsName));
		}

		if (ds.isClosed()) {
			throw new RQException(IdeMessage.get().getMessage(
					"dmservice.dsclose", dsName));
		}
		return ds;
	}

	public static List<String> getDBSchemas(String dsName) {
		DataSource ds = getDataSource(dsName);
		DBInfo dbInfo = ds.getDBInfo();
		String dbcs = dbInfo.getDBCharset();
		String ccs = dbInfo.getClientCharset();
		// Schema names are converted only when a DB charset is set and it differs from the client
		// charset.
		boolean convert = dbcs != null && !dbcs.equals(ccs);
		List<String> schemaList = new ArrayList<String>();
		try {
			Vector schemas = ds.listSchemas();
			for (int i = 0; i < schemas.size(); i++) {
				String schema = schemas.get(i) == null ? null
						: (String) schemas.get(i);
				if (convert) {
					schema = IDEUtils.convertDBString(ds, schema);
				}
				schemaList.add(schema);
			}
			return schemaList;
		} catch (Throwable x) {
			throw new RQException(IdeMessage.get().getMessage(
					"dmservice.getschema", dsName, x.getMessage()), x);
		}
	}

	public static List<String> getDBTables(String dsName, String schema) {
		DataSource ds = getDataSource(dsName);
		// A null result from GM.listSchemaTables becomes an empty list.
		Vector v = GM.listSchemaTables(ds, schema, false);

		List<String> tables = new ArrayList<String>();
		if (v != null) {
			tables.addAll(v);
		}
		return tables;
	}

	public static List<String> getDBColumns(String dsName, String schema,
			String tableName) throws Throwable {
		DataSource ds = getDataSource(dsName);

		// A null connection or null metadata gives null instead of an empty list.
		Connection con = (Connection) ds.getDBSession().getSession();
		if (con == null) {
			return null;
		}
		DatabaseMetaData dbmd = con.getMetaData();
		if (dbmd == null) {
			return null;
		}

		List<String> colNames = new ArrayList<String>();
		DBInfo dbInfo = ds.getDBInfo();
		String dbcs = dbInfo.getDBCharset();
		String ccs = dbInfo.getClientCharset();
		boolean convert = dbcs != null && !dbcs.equals(ccs);
		// The search arguments are converted to the DB charset before the metadata query, and each
		// returned name is converted back afterward.
		if (convert) {
			schema = DMUtils.convertSearchString(ds, schema);
			tableName = DMUtils.convertSearchString(ds, tableName);
		}

		ResultSet rs = null;
		try {
			// Per JDBC, a null column pattern means every column of the matching tables, and the
			// catalog comes from the open connection.
			rs = dbmd.getColumns(con.getCatalog(), schema, tableName, null);
			while (rs.next()) {
				String colName = rs.getString("COLUMN_NAME");
				if (convert) {
					colName = GM.convertDBString(ds, colName);
				}
				colNames.add(colName);
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}
		return colNames;
	}

	/**
	 * Works out a field definition for a new computed column. It copies only the stored columns
	 * the expression needs (transitively) into a temp mtx file, derives the computed columns it
	 * references, derives the new column and infers its type from the result. The temp table is
	 * closed and its file deleted whether or not this succeeds.
	 */
	public static DMField getComputeCol(ModelConfig mc, String fieldName,
			String computeExp, String transField, DMFieldTypeConfig dtConfig,
			MessageHandler mh) throws Exception {
		Context ctx = new Context();
		ModelMetaData mmd = mc.getModelMetaData();
		List<DMField> fieldList = mmd.getFieldList();
		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<String> computeCols = new ArrayList<String>();
		collectUsedCols(cols, computeCols, fieldList, computeExp, ctx);

		File computeMtxFile = null;
		DMCTable computeDmct = null;
		try {
			computeMtxFile = IDEUtils.createTempFile(new File(
					ServerVariables.tempPath), fieldName, "mtx");
			// Only the stored columns in cols are copied; computed dependencies are derived on the
			// copy afterward.
			computeDmct = mc.getSrcData().createDMCTable(
					computeMtxFile.getAbsolutePath(), cols, false);

			// When transField holds values of mixed types, every non-null value is replaced by its
			// string form and nulls stay null, so the expression sees one type.
			if (StringUtils.isValidString(transField)
					&& DMUtils.isMultiType(computeDmct, transField)) {
				new DMCColumnReplaceImpl(computeDmct, transField) {
					@Override
					public Object replaceValue(Object val) {
						if (val != null) {
							return val.toString();
						}
						return null;
					}
				};
			}

			// Stored fields are listed first, then computed ones. collectUsedCols adds a computed
			// column only after its own dependencies, so this order is a valid derive order.
			ArrayList<DMField> computeFieldList = new ArrayList<DMField>();

			for (String col : cols) {
				DMField f = DMUtils.getDMField(fieldList, col);
				computeFieldList.add(f);
			}
			for (String col : computeCols) {
				DMField f = DMUtils.getDMField(fieldList, col);
				computeFieldList.add(f);
			}

			// deriveComputeDMCTable skips columns that already exist, so a dependency shared by
			// several computed fields is derived once.
			for (DMField f : computeFieldList) {
				if (f.isComputeCol()) {
					deriveComputeDMCTable(computeDmct, computeFieldList, f,
							ctx, mh);
				}
			}

			// The new column is derived last because its expression may reference any of the
			// columns above.
			computeDmct.derive(fieldName, computeExp);

			// The type is inferred from the derived values using the model's row count and
			// dtConfig, then the result is marked computed and given the expression.
			DMField field = DMUtils.getDMFieldFromData(computeDmct, fieldName,
					mc.getRowCount(), dtConfig);
			field.setVarName(fieldName);
			field.setComputeCol(true);
			field.setComputeExp(computeExp);
			return field;
		} finally {
			if (computeDmct != null) {
				try {
					computeDmct.close();
				} catch (Throwable t) {
					DMUtils.error(t);
				}
			}
			if (computeMtxFile != null) {
				try {
					DMUtils.deleteFile(computeMtxFile);
				} catch (Throwable t) {
					DMUtils.error(t);
				}
			}
		}
	}

	/**
	 * 获取依赖引用字段
	 * 
	 * @param fieldList
	 * @param fieldNames
	 * @return
	 */
	public static ArrayList<String> getUsedCols(List<DMField> fieldList,
			List<String> fieldNames) {

		// Order of the result: requested stored fields first, then stored columns referenced by
		// requested computed fields, then referenced computed columns, with no duplicates.
		// Example: a and b stored, c = "a+b", d = "c*2"; request [d, b] gives [b, a, c]. Requested
		// computed fields themselves are not included.
		ArrayList<String> usedCols = new ArrayList<String>();

		ArrayList<String> cols = new ArrayList<String>();
		ArrayList<String> computeCols = new ArrayList<String>();
		Context ctx = new Context();
		for (String name : fieldNames) {
			DMField field = DMUtils.getDMField(fieldList, name);
			if (field.isComputeCol()) {
				collectUsedCols(cols, computeCols, fieldList,
						field.getComputeExp(), ctx);
			} else {
				if (!usedCols.contains(field.getVarName())) {
					usedCols.add(field.getVarName());
				}
			}
		}

		for (String name : cols) {
			if (!usedCols.contains(name)) {
				usedCols.add(name);
			}
		}
		for (String name : computeCols) {
			if (!usedCols.contains(name)) {
				usedCols.add(name);
			}
		}

		return usedCols;
	}

	/**
	 * Depth-first walk over an expression's field references. Names not in the field list are
	 * skipped. A referenced computed field's own dependencies are collected before the field
	 * itself is added to computeCols, so computeCols is in derive order.
	 */
	private static void collectUsedCols(ArrayList<String> cols,
			ArrayList<String> computeCols, List<DMField> fieldList,
			String expStr, Context ctx) {
		Expression exp = new Expression(expStr);
		ArrayList<String> usedFields = new ArrayList<String>();
		exp.getUsedFields(ctx, usedFields);
		for (String refFieldName : usedFields) {
			DMField refField = DMUtils.getDMField(fieldList, refFieldName);
			if (refField == null) {
				continue;
			}
			if (refField.isComputeCol()) {
				collectUsedCols(cols, computeCols, fieldList,
						refField.getComputeExp(), ctx);
				if (!computeCols.contains(refFieldName)) {
					computeCols.add(refFieldName);
				}
			} else {
				if (!cols.contains(refFieldName)) {
					cols.add(refFieldName);
				}
			}
		}
	}

	/**
	 * 准备数据，主要含ID，target，及目标特征字段，需要派生新变量
	 * 
	 * @param mmd
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public static Table prepareComputeCol(ModelMetaData mmd, Table data,
			MessageHandler mh) throws Exception {
		// Only computed fields flagged as source or target are derived; other computed fields are
		// left out of the data.
		List<DMField> fieldList = mmd.getFieldList();
		List<String> cols = new ArrayList<String>();
		for (DMField field : fieldList) {
			if (field.isComputeCol() && (field.isSource() || field.isTarget())) {
				cols.add(field.getVarName());
			}
		}
		if (!cols.isEmpty()) {
			data = prepareComputeCol(mmd, data, cols, mh);
		}
		return data;

	}

	/**
	 * Fields are processed in field-list order. Each derive first adds its missing computed
	 * dependencies, so the order of cols does not matter.
	 */
	public static Table prepareComputeCol(ModelMetaData mmd, Table data,
			List<String> cols, MessageHandler mh) throws Exception {
		List<DMField> fieldList = mmd.getFieldList();
		Context ctx = new Context();
		for (DMField field : fieldList) {
			if (cols.contains(field.getVarName()) && field.isComputeCol()) {
				data = deriveComputeTable(data, fieldList, field, ctx, mh);
			}
		}
		return data;
	}

	/**
	 * Derives the computed dependencies that are absent from the table, then the field itself if
	 * it is absent. Table.derive returns a new table, so the result must be reassigned and
	 * returned.
	 */
	private static Table deriveComputeTable(Table data, List<DMField> fieldList,
			DMField field, Context ctx, MessageHandler mh) throws Exception {
		String expStr = field.getComputeExp();
		Expression exp = new Expression(expStr);
		ArrayList<String> usedFields = new ArrayList<String>();
		exp.getUsedFields(ctx, usedFields);
		for (String refFieldName : usedFields) {
			DMField refField = DMUtils.getDMField(fieldList, refFieldName);
			if (refField != null && refField.isComputeCol()) {
				int colIndex = data.dataStruct().getFieldIndex(refFieldName);
				if (colIndex < 0) {
					data = deriveComputeTable(data, fieldList, refField, ctx,
							mh);
				}
			}
		}

		int colIndex = data.dataStruct().getFieldIndex(field.getVarName());

		if (colIndex < 0) {
			try {
				data = data.derive(new String[] { field.getVarName() },
						new Expression[] { new Expression(expStr) }, null, ctx);
			} catch (Exception e) {
				// A derive failure on a target field is only reported when a handler exists, and
				// the table is returned without that column. Any other failure is rethrown.
				if (field.isTarget() && mh != null) {
					mh.output(IdeMessage.get().getMessage(
							"dmservice.derivetargeterror",
							field.getVarName(), e.getMessage()));
				} else {
					throw e;
				}
			}
		}
		return data;
	}

	/**
	 * 准备数据，主要含ID，target，及目标特征字段，需要派生新变量
	 * 
	 * @param mmd
	 * @param data
	 * @throws Exception
	 */
	public static void prepareComputeCol(ModelMetaData mmd, DMCTable data)
			throws Exception {
		// With no handler, every derive failure, including one on a target field, is thrown to the
		// caller.
		prepareComputeCol(mmd, data, null);
	}

	public static void prepareComputeCol(ModelMetaData mmd, DMCTable data,
			MessageHandler mh) throws Exception {
		List<DMField> fieldList = mmd.getFieldList();
		List<String> cols = new ArrayList<String>();
		for (DMField field : fieldList) {
			if (field.isComputeCol() && (field.isSource() || field.isTarget())) {
				cols.add(field.getVarName());
			}
		}
		if (!cols.isEmpty()) {
			prepareComputeCol(mmd, data, cols, mh);
		}
	}

	public static void prepareComputeCol(ModelMetaData mmd, DMCTable data,
			List<String> cols, MessageHandler mh) throws Exception {
		List<DMField> fieldList = mmd.getFieldList();
		Context ctx = new Context();
		for (DMField field : fieldList) {
			if (cols.contains(field.getVarName()) && field.isComputeCol()) {
				deriveComputeDMCTable(data, fieldList, field, ctx, mh);
			}
		}
	}

	/**
	 * DMCTable counterpart of deriveComputeTable. Columns are added to the table in place, and a
	 * column counts as present when getColumn returns non-null.
	 */
	private static void deriveComputeDMCTable(DMCTable dmct,
			List<DMField> fieldList, DMField field, Context ctx,
			MessageHandler mh) throws Exception {
		String expStr = field.getComputeExp();
		Expression exp = new Expression(expStr);
		ArrayList<String> usedFields = new ArrayList<String>();
		exp.getUsedFields(ctx, usedFields);
		for (String refFieldName : usedFields) {
			DMField refField = DMUtils.getDMField(fieldList, refFieldName);
			if (refField != null && refField.isComputeCol()) {
				DMCColumn col = dmct.getColumn(refFieldName);
				if (col == null) {
					deriveComputeDMCTable(dmct, fieldList, refField, ctx, mh);
				}
			}
		}

		DMCColumn col = dmct.getColumn(field.getVarName());
		if (col == null) {
			try {
				dmct.derive(field.getVarName(), expStr);
			} catch (Exception e) {
				if (field.isTarget() && mh != null) {
					mh.output(IdeMessage.get().getMessage(
							"dmservice.derivetargeterror",
							field.getVarName(), e.getMessage()));
				} else {
					throw e;
				}
			}
		}
	}

	/**
	 * 不用返回错误
	 * 
	 * @param data
	 * @param fieldList
	 * @return
	 */
	public static Table prepareComputeCol(Table data, List<DMField> fieldList) {
		// Unlike the other overloads, this one derives every computed field in the list regardless
		// of its source or target flag, skips null entries, and derives through DMUtils.derive.
		Context ctx = new Context();
		for (DMField field : fieldList) {
			if (field != null && field.isComputeCol()) {
				data = deriveComputeTableQuiet(data, fieldList, field, ctx);
			}
		}
		return data;
	}

	private static Table deriveComputeTableQuiet(Table table,
			List<DMField> fieldList, DMField field, Context ctx) {
		String expStr = field.getComputeExp();
		Expression exp = new Expression(expStr);
		ArrayList<String> usedFields = new ArrayList<String>();
		exp.getUsedFields(ctx, usedFields);
		for (String refFieldName : usedFields) {
			DMField refField = DMUtils.getDMField(fieldList, refFieldName);
			if (refField == null) {
				continue;
			}
			// A computed dependency is derived only when its column is absent, so shared
			// dependencies are not derived twice.
			if (refField.isComputeCol()
					&& table.dataStruct().getFieldIndex(refFieldName) < 0) {
				table = deriveComputeTableQuiet(table, fieldList, refField, ctx);
			}
		}
		if (table.dataStruct().getFieldIndex(field.getVarName()) < 0) {
			table = DMUtils.derive(table, field.getVarName(), expStr);
		}
		return table;
	}

	/**
	 * Runs prediction into predictData and returns whether it succeeded. A fresh LogInfo without a
	 * log file is installed first. When isPredictTable is false the model directory is deleted
	 * afterward; when it is true the directory is kept.
	 */
	public static boolean predict(PredictConfig pc, DMCTable predictData,
			File tmpDir, DMSession session, boolean isPredictTable)
			throws Exception {
		String log = null;
		boolean isSuccess = false;
		MessageHandler mh = getMessageHandler(session);
		try {
			LogInfo logInfo = new LogInfo();

			session.setAttribute(KEY_LOG_INFO, logInfo);

			// Input is checked before anything runs, and a config with cluster info takes the
			// cluster path.
			PredictImpl.checkPredictData(pc, predictData, mh);

			ClusterInfo ci = pc.getClusterInfo();
			if (ci == null) {
				isSuccess = PredictImpl.predict(pc, predictData, mh, logInfo,
						tmpDir.getAbsolutePath());
			} else {
				isSuccess = PredictImpl.predictCluster(pc, predictData, mh,
						logInfo, tmpDir);
			}
			// Performance is computed only after a successful run, outside predict-table mode, and
			// only when the config allows it.
			if (isSuccess && !isPredictTable && pc.isCanCalcModel()) {
				try {
					ModelMetaData mmd = pc.getModelMetaData();
					List<DMField> targetFields = mmd.getTargetFields();
					ModelPerformance[] mps;
					// With several targets, the first performance of each target is stored at that
					// target's index; a target that yields null leaves its slot null. A single
					// target keeps the whole array.
					if (targetFields.size() > 1) {
						mps = new ModelPerformance[targetFields.size()];
						for (int i = 0; i < targetFields.size(); i++) {
							ModelPerformance[] tmp = PredictImpl
									.calcModelPerformances(predictData, pc,
											targetFields.get(i), mh);
							if (tmp != null) {
								mps[i] = tmp[0];
							}
						}
					} else {
						mps = PredictImpl.calcModelPerformances(predictData,
								pc, targetFields.get(0), mh);
					}
					pc.setModelPerformance(mps);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable e) {
					mh.output(DMUtils.getThrowableString(e));
				}
			}

		} finally {
			// Console output and the full log are copied onto the config even when prediction
			// throws. Console output is read first because getLog deletes the log file.
			String resLog = getSystemOutput(session); // 得到控制台日志
			pc.setResLog(resLog);
			log = getLog(session);
			pc.setLog(log);
			info(session, log);

			if (pc != null && !isPredictTable) {
				try {
					pc.deleteModelDir();
				} catch (Throwable t) {
					mh.output(DMUtils.getThrowableString(t));
				}
			}
		}
		return isSuccess;
	}

	/**
	 * Table-based prediction returns a PredictResult holding the predicted table and the full log.
	 * predictData is checked, then reworked by DMUtils.repretreatPredictData before prediction.
	 */
	public static PredictResult predict(PredictConfig pc, Table predictData,
			File tmpDir, DMSession session) throws Exception {
		String log = null;
		MessageHandler mh = getMessageHandler(session);
		Table table = null;
		try {
			LogInfo logInfo = new LogInfo();
			session.setAttribute(KEY_LOG_INFO, logInfo);

			PredictImpl.checkPredictData(pc, predictData, mh);
			predictData = DMUtils.repretreatPredictData(predictData, pc, mh);

			// The log file lives in tmpDir. Its path and the configured log level go to
			// PredictImpl, which writes into it, and getSystemOutput and getLog read it later.
			File logFile = IDEUtils.createTempFile(tmpDir, "log_", ".log");
			logInfo.setLogFile(logFile);

			if (pc.getClusterInfo() == null) {
				table = PredictImpl.predict(pc, predictData, mh,
						logFile.getAbsolutePath(),
						ServerVariables.config.getLogLevel(),
						tmpDir.getAbsolutePath());
			} else {
				table = PredictImpl.predictCluster(pc, predictData, mh,
						logFile.getAbsolutePath(),
						ServerVariables.config.getLogLevel(),
						tmpDir.getAbsolutePath());
			}

		} finally {
			String resLog = getSystemOutput(session); // 得到控制台日志
			pc.setResLog(resLog);
			log = getLog(session);
			pc.setLog(log);

			info(session, log);
		}

		PredictResult pr = new PredictResult();
		pr.setTable(table);
		pr.setLog(log);
		return pr;
	}

	/**
	 * The handler keeps the session, not a LogInfo, so each output goes to whatever LogInfo the
	 * session holds at that moment.
	 */
	public static MessageHandler getMessageHandler(final DMSession session) {
		return new MessageHandler() {
			public void output(String message) {
				systemOutput(session, message);
			}
		};
	}

	/**
	 * 获取会话中保存的日志信息，无，则创建
	 * 
	 * @param session
	 * @return
	 */
	private static LogInfo getOrCreateLogInfo(DMSession session) {
		// Returns null for a null session. Double-checked creation under the session lock ensures
		// that concurrent first calls share one LogInfo.
		if (session == null) {
			return null;
		}
		LogInfo logInfo = (LogInfo) session.getAttribute(KEY_LOG_INFO);
		if (logInfo == null) {
			// 考虑多线程同步问题
			synchronized (session) {
				logInfo = (LogInfo) session.getAttribute(KEY_LOG_INFO);
				if (logInfo == null) {
					logInfo = new LogInfo();
					session.setAttribute(KEY_LOG_INFO, logInfo);
				}
			}
		}
		return logInfo;
	}

	/**
	 * Appends the message to both the console buffer and the full log buffer under the LogInfo
	 * lock. Whether a line separator goes first is decided by the console buffer alone.
	 */
	public static void systemOutput(DMSession session, String outputString) {
		LogInfo logInfo = getOrCreateLogInfo(session);
		synchronized (logInfo) {
			StringBuffer buf = logInfo.getSystemOutput();
			StringBuffer logBuf = logInfo.getLogBuffer();
			if (buf.length() > 0) {
				buf.append(IDEUtils.getLineSeparator() + outputString);
				logBuf.append(IDEUtils.getLineSeparator() + outputString);
			} else {
				buf.append(outputString);
				logBuf.append(outputString);
			}
		}

	}

	/**
	 * Returns the buffered console text and empties the buffer, then appends any log-file text
	 * past the last read position.
	 */
	public static String getSystemOutput(DMSession session) throws Exception {
		String outputString = null;
		LogInfo logInfo = getOrCreateLogInfo(session);
		synchronized (logInfo) {
			StringBuffer buf = logInfo.getSystemOutput();
			outputString = buf.toString();
			buf.setLength(0);
		}

		File logFile = logInfo.getLogFile();
		int start = logInfo.getLogFileStart();
		if (logFile != null) {
			String log = DMUtils.readLogFile(logFile,
					ServerVariables.config.getLogLevel());
			// logFileStart marks how much of the level-filtered log text has been returned
			// already. Example: a first read of 120 characters returns all 120 and sets the start
			// to 120; a later read of 200 characters returns only characters 120 to 199.
			if (log != null && log.length() > start) {
				int len = log.length();
				logInfo.setLogFileStart(len);
				log = log.substring(start);
				if (outputString != null && outputString.length() > 0) {
					outputString += IDEUtils.getLineSeparator();
				}
				outputString += log;
			}
		}
		return outputString;
	}

	/**
	 * Returns null when there is no session or no LogInfo. Otherwise the whole log file is read
	 * unfiltered, appended to the full log buffer and returned with it. The file is deleted in the
	 * finally block, even when reading fails; a read failure is appended as throwable text
	 * instead.
	 */
	public static String getLog(DMSession session) {
		if (session == null) {
			return null;
		}
		LogInfo logInfo = (LogInfo) session.getAttribute(KEY_LOG_INFO);
		if (logInfo == null) {
			return null;
		}
		StringBuffer buf = logInfo.getLogBuffer();
		File logFile = logInfo.getLogFile();
		if (logFile != null) {
			try {
				String log = DMUtils.readLogFile(logFile);
				if (log != null) {
					if (buf.length() > 0) {
						buf.append(IDEUtils.getLineSeparator() + log);
					} else {
						buf.append(log);
					}
				}
			} catch (Exception e) {
				if (buf.length() > 0) {
					buf.append(IDEUtils.getLineSeparator()
							+ DMUtils.getThrowableString(e));
				} else {
					buf.append(DMUtils.getThrowableString(e));
				}
			} finally {
				DMUtils.deleteFile(logFile);
			}
		}
		return buf.toString();
	}

	public static List<DMField> mergeFieldStatistics(ModelConfig mc,
			ArrayList<List<DMField>> fsl, int[] dataLens,
			ArrayList<FieldInfoCluster> fieldInfoList) {

		// nall is the total row count over all nodes. It is the divisor for the merged miss rate
		// and the base for the scatter sample sizes.
		int nall = 0;
		for (int len : dataLens) {
			nall += len;
		}

		List<DMField> fieldList = new ArrayList<DMField>();
		// The first node's list sets the field order. Every node's list and fieldInfoList must
		// hold the same fields at the same positions, because f1 indexes all of them.
		List<DMField> firstList = fsl.get(0);
		for (DMField f : firstList) {
			if (f == null) {
				continue;
			}
			DMField oldField = mc.getModelMetaData().getDMField(f.getVarName());
			// Merged statistics are written into a deep clone of the model's field, so the model's
			// own field is left unchanged. The target1 and target0 values come from the first
			// node.
			DMField cloneField = oldField.deepClone();
			cloneField.setTarget1(f.getTarget1());
			cloneField.setTarget0(f.getTarget0());
			fieldList.add(cloneField);
		}
		ModelMetaData mmd = mc.getModelMetaData();
		boolean isEnumTarget = DMUtils.isEnumType(mmd.getTargetType());
		int nodeCount = fsl.size();
		for (int f1 = 0; f1 < fieldList.size(); f1++) {
			DMField fieldAll = fieldList.get(f1);
			FieldInfoCluster fieldInfo = fieldInfoList.get(f1);

			boolean isTarget = fieldAll.isTarget();

			boolean isEnumField = DMUtils.isEnumType(fieldAll.getDataType());
			FieldStatistics fsAll = fieldAll.getFieldStatistics();

			// 汇总　miss
			double missSum = 0;
			Table gtftAll = null;
			Table[] gtsts = new Table[nodeCount];
			Table[] pieDatas = new Table[nodeCount];
			HashMap<Object, Integer> graphDataMap = new HashMap<Object, Integer>();
			Table graphTableAll = null;
			Table[] gdsts = new Table[nodeCount];
			Sequence[] target1Outers = new Sequence[nodeCount];
			Sequence[] target0Outers = new Sequence[nodeCount];

			Table[] gfDatas = new Table[nodeCount];

			Table gftAll = null;
			Table[] scatterTables = new Table[nodeCount];
			boolean isDate = false;
			Object minAll = null;
			Object maxAll = null;
			double meanSum = 0;

			Sequence upquars = new Sequence();
			Sequence medians = new Sequence();
			Sequence lwquars = new Sequence();
			double[] sds = new double[nodeCount];
			double[] means = new double[nodeCount];
			double[] sks = new double[nodeCount];

			// Per-node null counts for this field, in node order as collected by
			// mergeFieldInfoList, used to weight means by non-null rows.
			ArrayList<Integer> nullCounts = fieldInfo.getNullCounts();
			int[] notNullCounts = new int[nodeCount]; // 和目标字段数据行对应
			for (int i = 0; i < nodeCount; i++) {
				DMField field = fsl.get(i).get(f1);
				FieldStatistics fs = field.getFieldStatistics();
				// 汇总　miss
				double miss = fs.getMiss();
				// Miss rates are weighted by node row count. Example: 0.1 over 100 rows and 0.3
				// over 300 rows gives (10 + 90) / 400 = 0.25.
				missSum += miss * dataLens[i];

				if (isEnumField) {
					// card为数据值个数不汇总，改为汇总图中有多少个值
					Table graphData = fs.getGraphData();
					pieDatas[i] = graphData;
					if (graphData != null) {
						int len = graphData.length();
						BaseRecord record;
						for (int r = 1; r <= len; r++) {
							record = graphData.getRecord(r);
							Object groupValue = record.getFieldValue(0);
							int count = ((Number) record.getFieldValue(1))
									.intValue();

							Object oldCount = graphDataMap.get(groupValue);
							if (oldCount == null) {
								graphDataMap.put(groupValue, count);
							} else {
								graphDataMap.put(groupValue, count
										+ ((Number) oldCount).intValue());
							}
						}
					}

					if (!isTarget) {
						if (isEnumTarget) {
							// Group-target frequency rows are merged by group value, summing
							// columns 1 and 2. A group seen for the first time is copied as a new
							// row, and column 3 is filled in after all nodes are merged.
							Table gtft = fs.getGroupTargetFrequencyTable();
							if (gtft != null) {
								if (gtftAll == null) {
									gtftAll = new Table(gtft.dataStruct()
											.getFieldNames());
								}
								int len = gtft.length();
								for (int r = 1; r <= len; r++) {
									BaseRecord record = gtft.getRecord(r);
									Object groupValue = record.getFieldValue(0);
									BaseRecord recordAll = findRecordByGroup(
											gtftAll, groupValue);
									if (recordAll != null) {
										int count = ((Number) record
												.getFieldValue(1)).intValue();
										int countAll = ((Number) record
												.getFieldValue(2)).intValue();
										int totalCount = ((Number) recordAll
												.getFieldValue(1)).intValue();
										int totalCount1 = ((Number) recordAll
												.getFieldValue(2)).intValue();
										recordAll.set(1, totalCount + count);
										recordAll.set(2, totalCount1 + countAll);
									} else {
										gtftAll.newLast(record.getFieldValues());
									}
								}
							}
						} else {
							// With a non-enum target, per-node group statistics are kept as they
							// are and combined later by mergeGroupTargetStatistics.
							gtsts[i] = fs.getGroupTargetStatisticsTable();
						}
					}
				} else {
					// 汇总　min
					Object min = fs.getMin();
					if (minAll == null) {
						minAll = min;
					} else if (Variant.compare(min, minAll) < 0) {
						minAll = min;
					}

					Object max = fs.getMax();
					if (maxAll == null) {
						maxAll = max;
					} else if (Variant.compare(max, maxAll) > 0) {
						maxAll = max;
					}

					// Non-null row counts, not total rows, weight the per-node means and feed the
					// pooled standard deviation and skewness.
					notNullCounts[i] = dataLens[i] - nullCounts.get(i);

					// 汇总　平均值
					Object avg = fs.getAvg();
					if (avg != null) {
						if (avg instanceof Number) {
							means[i] = ((Number) avg).doubleValue();
							meanSum += means[i] * (notNullCounts[i]);
						} else if (avg instanceof Date) {
							isDate = true;
							means[i] = ((Date) avg).getTime();
							meanSum += means[i] * (notNullCounts[i]);
						}
					}

					// 汇总　上下四分位
					upquars.add(fs.getUpquar());
					medians.add(fs.getMedian());
					lwquars.add(fs.getLwquar());
					sds[i] = fs.getSd();
					sks[i] = fs.getSk();

					// 汇总　图中值
					Table graphData = fs.getGraphData();
					// Histogram bins are merged by group value, summing column 1. A bin seen for
					// the first time is copied as a new row.
					if (graphData != null) {
						if (graphTableAll == null) {
							graphTableAll = new Table(
									graphData.dataStruct().getFieldNames());
						}
						int len = graphData.length();
						BaseRecord record;
						for (int r = 1; r <= len; r++) {
							record = graphData.getRecord(r);
							Object groupValue = record.getFieldValue(0);

							BaseRecord recordAll = findRecordByGroup(
									graphTableAll, groupValue);
							if (recordAll != null) {
								int count = ((Number) record.getFieldValue(1))
										.intValue();
								int totalCount = ((Number) recordAll
										.getFieldValue(1)).intValue();
								recordAll.set(1, totalCount + count);
							} else {
								graphTableAll.newLast(record.getFieldValues());
							}
						}
					}
					// 字段离群值添加到总的离群值里
					Sequence outerValues = fs.getOuterValues();

					if (outerValues != null) {
						Sequence outerValuesAll = fsAll.getOuterValues();
						if (outerValuesAll == null) {
							fsAll.setOuterValues(outerValues);
						} else {
							outerValuesAll.addAll(outerValues);
							fsAll.setOuterValues(outerValuesAll);
						}
					}

					if (!isTarget) {
						if (isEnumTarget) {
							// With an enum target, descriptive tables are kept per node for
							// mergeTargetSplitStatistics, and the frequency tables are merged by
							// group, summing columns 1 and 2.
							gdsts[i] = fs.getGroupDescStatisticsTable();

							Table gft = fs.getGroupFrequencyTable();
							gfDatas[i] = gft;
							if (gft != null) {
								if (gftAll == null) {
									gftAll = new Table(gft.dataStruct()
											.getFieldNames());
								}
								int len = gft.length();
								for (int r = 1; r <= len; r++) {
									BaseRecord record = gft.getRecord(r);
									Object groupValue = record.getFieldValue(0);
									BaseRecord recordAll = findRecordByGroup(
											gftAll, groupValue);
									if (recordAll != null) {
										int count = ((Number) record
												.getFieldValue(1)).intValue();
										int countAll = ((Number) record
												.getFieldValue(2)).intValue();
										int totalCount = ((Number) recordAll
												.getFieldValue(1)).intValue();
										int totalCount1 = ((Number) recordAll
												.getFieldValue(2)).intValue();
										recordAll.set(1, totalCount + count);
										recordAll.set(2, totalCount1 + countAll);

									} else {
										gftAll.newLast(record.getFieldValues());
									}
								}
							}
						} else {
							// The sample size is n_i * n_i / nall. Example: nodes of 100 and 300
							// rows give samples of 25 and 225 rows.
							double sampleScale = ((double) dataLens[i])
									/ (double) nall;
							scatterTables[i] = DMUtils.getSampleTable(
									fs.getScatterTable(),
									(int) (dataLens[i] * sampleScale));
						}
					}
				}
			}
			fsAll.setMiss(missSum / (double) nall);
			if (isEnumField) {
				// Category data is rebuilt only when the merged statistics are not already flagged
				// as graph statistics. card becomes the number of distinct categories across
				// nodes, and an empty map gives null data with card 0.
				if (!fsAll.isGraphStatistics()) {
					if (graphDataMap.isEmpty()) {
						fsAll.setGraphData(null);
						fsAll.setCard(0);
					} else {
						Table graphData = new Table(new String[] { "category",
								"value" });
						Iterator<Object> it = graphDataMap.keySet().iterator();
						while (it.hasNext()) {
							Object key = it.next();
							Object count = graphDataMap.get(key);
							graphData.newLast(new Object[] { key, count });
						}
						// Sorting by the count column is ascending, and the copy walks the rows
						// backward, so the stored table lists categories from most to least
						// frequent.
						graphData.sortFields(new int[] { 1 });
						Table sortTable = new Table(graphData.dataStruct());
						int tlen = graphData.length();
						for (int r = tlen; r >= 1; r--) {
							sortTable.newLast(graphData.getRecord(r)
									.getFieldValues());
						}

						fsAll.setGraphData(sortTable);
						fsAll.setCard(graphData.length());
					}
				}
				if (!isTarget) {
					if (isEnumTarget) {
						if (gtftAll != null) {
							int len = gtftAll.length();
							for (int r = 1; r <= len; r++) {
								BaseRecord record = gtftAll.getRecord(r);
								int count = ((Number) record.getFieldValue(1))
										.intValue();
								int count1 = ((Number) record.getFieldValue(2))
										.intValue();
								// Column 3 is column 2 divided by column 1, or 0.0 when column 1
								// is zero. Example: 30 of 120 gives 0.25.
								record.set(3,
										count == 0 ? 0.0f
												: (float) count1 / (float) count);
							}
							fsAll.setGroupTargetFrequencyTable(gtftAll);
						}
					} else {
						// The merged category data decides which groups get output rows, and the
						// per-node category data supplies each group's weight.
						Table gtstAll = mergeGroupTargetStatistics(gtsts,
								pieDatas, fsAll.getGraphData());
						fsAll.setGroupTargetStatisticsTable(gtstAll);
					}
				}
			} else {
				if (!fsAll.isStatistics()) {
					fsAll.setMin(minAll);
					fsAll.setMax(maxAll);
					int notNullAll = 0;
					for (int n : notNullCounts) {
						notNullAll += n;
					}
					// Example: means 10 over 80 non-null rows and 20 over 20 give (800 + 400) /
					// 100 = 12.
					double avgAll = meanSum / notNullAll;
					if (isDate) {
						fsAll.setAvg(new Date(new Double(avgAll).longValue()));
					} else {
						fsAll.setAvg(avgAll);
					}

					// 统计分位数
					upquars = upquars.sort(null); // sort returns a new sequence
					medians = medians.sort(null); // sort returns a new sequence
					lwquars = lwquars.sort(null); // sort returns a new sequence

					Object val1;
					Object val2;
					boolean isOdd = (medians.length() % 2) == 1;
					if (medians.length() == 1) {
						fsAll.setUpquar(upquars.get(1));
						fsAll.setMedian(medians.get(1));
						fsAll.setLwquar(lwquars.get(1));
					} else if (isOdd) {
						int index = medians.length() / 2 + 1;
						fsAll.setUpquar(upquars.get(index));
						fsAll.setMedian(medians.get(index));
						fsAll.setLwquar(lwquars.get(index));
					} else {
						int index1 = medians.length() / 2;
						int index2 = index1 + 1;
						val1 = upquars.get(index1);
						val2 = upquars.get(index2);
						fsAll.setUpquar(averageOfTwo(val1, val2));

						val1 = medians.get(index1);
						val2 = medians.get(index2);
						fsAll.setMedian(averageOfTwo(val1, val2));

						val1 = lwquars.get(index1);
						val2 = lwquars.get(index2);
						fsAll.setLwquar(averageOfTwo(val1, val2));
					}

					// 合并标准差
					double sdAll = combinedSd(notNullCounts, sds, avgAll, means);
					fsAll.setSd(sdAll);

					// 合并偏斜度
					double skAll = combinedSk(notNullCounts, means, sds, sks,
							avgAll, sdAll);

					fsAll.setSk(skAll);

					fsAll.setGraphData(graphTableAll);

					// Outliers gathered from all nodes are sampled down to at most
					// ConfigOptions.iMaxScatterCount values, as DMUtils.getSampleSequence applies
					// it.
					Sequence outerValuesAll = fsAll.getOuterValues();
					outerValuesAll = DMUtils.getSampleSequence(outerValuesAll,
							ConfigOptions.iMaxScatterCount);
					fsAll.setOuterValues(outerValuesAll);
				}
				if (!isTarget) {
					if (isEnumTarget) {
						// The per-node frequency tables supply each target class's row weights,
						// read from their columns 2 and 3.
						Table gdstAll = mergeTargetSplitStatistics(gdsts,
								gfDatas);

						Sequence target1Outer = new Sequence();
						Sequence target0Outer = new Sequence();
						for (int i = 0; i < nodeCount; i++) {
							if (target1Outers[i] != null) {
								target1Outer.addAll(target1Outers[i]);
							}
							if (target0Outers[i] != null) {
								target0Outer.addAll(target0Outers[i]);
							}
						}

						fsAll.setGroupDescStatisticsTable(gdstAll);
						if (gftAll != null) {
							int len = gftAll.length();
							for (int r = 1; r <= len; r++) {
								// Group values are formatted for display only after merging,
								// because findRecordByGroup matched them by raw value.
								BaseRecord record = gftAll.getRecord(r);
								Object val = record.getFieldValue(0);
								record.set(0, ControlUtils.format(fieldAll, val));
							}
						}
						fsAll.setGroupFrequencyTable(gftAll);
					} else {
						Table scatterTableAll = null;
						// Node samples are appended in node order, and the first node's table
						// itself becomes the accumulator.
						for (Table subTable : scatterTables) {
							if (scatterTableAll == null) {
								scatterTableAll = subTable;
							} else {
								scatterTableAll.append(subTable, null);
							}
						}
						fsAll.setScatterTable(scatterTableAll);
					}
				}

			}
		}

		return fieldList;
	}

	public static void numberTargetStatistics(DMField field,
			DMField targetField, Sequence vals, Sequence targetVals) {

		// Drops every row where the field or the target is null, in place on both sequences and by
		// 1-based position. Values of type code 13 that are Dates are then turned into
		// milliseconds. A regression line is always fitted; correlations are set only when enough
		// rows remain.
		int oriLen = vals.length();
		Sequence nullPos = new Sequence();

		for (int i = 1; i <= oriLen; i++) {
			if (vals.get(i) == null || targetVals.get(i) == null) {
				nullPos.add(i);
			}
		}

		if (nullPos != null && nullPos.length() > 0) {
			vals.delete(nullPos, null);
			targetVals.delete(nullPos, null);
		}
		if (field.getDataType() == 13) {
			int len = vals.length();
			for (int i = 1; i <= len; i++) {
				Object val = vals.get(i);
				if (val instanceof Date) {
					vals.set(i, ((Date) val).getTime());
				}
			}
		}
		if (targetField.getDataType() == 13) {
			int len = targetVals.length();
			for (int i = 1; i <= len; i++) {
				Object val = targetVals.get(i);
				if (val instanceof Date) {
					targetVals.set(i, ((Date) val).getTime());
				}
			}
		}

		double[] args = GraphUtil.prepareRegressionLine(vals, targetVals);
		field.setRegressionArgs(args);
		// Correlations need at least half of the original rows to remain. Example: of 10 rows,
		// keeping 6 gives 12 >= 10, so they are computed; keeping 4 gives 8 < 10, so they are left
		// unset.
		if (vals.length() * 2 >= oriLen) { // 非空比例不小于0.5
			// 计算皮尔斯与相关系
			double pearson = Pearson.pearson(vals, targetVals);
			double spearman = Spearman.spearman(vals, targetVals);
			field.setPearson(pearson);
			field.setSpearman(spearman);
		}
	}

	/**
	 * Linear scan that returns the first record whose column 0 matches. null matches only null,
	 * and other values match by equals or by identical toString text, so Integer 1 matches String
	 * "1".
	 */
	private static BaseRecord findRecordByGroup(Table table, Object groupValue) {
		if (table == null) {
			return null;
		}
		int len1 = table.length();
		for (int i = 1; i <= len1; i++) {
			BaseRecord record = table.getRecord(i);
			Object groupValue1 = record.getFieldValue(0);
			if (groupValue == null) {
				if (groupValue1 == null) {
					return record;
				}
			} else if (groupValue1 != null) {
				if (groupValue.equals(groupValue1)
						|| groupValue.toString().equals(groupValue1.toString())) {
					return record;
				}
			}
		}
		return null;
	}

	/**
	 * 合并分组目标型字段的不同类型的统计量
	 * 
	 * @param tables
	 * @param graphDatas
	 * @param graphData
	 * @return
	 */
	private static Table mergeGroupTargetStatistics(Table[] tables,
			Table[] graphDatas, Table graphData) {
		// Record layout: 0 group, 1 mean, 2 standard deviation, 3 median, 4 min, 5 max. Every map
		// is keyed by the group value as text, with null turned into ControlConsts.DISP_NULL so it
		// matches the category labels.
		HashMap<Object, int[]> groupCountMap = new HashMap<Object, int[]>();
		HashMap<Object, Double> avgSumMap = new HashMap<Object, Double>();
		HashMap<Object, double[]> sdMap = new HashMap<Object, double[]>();
		HashMap<Object, double[]> meanMap = new HashMap<Object, double[]>();
		HashMap<Object, Sequence> medianMap = new HashMap<Object, Sequence>();
		HashMap<Object, Object> minMap = new HashMap<Object, Object>();
		HashMap<Object, Object> maxMap = new HashMap<Object, Object>();

		boolean isDate = false;
		Table tableAll = null;
		for (int i = 0; i < tables.length; i++) {
			Table table = tables[i];
			if (table == null) {
				continue;
			}

			if (tableAll == null) {
				tableAll = new Table(table.dataStruct().getFieldNames());
			}

			int len = table.length();
			for (int r = 1; r <= len; r++) {
				BaseRecord record = table.getRecord(r);
				Object groupValue = record.getFieldValue(0);
				if (groupValue == null) {
					groupValue = ControlConsts.DISP_NULL;
				} else {
					groupValue = groupValue.toString();
				}
				// A group's weight on a node is its count in that node's category data; a group
				// absent there gets weight 0 and adds nothing to the weighted mean.
				BaseRecord dataRecord = findRecordByGroup(graphDatas[i],
						groupValue);
				int groupCount;
				if (dataRecord == null) {
					groupCount = 0;
				} else {
					groupCount = ((Number) dataRecord.getFieldValue(1))
							.intValue();
				}

				int[] groupCounts = groupCountMap.get(groupValue);
				if (groupCounts == null) {
					groupCounts = new int[tables.length];
					groupCountMap.put(groupValue, groupCounts);
				}
				groupCounts[i] = groupCount;
				groupCountMap.put(groupValue, groupCounts);

				double[] means = meanMap.get(groupValue);
				if (means == null) {
					means = new double[tables.length];
					meanMap.put(groupValue, means);
				}
				Object avg = record.getFieldValue(1);
				double avgSum = 0;
				Double avgSumObj = avgSumMap.get(groupValue);
				if (avgSumObj != null) {
					avgSum = ((Double) avgSumObj).doubleValue();
				}
				if (avg != null) {
					if (avg instanceof Number) {
						means[i] = ((Number) avg).doubleValue();
						avgSum += means[i] * groupCount;
					} else if (avg instanceof Date) {
						isDate = true;
						means[i] = ((Date) avg).getTime();
						avgSum += means[i] * groupCount;
					}
				}
				avgSumMap.put(groupValue, avgSum);

				double[] sds = sdMap.get(groupValue);
				if (sds == null) {
					sds = new double[tables.length];
					sdMap.put(groupValue, sds);
				}
				sds[i] = ((Number) record.getFieldValue(2)).doubleValue();

				Sequence medians = medianMap.get(groupValue);
				if (medians == null) {
					medians = new Sequence();
					medianMap.put(groupValue, medians);
				}
				medians.add(record.getFieldValue(3));

				Object min = record.getFieldValue(4);
				Object minAll = minMap.get(groupValue);
				if (minAll == null) {
					minMap.put(groupValue, min);
				} else if (Variant.compare(min, minAll) < 0) {
					minMap.put(groupValue, min);
				}

				Object max = record.getFieldValue(5);
				Object maxAll = maxMap.get(groupValue);
				if (maxAll == null) {
					maxMap.put(groupValue, max);
				} else if (Variant.compare(max, maxAll) > 0) {
					maxMap.put(groupValue, max);
				}
			}

		}

		// Output rows follow the merged category order. A category with no statistics on any node
		// still gets a row with only the group value filled in.
		int len = graphData.length();
		for (int r = 1; r <= len; r++) {
			BaseRecord graphRecord = graphData.getRecord(r);
			Object groupValue = graphRecord.getFieldValue(0);

			BaseRecord record = tableAll.newLast(new Object[] { groupValue,
					null, null, null, null, null });

			int[] dataLens = groupCountMap.get(groupValue);
			double[] sds = sdMap.get(groupValue);
			double[] means = meanMap.get(groupValue);
			Sequence medians = medianMap.get(groupValue);
			int countAll = 0;
			if (dataLens != null) {
				for (int l : dataLens) {
					countAll += l;
				}

				Object avgSumObj = avgSumMap.get(groupValue);
				// The weighted sum is divided by the group's total count over all nodes, and a
				// Date mean is restored when any node reported Date averages.
				double avgAll = ((Number) avgSumObj).doubleValue() / countAll;
				if (isDate) {
					record.set(1, new Date(new Double(avgAll).longValue()));
				} else {
					record.set(1, avgAll);
				}

				double sdAll = combinedSd(dataLens, sds, avgAll, means);
				record.set(2, sdAll);

				Object median;
				boolean isOdd = (medians.length() % 2) == 1;
				medians = medians.sort(null); // sort returns a new sequence
				if (medians.length() == 1) {
					median = medians.get(1);
				} else if (isOdd) {
					int index = medians.length() / 2 + 1;
					median = medians.get(index);
				} else {
					int index1 = medians.length() / 2;
					int index2 = index1 + 1;
					Object val1 = medians.get(index1);
					Object val2 = medians.get(index2);
					median = averageOfTwo(val1, val2);
				}
				record.set(3, median);

				record.set(4, minMap.get(groupValue));
				record.set(5, maxMap.get(groupValue));
			}
		}
		return tableAll;
	}

	/**
	 * 目标字段下，数据型字段的统计量合并
	 * 
	 * @param tables
	 * @param graphDatas
	 * @return
	 */
	private static Table mergeTargetSplitStatistics(Table[] tables,
			Table[] graphDatas) {

		// Both the input and output tables have columns 0 and 1 for the two target classes and
		// rows 1 to 9 for miss, mean, sd, skewness, min, lower quartile, median, upper quartile
		// and max. Each class is weighted by its node's count, summed from the graph table's
		// columns 2 and 3.
		HashMap<Integer, int[]> groupCountMap = new HashMap<Integer, int[]>();
		HashMap<Integer, Double> missSumMap = new HashMap<Integer, Double>();
		HashMap<Integer, Double> avgSumMap = new HashMap<Integer, Double>();
		HashMap<Integer, double[]> sdMap = new HashMap<Integer, double[]>();
		HashMap<Integer, double[]> skMap = new HashMap<Integer, double[]>();
		HashMap<Integer, double[]> meanMap = new HashMap<Integer, double[]>();
		HashMap<Integer, Sequence> lwquarMap = new HashMap<Integer, Sequence>();
		HashMap<Integer, Sequence> medianMap = new HashMap<Integer, Sequence>();
		HashMap<Integer, Sequence> upquarMap = new HashMap<Integer, Sequence>();
		HashMap<Integer, Object> minMap = new HashMap<Integer, Object>();
		HashMap<Integer, Object> maxMap = new HashMap<Integer, Object>();

		Table tableAll = null;
		int nodeCount = tables.length;
		boolean isDate = false;
		for (int i = 0; i < nodeCount; i++) {
			Table table = tables[i];
			if (table == null) {
				continue;
			}

			// The output gets as many empty rows as the first non-null input table, so the rows
			// can be filled by position below.
			if (tableAll == null) {
				tableAll = new Table(table.dataStruct().getFieldNames());
				for (int r = 0; r < table.length(); r++) {
					tableAll.newLast();
				}
			}

			Table graphTable = graphDatas[i];
			int count1 = ((Number) graphTable.fieldValues(2).sum()).intValue();
			int count0 = ((Number) graphTable.fieldValues(3).sum()).intValue();
			int[] groupCounts = new int[] { count1, count0 };

			for (int c = 0; c <= 1; c++) {
				Sequence seq = table.fieldValues(c);

				int groupCount = groupCounts[c];
				int[] counts = groupCountMap.get(c);

				if (counts == null) {
					counts = new int[nodeCount];
					groupCountMap.put(c, counts);
				}
				counts[i] = groupCount;

				Double missSumObj = missSumMap.get(c);
				double missSum = 0;
				if (missSumObj != null) {
					missSum = missSumObj.doubleValue();
				}

				// Rows are read by 1-based position in the column sequence: row 1 is the miss
				// rate, row 2 the mean, and so on as listed above.
				Object miss = seq.get(1);
				if (miss != null) {
					missSum += ((Number) miss).doubleValue() * groupCount;
				}
				missSumMap.put(c, missSum);

				double[] means = meanMap.get(c);
				if (means == null) {
					means = new double[tables.length];
					meanMap.put(c, means);
				}

				double avgSum = 0;
				Double avgSumObj = avgSumMap.get(c);
				if (avgSumObj != null) {
					avgSum = avgSumObj.doubleValue();
				}
				Object avg = seq.get(2);
				if (avg != null) {
					if (avg instanceof Number) {
						means[i] = ((Number) avg).doubleValue();
						avgSum += means[i] * groupCount;
					} else if (avg instanceof Date) {
						isDate = true;
						means[i] = ((Date) avg).getTime();
						avgSum += means[i] * groupCount;
					}
				}
				avgSumMap.put(c, avgSum);

				double[] sds = sdMap.get(c);
				if (sds == null) {
					sds = new double[nodeCount];
					sdMap.put(c, sds);
				}
				sds[i] = ((Number) seq.get(3)).doubleValue();

				double[] sks = skMap.get(c);
				if (sks == null) {
					sks = new double[nodeCount];
					skMap.put(c, sks);
				}
				sks[i] = ((Number) seq.get(4)).doubleValue();

				Object min = seq.get(5);
				Object minAll = minMap.get(c);
				if (minAll == null) {
					minAll = min;
				} else if (Variant.compare(min, minAll) < 0) {
					minAll = min;
				}
				minMap.put(c, minAll);

				Sequence lwquars = lwquarMap.get(c);
				if (lwquars == null) {
					lwquars = new Sequence();
					lwquarMap.put(c, lwquars);
				}
				lwquars.add(seq.get(6));

				Sequence medians = medianMap.get(c);
				if (medians == null) {
					medians = new Sequence();
					medianMap.put(c, medians);
				}
				medians.add(seq.get(7));

				Sequence upquars = upquarMap.get(c);
				if (upquars == null) {
					upquars = new Sequence();
					upquarMap.put(c, upquars);
				}
				upquars.add(seq.get(8));

				Object max = seq.get(9);
				Object maxAll = maxMap.get(c);
				if (maxAll == null) {
					maxAll = max;
				} else if (Variant.compare(max, maxAll) > 0) {
					maxAll = max;
				}
				maxMap.put(c, maxAll);
			}

		}

		for (int c = 0; c <= 1; c++) {
			int[] dataLens = groupCountMap.get(c);
			double missSum = ((Double) missSumMap.get(c)).doubleValue();
			double avgSum = ((Double) avgSumMap.get(c)).doubleValue();
			double[] means = meanMap.get(c);
			double[] sds = sdMap.get(c);
			double[] sks = skMap.get(c);

			int countAll = 0;
			for (int len : dataLens) {
				countAll += len;
			}

			// Miss rate and mean are weighted by class count. Example: miss 0.2 over 50 rows and
			// 0.4 over 150 gives (10 + 60) / 200 = 0.35.
			double missAll = missSum / countAll;
			tableAll.getRecord(1).set(c, missAll);

			double avgAll = avgSum / countAll;
			if (isDate) {
				tableAll.getRecord(2).set(c,
						new Date(new Double(avgAll).longValue()));
			} else {
				tableAll.getRecord(2).set(c, avgAll);
			}

			double sdAll = combinedSd(dataLens, sds, avgAll, means);
			tableAll.getRecord(3).set(c, sdAll);

			double skAll = combinedSk(dataLens, means, sds, sks, avgAll, sdAll);
			tableAll.getRecord(4).set(c, skAll);

			Object minAll = minMap.get(c);
			tableAll.getRecord(5).set(c, minAll);

			Sequence lwquars = lwquarMap.get(c);
			Sequence medians = medianMap.get(c);
			Sequence upquars = upquarMap.get(c);
			lwquars = lwquars.sort(null); // sort returns a new sequence
			medians = medians.sort(null); // sort returns a new sequence
			upquars = upquars.sort(null); // sort returns a new sequence

			Object val1;
			Object val2;

			// Quartiles and median are the median of the node values, with the same odd and even
			// rule as in mergeFieldStatistics.
			boolean isOdd = (medians.length() % 2) == 1;
			if (medians.length() == 1) {
				tableAll.getRecord(6).set(c, lwquars.get(1));
				tableAll.getRecord(7).set(c, medians.get(1));
				tableAll.getRecord(8).set(c, upquars.get(1));
			} else if (isOdd) {
				int index = medians.length() / 2 + 1;
				tableAll.getRecord(6).set(c, lwquars.get(index));
				tableAll.getRecord(7).set(c, medians.get(index));
				tableAll.getRecord(8).set(c, upquars.get(index));
			} else {
				int index1 = medians.length() / 2;
				int index2 = index1 + 1;
				val1 = lwquars.get(index1);
				val2 = lwquars.get(index2);
				tableAll.getRecord(6).set(c, averageOfTwo(val1, val2));

				val1 = medians.get(index1);
				val2 = medians.get(index2);
				tableAll.getRecord(7).set(c, averageOfTwo(val1, val2));

				val1 = upquars.get(index1);
				val2 = upquars.get(index2);
				tableAll.getRecord(8).set(c, averageOfTwo(val1, val2));
			}

			Object maxAll = maxMap.get(c);
			tableAll.getRecord(9).set(c, maxAll);
		}
		return tableAll;
	}

	/**
	 * Pooled standard deviation: sqrt(sum over nodes of (n_i - 1) * s_i^2 + n_i * (mean_i -
	 * mean)^2, divided by N - 1). Example: two nodes of 2 rows, both with sd 0 and means 1 and 3,
	 * overall mean 2, give sqrt(4 / 3) ≈ 1.155, the sample sd of 1, 1, 3, 3.
	 */
	private static double combinedSd(int[] dataLens, double[] sds,
			double avgAll, double[] means) {
		double sdSum = 0;

		int nall = 0;
		int nodeCount = dataLens.length;
		for (int i = 0; i < nodeCount; i++) {
			int ni = dataLens[i];
			double si = sds[i];
			double xall = avgAll;
			double xi = means[i];
			sdSum += (ni - 1) * Math.pow(si, 2) + ni * Math.pow(xall - xi, 2);
			nall += dataLens[i];
		}

		double sdAll = Math.sqrt(sdSum / (nall - 1));
		return sdAll;
	}

	/**
	 * Pooled skewness: the sum over nodes of b_i * n_i * s_i^3 + 3 * (mean_i - mean) * (n_i - 1) *
	 * s_i^2 + n_i * (mean_i - mean)^3, divided by N * sd^3. For the two-node example above, every
	 * term cancels to give 0, as expected for symmetric data.
	 */
	private static double combinedSk(int[] dataLens, double[] means,
			double[] sds, double[] sks, double avgAll, double sdAll) {

		double skSum = 0;

		int nodeCount = dataLens.length;
		int nall = 0;
		for (int i = 0; i < nodeCount; i++) {
			int ni = dataLens[i];
			double xi = means[i];
			double si = sds[i];
			double bi = sks[i];
			double xall = avgAll;

			nall += dataLens[i];
			skSum += (bi * ni * Math.pow(si, 3) + 3 * (xi - xall) * (ni - 1)
					* Math.pow(si, 2) + ni * Math.pow(xi - xall, 3));
		}
		double sall = sdAll;

		double skAll = skSum / (nall * Math.pow(sall, 3));
		return skAll;
	}

	private static Object averageOfTwo(Object val1, Object val2) {
		// If one value is null the other is returned unchanged. Whether both are treated as Dates
		// is decided from val1 alone.
		if (val1 == null) {
			return val2;
		} else if (val2 == null) {
			return val1;
		}

		boolean isDate = val1 instanceof Date;
		if (isDate) {
			val1 = ((Date) val1).getTime();
			val2 = ((Date) val2).getTime();
		}

		Sequence seq = new Sequence();
		seq.add(val1);
		seq.add(val2);
		// Sequence.average gives the numeric mean; Date inputs are averaged as milliseconds and
		// turned back into a Date.
		Object avg = seq.average();
		if (isDate) {
			avg = new Date(((Number) avg).longValue());
		}
		return avg;
	}

	public static ArrayList<FieldInfoCluster> mergeFieldInfoList(
			ArrayList<FieldInfoCluster> list1, ArrayList<FieldInfoCluster> list2) {

		// When either list is null the other is returned as it is. Otherwise list1 is changed in
		// place and returned, with list2 aligned to it by index and at least as long.
		if (list2 == null) {
			return list1;
		}
		if (list1 == null) {
			return list2;
		}

		for (int i = 0; i < list1.size(); i++) {
			FieldInfoCluster vals1 = list1.get(i);
			FieldInfoCluster vals2 = list2.get(i);

			Object min1 = vals1.getMin();
			Object min2 = vals2.getMin();
			if (Variant.compare(min2, min1) < 0) {
				vals1.setMin(min2);
			}

			Object max1 = vals1.getMax();
			Object max2 = vals2.getMax();
			if (Variant.compare(max2, max1) > 0) {
				vals1.setMax(max2);
			}

			// Target counts are summed key by key, and keys found only in list2 are added.
			// Example: {Y:3, N:5} and {Y:2, M:1} give {Y:5, N:5, M:1}.
			HashMap<Object, Integer> targetCountMap1 = vals1
					.getTargetCountMap();
			HashMap<Object, Integer> targetCountMap2 = vals2
					.getTargetCountMap();

			Iterator<Object> it = targetCountMap1.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				Object count1 = targetCountMap1.get(key);
				Object count2 = targetCountMap2.get(key);
				int sum = 0;
				if (count1 != null) {
					sum += ((Number) count1).intValue();
				}
				if (count2 != null) {
					sum += ((Number) count2).intValue();
				}
				targetCountMap1.put(key, sum);
			}

			Iterator<Object> it2 = targetCountMap2.keySet().iterator();
			while (it2.hasNext()) {
				Object key = it2.next();
				if (!targetCountMap1.containsKey(key)) {
					targetCountMap1.put(key, targetCountMap2.get(key));
				}
			}

			// Null counts are concatenated, so position k holds the k-th merged node's count.
			// mergeFieldStatistics reads them by node index, which relies on this order.
			ArrayList<Integer> nullCounts1 = vals1.getNullCounts();
			ArrayList<Integer> nullCounts2 = vals2.getNullCounts();

			if (nullCounts1 == null) {
				vals1.setNullCounts(nullCounts2);
			} else {
				nullCounts1.addAll(nullCounts2);
				vals1.setNullCounts(nullCounts1);
			}

			list1.set(i, vals1);
		}
		return list1;
	}

	public static ArrayList<FieldInfoCluster> getClusterFieldInfoList(
			ArrayList<ClusterFileInfo> cfis, String targetName,
			List<String> fieldNames, int fetchCount, DMSession session)
			throws Exception {
		ArrayList<FieldInfoCluster> fieldInfoList = null;
		// For each file, servers are tried in order. The first success is merged and the loop
		// moves on to the next file. Earlier failures are written to the session log, and only the
		// last server's failure is thrown. With no files the result is null.
		for (ClusterFileInfo cfi : cfis) {
			String subFileName = cfi.getFileName();
			ArrayList<String> servers = cfi.getServers();
			for (int i = 0; i < servers.size(); i++) {
				try {
					String server = servers.get(i);
					ArrayList<FieldInfoCluster> subFieldInfoList = IDEClient
							.getFieldInfoCluster(server, subFileName,
									targetName, fieldNames, fetchCount);
					fieldInfoList = mergeFieldInfoList(fieldInfoList,
							subFieldInfoList);
					break;
				} catch (Exception ex) {
					if (i == servers.size() - 1) {
						// 最后一个还是有问题，则抛出
						throw ex;
					}
					systemOutput(session, DMUtils.getThrowableString(ex));
				}
			}

		}
		return fieldInfoList;
	}

	public static Sequence fetchColDataCluster(ArrayList<ClusterFileInfo> cfis,
			int totalCount, int fetchCount, String colName, double[] area,
			DMSession session) throws Exception {
		// When the whole data holds more rows than requested, each file contributes a share in
		// proportion to its size. Example: total 1000, fetch 100, a file of 250 rows gives 25.
		// Otherwise each file contributes all of its rows.
		boolean isResample = totalCount > fetchCount;
		double scale = ((double) fetchCount / (double) totalCount);

		Sequence vals = new Sequence();
		for (ClusterFileInfo cfi : cfis) {
			String subFileName = cfi.getFileName();
			ArrayList<String> servers = cfi.getServers();
			for (int i = 0; i < servers.size(); i++) {
				try {
					String server = servers.get(i);
					int subFetchCount;

					DataInfo di = IDEClient.getDataInfo(server, subFileName);
					if (isResample) {
						subFetchCount = (int) (scale * di.getDataSize());
					} else {
						subFetchCount = di.getDataSize();
					}
					Sequence subVals = IDEClient.fetchColData(server,
							subFileName, colName, area, subFetchCount);
					// A null result moves on to the next server without an error; if every server
					// returns null, that file contributes no values.
					if (subVals != null) {
						vals.addAll(subVals);
						break;
					}
				} catch (Exception ex) {
					if (i == servers.size() - 1) {
						// 最后一个还是有问题，则抛出
						throw ex;
					}
					systemOutput(session, DMUtils.getThrowableString(ex));
				}
			}
		}
		return vals;
	}

	public static Table fetchColDataByIDCluster(ArrayList<ClusterFileInfo> cfis,
			String colName, List<DMField> fieldList, Sequence ids,
			DMSession session) throws Exception {
		// Each file's result comes from its first server to return a table. Results are appended
		// in file order onto the first table returned, and the result is null when no server
		// returns one.
		Table vals = null;
		for (ClusterFileInfo cfi : cfis) {
			String subFileName = cfi.getFileName();
			ArrayList<String> servers = cfi.getServers();
			for (int i = 0; i < servers.size(); i++) {
				try {
					String server = servers.get(i);
					Table subVals = IDEClient.fetchColDataByID(server,
							subFileName, colName, fieldList, ids);
					if (subVals != null) {
						if (vals == null) {
							vals = subVals;
						} else {
							vals.append(subVals, null);
						}
						break;
					}
				} catch (Exception ex) {
					if (i == servers.size() - 1) {
						// 最后一个还是有问题，则抛出
						throw ex;
					}
					systemOutput(session, DMUtils.getThrowableString(ex));
				}
			}
		}
		return vals;
	}

}
