/*
 * Holds the settings of the data mining API, most with defaults and plain getters and setters.
 * prepareEnv applies them to the runtime, pushing paths, charset, missing-value format, date
 * formats and logger setup into Env, DMUtils, Logger, ExPy and SuperModel. One process-wide
 * default instance lives in defAPIConfig, and both setDefAPIConfig overloads run prepareEnv on it.
 * startPythonServerS and clearTmpDirS read that instance, so setDefAPIConfig must run first.
 * Python home is read from a system property, so setPythonHome must precede prepareEnv.
 */
package com.renrorex.datamine.utils;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.predict.supermodel.SuperModel;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.PythonServerManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class APIConfig {
	// 聚类参数
	private int[] balanceParams = { 1 };
	// 临时路径
	private String tempPath = null;

	// 日志输出往目录
	private String logDirectory = "log";
	// 日志文件名称
	private String logFileName = "ym_log";
	// 日志输出等级
	private String logLevel = Logger.INFO;
	// 联网许可证(字符串)
	private static String licenseFile = null;
	// 本地许可证(文件)
	private static String esprocLic = null;
	// 文件编码
	private String charset = System.getProperty("file.encoding");
	// 文件抽取编码(import)
	private String importCharset = charset;
	// 预测的结果文件的编码
	private String exportCharset = charset;
	// 日期格式
	private String dateFormat = "yyyy/MM/dd";
	// 时间格式
	private String timeFormat = "HH:mm:ss";
	// 日期时间格式
	private String dateTimeFormat = "yyyy/MM/dd HH:mm:ss";
	// 枚举型类别值阈值
	private int enumCategoryCount = 15;
	// 数值型类别值阈值
	private int numberCategoryCount = 18;
	// 数据库查询时自动分析数据方式
	private byte queryAnalyzeDataType = APIConsts.TYPE_QUERY_ALWAYS;
	// 是否全部取出数据
	private boolean fetchAll = true;
	// 数据抽取行数
	private int fetchCount = 1000000;
	// 格式化日期时间的语言
	private byte locale = APIConsts.LAN_ASIAN_CHINESE;
	// 建模数据加载方式
	private byte loadDataType = APIConsts.TYPE_FILE;
	// 缺失值定义形式
	private String missingFormat = "NULL" + APIConsts.MISSING_SEP + "N/A";
	// 智能补缺定义形式
	private boolean intelligenceImpute = true;
	// 重采样
	private boolean resample = true;
	// 寻优参数
	private boolean optimalParam = false;
	// 自动决定补缺方式
	private boolean autoDecideImpute = true;
	// 重采样率
	private int resampleMultiple = 150;
	
	
	// 测试数据比例
	private int testDataPercent = 0;

	//并行数量
	private int parallelNumber = 1;
	
	// 原始数据最大行数
	private int maxRowCount = 1000000;
	// 原始数据最大离散数
	private int maxScatterCount = 50000;
	// 是否自动进行超大分组
	private boolean autoBigGroup = false;
	// 是否忽略强关联逻辑
	private boolean ignoreStrongAssociation = true;

	/**
	 * Receives the text passed to log; getMessageHandler recreates a DefMessageHandler whenever
	 * this is null.
	 */
	private MessageHandler messageHandler = null;

	/**
	 * Shared default instance; it stays null until one of the setDefAPIConfig overloads runs.
	 */
	private static APIConfig defAPIConfig;

	public static Map<String, Object> options = new HashMap<String, Object>();

	public APIConfig() throws Exception {
		// The license check runs on every construction, but its boolean result is discarded and
		// any exception is only printed, so construction proceeds either way.
		try {
			checkLicense();
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.messageHandler = new DefMessageHandler();
	}
	
	/**
	 * Builds a fresh instance with default settings and applies it to the environment at once.
	 */
	protected static void setDefAPIConfig() throws Exception {
		defAPIConfig = new APIConfig();
		defAPIConfig.prepareEnv();
	}

	/**
	 * Installs a caller-built instance and runs prepareEnv here, so settings changed on ac
	 * afterwards reach Env only if prepareEnv is called again.
	 */
	protected static void setDefAPIConfig(APIConfig ac) {
		defAPIConfig = ac;
		defAPIConfig.prepareEnv();
	}

	protected static APIConfig getDefault() {
		return defAPIConfig;
	}

	/**
	 * 设置应用程序启动目录
	 * 
	 * @param startHomePath
	 */
	public static void setStartHome(String startHomePath) {
		IDEUtils.setStartHome(startHomePath);
	}

	/**
	 * 获取应用程序启动目录
	 * 
	 * @return
	 */
	public static String getStartHome() {
		return IDEUtils.getStartHome();
	}

	/**
	 * 设置python运行环境所在目录
	 * 
	 * @param pythonPath
	 */
	public static void setPythonHome(String pythonPath) {
		// Stored only as the python.home system property, which prepareEnv reads and hands to
		// ExPy.
		System.setProperty("python.home", pythonPath);

	}

	/**
	 * 获取python运行环境所在目录
	 * 
	 * @return
	 */
	public static String getPythonHome() {
		return System.getProperty("python.home");
	}

	/**
	 * 获取日志Property
	 * 
	 * @return
	 */
	public Properties getLoggerProperty() {
		// Builds a two-appender configuration: LOG2 is always the console, and LOG1 is a file
		// added only when logDirectory is a valid string. With the defaults, Logger becomes
		// LOG2,LOG1 and LOG1 points at the ym_log file inside the resolved log directory.
		Properties props = new Properties();
		String logName = "LOG2";
		String logPath = null;
		if (StringUtils.isValidString(this.logDirectory)) {
			logName += ("," + "LOG1");
			File logDir = new File(IDEUtils.getAbsolutePath(this.logDirectory));
			if (!logDir.exists()) {
				try {
					// If creating the directory fails, the error is reported but the file path is
					// still set.
					logDir.mkdirs();// 创建路径所对应的文件夹
				} catch (Exception e) {
					DMUtils.error(e);
				}
			}
			File logFile = new File(logDir, logFileName);
			logPath = logFile.getAbsolutePath();
		}
		props.put("Logger", logName);
		if (logPath != null) {
			props.put("LOG1", logPath);
			props.put("LOG1" + ".Level", this.logLevel);
			props.put("LOG1" + ".Encoding", "UTF-8");
		}
		props.put("LOG2", "Console");
		// The console stays at INFO unless the configured level is exactly DEBUG; any other level
		// applies only to the file appender.
		String consoleLevel = Logger.INFO;
		if (Logger.DEBUG.equals(logLevel)) {
			consoleLevel = Logger.DEBUG;
		}
		props.put("LOG2" + ".Level", consoleLevel);
		props.put("LOG2" + ".Encoding", "UTF-8");
		return props;
	}

	public void log(String message) {
		// Going through getMessageHandler guarantees a non-null handler even if the field was
		// cleared.
		this.messageHandler = this.getMessageHandler();
		this.messageHandler.output(message);
	}

	public void log(Throwable t) {
		t.printStackTrace();
		log(t.getMessage());
	}

	/**
	 * 清理
	 * 
	 * @param procs
	 */
	protected static void clearProcess(List<Process> procs) {
		// Each process is destroyed on its own, and a failure on one is swallowed so the rest are
		// still destroyed.
		if (procs == null || procs.isEmpty()) {
			return;
		}
		for (Process proc : procs) {
			try {
				proc.destroy();
			} catch (Throwable t1) {
			}
		}
	}

	/**
	 * 判断IP是否有效
	 * 
	 * @param ips
	 * @return
	 * @throws Exception
	 */
	protected static boolean isIPAvailable(String ips) throws Exception {
		// Collects this machine's IPv4 address strings, then checks them one by one against the
		// comma-separated list ips through matchIp.
		java.net.InetAddress[] inets = java.net.InetAddress.getAllByName("127.0.0.1");
		String[] allLocalHosts = null;
		try {
			if (inets.length == 1 && inets[0].isLoopbackAddress()) {
				ArrayList<java.net.InetAddress> addresses = new ArrayList<java.net.InetAddress>();
				Enumeration<NetworkInterface> e = null;
				try {
					e = java.net.NetworkInterface.getNetworkInterfaces();
				} catch (java.net.SocketException ex) {
					throw new java.net.UnknownHostException("127.0.0.1");
				}
				while (e.hasMoreElements()) {
					NetworkInterface ni = e.nextElement();
					Enumeration<InetAddress> e2 = ni.getInetAddresses();
					while (e2.hasMoreElements()) {
						InetAddress ia = e2.nextElement();
						if (ia.getHostAddress().equals("127.0.0.1")) {
							continue;
						}
						addresses.add(ia);
					}
				}
				inets = new java.net.InetAddress[addresses.size()];
				for (int i = 0; i < inets.length; i++) {
					inets[i] = addresses.get(i);
				}
			}
			String bufNames[] = new String[inets.length];
			int c = 0;
			for (int i = 0; i < inets.length; i++) {
				String ip = inets[i].getHostAddress();
				// Keeps only addresses with no colon after the first character, which drops IPv6
				// forms such as fe80::1 and leaves dotted IPv4 strings.
				if (ip.indexOf(":") <= 0) {
					bufNames[c++] = ip;
				}
			}
			allLocalHosts = new String[c];
			System.arraycopy(bufNames, 0, allLocalHosts, 0, c);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < allLocalHosts.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(allLocalHosts[i]);
			}
			System.out.println("Local network card hosts:" + sb.toString());
		} catch (Exception x) {
			System.out.println("Error on get localhost:" + x.getMessage());
			return false;
		}

		// A match returns true, and an exception from matchIp is logged and returns false. An
		// empty host list also yields false.
		for (int i = 0; i < allLocalHosts.length; i++) {
			String host = allLocalHosts[i];
			try {
				if (!matchIp(host, ips)) {
					continue;
				}
				// 只要匹配到就返回true
				return true;
			} catch (Exception x) {
				Logger.info(x);
				return false;
			}
		}
		return false;
	}

	private static boolean matchIp(String ip, String ips) throws Exception {
		if (ips == null || ips.trim().length() <= 0) {
			return true;
		}
		String thisIp = ip;
		// 检查本机ip是否在配置的列表中
		boolean found = false;
		ArgumentTokenizer at = new ArgumentTokenizer(ips, ',');
		while (at.hasMoreTokens()) {
			String tmpIp = at.nextToken().trim();
			if (thisIp.equals(tmpIp)) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new RQException("判断ip地址出现错误");
		}
		return true;
	}

	/**
	 * 获取Message的handler
	 * 
	 * @return
	 */
	public MessageHandler getMessageHandler() {
		if (this.messageHandler == null) {
			this.messageHandler = new DefMessageHandler();
		}
		return messageHandler;
	}

	/**
	 * 获取聚类参数
	 * 
	 * @return
	 */
	public int[] getBalanceParams() {
		return balanceParams;
	}

	/**
	 * 设置聚类参数
	 * 
	 * @param balanceParams
	 */
	public void setBalanceParams(int[] balanceParams) {
		this.balanceParams = balanceParams;
	}

	/**
	 * 获取临时路径
	 * 
	 * @return
	 */
	public String getTempPath() {
		return tempPath;
	}

	/**
	 * 设置临时路径
	 * 
	 * @param tempPath
	 */
	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	/**
	 * 获取日志所输出的文件目录
	 * 
	 * @return
	 */
	public String getLogDirectory() {
		return logDirectory;
	}

	/**
	 * 设置日志所输出的文件目录
	 * 
	 * @param logDirectory
	 */
	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	/**
	 * 获取日志所输出的等级
	 * 
	 * @return
	 */
	public String getLogLevel() {
		return logLevel;
	}

	/**
	 * 设置日志所输出的等级
	 * 
	 * @param logLevel
	 */
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * 获取联网许可证
	 * 
	 * @return
	 */
	public static String getLicenseFile() {

		return licenseFile;

	}

	/**
	 * 设置联网许可证
	 * 
	 * @param licenseFile
	 */
	public static void setLicenseFile(String licenseFile) {

		APIConfig.licenseFile = licenseFile;

	}

	/**
	 * 获取本地许可证
	 * 
	 * @return
	 */
	public static String getEsprocLic() {
		return esprocLic;
	}

	/**
	 * 设置本地许可证
	 * 
	 * @param esprocLic
	 */
	public static void setEsprocLic(String esprocLic) {
		APIConfig.esprocLic = esprocLic;
	}

	/**
	 * 获取文件编码
	 * 
	 * @return
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * 设置文件编码
	 * 
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	protected String getImportCharset() {
		return importCharset;
	}

	protected void setImportCharset(String importCharset) {
		this.importCharset = importCharset;
	}

	protected String getExportCharset() {
		return exportCharset;
	}

	protected void setExportCharset(String exportCharset) {
		this.exportCharset = exportCharset;
	}

	/**
	 * 获取日期格式
	 * 
	 * @return
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * 设置日期格式
	 * 
	 * @param dateFormat
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * 获取时间格式
	 * 
	 * @return
	 */
	public String getTimeFormat() {
		return timeFormat;
	}

	/**
	 * 设置时间格式
	 * 
	 * @param timeFormat
	 */
	public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/**
	 * 获取日期时间格式
	 * 
	 * @return
	 */
	public String getDateTimeFormat() {
		return dateTimeFormat;
	}

	/**
	 * 设置日期时间格式
	 * 
	 * @param dateTimeFormat
	 */
	public void setDateTimeFormat(String dateTimeFormat) {
		this.dateTimeFormat = dateTimeFormat;
	}

	protected int getEnumCategoryCount() {
		return enumCategoryCount;
	}

	protected void setEnumCategoryCount(int enumCategoryCount) {
		this.enumCategoryCount = enumCategoryCount;
	}

	protected int getNumberCategoryCount() {
		return numberCategoryCount;
	}

	protected void setNumberCategoryCount(int numberCategoryCount) {
		this.numberCategoryCount = numberCategoryCount;
	}

	protected byte getQueryAnalyzeDataType() {
		return queryAnalyzeDataType;
	}

	protected void setQueryAnalyzeDataType(byte queryAnalyzeDataType) {
		this.queryAnalyzeDataType = queryAnalyzeDataType;
	}

	protected boolean isFetchAll() {
		return fetchAll;
	}

	protected void setFetchAll(boolean fetchAll) {
		this.fetchAll = fetchAll;
	}

	protected int getFetchCount() {
		return fetchCount;
	}

	protected void setFetchCount(int fetchCount) {
		this.fetchCount = fetchCount;
	}

	/**
	 * 获取语言
	 * 
	 * @return
	 */
	public Locale getLocale() {
		// LAN_ASIAN_CHINESE_TRADITIONAL gives traditional Chinese and LAN_ENGLISH gives English.
		// LAN_ASIAN_CHINESE, or any other byte, falls back to Chinese.
		if (locale == APIConsts.LAN_ASIAN_CHINESE_TRADITIONAL) {
			return Locale.TRADITIONAL_CHINESE;// 繁体中文
		} else if (locale == APIConsts.LAN_ENGLISH) {
			return Locale.ENGLISH;// 英语
		} else {
			return Locale.CHINESE;
		}
	}

	/**
	 * 设置语言
	 * 
	 * @param lan
	 */
	public void setLocale(byte lan) {
		// No range check; an unknown byte is accepted here and handled by the fallback in
		// getLocale.
		this.locale = lan;
	}

	protected byte getLoadDataType() {
		return loadDataType;
	}

	protected void setLoadDataType(byte loadDataType) {
		this.loadDataType = loadDataType;
	}

	/**
	 * With the default this returns NULL|N/A, two missing-value markers joined by
	 * APIConsts.MISSING_SEP; prepareEnv hands the string to DMUtils.
	 */
	public String getMissingFormat() {
		return missingFormat;
	}

	public void setMissingFormat(String missingFormat) {
		this.missingFormat = missingFormat;
	}

	public boolean isIntelligenceImpute() {
		return intelligenceImpute;
	}

	public void setIntelligenceImpute(boolean intelligenceImpute) {
		this.intelligenceImpute = intelligenceImpute;
	}

	public boolean isResample() {
		return resample;
	}

	public void setResample(boolean resample) {
		this.resample = resample;
	}

	protected boolean isOptimalParam() {
		return optimalParam;
	}

	protected void setOptimalParam(boolean optimalParam) {
		this.optimalParam = optimalParam;
	}

	protected boolean isAutoDecideImpute() {
		return autoDecideImpute;
	}

	protected void setAutoDecideImpute(boolean autoDecideImpute) {
		this.autoDecideImpute = autoDecideImpute;
	}

	public int getResampleMultiple() {
		return resampleMultiple;
	}

	public void setResampleMultiple(int resampleMultiple) {
		this.resampleMultiple = resampleMultiple;
	}

	public int getTestDataPercent() {
		return testDataPercent;
	}

	public void setiTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	public int getParallelNumber() {
		return parallelNumber;
	}

	public void setParallelNumber(int parallelNumber) {
		this.parallelNumber = parallelNumber;
	}

	protected int getMaxRowCount() {
		return maxRowCount;
	}

	protected void setMaxRowCount(int maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	protected int getiMaxScatterCount() {
		return maxScatterCount;
	}

	protected void setiMaxScatterCount(int iMaxScatterCount) {
		this.maxScatterCount = iMaxScatterCount;
	}

	protected boolean isAutoBigGroup() {
		return autoBigGroup;
	}

	protected void setAutoBigGroup(boolean autoBigGroup) {
		this.autoBigGroup = autoBigGroup;
	}

	public boolean isIgnoreStrongAssociation() {
		return ignoreStrongAssociation;
	}

	public void setIgnoreStrongAssociation(boolean ignoreStrongAssociation) {
		this.ignoreStrongAssociation = ignoreStrongAssociation;
	}

	/**
	 * 校验license是否过期
	 * @return
	 */
	public static boolean checkLicense() {
		// Delegates to DMUtils.checkExpiration and returns its result unchanged.
		return DMUtils.checkExpiration();
	}

	/**
	 * 检查入口license是否过期。
	 * @throws Exception
	 */
	public static void checkExpirationException() throws Exception {
		// Rethrows whatever DMUtils.checkExpirationException raises, without wrapping it.
		try {
			DMUtils.checkExpirationException();
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * 环境变量设置
	 */
	public boolean prepareEnv() {
		// Start home must be set before this runs, because it becomes Env's main path and the
		// parent of the five directories created below.
		Env.setMainPath(getStartHome());
		
		String[] path = { 
				"config", 
				"log", 
				"logo", 
				"tmp", 
				"documents"
		};
		
		// Missing directories are created together with their parents, and existing ones are left
		// as they are.
		for (int i = 0; i < path.length; i++) {
			File f = new File(IDEUtils.getStartHome(), path[i]);
			if (!f.exists())
				f.mkdirs();
		}
		// Only a null tempPath is given a default, the tmp folder under start home; a value set
		// earlier through setTempPath is kept as given.
		if (this.tempPath == null) {
			this.tempPath = new File(IDEUtils.getStartHome(), path[3]).getAbsolutePath();
		}
		Env.setTempPath(this.tempPath);

		// 设置编码格式
		Env.setDefaultChartsetName(this.charset);

		// 设置缺失值格式
		DMUtils.setMissingFormat(this.missingFormat);
		
		// 设置日期格式
		Env.setDateFormat(this.dateFormat);
		Env.setTimeFormat(this.timeFormat);
		Env.setDateTimeFormat(this.dateTimeFormat);

		// Logger failures are reported through DMUtils and do not stop the remaining setup.
		try {
			if(StringUtils.isValidString(this.logLevel)) {
				Logger.setLevel(this.logLevel);
			}
			Logger.setPropertyConfig(getLoggerProperty());
		} catch (Exception e) {
			DMUtils.error(e);
		}
		
		// Reads the property set by setPythonHome; if it was never set, System.getProperty yields
		// null and ExPy receives that.
		String pythonHome = System.getProperty("python.home");
		ExPy.setPythonPath(pythonHome);
		String pyPath = IDEUtils.getAbsolutePath(APIConsts.PATH_PYTHON);
		ExPy.setFilePath(pyPath);
		
		// The jpredict path goes into a static field of SuperModel, so one value is shared by the
		// whole process.
		String jpath = IDEUtils.getAbsolutePath("python/jpredict");
		SuperModel.jpredict = jpath;
		// This is the only return, so a completed call always yields true; failures before this
		// point propagate as exceptions.
		return true;
	}

	public static void startPythonServerS() {
		// Uses the shared default instance, which must already have been set.
		APIConfig ac = getDefault();
		ac.startPythonServer();
	}

	public void startPythonServer() {
		// Any running server is stopped first, and failures while stopping are ignored so they
		// never block the start.
		stopPythonServer();

		// The server is given the log directory resolved to an absolute path.
		PythonServerManager.startPythonServer(IDEUtils.getAbsolutePath(getLogDirectory()), true);
	}

	public void stopPythonServer() {
		try {
			PythonServerManager.stopPythonServer();
		} catch (Exception e) {
		}
	}

	public static void stopPythonServerS() {
		try {
			PythonServerManager.stopPythonServer();
		} catch (Exception e) {
		}
	}

	/**
	 * 清理临时目录
	 */
	public void clearTmpDir() {
		try {
			// Cleans in two passes: clearTmpFiles resolves tempPath through
			// IDEUtils.getAbsolutePath, then this method deletes the contents of the path exactly
			// as stored. Every Throwable is swallowed, so the caller never sees a cleanup failure.
			clearTmpFiles();
			File tmpDir = new File(getTempPath());
			if (tmpDir == null || !tmpDir.exists()) {
				return;
			}
			if (!tmpDir.isDirectory()) {
				return;
			}
			File[] files = tmpDir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}

			// Only the entries inside the directory are passed to deleteFile; the directory itself
			// is not.
			for (File f : files) {
				DMUtils.deleteFile(f);
			}
		} catch (Throwable t) {
		}
	}

	public static void clearTmpDirS() {
		// Unlike clearTmpDir, this runs only clearTmpFiles, on the default instance, which must
		// already have been set.
		APIConfig ac = defAPIConfig;
		ac.clearTmpFiles();
	}

	/**
	 * Used by both cleanup entry points; it returns quietly when the resolved path is missing, is
	 * not a directory or is empty.
	 */
	private void clearTmpFiles() {
		try {
			File tmpDir = new File(IDEUtils.getAbsolutePath(tempPath));
			if (tmpDir == null || !tmpDir.exists()) {
				return;
			}
			if (!tmpDir.isDirectory()) {
				return;
			}
			File[] files = tmpDir.listFiles();
			if (files == null || files.length == 0) {
				return;
			}

			for (File f : files) {
				DMUtils.deleteFile(f);
			}
		} catch (Throwable t) {
		}
	}

}
