package com.renrorex.datamine.metadata;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.Expression;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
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
				extractModelFiles(zf, modelDir);
			}
			return config;
		} finally {
			zf.close();
		}
	}

	private static void extractModelFiles(ZipFile zf, File modelDir) throws IOException {
		String base = modelDir.getCanonicalPath() + File.separator;
		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String name = entry.getName();
			if (!name.startsWith(MODEL_ENTRY_PREFIX) || name.length() == MODEL_ENTRY_PREFIX.length()) {
				continue;
			}
			File out = new File(modelDir, name.substring(MODEL_ENTRY_PREFIX.length()));
			// entries may not point outside the model directory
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
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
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
		if (reader == null) {
			return null;
		}
		Object min = null;
		Object max = null;
		try {
			while (reader.hasNext()) {
				Object val = reader.next();
				if (isNull(val)) {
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
		return new Object[] { min, max };
	}

	/**
	 * Whether a model of dmct is built by groups (big data): only where big data is supported and
	 * dmct has more rows than a group holds at most by default.
	 */
	public static boolean useBigGroup(DMCTable dmct) {
		return isBigData() && dmct != null && dmct.length() > new ModelMetaData().getGroupMaxCount();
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
