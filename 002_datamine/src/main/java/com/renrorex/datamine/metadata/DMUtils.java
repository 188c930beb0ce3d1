package com.renrorex.datamine.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.Expression;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.util.Variant;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.DMCTableWriter;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.function.ColProcessor;
import com.renrorex.datamine.function.GroupInfo;
import com.renrorex.datamine.function.ImBuildModel;
import com.renrorex.datamine.function.ImPredict;
import com.renrorex.datamine.function.ImpV;
import com.renrorex.datamine.function.PreA;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.function.Prepare3;
import com.renrorex.datamine.function.RePrepare3;
import com.renrorex.datamine.function.Restore;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.param.BuildModelParam;
import com.renrorex.datamine.metadata.param.DataInfoParam;
import com.renrorex.datamine.metadata.param.DataSourceParam;
import com.renrorex.datamine.metadata.param.EnsembleModelParam;
import com.renrorex.datamine.metadata.param.ImputePredictParam;
import com.renrorex.datamine.metadata.param.ImputeTrainParam;
import com.renrorex.datamine.metadata.param.ModelOutputParam;
import com.renrorex.datamine.metadata.param.ModelParam;
import com.renrorex.datamine.metadata.param.PredictParam;
import com.renrorex.datamine.metadata.param.TimeSeriesParam;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.predict.modelevaluation.ModelEvaluation;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the workbench: logging, files, the model, predict and time-series config files,
 * data types and fields, threads, and the licence and edition.
 */
public class DMUtils {

	/////////////////////////////// logging ///////////////////////////////

	public static void info(String msg) {
		Logger.info(msg);
	}

	public static void debug(String msg) {
		Logger.debug(msg);
	}

	public static void error(String msg) {
		Logger.error(msg);
	}

	/**
	 * Logs the throwable with its stack trace.
	 */
	public static void error(Throwable t) {
		Logger.error(t);
	}

	/**
	 * The stack trace of t as text; "" for null.
	 */
	public static String getThrowableString(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/////////////////////////////// files ///////////////////////////////

	/**
	 * Deletes a file, or a directory with everything in it (links are removed, not followed).
	 * Returns true when nothing is left at the path, so also for null or a path that does not
	 * exist.
	 */
	public static boolean deleteFile(File f) {
		if (f == null) {
			return true;
		}
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			File[] subs = f.listFiles();
			if (subs != null) {
				for (File sub : subs) {
					deleteFile(sub);
				}
			}
		}
		if (f.delete()) {
			return true;
		}
		return !f.exists() && !Files.isSymbolicLink(f.toPath());
	}

	/**
	 * Copies a file, replacing dest; dest's directory is created when missing.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		if (src == null || !src.isFile()) {
			throw new FileNotFoundException(src == null ? "null" : src.getAbsolutePath());
		}
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the content of directory src into directory dest (created when missing). Files that
	 * exist in dest are replaced.
	 */
	public static void copyDir(File src, File dest) throws IOException {
		if (src == null || !src.isDirectory()) {
			throw new FileNotFoundException(src == null ? "null" : src.getAbsolutePath());
		}
		if (!dest.exists() && !dest.mkdirs()) {
			throw new IOException("Cannot create directory " + dest.getAbsolutePath());
		}
		File[] subs = src.listFiles();
		if (subs == null) {
			return;
		}
		for (File sub : subs) {
			File target = new File(dest, sub.getName());
			if (sub.isDirectory()) {
				copyDir(sub, target);
			} else {
				copyFile(sub, target);
			}
		}
	}

	/**
	 * Writes data to f, replacing it; f's directory is created when missing.
	 */
	public static void writeFile(byte[] data, File f) throws IOException {
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream os = new FileOutputStream(f);
		try {
			if (data != null) {
				os.write(data);
			}
			os.flush();
		} finally {
			os.close();
		}
	}

	public static byte[] file2Bytes(String filePath) throws IOException {
		return Files.readAllBytes(new File(filePath).toPath());
	}

	/**
	 * The text of a log file (UTF-8); null when the file does not exist.
	 */
	public static String readLogFile(File logFile) throws IOException {
		if (logFile == null || !logFile.isFile()) {
			return null;
		}
		byte[] bytes = Files.readAllBytes(logFile.toPath());
		return new String(bytes, Charset.forName("UTF-8"));
	}

	private static final String[] LOG_LEVELS = { "DEBUG", "INFO", "WARNING", "SEVERE", "OFF" };

	/**
	 * The lines of a log file whose level is at least logLevel (DEBUG, INFO, WARNING, SEVERE or
	 * OFF; the Python names WARN, ERROR, CRITICAL and FATAL count as WARNING and SEVERE). A line's
	 * level is the first level name in upper case that stands as a word near its start; a line
	 * without one (a continued message, a stack trace) goes with the line before it. An unknown
	 * logLevel keeps every line, OFF none. Null when the file does not exist.
	 */
	public static String readLogFile(File logFile, String logLevel) throws IOException {
		String text = readLogFile(logFile);
		if (text == null) {
			return null;
		}
		int min = getLogLevelIndex(logLevel);
		if (min < 0) {
			return text;
		}
		if (min >= LOG_LEVELS.length - 1) {
			return "";
		}
		StringBuffer buf = new StringBuffer(text.length());
		boolean keep = true;
		int start = 0, len = text.length();
		while (start < len) {
			int end = text.indexOf('\n', start);
			end = end < 0 ? len : end + 1;
			String line = text.substring(start, end);
			int level = getLineLevel(line);
			if (level >= 0) {
				keep = level >= min;
			}
			if (keep) {
				buf.append(line);
			}
			start = end;
		}
		return buf.toString();
	}

	private static int getLogLevelIndex(String name) {
		if (name == null) {
			return -1;
		}
		name = name.trim().toUpperCase();
		if (name.equals("WARN")) {
			return 2;
		}
		if (name.equals("ERROR") || name.equals("CRITICAL") || name.equals("FATAL")) {
			return 3;
		}
		for (int i = 0; i < LOG_LEVELS.length; i++) {
			if (LOG_LEVELS[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static final String[] LINE_LEVELS = { "DEBUG", "INFO", "WARNING", "WARN", "SEVERE",
			"ERROR", "CRITICAL", "FATAL" };

	/**
	 * The level of a log line, found among its first 80 characters; -1 if it has none.
	 */
	private static int getLineLevel(String line) {
		int limit = Math.min(line.length(), 80);
		String head = line.substring(0, limit);
		int found = -1, foundAt = limit;
		for (String name : LINE_LEVELS) {
			int from = 0;
			while (true) {
				int i = head.indexOf(name, from);
				if (i < 0 || i >= foundAt) {
					break;
				}
				int e = i + name.length();
				boolean before = i == 0 || !Character.isLetter(head.charAt(i - 1));
				boolean after = e >= head.length() || !Character.isLetter(head.charAt(e));
				if (before && after) {
					found = getLogLevelIndex(name);
					foundAt = i;
					break;
				}
				from = i + 1;
			}
		}
		return found;
	}

	/**
	 * Reads an object written by writeObject.
	 */
	public static Object readObject(String filePath) throws Exception {
		ObjectInputStream ois = new DMObjectInputStream(new BufferedInputStream(new FileInputStream(filePath)));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	/**
	 * Writes a serializable object to a file, replacing it.
	 */
	public static void writeObject(String filePath, Object obj) throws Exception {
		File f = new File(filePath);
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		try {
			oos.writeObject(obj);
			oos.flush();
		} finally {
			oos.close();
		}
	}

	/////////////////////////////// config files ///////////////////////////////
	// A model (mcf), time-series (tcf) or predict (pcf) config file is a zip file. The entry
	// FILE_META_DATA of the config class holds the serialized config; a pcf also holds the files
	// of the model directory under MODEL_ENTRY_PREFIX. The source data of a model stays in its
	// own mtx file, named by the config's srcFilePath.

	private static final String MODEL_ENTRY_PREFIX = "model/";

	/**
	 * Reads a model config file and loads its source data.
	 */
	public static ModelConfig readModelConfig(String filePath) throws Exception {
		return readModelConfig(filePath, true);
	}

	/**
	 * Reads a model config file. With loadData, the source data of a local model is loaded from
	 * the mtx file of srcFilePath (see getSrcDataFile).
	 */
	public static ModelConfig readModelConfig(String filePath, boolean loadData) throws Exception {
		Object o = readConfigFile(filePath, ModelConfig.FILE_META_DATA, null);
		if (!(o instanceof ModelConfig)) {
			throw new Exception(getInvalidFileMessage(filePath));
		}
		ModelConfig mc = (ModelConfig) o;
		if (loadData) {
			loadSrcData(mc, filePath);
		}
		return mc;
	}

	public static void writeModelConfig(String filePath, ModelConfig mc) throws Exception {
		writeConfigFile(filePath, ModelConfig.FILE_META_DATA, mc, null);
	}

	/**
	 * Reads a time-series config file and loads its source data.
	 */
	public static TimeSeriesConfig readTimeSeriesConfig(String filePath) throws Exception {
		Object o = readConfigFile(filePath, TimeSeriesConfig.FILE_META_DATA, null);
		if (!(o instanceof TimeSeriesConfig)) {
			throw new Exception(getInvalidFileMessage(filePath));
		}
		TimeSeriesConfig tsc = (TimeSeriesConfig) o;
		loadSrcData(tsc, filePath);
		return tsc;
	}

	public static void writeTimeSeriesConfig(String filePath, TimeSeriesConfig tsc) throws Exception {
		writeConfigFile(filePath, TimeSeriesConfig.FILE_META_DATA, tsc, null);
	}

	/**
	 * Reads a predict config file; its model files go to a new temporary model directory.
	 */
	public static PredictConfig readPredictConfig(String filePath) throws Exception {
		return readPredictConfig(filePath, null);
	}

	/**
	 * Reads a predict config file and extracts its model files into modelDir, which becomes the
	 * config's model directory. A null modelDir means a new temporary directory.
	 */
	public static PredictConfig readPredictConfig(String filePath, File modelDir) throws Exception {
		File dir = modelDir;
		boolean isTempDir = dir == null;
		if (isTempDir) {
			dir = IDEUtils.createTempDir(DMConsts.MODEL_PRE);
		}
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + dir.getAbsolutePath());
		}
		try {
			Object o = readConfigFile(filePath, PredictConfig.FILE_META_DATA, dir);
			if (!(o instanceof PredictConfig)) {
				throw new Exception(getInvalidFileMessage(filePath));
			}
			PredictConfig pc = (PredictConfig) o;
			pc.setModelDir(dir);
			return pc;
		} catch (Exception e) {
			if (isTempDir) {
				deleteFile(dir);
			}
			throw e;
		}
	}

	/**
	 * Writes a predict config file with the files of the config's model directory.
	 */
	public static void writePredictConfig(String filePath, PredictConfig pc) throws Exception {
		writeConfigFile(filePath, PredictConfig.FILE_META_DATA, pc, pc.getModelDir());
	}

	/**
	 * Writes a predict config file with the files of modelDir. Returns null when done, otherwise
	 * the message to show.
	 */
	public static String writePredictConfig(String filePath, PredictConfig pc, File modelDir) {
		if (pc == null || modelDir == null || !modelDir.isDirectory()) {
			return IdeMessage.get().getMessage("dialogmodeling.nomodelfile");
		}
		try {
			writeConfigFile(filePath, PredictConfig.FILE_META_DATA, pc, modelDir);
			return null;
		} catch (Exception e) {
			error(e);
			return getThrowableString(e);
		}
	}

	private static String getInvalidFileMessage(String filePath) {
		return IdeMessage.get().getMessage("dmutils.invalidfile", filePath);
	}

	/**
	 * Loads the source data of a local model from its mtx file.
	 */
	private static void loadSrcData(ModelConfig mc, String configPath) throws Exception {
		if (mc.isRemote() || !StringUtils.isValidString(mc.getSrcFilePath())) {
			return;
		}
		File f = getSrcDataFile(mc.getSrcFilePath(), configPath);
		if (!f.isFile()) {
			throw new Exception(IdeMessage.get().getMessage("file.notexist", f.getAbsolutePath()));
		}
		DMCTable dmct = new DMCTable();
		dmct.load(f.getAbsolutePath());
		mc.setSrcData(dmct);
	}

	/**
	 * The file of a model's source data: an absolute path as it is; a relative one (the IDE keeps
	 * just the name) in the data directory, or else beside the config file.
	 */
	private static File getSrcDataFile(String srcFilePath, String configPath) {
		File f = new File(srcFilePath);
		if (f.isAbsolute()) {
			return f;
		}
		File inDataDir = new File(IDEUtils.getDataFilePath(srcFilePath));
		if (inDataDir.isFile()) {
			return inDataDir;
		}
		File parent = new File(configPath).getAbsoluteFile().getParentFile();
		if (parent != null) {
			File beside = new File(parent, srcFilePath);
			if (beside.isFile()) {
				return beside;
			}
		}
		return inDataDir;
	}

	/**
	 * Writes config and the files of modelDir (if not null) into the zip file filePath. The zip is
	 * written beside the file first, so a failure leaves an existing file as it was.
	 */
	private static void writeConfigFile(String filePath, String entryName, Object config, File modelDir)
			throws IOException {
		File f = new File(filePath).getAbsoluteFile();
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		File tmp = new File(parent, f.getName() + ".tmp");
		boolean done = false;
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
		try {
			zos.putNextEntry(new ZipEntry(entryName));
			ObjectOutputStream oos = new ObjectOutputStream(zos);
			oos.writeObject(config);
			oos.flush();
			zos.closeEntry();
			if (modelDir != null && modelDir.isDirectory()) {
				zipDir(zos, modelDir, MODEL_ENTRY_PREFIX);
			}
			zos.finish();
			done = true;
		} finally {
			zos.close();
			if (!done) {
				tmp.delete();
			}
		}
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void zipDir(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] subs = dir.listFiles();
		if (subs == null) {
			return;
		}
		for (File sub : subs) {
			String name = prefix + sub.getName();
			if (sub.isDirectory()) {
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				zipDir(zos, sub, name + "/");
			} else if (sub.isFile()) {
				zos.putNextEntry(new ZipEntry(name));
				Files.copy(sub.toPath(), zos);
				zos.closeEntry();
			}
		}
	}

	/**
	 * Reads the config object of a zip config file; with modelDir, the model files are extracted
	 * into it.
	 */
	private static Object readConfigFile(String filePath, String entryName, File modelDir) throws Exception {
		File f = new File(filePath);
		if (!f.isFile()) {
			throw new FileNotFoundException(IdeMessage.get().getMessage("file.notexist", filePath));
		}
		ZipFile zf;
		try {
			zf = new ZipFile(f);
		} catch (IOException e) {
			throw new Exception(getInvalidFileMessage(filePath), e);
		}
		try {
			ZipEntry entry = zf.getEntry(entryName);
			if (entry == null) {
				throw new Exception(getInvalidFileMessage(filePath));
			}
			Object config;
			ObjectInputStream ois = new DMObjectInputStream(new BufferedInputStream(zf.getInputStream(entry)));
			try {
				config = ois.readObject();
			} finally {
				ois.close();
			}
			if (modelDir != null) {
				extractZip(zf, modelDir, MODEL_ENTRY_PREFIX);
			}
			return config;
		} finally {
			zf.close();
		}
	}

	/**
	 * Extracts the entries of zf whose names start with prefix into dir, without the prefix.
	 * Entries may not point outside dir.
	 */
	public static void extractZip(ZipFile zf, File dir, String prefix) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (!name.startsWith(prefix) || name.length() == prefix.length()) {
				continue;
			}
			File out = new File(dir, name.substring(prefix.length()));
			if (!out.getCanonicalPath().startsWith(base)) {
				throw new IOException("Invalid entry " + name);
			}
			if (entry.isDirectory()) {
				out.mkdirs();
				continue;
			}
			File parent = out.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			InputStream is = zf.getInputStream(entry);
			try {
				Files.copy(is, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				is.close();
			}
		}
	}

	/////////////////////////////// types and fields ///////////////////////////////
	// Data types: 1 binary, 2 unary, 3 categorical, 11 numerical, 12 count, 13 datetime,
	// 20 identity, 21 text.

	/**
	 * Numerical, count and datetime data (datetimes are numbers of milliseconds).
	 */
	public static boolean isNumberType(byte type) {
		return type == 11 || type == 12 || type == 13;
	}

	/**
	 * Binary, unary and categorical data.
	 */
	public static boolean isEnumType(byte type) {
		return type == 1 || type == 2 || type == 3;
	}

	/**
	 * Types a model can predict: binary and categorical (classification), numerical and count
	 * (regression).
	 */
	public static boolean isSupporttedTargetType(byte type) {
		return type == 1 || type == 3 || type == 11 || type == 12;
	}

	/**
	 * Types a time series can forecast: numerical and count.
	 */
	public static boolean isSupporttedTimeSeriesTargetType(byte type) {
		return type == 11 || type == 12;
	}

	/**
	 * Missing value: null, blank text or NaN.
	 */
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof String) {
			return ((String) o).trim().length() == 0;
		}
		if (o instanceof Double) {
			return ((Double) o).isNaN();
		}
		if (o instanceof Float) {
			return ((Float) o).isNaN();
		}
		return false;
	}

	/**
	 * A number, date (milliseconds) or number text as double; NaN for anything else.
	 */
	public static double getDoubleValue(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof java.util.Date) {
			return ((java.util.Date) o).getTime();
		}
		if (o instanceof String) {
			Number n = Variant.parseNumber((String) o);
			if (n != null) {
				return n.doubleValue();
			}
		}
		return Double.NaN;
	}

	/**
	 * Milliseconds of a date, a number as long, or a date in text; null for anything else.
	 */
	public static Long getDateLong(Object o) {
		if (o instanceof java.util.Date) {
			return Long.valueOf(((java.util.Date) o).getTime());
		}
		if (o instanceof Number) {
			return Long.valueOf(((Number) o).longValue());
		}
		if (o instanceof String) {
			Object v = Variant.parse((String) o);
			if (v instanceof java.util.Date) {
				return Long.valueOf(((java.util.Date) v).getTime());
			}
		}
		return null;
	}

	/**
	 * Importance held in a table cell; NaN when the cell holds no number.
	 */
	public static double getImp(Object o) {
		return o instanceof java.util.Date ? Double.NaN : getDoubleValue(o);
	}

	/**
	 * Number of missing values (isNull) in seq.
	 */
	public static double getNullCount(Sequence seq) {
		if (seq == null) {
			return 0;
		}
		int count = 0;
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			if (isNull(seq.get(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Smallest value of seq, missing values left out; null when there is none.
	 */
	public static Object getMin(Sequence seq) {
		if (seq == null) {
			return null;
		}
		Object min = null;
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			Object v = seq.get(i);
			if (isNull(v)) {
				continue;
			}
			if (min == null || Variant.compare(v, min) < 0) {
				min = v;
			}
		}
		return min;
	}

	/**
	 * Logarithm of value to base.
	 */
	public static double log(double value, double base) {
		return Math.log(value) / Math.log(base);
	}

	/**
	 * The field named name; null when there is none.
	 */
	public static DMField getDMField(List<DMField> fieldList, String name) {
		if (fieldList == null || name == null) {
			return null;
		}
		for (DMField field : fieldList) {
			if (field != null && name.equals(field.getVarName())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The ID field: the first field of type 20 that is a column of dmct (any, when dmct is null).
	 */
	public static DMField getIDField(List<DMField> fieldList, DMCTable dmct) {
		if (fieldList == null) {
			return null;
		}
		for (DMField field : fieldList) {
			if (field == null || field.getDataType() != 20 || field.getVarName() == null) {
				continue;
			}
			if (dmct == null || dmct.getColumn(field.getVarName()) != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Settles target and ID of a new field list: the ID field (getIDField) is never a target, and
	 * when no field is a target yet, the last source field of a supported target type
	 * (isSupporttedTargetType) becomes the target.
	 */
	public static void initTargetAndIDField(List<DMField> fieldList, DMCTable dmct) {
		if (fieldList == null || fieldList.isEmpty()) {
			return;
		}
		DMField idField = getIDField(fieldList, dmct);
		if (idField != null) {
			idField.setTarget(false);
		}
		for (DMField field : fieldList) {
			if (field != null && field.isTarget()) {
				return;
			}
		}
		for (int i = fieldList.size() - 1; i >= 0; i--) {
			DMField field = fieldList.get(i);
			if (field == null || field == idField || !field.isSource()) {
				continue;
			}
			if (isSupporttedTargetType(field.getDataType())) {
				field.setTarget(true);
				return;
			}
		}
	}

	/**
	 * A field name as it comes from a file header, made the way field names are kept: blanks and a
	 * byte order mark around it removed, and surrounding double quotes taken away ("" inside them
	 * stands for one quote).
	 */
	public static String validFieldName(String name) {
		if (name == null) {
			return null;
		}
		String s = name;
		if (s.length() > 0 && s.charAt(0) == '\uFEFF') {
			s = s.substring(1);
		}
		s = s.trim();
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			s = s.substring(1, s.length() - 1).replace("\"\"", "\"").trim();
		}
		return s;
	}

	/**
	 * Quotes a name for a csv header: "a" for a, with inner quotes doubled.
	 */
	public static String addQuota(String name) {
		if (name == null) {
			return null;
		}
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Sets the texts that read as missing values when data is imported. missingFormat lists them
	 * separated by '|' (e.g. "NULL|N/A"); blank parts are left out, quoted parts unquoted. Null or
	 * blank text means none.
	 */
	public static void setMissingFormat(String missingFormat) {
		List<String> list = new ArrayList<String>();
		if (StringUtils.isValidString(missingFormat)) {
			ArgumentTokenizer at = new ArgumentTokenizer(missingFormat, '|');
			while (at.hasNext()) {
				String exp = at.next();
				if (exp == null) {
					continue;
				}
				exp = exp.trim();
				if (exp.length() == 0) {
					continue;
				}
				char c = exp.charAt(0);
				if (exp.length() >= 2 && (c == '"' || c == '\'') && exp.charAt(exp.length() - 1) == c) {
					exp = Escape.removeEscAndQuote(exp);
				}
				if (!list.contains(exp)) {
					list.add(exp);
				}
			}
		}
		Env.setNullStrings(list.isEmpty() ? null : list.toArray(new String[list.size()]));
	}

	/////////////////////////////// data of tables and data files ///////////////////////////////

	/**
	 * All values of a column; null when dmct has no such column.
	 */
	public static Sequence getFixCol(DMCTable dmct, String colName) throws Exception {
		return dmct.getCol(colName);
	}

	/**
	 * At most fixCount values of a column, taken at even distances over its rows (getSamplePos);
	 * all values when fixCount is 0 or less or not below the row count. Columns of one table give
	 * the values of the same rows for the same fixCount. Null when dmct has no such column.
	 */
	public static Sequence getFixCol(DMCTable dmct, String colName, int fixCount) throws Exception {
		DMCColumn col = dmct.getColumn(colName);
		if (col == null) {
			return null;
		}
		int len = dmct.length();
		if (fixCount <= 0 || fixCount >= len) {
			return dmct.getCol(colName);
		}
		Sequence seq = new Sequence(fixCount);
		DMCColumnReader reader = new DMCColumnReader(col);
		try {
			int cur = 0;
			for (int i = 0; i < fixCount; i++) {
				int pos = getSamplePos(i, fixCount, len);
				reader.skipRecord(pos - cur);
				seq.add(reader.next());
				cur = pos + 1;
			}
		} finally {
			reader.finish();
		}
		return seq;
	}

	/**
	 * Index (from 0) of the i-th of count rows taken at even distances from len rows.
	 */
	private static int getSamplePos(int i, int count, int len) {
		return (int) ((long) i * len / count);
	}

	/**
	 * A reader of a column; null when dmct has no such column. The caller finishes it.
	 */
	public static DMCColumnReader getDMCColumnReader(DMCTable dmct, String colName) throws Exception {
		DMCColumn col = dmct.getColumn(colName);
		return col == null ? null : new DMCColumnReader(col);
	}

	/**
	 * count records of t taken at even distances (getSamplePos), as a new table; t itself when
	 * count is not below its length.
	 */
	public static Table getSampleTable(Table t, int count) {
		if (t == null || count >= t.length()) {
			return t;
		}
		int len = t.length();
		count = Math.max(count, 0);
		Table result = new Table(t.dataStruct().getFieldNames(), count);
		for (int i = 0; i < count; i++) {
			result.newLast(t.getRecord(getSamplePos(i, count, len) + 1).getFieldValues());
		}
		return result;
	}

	/**
	 * The rows of the named columns of dmct, at most count of them taken at even distances
	 * (getSamplePos); all rows when count is 0 or less.
	 */
	public static Table getSampleTable(DMCTable dmct, String[] colNames, int count) throws Exception {
		int len = dmct.length();
		if (count <= 0 || count >= len) {
			return dmct.fetch(colNames, 1, len);
		}
		ArrayList<String> cns = new ArrayList<String>(Arrays.asList(colNames));
		Table result = new Table(colNames, count);
		DMCTableReader reader = new DMCTableReader(dmct, cns);
		try {
			int cur = 0;
			for (int i = 0; i < count; i++) {
				int pos = getSamplePos(i, count, len);
				reader.SkipRecord(pos - cur);
				result.newLast(reader.next());
				cur = pos + 1;
			}
		} finally {
			reader.finish();
		}
		return result;
	}

	/**
	 * count members of seq taken at even distances (getSamplePos), as a new sequence; seq itself
	 * when count is not below its length.
	 */
	public static Sequence getSampleSequence(Sequence seq, int count) {
		if (seq == null || count >= seq.length()) {
			return seq;
		}
		int len = seq.length();
		count = Math.max(count, 0);
		Sequence result = new Sequence(count);
		for (int i = 0; i < count; i++) {
			result.add(seq.get(getSamplePos(i, count, len) + 1));
		}
		return result;
	}

	/**
	 * All rows of the named columns (all columns when colNames is null).
	 */
	public static Table getTableFromDMCTable(DMCTable dmct, String[] colNames) throws Exception {
		return getTableFromDMCTable(dmct, dmct.length(), colNames);
	}

	/**
	 * The first count rows of the named columns (all columns when colNames is null).
	 */
	public static Table getTableFromDMCTable(DMCTable dmct, int count, String[] colNames) throws Exception {
		if (colNames == null) {
			colNames = dmct.getColNames();
		}
		return dmct.fetch(colNames, 1, count);
	}

	/**
	 * All rows of the named columns. With autoID the first name is a column of row numbers from 1
	 * (ID_AUTO) that dmct does not hold.
	 */
	public static Table fetchMPTable(DMCTable dmct, String[] colNames, boolean autoID) throws Exception {
		if (!autoID) {
			return dmct.fetch(colNames, 1, dmct.length());
		}
		Table data = dmct.fetch(Arrays.copyOfRange(colNames, 1, colNames.length), 1, dmct.length());
		Table result = new Table(colNames, data.length());
		int len = data.length();
		for (int i = 1; i <= len; i++) {
			Object[] vals = new Object[colNames.length];
			vals[0] = Integer.valueOf(i);
			System.arraycopy(data.getRecord(i).getFieldValues(), 0, vals, 1, colNames.length - 1);
			result.newLast(vals);
		}
		return result;
	}

	/**
	 * The values of column colName at the rows whose ID is one of ids: a table of the ID (field
	 * idName, or ID holding row numbers from 1 when idName is null) and the value, one record per
	 * member of ids in its order; the value is null when no row has that ID. IDs are compared by
	 * value.
	 */
	public static Table getColByIDs(DMCTable dmct, String colName, String idName, Sequence ids) throws Exception {
		DMCColumn col = dmct.getColumn(colName);
		DMCColumn idCol = idName == null ? null : dmct.getColumn(idName);
		if (col == null || (idName != null && idCol == null)) {
			throw new RQException(com.renrorex.datamine.resources.EngineMessage.get().getMessage("prep.nonCol", col == null ? colName : idName));
		}
		int count = ids.length();
		TreeMap<Object, ArrayList<Integer>> locs = new TreeMap<Object, ArrayList<Integer>>(new BaseComparator());
		for (int i = 1; i <= count; i++) {
			ArrayList<Integer> list = locs.get(ids.get(i));
			if (list == null) {
				list = new ArrayList<Integer>();
				locs.put(ids.get(i), list);
			}
			list.add(i);
		}
		Object[] vals = new Object[count + 1];
		DMCColumnReader reader = new DMCColumnReader(col);
		DMCColumnReader idReader = idCol == null ? null : new DMCColumnReader(idCol);
		try {
			for (int r = 1; reader.hasNext(); r++) {
				Object val = reader.next();
				Object id = idReader == null ? Integer.valueOf(r) : idReader.next();
				ArrayList<Integer> list = id == null ? null : locs.remove(id);
				if (list != null) {
					for (int i : list) {
						vals[i] = val;
					}
					if (locs.isEmpty()) {
						break;
					}
				}
			}
		} finally {
			reader.finish();
			if (idReader != null) {
				idReader.finish();
			}
		}
		Table result = new Table(new String[] { idName == null ? "ID" : idName, colName }, count);
		for (int i = 1; i <= count; i++) {
			result.newLast(new Object[] { ids.get(i), vals[i] });
		}
		return result;
	}

	/**
	 * A copy of t with new records, so that rows can be removed from it without changing t.
	 */
	public static Table cloneTable(Table t) {
		return t == null ? null : t.derive("o");
	}

	/**
	 * The records of t that pass the filter expression of opt, when opt uses one; otherwise t.
	 */
	public static Table getExportTable(Table t, ExportOpt opt) {
		if (t == null || opt == null || !opt.isUseFilterExp() || !StringUtils.isValidString(opt.getFilterExp())) {
			return t;
		}
		return (Table) t.select(new Expression(opt.getFilterExp()), null, new Context());
	}

	/**
	 * Record index (from 1) of dmct with all columns; null when there is none.
	 */
	public static BaseRecord getRecord(DMCTable dmct, int index) throws Exception {
		if (index < 1) {
			return null;
		}
		Table t = dmct.fetch(index, 1);
		return t == null || t.length() == 0 ? null : t.getRecord(1);
	}

	/**
	 * Average of the numbers in a column, as a Double; null when it holds none or there is no such
	 * column.
	 */
	public static Object getDMCColAverage(DMCTable dmct, String colName) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			return null;
		}
		double sum = 0;
		int count = 0;
		try {
			while (reader.hasNext()) {
				Object val = reader.next();
				if (val instanceof Number && !isNull(val)) {
					sum += ((Number) val).doubleValue();
					count++;
				}
			}
		} finally {
			reader.finish();
		}
		return count == 0 ? null : Double.valueOf(sum / count);
	}

	/**
	 * The first value of a column that is not null; null when there is none or no such column.
	 */
	public static Object getDMCColIfn(DMCTable dmct, String colName) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			return null;
		}
		try {
			while (reader.hasNext()) {
				Object val = reader.next();
				if (val != null) {
					return val;
				}
			}
			return null;
		} finally {
			reader.finish();
		}
	}

	/**
	 * The first value of a field that is not null (getDMCColIfn).
	 */
	public static Object getFirstValue(DMCTable dmct, String colName) throws Exception {
		return getDMCColIfn(dmct, colName);
	}

	/**
	 * Smallest and largest value of a column, missing values (isNull) left out: {min, max}, both
	 * null when it holds no value; null when there is no such column.
	 */
	public static Object[] calcMaxAndMin(DMCTable dmct, String colName) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		return reader == null ? null : Arrays.copyOf(scanColumn(reader), 2);
	}

	/**
	 * Reads a column to its end and finishes the reader: {smallest value, largest value, number of
	 * missing values}, missing values (isNull) left out of the first two.
	 */
	private static Object[] scanColumn(DMCColumnReader reader) throws Exception {
		Object min = null;
		Object max = null;
		int nullCount = 0;
		try {
			while (reader.hasNext()) {
				Object val = reader.next();
				if (isNull(val)) {
					nullCount++;
					continue;
				}
				if (min == null || Variant.compare(val, min) < 0) {
					min = val;
				}
				if (max == null || Variant.compare(val, max) > 0) {
					max = val;
				}
			}
		} finally {
			reader.finish();
		}
		return new Object[] { min, max, Integer.valueOf(nullCount) };
	}

	/**
	 * Whether a model of dmct is built by groups (big data): only where big data is supported and
	 * dmct has more rows than a group holds at most by default.
	 */
	public static boolean useBigGroup(DMCTable dmct) {
		return isBigData() && dmct != null && dmct.length() > new ModelMetaData().getGroupMaxCount();
	}

	/////////////////////////////// statistics of fields, targets and model evaluation ///////////////////////////////

	/** More distinct values than this are not kept while the type of a column is found. */
	private static final int TYPE_MAX_DISTINCT = 100000;
	/** More distinct texts than this make a text column (21) instead of a categorical one. */
	private static final int TYPE_MAX_ENUM = 1024;
	/** Prefix of the names of the predicted columns (getTargetNames). */
	private static final String PREDICT_PREFIX = "P_";
	/** Points of a ROC curve, groups of the lift and recall and of the KS statistic. */
	private static final int ROC_POINTS = 100;
	private static final int LIFT_GROUPS = 20;
	private static final int KS_GROUPS = 10;

	/**
	 * Checks that every field of the list that is not computed is a column of dmct.
	 */
	public static void checkFieldList(DMCTable dmct, List<DMField> fieldList) {
		if (dmct == null || fieldList == null) {
			return;
		}
		for (DMField field : fieldList) {
			if (field != null && !field.isComputeCol() && dmct.getColumn(field.getVarName()) == null) {
				throw new RQException(IdeMessage.get().getMessage("modelmetadata.fieldnotfound", field.getVarName()));
			}
		}
	}

	/**
	 * Number of distinct values (null included) of the field in dmct.
	 */
	public static int getCard(DMCTable dmct, DMField field) throws Exception {
		Sequence seq = getFixCol(dmct, field.getVarName());
		if (seq == null) {
			return 0;
		}
		checkFieldSequence(seq, field);
		return seq.id(null).length();
	}

	/**
	 * Whether the non-missing values of a column are of more than one kind of number, date and
	 * text (and so are compared as text).
	 */
	public static boolean isMultiType(DMCTable dmct, String colName) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			return false;
		}
		try {
			int kinds = 0;
			while (reader.hasNext()) {
				kinds |= getValueKind(reader.next());
				if (Integer.bitCount(kinds) > 1) {
					return true;
				}
			}
			return false;
		} finally {
			reader.finish();
		}
	}

	private static boolean isMultiType(Sequence seq) {
		int kinds = 0;
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			kinds |= getValueKind(seq.get(i));
		}
		return Integer.bitCount(kinds) > 1;
	}

	/** 1 for a number, 2 for a date, 4 for other values, 0 for a missing value. */
	private static int getValueKind(Object o) {
		if (isNull(o)) {
			return 0;
		}
		if (o instanceof Number) {
			return 1;
		}
		return o instanceof java.util.Date ? 2 : 4;
	}

	/**
	 * A field of the type the values of a column read as (see getDMFieldFromDTConfig).
	 */
	public static DMField getDMFieldFromData(DMCTable dmct, String colName) throws Exception {
		return getDMFieldFromData(dmct, colName, 0, null);
	}

	/**
	 * Reads at most rowCount values of a column (all when rowCount is 0 or less) into dtConfig (a
	 * new one when null), which may already hold the values of other parts of the same data, and
	 * returns the field of the type all of them read as.
	 */
	public static DMField getDMFieldFromData(DMCTable dmct, String colName, int rowCount, DMFieldTypeConfig dtConfig)
			throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			throw new RQException(IdeMessage.get().getMessage("modelmetadata.fieldnotfound", colName));
		}
		if (dtConfig == null) {
			dtConfig = new DMFieldTypeConfig();
		}
		try {
			int count = 0;
			while (reader.hasNext() && (rowCount <= 0 || count < rowCount)) {
				scanTypeValue(dtConfig, reader.next());
				count++;
			}
		} finally {
			reader.finish();
		}
		DMField field = getDMFieldFromDTConfig(dtConfig);
		field.setVarName(colName);
		dtConfig.setField(field);
		return field;
	}

	/**
	 * Adds a value to the scan state of a column: dt is the kind of its values so far (-1 none,
	 * 12 whole numbers, 11 numbers, 13 dates, 21 texts, 3 mixed), isCount whether all numbers are
	 * whole and not negative, isID whether all whole numbers so far rose by one (index holds the
	 * last of them), isDistinct whether no value came twice; hs holds the distinct values (up to
	 * TYPE_MAX_DISTINCT) and lenSet the lengths of the texts.
	 */
	private static void scanTypeValue(DMFieldTypeConfig dtc, Object o) {
		dtc.setRowCount(dtc.getRowCount() + 1);
		if (isNull(o)) {
			dtc.setNullCount(dtc.getNullCount() + 1);
			return;
		}
		byte kind;
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			boolean whole = d == Math.rint(d) && !Double.isInfinite(d);
			kind = whole ? (byte) 12 : (byte) 11;
			if (!whole || d < 0) {
				dtc.setCount(false);
			}
			boolean first = dtc.getRowCount() - dtc.getNullCount() == 1;
			if (!whole || d > Integer.MAX_VALUE || d < Integer.MIN_VALUE || (!first && (long) d != dtc.getIndex() + 1L)) {
				dtc.setID(false);
			} else {
				dtc.setIndex((int) d);
			}
		} else if (o instanceof java.util.Date) {
			kind = 13;
		} else {
			kind = 21;
			dtc.getLenSet().add(Integer.valueOf(o.toString().length()));
		}
		byte dt = dtc.getDt();
		if (dt == -1) {
			dt = kind;
		} else if (dt != kind) {
			dt = (dt == 11 || dt == 12) && (kind == 11 || kind == 12) ? (byte) 11 : (byte) 3;
		}
		dtc.setDt(dt);
		if (dtc.getHs().size() < TYPE_MAX_DISTINCT) {
			if (!dtc.getHs().add(o instanceof Number ? Double.valueOf(((Number) o).doubleValue()) : o)) {
				dtc.setDistinct(false);
			}
		}
	}

	/**
	 * The field of the type the scanned values of a column read as: no value gives text (21); one
	 * or two distinct values unary (2) or binary (1); dates datetime (13); numbers with fractions
	 * numerical (11); whole numbers identity (20) when they rise by one without gaps, missing
	 * values or repeats, else count (12) when none is negative, else numerical; texts identity
	 * (20) when all differ and have one length, text (21) when all differ or there are more than
	 * TYPE_MAX_ENUM of them, else categorical (3); values of several kinds categorical.
	 */
	public static DMField getDMFieldFromDTConfig(DMFieldTypeConfig dtConfig) {
		int distinct = dtConfig.getHs().size();
		int valueCount = dtConfig.getRowCount() - dtConfig.getNullCount();
		boolean unique = dtConfig.isDistinct() && valueCount > 2 && dtConfig.getNullCount() == 0;
		byte dt = dtConfig.getDt();
		byte type;
		if (dt == -1) {
			type = 21;
		} else if (distinct == 1) {
			type = 2;
		} else if (distinct == 2) {
			type = 1;
		} else if (dt == 13 || dt == 11) {
			type = dt;
		} else if (dt == 12) {
			type = unique && dtConfig.isID() ? (byte) 20 : dtConfig.isCount() ? (byte) 12 : (byte) 11;
		} else if (dt == 21) {
			if (unique && dtConfig.getLenSet().size() == 1) {
				type = 20;
			} else if (unique || distinct > TYPE_MAX_ENUM) {
				type = 21;
			} else {
				type = 3;
			}
		} else {
			type = 3;
		}
		DMField field = new DMField();
		if (dtConfig.getField() != null) {
			field.setVarName(dtConfig.getField().getVarName());
		}
		field.setDataType(type);
		return field;
	}

	/**
	 * checkFieldSequence(seq, field, false).
	 */
	public static void checkFieldSequence(Sequence seq, DMField field) {
		checkFieldSequence(seq, field, false);
	}

	/**
	 * Makes the values of a field fit its type, in place. Missing values (isNull) become null.
	 * Numerical and count fields: number texts become numbers, other values null. Datetime
	 * fields: texts in the field's format (or any date text) become dates, numbers stay
	 * (milliseconds), other values null. Categorical fields whose values are of several kinds
	 * (isMultiType true, or found in seq) get all values as text.
	 */
	public static void checkFieldSequence(Sequence seq, DMField field, boolean isMultiType) {
		if (seq == null || field == null) {
			return;
		}
		byte type = field.getDataType();
		if (!isNumberType(type) && !isEnumType(type)) {
			return;
		}
		SimpleDateFormat sdf = null;
		if (type == 13 && StringUtils.isValidString(field.getDataFormat())) {
			sdf = new SimpleDateFormat(field.getDataFormat());
			sdf.setLenient(false);
		}
		boolean toText = isEnumType(type) && (isMultiType || isMultiType(seq));
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			Object o = seq.get(i);
			Object v = o;
			if (isNull(o)) {
				v = null;
			} else if (type == 13) {
				if (o instanceof String) {
					v = parseDate((String) o, sdf);
				} else if (!(o instanceof java.util.Date) && !(o instanceof Number)) {
					v = null;
				}
			} else if (isNumberType(type)) {
				if (o instanceof String) {
					v = Variant.parseNumber((String) o);
				} else if (!(o instanceof Number)) {
					v = null;
				}
			} else if (toText && !(o instanceof String)) {
				v = o.toString();
			}
			if (v != o) {
				seq.set(i, v);
			}
		}
	}

	/** A date text read in the format of sdf, or as any date when sdf is null; null if it is none. */
	private static Object parseDate(String text, SimpleDateFormat sdf) {
		if (sdf != null) {
			ParsePosition pos = new ParsePosition(0);
			java.util.Date d = sdf.parse(text.trim(), pos);
			return d != null && pos.getIndex() == text.trim().length() ? d : null;
		}
		Object v = Variant.parse(text);
		return v instanceof java.util.Date ? v : null;
	}

	/**
	 * Replaces the dates of seq by their milliseconds (Long), in place.
	 */
	public static void replaceDateValue(Sequence seq) {
		if (seq == null) {
			return;
		}
		int len = seq.length();
		for (int i = 1; i <= len; i++) {
			Object o = seq.get(i);
			if (o instanceof java.util.Date) {
				seq.set(i, Long.valueOf(((java.util.Date) o).getTime()));
			}
		}
	}

	/**
	 * Values of a categorical target whose statistics get a column each (the default of
	 * DMField.getTableRTColNames): its class values, as text, at most the model's enum category
	 * count of them; read from the model's data when the target has none yet.
	 */
	public static String[] getDefaultRTColNames(ModelConfig mc, DMField targetField) throws Exception {
		Sequence vals = getFieldValues(targetField);
		if (vals.length() == 0 && mc.getSrcData() != null) {
			Sequence seq = getFixCol(mc.getSrcData(), targetField.getVarName());
			if (seq != null) {
				checkFieldSequence(seq, targetField);
				Sequence ids = seq.id(null);
				for (int i = 1; i <= ids.length(); i++) {
					if (!isNull(ids.get(i))) {
						vals.add(ids.get(i));
					}
				}
			}
		}
		int count = Math.min(vals.length(), Math.max(1, mc.getModelMetaData().getEnumCategoryCount()));
		String[] names = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = vals.get(i + 1).toString();
		}
		return names;
	}

	/**
	 * Class values of a field (its list values without missing ones); empty when it has none.
	 */
	public static Sequence getFieldValues(DMField field) {
		Sequence result = new Sequence();
		Sequence vals = field.getListValues();
		int len = vals == null ? 0 : vals.length();
		for (int i = 1; i <= len; i++) {
			if (!isNull(vals.get(i))) {
				result.add(vals.get(i));
			}
		}
		return result;
	}

	/**
	 * Number of models of a model config: the classes of a categorical target (type 3), else the
	 * targets.
	 */
	public static int getTargetCount(ModelMetaData mmd) {
		List<DMField> targetFields = mmd.getTargetFields();
		if (mmd.getTargetType() == 3) {
			return getFieldValues(targetFields.get(0)).length();
		}
		return targetFields.size();
	}

	/**
	 * Names of the predicted columns: for several targets the targets predicted and their
	 * probability; for a categorical target (type 3) P_target_class for each class; else
	 * P_target.
	 */
	public static String[] getTargetNames(PredictConfig pc) {
		ModelMetaData mmd = pc.getModelMetaData();
		List<DMField> targetFields = mmd.getTargetFields();
		if (mmd.isMultiTarget()) {
			return new String[] { PREDICT_PREFIX + "TARGETS", PREDICT_PREFIX + "PROBABILITY" };
		}
		String name = PREDICT_PREFIX + targetFields.get(0).getVarName();
		if (mmd.getTargetType() != 3) {
			return new String[] { name };
		}
		Sequence vals = getFieldValues(targetFields.get(0));
		String[] names = new String[vals.length()];
		for (int i = 0; i < names.length; i++) {
			names[i] = name + "_" + vals.get(i + 1);
		}
		return names;
	}

	/**
	 * Name of the column of the labels (0 or 1) that a binary target's predicted probabilities
	 * give at the threshold of the predict config (PredictConfig.isOutputLabel): P_target_LABEL.
	 */
	public static String getTargetLabelName(PredictConfig pc) {
		return PREDICT_PREFIX + pc.getModelMetaData().getTargetFields().get(0).getVarName() + "_LABEL";
	}

	/**
	 * Whether the preparation of the model transformed its target (skew), so that its performance
	 * on the transformed target can be shown too.
	 */
	public static boolean isTargetTransfered(PredictConfig pc) {
		PrepRecord pr = pc.getRestorePrepRecord();
		return pr != null && pr.ifTargetSkewConvert();
	}

	/**
	 * AUC of a binary model.
	 */
	public static Double calcAUC(ModelEvaluation eval) {
		return Double.valueOf(eval.AUC());
	}

	/**
	 * GINI of a binary model, from its AUC (computed when null).
	 */
	public static Double calcGINI(ModelEvaluation eval, Double auc) {
		return Double.valueOf(auc == null ? eval.GINI() : eval.GINI(auc.doubleValue()));
	}

	/**
	 * KS of a binary model: the largest gap of the cumulative shares of events and non-events
	 * over KS_GROUPS groups.
	 */
	public static Double calcKS(ModelEvaluation eval) {
		return Double.valueOf(eval.KS1(KS_GROUPS));
	}

	/**
	 * ROC curve of a binary model (1-specificity, sensitivity) in ROC_POINTS steps.
	 */
	public static Table calcROC(ModelEvaluation eval) {
		return eval.ROC(ROC_POINTS);
	}

	/**
	 * Lift and recall of a binary model by LIFT_GROUPS groups of the highest scores: Decile,
	 * lift, recall, cumulative lift and cumulative recall of the groups so far.
	 */
	public static Table calcLiftAndRecall(ModelEvaluation eval) {
		Table lr = eval.liftAndRecall(LIFT_GROUPS);
		// the same groups with their numbers of non-events and events
		Table ks = eval.KS(LIFT_GROUPS);
		double rows = 0, events = 0;
		int len = lr.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = ks.getRecord(i);
			rows += ((Number) r.getFieldValue(1)).doubleValue() + ((Number) r.getFieldValue(2)).doubleValue();
			events += ((Number) r.getFieldValue(2)).doubleValue();
		}
		Table result = new Table(new String[] { "Decile", "lift", "recall", "cumulative_lift", "cumulative_recall" });
		double cumRows = 0, cumEvents = 0;
		for (int i = 1; i <= len; i++) {
			BaseRecord r = lr.getRecord(i);
			BaseRecord k = ks.getRecord(i);
			cumRows += ((Number) k.getFieldValue(1)).doubleValue() + ((Number) k.getFieldValue(2)).doubleValue();
			cumEvents += ((Number) k.getFieldValue(2)).doubleValue();
			double cumLift = cumRows == 0 || events == 0 ? 0 : (cumEvents / cumRows) / (events / rows);
			double cumRecall = events == 0 ? 0 : cumEvents / events;
			result.newLast(new Object[] { r.getFieldValue(0), r.getFieldValue(1), r.getFieldValue(2),
					Double.valueOf(cumLift), Double.valueOf(cumRecall) });
		}
		return result;
	}

	/**
	 * Accuracy, precision and recall of a binary model at the thresholds of the setting (the
	 * defaults of ConfigOptions when null).
	 */
	public static Table calcAccuracy(ModelEvaluation eval, AccuracySetting setting) {
		if (setting == null) {
			setting = new AccuracySetting();
		}
		return eval.Accuracy(setting.getAccuracyMin().doubleValue(), setting.getAccuracyMax().doubleValue(),
				setting.getAccuracyCount().intValue());
	}

	/////////////////////////////// Python server: parameter files and results ///////////////////////////////
	// The files follow the formats written down in the header of python/MainSocketServer.py.

	private static final Charset PY_CHARSET = Charset.forName("UTF-8");
	private static final String PY_OPT = "tcq";

	/**
	 * Writes the parameter file of a model build: the data file dataPath, whose last column is
	 * targetName, and the output files modelPath (model.ym), predictPath (p.csv), adviserPath
	 * (a.csv) and infoPath (i.json). Without dataInfo the row count is taken from srcData.
	 */
	public static void exportBuildModelParamJson(ModelMetaData mmd, String jsonPath, String dataPath,
			String targetName, String encoding, boolean isResample, String modelPath, String predictPath,
			String adviserPath, String infoPath, String logFile, DataInfoParam dataInfo, DMCTable srcData,
			MessageHandler mh) throws Exception {
		BuildModelParam bmp = new BuildModelParam(mmd);
		bmp.setResample(isResample);
		fillDataSourceParam(bmp.getDataSourceParam(), mmd, dataPath, targetName, encoding, dataInfo, srcData);
		EnsembleModelParam emp = bmp.getEnsembleModelParam();
		if (StringUtils.isValidString(mmd.getEnsembleFunc())) {
			emp.setEnsembleFunc(mmd.getEnsembleFunc());
		}
		emp.setCriterion(mmd.getCriterion());
		emp.setBestN(mmd.getEnsembleBestN());
		ModelOutputParam mop = bmp.getOutputParam();
		mop.setModelPath(modelPath);
		mop.setPredictPath(predictPath);
		mop.setAdviserPath(adviserPath);
		mop.setInfoPath(infoPath);
		bmp.getLogParam().setLogFile(logFile);

		JSONObject jo = new JSONObject(true);
		jo.put("classModels", getModelsJSON(bmp.getClassModels()));
		jo.put("regressionModels", getModelsJSON(bmp.getRegressionModels()));
		jo.put("multiClassModels", getModelsJSON(bmp.getMultiClassModels()));
		jo.put("dataSourceParam", getDataSourceJSON(bmp.getDataSourceParam()));
		jo.put("ensembleMethod", bmp.getEnsembleMethod());
		JSONObject joe = new JSONObject(true);
		joe.put("ensembleFunc", emp.getEnsembleFunc());
		joe.put("criterion", emp.getCriterion());
		joe.put("bestN", emp.getBestN());
		jo.put("ensembleModelParam", joe);
		jo.put("resample", bmp.isResample());
		jo.put("resampleBestN", bmp.getResampleBestN());
		JSONObject joo = new JSONObject(true);
		joo.put("modelPath", mop.getModelPath());
		joo.put("predictPath", mop.getPredictPath());
		joo.put("adviserPath", mop.getAdviserPath());
		joo.put("infoPath", mop.getInfoPath());
		jo.put("outputParam", joo);
		jo.put("logParam", bmp.getLogParam().getJSONObject());
		jo.put("chunkSize", bmp.getChunkSize());
		jo.put("adjustProb", bmp.isAdjustProb());
		jo.put("randomState", bmp.getRandomState());
		writeParamFile(jsonPath, jo);
	}

	/**
	 * Writes the parameter file of a variable selection on the data file dataPath; the result
	 * goes to vsp's outFile.
	 */
	public static void exportVarSelectParamJson(VarSelectParam vsp, ModelMetaData mmd, String jsonPath,
			String dataPath, String targetName, String encoding, String logFile, DataInfoParam dataInfo,
			DMCTable srcData, MessageHandler mh) throws Exception {
		vsp.setModelMetaData(mmd);
		fillDataSourceParam(vsp.getDataSourceParam(), mmd, dataPath, targetName, encoding, dataInfo, srcData);
		vsp.getLogParam().setLogFile(logFile);

		JSONObject jo = new JSONObject(true);
		jo.put("dataSourceParam", getDataSourceJSON(vsp.getDataSourceParam()));
		jo.put("logParam", vsp.getLogParam().getJSONObject());
		jo.put("chunkSize", vsp.getChunkSize());
		jo.put("randomState", vsp.getRandomState());
		jo.put("method", vsp.getMethod());
		jo.put("featuresNumber", vsp.getFeaturesNumber());
		jo.put("lossRate", vsp.getLossRate());
		jo.put("criterion", mmd.getCriterion());
		jo.put("outFile", vsp.getOutFile());
		writeParamFile(jsonPath, jo);
	}

	/**
	 * Writes the parameter file of one step of a time-series forecast on the data file dataPath
	 * ([timeline or ID_AUTO, target]); the results go to ofile (JSON) and opredict (CSV).
	 */
	public static void exportTimeSeriesParamJson(TimeSeriesMetaData mmd, String jsonPath, String dataPath,
			int predictStep, String encoding, String ofile, String opredict, MessageHandler mh)
			throws Exception {
		TimeSeriesParam tsp = new TimeSeriesParam(mmd);
		tsp.setCriterion(mmd.getRealCriterion());
		tsp.setPredictStep(predictStep);
		tsp.setOfile(ofile);
		tsp.setOpredict(opredict);
		tsp.getLogParam().setLogFile(mmd.getLogFile());
		DataSourceParam dsp = tsp.getDataSourceParam();
		dsp.setDataPath(dataPath);
		dsp.setTargetName(mmd.getTargetSeriesName());
		dsp.setModelType("regression");
		dsp.setIdName(StringUtils.isValidString(mmd.getTimeline()) ? mmd.getTimeline() : "ID_AUTO");
		dsp.setEncoding(encoding);

		JSONObject jo = new JSONObject(true);
		jo.put("regressionModels", getModelsJSON(tsp.getRegressionModels()));
		jo.put("dataSourceParam", getDataSourceJSON(dsp));
		jo.put("criterion", tsp.getCriterion());
		jo.put("predictStep", tsp.getPredictStep());
		jo.put("logParam", tsp.getLogParam().getJSONObject());
		jo.put("chunkSize", tsp.getChunkSize());
		jo.put("randomState", tsp.getRandomState());
		jo.put("ofile", tsp.getOfile());
		jo.put("opredict", tsp.getOpredict());
		writeParamFile(jsonPath, jo);
	}

	/**
	 * Writes the parameter file of a prediction of the data file dataPath with the model file
	 * modelPath. The result file is removed first: the server writes it only when it succeeds.
	 */
	public static void exportPredictParamJson(String jsonPath, String modelPath, String dataPath,
			String resultPath, int chunkSize, String logFile) throws Exception {
		PredictParam pp = new PredictParam();
		pp.setModelPath(modelPath);
		pp.setDataPath(dataPath);
		pp.setResultPath(resultPath);
		pp.setChunkSize(chunkSize);
		pp.getLogParam().setLogFile(logFile);
		Files.write(new File(jsonPath).toPath(), pp.toString().getBytes(PY_CHARSET));
		if (resultPath != null) {
			new File(resultPath).delete();
		}
	}

	/**
	 * The parameters of a prediction whose data and result travel over the connection (no data
	 * or result file), with the key json_path that the connection expects (no file: null).
	 */
	public static JSONObject getPredictParamJSONObject(String modelPath, int chunkSize, String logFile) {
		PredictParam pp = new PredictParam();
		pp.setModelPath(modelPath);
		pp.setChunkSize(chunkSize);
		pp.getLogParam().setLogFile(logFile);
		JSONObject jo = pp.getJSONObject();
		jo.put("json_path", null);
		return jo;
	}

	/**
	 * The data information of a build or a variable selection. With rowIds (a binary target) n is
	 * the balance multiple: at most n majority rows per minority row are used for training (0:
	 * all); without them n is the row count. p is the test fraction, t the resample multiple.
	 */
	public static DataInfoParam getDataInfoParam(RowIds rowIds, int n, float p, Integer t, int colCount) {
		DataInfoParam dip = new DataInfoParam();
		dip.setRowIds(rowIds);
		dip.setNrows(n);
		dip.setP(p);
		dip.setT(t == null ? 0 : t.intValue());
		dip.setColCount(colCount);
		return dip;
	}

	private static void fillDataSourceParam(DataSourceParam dsp, ModelMetaData mmd, String dataPath,
			String targetName, String encoding, DataInfoParam dataInfo, DMCTable srcData) {
		dsp.setDataPath(dataPath);
		dsp.setTargetName(targetName);
		dsp.setModelType(getPythonModelType(mmd.getTargetType()));
		dsp.setIdName(mmd.getIdName());
		dsp.setEncoding(encoding);
		if (dataInfo == null) {
			dataInfo = getDataInfoParam(null, srcData == null ? 0 : srcData.length(), 0f, null, 0);
		}
		dsp.setDataInfo(dataInfo);
		if (dataInfo.getRowIds() != null) {
			dsp.setBalanceRate(dataInfo.getNrows());
		}
	}

	/**
	 * binary (data types 1 and 2), multiclass (3) or regression.
	 */
	private static String getPythonModelType(byte targetType) {
		if (targetType == 1 || targetType == 2) {
			return "binary";
		}
		return targetType == 3 ? "multiclass" : "regression";
	}

	private static JSONArray getModelsJSON(ModelParam[] models) {
		if (models == null) {
			return null;
		}
		JSONArray ja = new JSONArray();
		for (ModelParam mp : models) {
			if (mp != null) {
				ja.add(JSON.parseObject(mp.toJSONString()));
			}
		}
		return ja;
	}

	private static JSONObject getDataSourceJSON(DataSourceParam dsp) {
		JSONObject jo = new JSONObject(true);
		jo.put("dataPath", dsp.getDataPath());
		jo.put("targetName", dsp.getTargetName());
		jo.put("modelType", dsp.getModelType());
		jo.put("headerRow", dsp.getHeaderRow());
		jo.put("idName", dsp.getIdName());
		jo.put("encoding", dsp.getEncoding());
		DataInfoParam dip = dsp.getDataInfo();
		if (dip == null) {
			jo.put("dataInfo", null);
		} else {
			JSONObject joi = new JSONObject(true);
			RowIds rowIds = dip.getRowIds();
			if (rowIds == null) {
				joi.put("rowIds", null);
				joi.put("nrows", dip.getNrows());
			} else {
				JSONObject jor = new JSONObject(true);
				jor.put("minorityFile", rowIds.getMinorityFile().getAbsolutePath());
				jor.put("majorityFile", rowIds.getMajorityFile().getAbsolutePath());
				jor.put("minorityCount", rowIds.getMinorityCount());
				jor.put("majorityCount", rowIds.getMajorityCount());
				joi.put("rowIds", jor);
				joi.put("nrows", rowIds.getMinorityCount() + rowIds.getMajorityCount());
			}
			joi.put("p", dip.getP());
			joi.put("t", dip.getT());
			joi.put("colCount", dip.getColCount());
			jo.put("dataInfo", joi);
		}
		jo.put("sampleCount", dsp.getSampleCount());
		jo.put("balanceRate", dsp.getBalanceRate());
		jo.put("validateFrac", dsp.getValidateFrac());
		jo.put("sampleFactor", dsp.getSampleFactor());
		return jo;
	}

	private static void writeParamFile(String path, JSONObject jo) throws IOException {
		String text = JSON.toJSONString(jo, SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat);
		Files.write(new File(path).toPath(), text.getBytes(PY_CHARSET));
	}

	/**
	 * The text of a JSON file written by the server; null when it does not exist.
	 */
	public static String readJsonString(String filePath) throws IOException {
		return readLogFile(new File(filePath));
	}

	/**
	 * The value of key in a JSON file written by the server: arrays as sequences, decimal numbers
	 * as Double; null when the file or the key is missing.
	 */
	public static Object readJsonResult(String filePath, String key) throws IOException {
		JSONObject jo = readJsonObject(filePath);
		return jo == null ? null : toResultValue(jo.get(key));
	}

	/**
	 * The value of key in a JSON file written by the server as text; null when missing.
	 */
	public static String readJsonResultString(String filePath, String key) throws IOException {
		JSONObject jo = readJsonObject(filePath);
		return jo == null ? null : jo.getString(key);
	}

	private static JSONObject readJsonObject(String filePath) throws IOException {
		String text = readJsonString(filePath);
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		return JSON.parseObject(text);
	}

	private static Object toResultValue(Object o) {
		if (o instanceof JSONArray) {
			JSONArray ja = (JSONArray) o;
			Sequence seq = new Sequence(ja.size());
			for (Object e : ja) {
				seq.add(toResultValue(e));
			}
			return seq;
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).doubleValue();
		}
		return o;
	}

	/**
	 * The models of a build as the info file (i.json) describes them; the suggested threshold and
	 * quantile only for a binary target. Null when the file does not exist.
	 */
	public static ModelPresent getModelPresent(String infoFile, boolean isBinary) throws IOException {
		JSONObject jo = readJsonObject(infoFile);
		if (jo == null) {
			return null;
		}
		ModelPresent mp = new ModelPresent();
		mp.setModelNames(getStringList(jo.getJSONArray("model_names")));
		mp.setModelIndicators(getStringList(jo.getJSONArray("model_indicators")));
		List<Properties> params = new ArrayList<Properties>();
		JSONArray ja = jo.getJSONArray("model_params");
		if (ja != null) {
			for (int i = 0; i < ja.size(); i++) {
				Properties props = new Properties();
				JSONObject jop = ja.getJSONObject(i);
				if (jop != null) {
					for (String key : jop.keySet()) {
						Object val = jop.get(key);
						props.setProperty(key, val == null ? "" : val.toString());
					}
				}
				params.add(props);
			}
		}
		mp.setModelParams(params);
		mp.setSelectedModels(getStringList(jo.getJSONArray("selected_models")));
		String ep = jo.getString("ensemble_performance");
		mp.setEnsemblePerformance(ep == null ? "" : ep);
		if (isBinary) {
			mp.setSuggestThreshold(getValidString(jo.getString("suggest_threshold")));
			mp.setSuggestQuantile(getValidString(jo.getString("suggest_quantile")));
		}
		return mp;
	}

	private static List<String> getStringList(JSONArray ja) {
		List<String> list = new ArrayList<String>();
		if (ja != null) {
			for (Object o : ja) {
				list.add(o == null ? "" : o.toString());
			}
		}
		return list;
	}

	private static String getValidString(String s) {
		return StringUtils.isValidString(s) ? s : null;
	}

	/**
	 * The importance of each field from the files a.csv of the builds (name, importance). With
	 * preparation the importances of derived columns are summed per source field through the
	 * preparation records Ps (one per file); otherwise the values of the files are averaged.
	 * Null when a file is missing, that is when a build failed.
	 */
	public static HashMap<String, Double> readImp(ArrayList<PrepRecord> Ps, ArrayList<String> impPaths,
			boolean isNeedPrepare) throws IOException {
		if (impPaths == null || impPaths.isEmpty()) {
			return null;
		}
		byte[] types = new byte[] { Variant.getObjectType(""), 0 };
		Table[] tables = new Table[impPaths.size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = readPythonTable(impPaths.get(i), types);
			if (tables[i] == null) {
				return null;
			}
		}
		HashMap<String, Double> imp = new HashMap<String, Double>();
		Table src = null;
		if (isNeedPrepare && Ps != null && Ps.size() == tables.length) {
			src = ImpV.impvMul(tables, Ps.toArray(new PrepRecord[Ps.size()]));
		}
		if (src != null) {
			for (int r = 1; r <= src.length(); r++) {
				BaseRecord rec = src.getRecord(r);
				Object val = rec.getFieldValue(1);
				if (rec.getFieldValue(0) != null && val instanceof Number) {
					imp.put(rec.getFieldValue(0).toString(), ((Number) val).doubleValue());
				}
			}
			return imp;
		}
		for (Table t : tables) {
			for (int r = 1; r <= t.length(); r++) {
				BaseRecord rec = t.getRecord(r);
				Object val = rec.getFieldValue(1);
				if (rec.getFieldValue(0) != null && val instanceof Number) {
					String name = rec.getFieldValue(0).toString();
					Double old = imp.get(name);
					imp.put(name, (old == null ? 0d : old) + ((Number) val).doubleValue() / tables.length);
				}
			}
		}
		return imp;
	}

	/**
	 * A CSV file written by the server (title line, commas, quotes); null when it does not exist
	 * or is empty. opt holds the text options of the source data: the server's quoting does not
	 * depend on them, so the file is always read with t, c and q.
	 */
	public static Table readPythonCSV(String filePath, String opt) throws IOException {
		return readPythonTable(filePath, null);
	}

	private static Table readPythonTable(String filePath, byte[] types) throws IOException {
		if (filePath == null || !new File(filePath).isFile()) {
			return null;
		}
		FileObject fo = new FileObject(filePath, "UTF-8", null, null);
		Sequence seq = fo.importSeries(0, 0, null, types, null, PY_OPT);
		return seq instanceof Table ? (Table) seq : null;
	}

	/**
	 * One class of the p.csv of a multi-class build ([id, P_0 ... P_k-1, observed class code]):
	 * [id, probability of class targetIndex, 1 when the observed class is targetIndex else 0].
	 * targetField (the DMField of the target) names the class when the codes are not numbers.
	 */
	public static Table readMultiClassPCSV(String filePath, int targetIndex, int targetCount, Object targetField)
			throws IOException {
		Table t = readPythonTable(filePath, null);
		if (t == null) {
			return null;
		}
		String[] names = t.dataStruct().getFieldNames();
		int obsCol = names.length - 1;
		int pCol = t.dataStruct().getFieldIndex("P_" + targetIndex);
		if (pCol < 1 || pCol >= obsCol) {
			pCol = targetIndex + 1;
		}
		if (pCol >= obsCol) {
			return null;
		}
		Object classValue = null;
		if (targetField instanceof DMField) {
			Sequence vals = ((DMField) targetField).getListValues();
			if (vals != null && targetIndex < vals.length()) {
				classValue = vals.get(targetIndex + 1);
			}
		}
		Table result = new Table(new String[] { names[0], names[pCol], names[obsCol] });
		for (int r = 1; r <= t.length(); r++) {
			BaseRecord rec = t.getRecord(r);
			Object obs = rec.getFieldValue(obsCol);
			if (obs == null) {
				continue;
			}
			boolean isClass;
			if (obs instanceof Number) {
				isClass = ((Number) obs).doubleValue() == targetIndex;
			} else {
				isClass = classValue != null && obs.toString().equals(classValue.toString());
			}
			result.newLast(new Object[] { rec.getFieldValue(0), rec.getFieldValue(pCol), isClass ? 1 : 0 });
		}
		return result;
	}

	/**
	 * Output k of a prediction result file ([first input column, outputs ...]) with the first
	 * column: [id, output]. A file with a single output serves every k. Null when the file does
	 * not exist or has no output k.
	 */
	public static Table readResult(File resultFile, int k) throws IOException {
		Table t = readPythonTable(resultFile.getAbsolutePath(), null);
		int col = getResultColumn(t, k);
		return col < 0 ? null : t.fieldsValues(new String[] { "#1", "#" + (col + 1) });
	}

	/**
	 * Output k of a prediction result file alone, as a one-column table (see readResult).
	 */
	public static Table readResultOnly(File resultFile, int k) throws IOException {
		Table t = readPythonTable(resultFile.getAbsolutePath(), null);
		int col = getResultColumn(t, k);
		return col < 0 ? null : t.fieldsValues(new String[] { "#" + (col + 1) });
	}

	private static int getResultColumn(Table t, int k) {
		if (t == null) {
			return -1;
		}
		int outputs = t.dataStruct().getFieldCount() - 1;
		if (outputs < 1) {
			return -1;
		}
		int col = outputs == 1 ? 1 : k + 1;
		return col <= outputs ? col : -1;
	}

	/**
	 * The id (first column) of the best predicted row of a p.csv: the smallest difference between
	 * the prediction in column predCol and the observed value (last column); for a multi-class
	 * file the highest probability of the observed class. Null when there is none.
	 */
	public static Object perfectID(String pFile, Integer predCol) throws IOException {
		Table t = readPythonTable(pFile, null);
		if (t == null) {
			return null;
		}
		int count = t.dataStruct().getFieldCount();
		int obsCol = count - 1;
		int pc = predCol == null ? 1 : predCol.intValue();
		if (pc < 1 || pc >= obsCol) {
			return null;
		}
		Object id = null;
		double best = Double.MAX_VALUE;
		for (int r = 1; r <= t.length(); r++) {
			BaseRecord rec = t.getRecord(r);
			Object obs = rec.getFieldValue(obsCol);
			if (!(obs instanceof Number)) {
				continue;
			}
			Object pred;
			double diff;
			if (count > 3) {
				int classCol = 1 + ((Number) obs).intValue();
				if (classCol < 1 || classCol >= obsCol) {
					continue;
				}
				pred = rec.getFieldValue(classCol);
				if (!(pred instanceof Number)) {
					continue;
				}
				diff = 1 - ((Number) pred).doubleValue();
			} else {
				pred = rec.getFieldValue(pc);
				if (!(pred instanceof Number)) {
					continue;
				}
				diff = Math.abs(((Number) pred).doubleValue() - ((Number) obs).doubleValue());
			}
			if (diff < best) {
				best = diff;
				id = rec.getFieldValue(0);
			}
		}
		return id;
	}

	/**
	 * Brings the predicted and observed columns of a p.csv table (all but the first) back to the
	 * scale of the source target when restoreType is 0; with any other restoreType the table
	 * stays on the prepared scale.
	 */
	public static void restorePTable(Table t, PrepRecord pr, byte restoreType) {
		if (t == null || pr == null || restoreType != 0) {
			return;
		}
		int count = t.dataStruct().getFieldCount();
		int len = t.length();
		for (int c = 1; c < count; c++) {
			Table restored = Restore.restore3(t.fieldsValues(new String[] { "#" + (c + 1) }), pr);
			for (int r = 1; r <= len; r++) {
				t.getRecord(r).set(c, restored.getRecord(r).getFieldValue(0));
			}
		}
	}

	/**
	 * The version of the modelling server: the first line of python/version.txt under
	 * start.home; null when there is none.
	 */
	public static String readModelVersion() {
		File f = new File(IDEUtils.getAbsolutePath("python/version.txt"));
		if (!f.isFile()) {
			return null;
		}
		try {
			for (String line : Files.readAllLines(f.toPath(), PY_CHARSET)) {
				if (line.trim().length() > 0) {
					return line.trim();
				}
			}
		} catch (IOException e) {
			error(e);
		}
		return null;
	}

	/**
	 * Trains the imputation of imputeTab (columns cols of data types types) on the Python server:
	 * the model goes to the directory modelDir, the data with the missing values filled to oFile
	 * (CSV with a title line), which exists afterwards only when the imputation succeeded. procID
	 * identifies the job (for ImBuildModel.destroy); tmpDir holds the files passed on.
	 */
	public static void imputeTrain(String procID, String tmpDir, DMCTable imputeTab, String modelDir,
			String oFile, List<String> cols, byte[] types, String logFile, MessageHandler mh, String exportOpt)
			throws Exception {
		File dir = new File(tmpDir);
		File jsonFile = IDEUtils.createTempFile(dir, "impute_train", ".json");
		File dataFile = IDEUtils.createTempFile(dir, "impute_data", ".csv");
		try {
			ImputeTrainParam itp = new ImputeTrainParam();
			itp.setInFile(dataFile.getAbsolutePath());
			itp.setoModel(modelDir);
			itp.setoFile(oFile);
			JSONObject meta = new JSONObject(true);
			meta.put("columns", cols);
			List<Integer> typeList = new ArrayList<Integer>();
			if (types != null) {
				for (byte b : types) {
					typeList.add((int) b);
				}
			}
			meta.put("types", typeList);
			itp.setInMeta(meta);
			if (StringUtils.isValidString(logFile)) {
				itp.getLogPara().setLogFile(logFile);
			}
			Files.write(jsonFile.toPath(), itp.toString().getBytes(PY_CHARSET));
			new File(oFile).delete();
			ImBuildModel.imputeTrain(procID, jsonFile.getAbsolutePath(), imputeTab, dataFile.getAbsolutePath(),
					new ArrayList<String>(cols), getInfoListener(mh), exportOpt, "UTF-8");
		} finally {
			deleteFile(jsonFile);
			deleteFile(dataFile);
		}
	}

	/**
	 * Fills the missing values of imputeTab (columns cols) with the imputation model in modelDir
	 * (see imputeTrain) and writes the result to oFile, which exists afterwards only when the
	 * imputation succeeded.
	 */
	public static void imputePredict(String procID, String tmpDir, DMCTable imputeTab, String modelDir,
			String oFile, List<String> cols, MessageHandler mh, String exportOpt, String logFile, int chunkSize)
			throws Exception {
		File dir = new File(tmpDir);
		File jsonFile = IDEUtils.createTempFile(dir, "impute_predict", ".json");
		File dataFile = IDEUtils.createTempFile(dir, "impute_data", ".csv");
		try {
			ImputePredictParam ipp = getImputePredictParam(modelDir, dataFile.getAbsolutePath(), oFile, logFile,
					chunkSize);
			Files.write(jsonFile.toPath(), ipp.toString().getBytes(PY_CHARSET));
			new File(oFile).delete();
			ImPredict.imputePredict(procID, jsonFile.getAbsolutePath(), imputeTab, dataFile.getAbsolutePath(),
					new ArrayList<String>(cols), exportOpt, "UTF-8", getInfoListener(mh));
		} finally {
			deleteFile(jsonFile);
			deleteFile(dataFile);
		}
	}

	/**
	 * Fills the missing values of the table imputeTab, which travels over the connection, and
	 * writes the result to oFile (CSV, commas, title line), which exists afterwards only when the
	 * imputation succeeded.
	 */
	public static void imputePredict(String procID, String tmpDir, Table imputeTab, String modelDir,
			String oFile, MessageHandler mh, String logFile, int chunkSize) throws Exception {
		JSONObject jo = getImputePredictParam(modelDir, null, null, logFile, chunkSize).getJSONObject();
		jo.put("json_path", null);
		new File(oFile).delete();
		Table result = ImPredict.imputePredict(procID, jo, imputeTab, getInfoListener(mh));
		if (result != null) {
			new FileObject(oFile, "UTF-8", null, null).exportSeries(result, "ct", null);
		}
	}

	private static ImputePredictParam getImputePredictParam(String modelDir, String inFile, String oFile,
			String logFile, int chunkSize) {
		ImputePredictParam ipp = new ImputePredictParam();
		ipp.setInModel(modelDir);
		ipp.setInFile(inFile);
		ipp.setoFile(oFile);
		ipp.setChunkSize(chunkSize);
		ipp.getLogPara().setLogFile(logFile);
		return ipp;
	}

	private static InfoListener getInfoListener(final MessageHandler mh) {
		return new InfoListener() {
			public void infoReceived(String info) {
				if (mh != null) {
					mh.output(info);
				} else {
					info(info);
				}
			}

			public void recordReceived(BaseRecord r) {
			}
		};
	}

	/////////////////////////////// time series ///////////////////////////////
	// A timeline holds dates or whole numbers; its step is in milliseconds for dates. Steps of
	// about a month, a quarter, half a year or a year step by calendar months.

	private static final long DAY_MILLIS = 24L * 3600 * 1000;

	/**
	 * The step of the timeline column: the most frequent difference between neighbouring distinct
	 * values (of equal counts the smaller).
	 */
	public static long getTimelineStep(Sequence seq, String timeline) {
		long[] vals = getTimelineLongs(seq, timeline);
		if (vals.length < 2) {
			throw new RQException(IdeMessage.get().getMessage("dmutils.timelinefew", timeline));
		}
		TreeMap<Long, Integer> counts = new TreeMap<Long, Integer>();
		for (int i = 1; i < vals.length; i++) {
			Long diff = Long.valueOf(vals[i] - vals[i - 1]);
			Integer count = counts.get(diff);
			counts.put(diff, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
		}
		long step = 0;
		int most = 0;
		for (Long diff : counts.keySet()) {
			int count = counts.get(diff).intValue();
			if (count > most) {
				most = count;
				step = diff.longValue();
			}
		}
		return step;
	}

	/**
	 * The distinct values of a timeline in ascending order, dates as milliseconds.
	 */
	private static long[] getTimelineLongs(Sequence seq, String timeline) {
		int len = seq == null ? 0 : seq.length();
		long[] vals = new long[len];
		int count = 0;
		for (int i = 1; i <= len; i++) {
			Object val = seq.get(i);
			if (isNull(val)) {
				continue;
			}
			Long l = getTimelineLong(val);
			if (l == null) {
				throw new RQException(IdeMessage.get().getMessage("dmutils.timelinetype", timeline, val));
			}
			vals[count++] = l.longValue();
		}
		vals = Arrays.copyOf(vals, count);
		Arrays.sort(vals);
		int n = 0;
		for (int i = 0; i < vals.length; i++) {
			if (n == 0 || vals[i] != vals[n - 1]) {
				vals[n++] = vals[i];
			}
		}
		return Arrays.copyOf(vals, n);
	}

	/**
	 * A timeline value as long: milliseconds of a date, a whole number; null for anything else.
	 */
	private static Long getTimelineLong(Object val) {
		if (val instanceof java.util.Date) {
			return Long.valueOf(((java.util.Date) val).getTime());
		}
		if (val instanceof Number) {
			double d = ((Number) val).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d)) {
				return Long.valueOf(((Number) val).longValue());
			}
		}
		return null;
	}

	/**
	 * Calendar months of a date step: 1, 3, 6 or 12 for steps of about that many months, 0 for
	 * other steps.
	 */
	private static int getTimelineMonths(long step) {
		if (step >= 28 * DAY_MILLIS && step <= 31 * DAY_MILLIS) {
			return 1;
		}
		if (step >= 89 * DAY_MILLIS && step <= 92 * DAY_MILLIS) {
			return 3;
		}
		if (step >= 181 * DAY_MILLIS && step <= 184 * DAY_MILLIS) {
			return 6;
		}
		if (step >= 365 * DAY_MILLIS && step <= 366 * DAY_MILLIS) {
			return 12;
		}
		return 0;
	}

	/**
	 * The timeline value count steps after value, of the same class as value.
	 */
	private static Object addTimelineSteps(Object value, long step, int count) {
		if (value instanceof java.util.Date) {
			long time = ((java.util.Date) value).getTime();
			int months = getTimelineMonths(step);
			if (months > 0) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(time);
				c.add(Calendar.MONTH, months * count);
				time = c.getTimeInMillis();
			} else {
				time += step * count;
			}
			if (value instanceof java.sql.Date) {
				return new java.sql.Date(time);
			}
			if (value instanceof java.sql.Time) {
				return new java.sql.Time(time);
			}
			if (value instanceof java.sql.Timestamp) {
				return new java.sql.Timestamp(time);
			}
			return new java.util.Date(time);
		}
		long l = ((Number) value).longValue() + step * count;
		if (value instanceof Integer && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) l);
		}
		return Long.valueOf(l);
	}

	/**
	 * The date type of a timeline value as TimeSeriesMetaData keeps it: -1 number, 0 date, 1 time,
	 * 2 date and time.
	 */
	private static byte getTimelineDateType(Object val) {
		if (val instanceof java.sql.Date) {
			return 0;
		}
		if (val instanceof java.sql.Time) {
			return 1;
		}
		if (val instanceof java.util.Date) {
			return 2;
		}
		return -1;
	}

	/**
	 * Makes the source data of a time series a regular series: the rows are sorted by the
	 * timeline, and a row with only the timeline value is added for each step missing between two
	 * values. step is the timeline step, or 0 or less to find it from the data. The last timeline
	 * value, the step and the date type are kept in the metadata; without a timeline the rows are
	 * numbered from 1 with step 1.
	 */
	public static void fillTimeline(TimeSeriesConfig tsc, long step) throws Exception {
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		tsmd.clearTempValue();
		DMCTable dmct = tsc.getSrcData();
		String timeline = tsmd.getTimeline();
		if (dmct == null) {
			return;
		}
		if (!StringUtils.isValidString(timeline)) {
			setTimelineValues(tsmd, Integer.valueOf(dmct.length()), 1);
			return;
		}
		Sequence seq = dmct.getCol(timeline);
		if (step <= 0) {
			step = getTimelineStep(seq, timeline);
		}
		boolean sorted = true;
		Object prev = null;
		int len = seq.length();
		for (int i = 1; i <= len && sorted; i++) {
			Object val = seq.get(i);
			if (isNull(val)) {
				continue;
			}
			sorted = prev == null || Variant.compare(prev, val) <= 0;
			prev = val;
		}
		if (!sorted) {
			dmct = dmct.sort(new Expression[] { new Expression(timeline) }, "o", null);
			tsc.setSrcData(dmct);
			seq = dmct.getCol(timeline);
		}

		// Values count as adjacent when they are less than half a step apart from the next step.
		long half = Math.max(1, step / 2);
		long missing = 0;
		Object last = null;
		for (int i = 1; i <= len; i++) {
			Object val = seq.get(i);
			if (isNull(val)) {
				continue;
			}
			if (last != null) {
				long cur = getTimelineLong(val).longValue();
				Object next = addTimelineSteps(last, step, 1);
				while (getTimelineLong(next).longValue() < cur - half) {
					missing++;
					if (missing > len + 100000L) {
						throw new RQException(IdeMessage.get().getMessage("dmutils.timelinegap", timeline,
								Long.valueOf(step)));
					}
					next = addTimelineSteps(next, step, 1);
				}
			}
			last = val;
		}
		if (missing > 0) {
			dmct = fillTimelineRows(dmct, timeline, step);
			tsc.setSrcData(dmct);
		}
		setTimelineValues(tsmd, last, step);
	}

	private static void setTimelineValues(TimeSeriesMetaData tsmd, Object maxTimeline, long step) {
		tsmd.setMaxTimeline(maxTimeline);
		tsmd.setStepValue(Long.valueOf(step));
		tsmd.setDateType(getTimelineDateType(maxTimeline));
	}

	/**
	 * Writes the rows of the sorted dmct with the missing timeline steps added into its own file,
	 * and returns the table loaded from it again.
	 */
	private static DMCTable fillTimelineRows(DMCTable dmct, String timeline, long step) throws Exception {
		File file = new File(dmct.getBlockFile().pathName);
		File fillFile = new File(file.getParentFile(), file.getName() + ".fill");
		deleteFile(fillFile);
		int col = dmct.getColIndex(timeline) - 1;
		int colCount = dmct.getColumnCount();
		long half = Math.max(1, step / 2);
		DMCTable dest = new DMCTable(fillFile.getAbsolutePath());
		DMCTableReader reader = null;
		DMCTableWriter writer = null;
		try {
			dest.copyStruct(dmct);
			writer = new DMCTableWriter(dest);
			reader = new DMCTableReader(dmct, null);
			Object last = null;
			while (reader.hasNext()) {
				Object[] row = reader.next();
				Object val = row[col];
				if (!isNull(val)) {
					if (last != null) {
						long cur = getTimelineLong(val).longValue();
						Object next = addTimelineSteps(last, step, 1);
						while (getTimelineLong(next).longValue() < cur - half) {
							Object[] gap = new Object[colCount];
							gap[col] = next;
							writer.add(gap);
							next = addTimelineSteps(next, step, 1);
						}
					}
					last = val;
				}
				writer.add(row);
			}
			writer.finish();
			writer = null;
			dest.saveFileInfo();
		} finally {
			if (reader != null) {
				reader.finish();
			}
			if (writer != null) {
				writer.finish();
			}
			dest.close();
		}
		dmct.close();
		if (!file.delete() || !fillFile.renameTo(file)) {
			throw new IOException(IdeMessage.get().getMessage("dmutils.timelinefill", file.getAbsolutePath()));
		}
		DMCTable filled = new DMCTable();
		filled.load(file.getAbsolutePath());
		return filled;
	}

	/**
	 * Checks the target series of a forecast in dmct: it must be a column of numerical or count
	 * data with at least three values. mh, when given, is told of missing values.
	 */
	public static void checkTimeSeriesField(DMCTable dmct, DMField targetField, MessageHandler mh)
			throws Exception {
		if (targetField == null) {
			throw new RQException(IdeMessage.get().getMessage("panelmodel.settarget"));
		}
		String name = targetField.getVarName();
		if (!isSupporttedTimeSeriesTargetType(targetField.getDataType())) {
			throw new RQException(IdeMessage.get().getMessage("dmutils.tstargettype", name));
		}
		if (dmct == null || dmct.getColumn(name) == null) {
			throw new RQException(IdeMessage.get().getMessage("modelmetadata.fieldnotfound", name));
		}
		Sequence seq = dmct.getCol(name);
		int len = seq.length();
		int count = 0;
		for (int i = 1; i <= len; i++) {
			Object val = seq.get(i);
			if (isNull(val)) {
				continue;
			}
			if (!(val instanceof Number)) {
				throw new RQException(IdeMessage.get().getMessage("dmutils.tstargettype", name));
			}
			count++;
		}
		if (count < 3) {
			throw new RQException(IdeMessage.get().getMessage("dmutils.tsfewvalues", name, Integer.valueOf(count)));
		}
		if (mh != null && count < len) {
			mh.output(IdeMessage.get().getMessage("dmutils.tsmissing", name, Integer.valueOf(len - count)));
		}
	}

	/**
	 * The timeline value step steps after the last one of the source data (a row number without a
	 * timeline).
	 */
	public static Object getPredictStepValue(TimeSeriesConfig tsc, int step) throws Exception {
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		if (tsmd.getMaxTimeline() == null || tsmd.getStepValue() == null) {
			DMCTable dmct = tsc.getSrcData();
			String timeline = tsmd.getTimeline();
			if (!StringUtils.isValidString(timeline)) {
				setTimelineValues(tsmd, Integer.valueOf(dmct.length()), 1);
			} else {
				Sequence seq = dmct.getCol(timeline);
				Object max = null;
				int len = seq.length();
				for (int i = 1; i <= len; i++) {
					Object val = seq.get(i);
					if (!isNull(val) && (max == null || Variant.compare(val, max) > 0)) {
						max = val;
					}
				}
				setTimelineValues(tsmd, max, getTimelineStep(seq, timeline));
			}
		}
		return addTimelineSteps(tsmd.getMaxTimeline(), tsmd.getStepValue().longValue(), step);
	}

	/**
	 * A timeline value as text, dates in the engine's formats of the timeline's date type.
	 */
	public static String formatPredictStepValue(TimeSeriesMetaData tsmd, Object value) {
		if (value instanceof java.util.Date && !(value instanceof java.sql.Date)
				&& !(value instanceof java.sql.Time) && !(value instanceof java.sql.Timestamp)) {
			long time = ((java.util.Date) value).getTime();
			switch (tsmd.getDateType()) {
			case 0:
				value = new java.sql.Date(time);
				break;
			case 1:
				value = new java.sql.Time(time);
				break;
			default:
				value = new java.sql.Timestamp(time);
			}
		}
		return Variant.toString(value);
	}

	/////////////////////////////// mining server requests ///////////////////////////////

	/** More cells (rows times columns) than this are imputed plainly, not by the Python server. */
	private static final long IMPUTE_MAX_CELLS = 30000000L;
	/** Bytes of a text data file, and of an mtx file, that hold about IMPUTE_MAX_CELLS cells. */
	private static final long IMPUTE_MAX_TEXT_BYTES = 300L * 1024 * 1024;
	private static final long IMPUTE_MAX_MTX_BYTES = 150L * 1024 * 1024;

	/**
	 * Whether the data of a data file of fileLen bytes (an mtx file when isMtx, else a text file)
	 * is imputed intelligently: the option bIntelligenceImpute is on and the file is not bigger
	 * than about IMPUTE_MAX_CELLS cells.
	 */
	public static boolean canImpute(long fileLen, boolean isMtx) {
		return ConfigOptions.bIntelligenceImpute.booleanValue()
				&& fileLen <= (isMtx ? IMPUTE_MAX_MTX_BYTES : IMPUTE_MAX_TEXT_BYTES);
	}

	/**
	 * As canImpute(long, boolean), for data of rowCount rows and colCount columns.
	 */
	public static boolean canImpute(int rowCount, int colCount) {
		return ConfigOptions.bIntelligenceImpute.booleanValue() && (long) rowCount * colCount <= IMPUTE_MAX_CELLS;
	}

	/**
	 * A schema or table name for a search in the metadata of the data source: client text turned
	 * into the database's charset, the reverse of GM.convertDBString; s itself when the charsets
	 * agree.
	 */
	public static String convertSearchString(com.quatafen.ide.common.DataSource ds, String s) {
		String dbcs = ds.getDBInfo().getDBCharset();
		String ccs = ds.getDBInfo().getClientCharset();
		if (s == null || dbcs == null || dbcs.equals(ccs)) {
			return s;
		}
		Charset clientCharset = ccs == null ? Charset.defaultCharset() : Charset.forName(ccs);
		return new String(s.getBytes(Charset.forName(dbcs)), clientCharset);
	}

	/**
	 * A new table of the records of table with the column name added, computed by expStr as
	 * DMCTable.derive computes a column: an expression may start with "{env}", evaluated first with
	 * the table as parameter DMCTable.VAR_T. An expression that cannot be computed leaves the new
	 * column null (the data is only shown).
	 */
	public static Table derive(Table table, String name, String expStr) {
		Context ctx = new Context();
		try {
			if (expStr.startsWith("{")) {
				int index = expStr.indexOf("}");
				ctx.setParamValue(DMCTable.VAR_T, table);
				new Expression(expStr.substring(1, index)).calculate(ctx);
				expStr = expStr.substring(index + 1);
			}
			return table.derive(new String[] { name }, new Expression[] { new Expression(expStr) }, null, ctx);
		} catch (Exception e) {
			debug("Column " + name + " not computed: " + e.getMessage());
			return table.derive(new String[] { name }, new Expression[] { null }, null, ctx);
		}
	}

	/**
	 * What one cluster node's part of the data tells about a column, for statistics over all nodes
	 * (merged by DMService.mergeFieldInfoList): its smallest and largest value and its number of
	 * missing values (isNull) over all rows, and the number of rows of each value of the target
	 * among fetchCount rows taken at even distances (getFixCol), from which
	 * FieldInfoCluster.getTargetValue picks the target values 1 and 0.
	 */
	public static com.renrorex.datamine.server.config.FieldInfoCluster getFieldInfoCluster(DMCTable dmct,
			String colName, String targetName, int fetchCount) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			throw new RQException(IdeMessage.get().getMessage("modelmetadata.fieldnotfound", colName));
		}
		Object[] scan = scanColumn(reader);
		com.renrorex.datamine.server.config.FieldInfoCluster info = new com.renrorex.datamine.server.config.FieldInfoCluster();
		info.setMin(scan[0]);
		info.setMax(scan[1]);
		info.getNullCounts().add((Integer) scan[2]);
		Sequence targetVals = targetName == null ? null : getFixCol(dmct, targetName, fetchCount);
		int len = targetVals == null ? 0 : targetVals.length();
		HashMap<Object, Integer> counts = info.getTargetCountMap();
		for (int i = 1; i <= len; i++) {
			Object val = targetVals.get(i);
			if (!isNull(val)) {
				Integer count = counts.get(val);
				counts.put(val, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
			}
		}
		return info;
	}

	/**
	 * Null when a ratio of the named columns can be computed, that is when every value of each of
	 * them (missing values aside) is a number other than 0, so that each can divide; otherwise the
	 * message naming the first column that cannot.
	 */
	public static String checkRatios(DMCTable dmct, String[] colNames) throws Exception {
		for (String colName : colNames) {
			if (!checkColumnNumbers(dmct, colName, false)) {
				return IdeMessage.get().getMessage("dmutils.notratio", colName);
			}
		}
		return null;
	}

	/**
	 * Null when the Box-Cox transformation (with its best lambda) can be applied to the column,
	 * that is when every value (missing values aside) is a number greater than 0; otherwise the
	 * message why not.
	 */
	public static String checkBoxCox(DMCTable dmct, String colName) throws Exception {
		if (!checkColumnNumbers(dmct, colName, true)) {
			return IdeMessage.get().getMessage("dmutils.notboxcox", colName);
		}
		return null;
	}

	/**
	 * Whether the column exists and all its values that are not missing are numbers greater than 0
	 * (positive), or other than 0 (not positive).
	 */
	private static boolean checkColumnNumbers(DMCTable dmct, String colName, boolean positive) throws Exception {
		DMCColumnReader reader = getDMCColumnReader(dmct, colName);
		if (reader == null) {
			return false;
		}
		try {
			while (reader.hasNext()) {
				Object val = reader.next();
				if (isNull(val)) {
					continue;
				}
				double d = val instanceof Number ? ((Number) val).doubleValue() : Double.NaN;
				if (Double.isNaN(d) || (positive ? d <= 0 : d == 0)) {
					return false;
				}
			}
			return true;
		} finally {
			reader.finish();
		}
	}

	/**
	 * Sets the list values of each categorical field (binary, unary, categorical) of the list, as
	 * setFieldValues(DMCTable, DMField) does.
	 */
	public static void setFieldValues(DMCTable data, List<DMField> fieldList) throws Exception {
		for (DMField field : fieldList) {
			if (field != null && isEnumType(field.getDataType())) {
				setFieldValues(data, field);
			}
		}
	}

	/**
	 * Sets the list values of the field to its distinct values in data, made to fit its type and
	 * missing values left out, as pretreatFieldList does without converting the data. A field that
	 * is not a column of data is left alone.
	 */
	public static void setFieldValues(DMCTable data, DMField field) throws Exception {
		Sequence seq = data.getCol(field.getVarName());
		if (seq != null) {
			setListValues(seq, field);
		}
	}

	/**
	 * Makes the values of seq fit the field's type (checkFieldSequence) and sets the field's list
	 * values to the distinct ones without null, which are returned.
	 */
	private static Sequence setListValues(Sequence seq, DMField field) {
		checkFieldSequence(seq, field);
		Sequence vals = seq.id(null);
		if (vals.length() > 0 && vals.get(1) == null) {
			vals.delete(1);
		}
		field.setListValues(vals);
		return vals;
	}

	/**
	 * Whether the field can be a model input: a computed field (derived when the model data is
	 * made), or a column of dmct with at least one value that is not missing.
	 */
	public static boolean checkFieldSelected(DMCTable dmct, DMField field) throws Exception {
		if (field.isComputeCol()) {
			return true;
		}
		DMCColumnReader reader = getDMCColumnReader(dmct, field.getVarName());
		if (reader == null) {
			return false;
		}
		try {
			while (reader.hasNext()) {
				if (!isNull(reader.next())) {
					return true;
				}
			}
			return false;
		} finally {
			reader.finish();
		}
	}

	/////////////////////////////// threads ///////////////////////////////

	/**
	 * Ends a thread: it is interrupted, and stopped if it has not ended shortly after. The calling
	 * thread itself and finished threads are left alone.
	 */
	public static void terminateThread(Thread t) {
		if (t == null || t == Thread.currentThread() || !t.isAlive()) {
			return;
		}
		t.interrupt();
		try {
			t.join(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (t.isAlive()) {
			stopThread(t);
		}
	}

	@SuppressWarnings("deprecation")
	private static void stopThread(Thread t) {
		try {
			t.stop();
		} catch (Throwable x) {
			// a runtime without Thread.stop: the interrupt is all that can be done
			debug("Thread " + t.getName() + " not stopped: " + x);
		}
	}

	/////////////////////////////// data preparation (Prepare3, RePrepare3, PreA) ///////////////////////////////

	/**
	 * Prepares the model data srcData for the model build of targetField: the columns are the
	 * model fields [ID, inputs, target] (without an ID field, the row number column ID_AUTO that
	 * DMCTable.createDMCTable puts first, added when missing). Returns the PrepInfo, or with big
	 * data groups the sequence [GroupInfo, PrepInfo per group] (Prepare3).
	 */
	public static Object prepare(ModelMetaData mmd, DMCTable srcData, MessageHandler mh, String procID,
			DMField targetField) throws Exception {
		List<String> names = mmd.getModelFieldNames();
		int size = names.size();
		ArrayList<String> prepCns = new ArrayList<String>(size);
		byte[] types = new byte[size];
		for (int i = 0; i < size; i++) {
			String name = names.get(i);
			if (i == 0) {
				if (name == null) {
					name = "ID_AUTO";
					if (srcData.getColIndex(name) < 1) {
						srcData.addCol(name, new Sequence(1, srcData.length()));
					}
				}
				types[i] = 20;
			} else if (i == size - 1) {
				name = targetField.getVarName();
				types[i] = targetField.getDataType();
			} else {
				DMField f = mmd.getDMField(name);
				types[i] = f == null ? 0 : f.getDataType();
			}
			prepCns.add(name);
		}
		String exportOpt = mmd.isEscape() ? "ctq" : "ct";
		int balance = mmd.getBalanceParams()[Math.max(0, mmd.getMultiTargetIndex(targetField.getVarName()))];
		// the result files live beside the prepared data file, in the build's directory
		String tmpDir = mmd.getPrepareDataPath() != null ? new File(mmd.getPrepareDataPath()).getParent()
				: mmd.getPrepareTempDir();
		int t = mmd.getTestDataPercent();
		boolean ignStrAss = ConfigOptions.bIgnoreStrongAssociation.booleanValue();
		if (mmd.isBigDataGroup() && mmd.getGroupColumns() != null && !mmd.getGroupColumns().isEmpty()) {
			return Prepare3.prepareBig(srcData, mmd.getGroupColumns(), mmd.getPrepareDataPath(), prepCns, types,
					new Context(), exportOpt, "UTF-8", balance, mmd.isAdvanceSelect(), mmd.isIntelligenceImpute(),
					tmpDir, mmd.getImputeDir(), mmd.getLogFile(), procID, t, t / 100.0, mh, mmd.getGroupMaxCount(),
					mmd.getGroupMinCount(), ignStrAss, mmd.getParallelNumber(), mmd.isAdvanceSelect(),
					mmd.isTargetPrepared());
		}
		return Prepare3.prepare(srcData, mmd.getPrepareDataPath(), prepCns, types, new Context(), exportOpt, "UTF-8",
				balance, mmd.isAdvanceSelect(), mmd.isIntelligenceImpute(), tmpDir, mmd.getImputeDir(),
				mmd.getLogFile(), procID, t, t / 100.0, mh, ignStrAss, mmd.getParallelNumber(),
				mmd.isAdvanceSelect(), mmd.isTargetPrepared());
	}

	/**
	 * Prepares the data to predict as the model data was (RePrepare3); the result is
	 * P.getResTable2().
	 */
	public static void reprepare(Table D, String outName, PrepRecord P, boolean isEscape, boolean isImpute,
			String tmpDir, String imputeDir, String procID, MessageHandler mh, String logFile, int chunkSize)
			throws Exception {
		RePrepare3.reprepare(D, outName, P, isEscape ? "ctq" : "ct", "UTF-8", isImpute, tmpDir, imputeDir, procID,
				mh, logFile, ConfigOptions.iParallelNumber, chunkSize);
	}

	/**
	 * As reprepare(Table, ...) for a data file, the part-th of count preparations (progress); the
	 * result is P.getResTable().
	 */
	public static void reprepare(DMCTable D, String outName, PrepRecord P, boolean isEscape, boolean isImpute,
			String tmpDir, String imputeDir, String procID, MessageHandler mh, int count, int part, String logFile,
			int chunkSize) throws Exception {
		RePrepare3.reprepare(D, outName, P, isEscape ? "ctq" : "ct", "UTF-8", isImpute, tmpDir, imputeDir, procID,
				mh, 1.0 / Math.max(1, count), part, logFile, ConfigOptions.iParallelNumber, chunkSize);
	}

	/**
	 * Prepares the data to predict of a model built in big data groups: each row with the
	 * preparation of its group.
	 */
	public static void reprepareBig(Table D, GroupInfo gi, String[] outNames, PrepRecord[] Ps, boolean isEscape,
			boolean isImpute, String tmpDir, String[] imputeDirs, String procID, MessageHandler mh, String logFile,
			int chunkSize) throws Exception {
		RePrepare3.reprepareBig(D, gi, outNames, Ps, isEscape ? "ctq" : "ct", "UTF-8", isImpute, tmpDir, imputeDirs,
				procID, mh, logFile, ConfigOptions.iParallelNumber, chunkSize);
	}

	public static void reprepareBig(DMCTable D, GroupInfo gi, String[] outNames, PrepRecord[] Ps,
			boolean isEscape, boolean isImpute, String tmpDir, String[] imputeDirs, String procID,
			MessageHandler mh, String logFile, int chunkSize) throws Exception {
		RePrepare3.reprepareBig(D, gi, outNames, Ps, isEscape ? "ctq" : "ct", "UTF-8", isImpute, tmpDir, imputeDirs,
				procID, mh, logFile, ConfigOptions.iParallelNumber, chunkSize);
	}

	/**
	 * Category conversion of the model data, in place: the values of each categorical field
	 * (binary, unary, categorical) become their position (from 0) in the field's list values,
	 * which are set to the field's distinct values. False, with a message, when a field is not a
	 * column of data.
	 */
	public static boolean pretreatFieldList(DMCTable data, List<DMField> fieldList, MessageHandler mh)
			throws Exception {
		for (DMField field : fieldList) {
			if (field == null) {
				continue;
			}
			String name = field.getVarName();
			Sequence seq = data.getCol(name);
			if (seq == null) {
				if (mh != null) {
					mh.output(EngineMessage.get().getMessage("prep.nonCol", name));
				}
				return false;
			}
			if (!isEnumType(field.getDataType())) {
				continue;
			}
			data.replaceColValue(name, toCodes(seq, setListValues(seq, field)));
		}
		return true;
	}

	/**
	 * Category conversion of the data to predict, in place, as pretreatFieldList did for the
	 * model data: with the model fields' list values (a value not among them gives the others
	 * code, or null with the option bPredictInvalidDataAsNull); numbers and dates are made to fit
	 * their type. False when no input field is a column of data.
	 */
	public static boolean repretreatFieldList(Table data, ArrayList<DMField> fieldList) throws Exception {
		boolean found = false;
		for (DMField field : fieldList) {
			int c = field == null ? -1 : data.dataStruct().getFieldIndex(field.getVarName());
			if (c < 0) {
				continue;
			}
			found |= field.getDataType() != 20;
			Sequence seq = repretreat(data.fieldValues(c), field);
			if (seq != null) {
				setColumn(data, c, seq);
			}
		}
		return found;
	}

	public static boolean repretreatFieldList(DMCTable data, ArrayList<DMField> fieldList, MessageHandler mh)
			throws Exception {
		boolean found = false;
		for (DMField field : fieldList) {
			Sequence col = field == null ? null : data.getCol(field.getVarName());
			if (col == null) {
				continue;
			}
			found |= field.getDataType() != 20;
			Sequence seq = repretreat(col, field);
			if (seq != null) {
				data.replaceColValue(field.getVarName(), seq);
			}
		}
		return found;
	}

	/**
	 * The column converted as repretreatFieldList does; null when it stays as it is.
	 */
	private static Sequence repretreat(Sequence seq, DMField field) {
		byte type = field.getDataType();
		if (isEnumType(type)) {
			checkFieldSequence(seq, field);
			return toCodes(seq, getFieldValues(field));
		}
		if (isNumberType(type)) {
			checkFieldSequence(seq, field);
			return seq;
		}
		return null;
	}

	/**
	 * Positions (from 0) of the values of seq in vals, tried as they are and as text; null stays
	 * null, values not found give Consts.CONST_OTHERNUMS (null with bPredictInvalidDataAsNull).
	 */
	private static Sequence toCodes(Sequence seq, Sequence vals) {
		Object invalid = ConfigOptions.bPredictInvalidDataAsNull.booleanValue() ? null : Consts.CONST_OTHERNUMS;
		int len = seq.length();
		Sequence codes = new Sequence(len);
		for (int i = 1; i <= len; i++) {
			Object v = seq.get(i);
			if (v == null) {
				codes.add(null);
				continue;
			}
			int pos = vals.firstIndexOf(v);
			if (pos < 1) {
				pos = vals.firstIndexOf(v.toString());
			}
			codes.add(pos < 1 ? invalid : Integer.valueOf(pos - 1));
		}
		return codes;
	}

	/**
	 * The data to predict with the model's computed columns added (DMService.prepareComputeCol);
	 * the data itself is not changed.
	 */
	public static Table repretreatPredictData(Table data, PredictConfig pc, MessageHandler mh) throws Exception {
		return DMService.prepareComputeCol(pc.getModelMetaData(), data, mh);
	}

	/**
	 * A copy of the data file to predict in the file filePath that holds the model's input
	 * fields, the computed ones computed; the data file itself is not changed.
	 */
	public static DMCTable repretreatPredictData(DMCTable data, PredictConfig pc, String filePath) throws Exception {
		ModelMetaData mmd = pc.getModelMetaData();
		DMCTable copy = data.createDMCTable(filePath, null, false);
		try {
			DMService.prepareComputeCol(mmd, copy, new MessageHandler() {
				public void output(String msg) {
					info(msg);
				}
			});
		} catch (Exception e) {
			copy.close();
			deleteFile(new File(filePath));
			throw e;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (DMField field : mmd.getSelectedFieldList(false)) {
			names.add(field.getVarName());
		}
		boolean found = false;
		for (String cn : copy.getColNames()) {
			if (!names.contains(cn)) {
				copy.deleteCol(cn);
			} else {
				found = true;
			}
		}
		copy.saveFileInfo();
		if (!found) {
			copy.close();
			throw new RQException(IdeMessage.get().getMessage("dialogpredict.predictdataerror"));
		}
		return copy;
	}

	/**
	 * Prepares the advice data (PreA): the columns of srcData are those of fieldList, the target
	 * among them; with checkNull blank values count as missing. Returns [data, type table, target
	 * type].
	 */
	public static Sequence preA(Table srcData, List<DMField> fieldList, boolean checkNull) {
		int size = fieldList.size();
		byte[] types = new byte[size];
		int ti = -1;
		for (int i = 0; i < size; i++) {
			types[i] = fieldList.get(i).getDataType();
			if (ti < 0 && fieldList.get(i).isTarget()) {
				ti = i;
			}
		}
		return PreA.prea(new DMTable(srcData, checkNull), types, ti, new Context());
	}

	/**
	 * Brings the columns from start on of a table of predicted and observed target values (or of
	 * input values, by the column's name) to the prepared scale when restoreType is 1, in place;
	 * with any other restoreType the table stays on the source scale.
	 */
	public static void unrestore(Table t, PrepRecord pr, byte restoreType, int start) {
		if (t == null || pr == null || restoreType != 1) {
			return;
		}
		ArrayList<String> iniCns = pr.getIniCns();
		String target = iniCns == null || iniCns.isEmpty() ? null : iniCns.get(iniCns.size() - 1);
		String[] names = t.dataStruct().getFieldNames();
		for (int c = start; c < names.length; c++) {
			if (!names[c].equals(target) && pr.getVarSrcInfo(names[c], true) != null) {
				unrestoreCol(t, pr, c);
				continue;
			}
			Sequence seq = t.fieldValues(c);
			RePrepare3.transTarget(seq, pr);
			setColumn(t, c, seq);
		}
	}

	/**
	 * Brings column col of t, the values of the input field it is named after, to the prepared
	 * scale of the field's numbers, in place; other columns stay as they are.
	 */
	public static void unrestoreCol(Table t, PrepRecord pr, int col) {
		if (t == null || pr == null) {
			return;
		}
		Sequence seq = t.fieldValues(col);
		ColProcessor.transValues(seq, pr, t.dataStruct().getFieldNames()[col]);
		setColumn(t, col, seq);
	}

	private static void setColumn(Table t, int col, Sequence seq) {
		for (int r = 1, len = t.length(); r <= len; r++) {
			t.getRecord(r).set(col, seq.get(r));
		}
	}

	/////////////////////////////// predict configs, result texts and model names ///////////////////////////////

	/**
	 * Whether a predict config can predict: its model metadata has a target, its model directory
	 * exists and, for a model that prepares its data, it holds the preparation records.
	 */
	public static boolean checkPredictConfig(PredictConfig pc) {
		ModelMetaData mmd = pc == null ? null : pc.getModelMetaData();
		if (mmd == null || mmd.getTargetFields() == null || mmd.getTargetFields().isEmpty()) {
			return false;
		}
		if (pc.getModelDir() == null || !pc.getModelDir().isDirectory()) {
			return false;
		}
		if (!mmd.isNeedPrepare() || pc.getBigPrepRecords() != null) {
			return true;
		}
		if (pc.getClusterInfo() != null) {
			return pc.getClusterTransTables() != null && !pc.getClusterTransTables().isEmpty();
		}
		return pc.getTransTables() != null && !pc.getTransTables().isEmpty();
	}

	/**
	 * Text of a table for the clipboard: the title line and a line per record, the values
	 * separated by tabs, null as empty; empty for no table.
	 */
	public static String getTableString(Table t) {
		if (t == null) {
			return "";
		}
		String lineSep = IDEUtils.getLineSeparator();
		StringBuffer buf = new StringBuffer();
		appendTabLine(buf, t.dataStruct().getFieldNames());
		int len = t.length();
		for (int i = 1; i <= len; i++) {
			buf.append(lineSep);
			appendTabLine(buf, t.getRecord(i).getFieldValues());
		}
		return buf.toString();
	}

	private static void appendTabLine(StringBuffer buf, Object[] vals) {
		for (int c = 0; c < vals.length; c++) {
			if (c > 0) {
				buf.append('\t');
			}
			if (vals[c] != null) {
				buf.append(vals[c]);
			}
		}
	}

	/**
	 * The criteria that rank the models of a target type (DMConsts): binary (1), categorical (3),
	 * otherwise those of a continuous target.
	 */
	public static List<String> getModelCriterions(byte targetType) {
		if (targetType == 1) {
			return DMConsts.getBinaryCriterions();
		}
		if (targetType == 3) {
			return DMConsts.getMultiClassCriterions();
		}
		return DMConsts.getContinuousCriterions();
	}

	/**
	 * The name a model of a model present is shown with: its stored name without surrounding
	 * blanks, empty for none. It must stay the stored name, as DialogModelPresent finds a model's
	 * parameters by the shown text.
	 */
	public static String getDispModelName(String modelName) {
		return modelName == null ? "" : modelName.trim();
	}

	/////////////////////////////// public tables, missing data, export, sliders and commands ///////////////////////////////

	/**
	 * Whether a table of the SQL editor is a public table, whose columns getPublicTableColumn gives
	 * instead of the database. The editor names only tables of the data source, which the query
	 * then reads from the database, and no table is known as public: always false.
	 */
	public static boolean isPublicTable(String tableName) {
		return false;
	}

	/**
	 * Column names of a public table; null, as no table is known as public.
	 */
	public static ArrayList<String> getPublicTableColumn(String tableName) {
		return null;
	}

	/**
	 * Sets to null, in place, the text values of t that read as missing: blank text and the
	 * missing texts of setMissingFormat (compared ignoring case and surrounding blanks). Sources
	 * that do not apply the missing texts themselves, such as Excel, then show their data as a
	 * text import does. A null t is left alone.
	 */
	public static void setMissingData(Table t) {
		if (t == null) {
			return;
		}
		int cc = t.dataStruct().getFieldCount();
		int len = t.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = t.getRecord(i);
			for (int c = 0; c < cc; c++) {
				Object val = r.getFieldValue(c);
				if (val instanceof String) {
					String s = ((String) val).trim();
					if (s.length() == 0 || Env.isNullString(s)) {
						r.set(c, null);
					}
				}
			}
		}
	}

	/**
	 * Writes t to a text file with a title line, in ConfigOptions.sCharset: comma separated for a
	 * ".csv" file, tab separated otherwise. Every value is written as quoted text (Variant.toString,
	 * null as nothing), so that FileObject.importSeries with the options "tq" ("tqc" for csv), as
	 * DictUtil.read uses them, gives each value back as the same text.
	 */
	public static void exportTable(String filePath, Table t) {
		String[] names = t.dataStruct().getFieldNames();
		int len = t.length();
		Table text = new Table(names, len);
		for (int i = 1; i <= len; i++) {
			BaseRecord r = t.getRecord(i);
			Object[] vals = new Object[names.length];
			for (int c = 0; c < vals.length; c++) {
				Object val = r.getFieldValue(c);
				vals[c] = val == null ? null : Variant.toString(val);
			}
			text.newLast(vals);
		}
		String opt = "tq";
		if (filePath.toLowerCase().endsWith(".csv")) {
			opt += "c";
		}
		new FileObject(filePath, ConfigOptions.sCharset, null, null).exportSeries(text, opt, null);
	}

	/**
	 * The position (from 0) a slider over the list values of the field starts at: that of the
	 * event value (target1) of a target when it is among them, else that of the first value that
	 * is not missing; 0 for a null field or one without list values.
	 */
	public static int getDMFieldDefaultIndex(DMField field) {
		Sequence vals = field == null ? null : field.getListValues();
		if (vals == null || vals.length() == 0) {
			return 0;
		}
		Object target1 = field.getTarget1();
		if (target1 != null) {
			int pos = vals.firstIndexOf(target1);
			if (pos > 0) {
				return pos - 1;
			}
		}
		int len = vals.length();
		for (int i = 1; i <= len; i++) {
			if (!isNull(vals.get(i))) {
				return i - 1;
			}
		}
		return 0;
	}

	/**
	 * Runs the command cmds (program and arguments) in dir, or in the current directory when dir
	 * is null, and waits until it ends. Its output and error output go to the log line by line; an
	 * exit code other than 0 is logged as an error.
	 */
	public static void execCmd(String[] cmds, File dir) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmds);
		if (dir != null) {
			pb.directory(dir);
		}
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.defaultCharset()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				info(line);
			}
		} finally {
			br.close();
		}
		int code = p.waitFor();
		if (code != 0) {
			error(IdeMessage.get().getMessage("dmutils.cmdexitcode", Arrays.toString(cmds), Integer.valueOf(code)));
		}
	}

	/////////////////////////////// licence and edition ///////////////////////////////
	// No serial number format is known, so no serial number is valid and the free edition
	// applies: it never expires and has none of the edition features.

	/**
	 * Checks the serial number of the IDE. No serial number is valid, so this always throws; the
	 * IDE then offers the free edition.
	 */
	public static void checkSerialNoIDE() throws Exception {
		throw new Exception(IdeMessage.get().getMessage("dmutils.noserialno"));
	}

	/**
	 * Expiry time of the licence in milliseconds; 0 means it never expires.
	 */
	public static long getExpiration() {
		return 0L;
	}

	/**
	 * True while the licence is valid, i.e. it never expires or its expiry time is still ahead.
	 */
	public static boolean checkExpiration() {
		long exp = getExpiration();
		return exp <= 0 || System.currentTimeMillis() <= exp;
	}

	/**
	 * Throws when the licence has expired.
	 */
	public static void checkExpirationException() throws Exception {
		if (!checkExpiration()) {
			throw new Exception(IdeCommonMessage.get().getMessage("sn.exp"));
		}
	}

	/**
	 * Free edition.
	 */
	public static boolean isFree() {
		return true;
	}

	/**
	 * Perpetual licence with a service period.
	 */
	public static boolean isSale() {
		return false;
	}

	/**
	 * Subscription licence.
	 */
	public static boolean isSubs() {
		return false;
	}

	/**
	 * Whether the IDE must be updated before it may run.
	 */
	public static boolean forceUpdate() {
		return false;
	}

	/**
	 * Remote mining servers.
	 */
	public static boolean isServer() {
		return false;
	}

	/**
	 * Grouped modelling of big data.
	 */
	public static boolean isBigData() {
		return false;
	}

	/**
	 * Models and variable selection with several targets.
	 */
	public static boolean isMultiTargetEnabled() {
		return false;
	}

	/**
	 * Search for optimal model parameters.
	 */
	public static boolean isOptimalParamEnabled() {
		return false;
	}

	/**
	 * Model reports.
	 */
	public static boolean isModelReportEnabled() {
		return false;
	}

	/**
	 * Advice (association rules on the model data).
	 */
	public static boolean isAdviseEnabled() {
		return false;
	}

	/**
	 * Whether modelName is a model of an additional licence.
	 */
	public static boolean isAdditionalModel(String modelName) {
		return false;
	}
}
