/*
 * Finds the server configuration file under the start home, parses it with ConfigHandler and
 * applies the result to the running server. load returns the parsed DMServerConfig with the
 * database list taken from ConfigOptions. By default it passes that config to setConfig. setConfig
 * resolves paths against the start home and pushes values into the static settings of the server,
 * the session cleaner, the Python bridge and ConfigOptions. It then opens a session for each data
 * source and configures logging. getLoggerProperty builds the logger properties from the log path
 * and the console flag.
 */
package com.renrorex.datamine.server.config;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.CleanSessionThread;
import com.renrorex.datamine.server.MiningServer;
import com.renrorex.datamine.server.ServerVariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ConfigUtil {
	private static final String CONFIG_DIR_NAME = "config";
	private static final String TMP_DIR_NAME = "tmp";
	private static final String CONFIG_FILE_NAME = "serverconfig.xml";

	/**
	 * 获取配置文件
	 * @return
	 * @throws Exception
	 */
	public static File getConfigFile() throws Exception {
		return getConfigFile(false);
	}

	/**
	 * 获取配置文件
	 * @param isCreate 是否创建
	 * @return
	 * @throws Exception
	 */
	public static File getConfigFile(boolean isCreate) throws Exception {
		// The start home is the root for the config and tmp directories and for every relative
		// path, so nothing can be located without it.
		String startHome = IDEUtils.getStartHome();
		if (!StringUtils.isValidString(startHome)) {
			throw new RQException(IdeMessage.get().getMessage("dmserverconfig.nostarthome"));
		}
		File configDir = new File(startHome, CONFIG_DIR_NAME);
		if (!configDir.exists() || !configDir.isDirectory()) {
			if (!isCreate) {
				throw new RQException(IdeMessage.get().
						getMessage("dmserverconfig.noconfigdir", configDir.getAbsolutePath()));
			}
			// With isCreate, only the missing config directory is created, and only one level
			// deep. The file itself is not created; its path is returned so the caller can write
			// it.
			configDir.mkdir();
		}
		File configFile = new File(configDir, CONFIG_FILE_NAME);
		if (!configFile.exists() || !configFile.isFile()) {
			if (!isCreate) {
				throw new RQException(IdeMessage.get().
						getMessage("dmserverconfig.noconfigfile", configFile.getAbsolutePath()));
			}
		}
		return configFile;
	}
	
	/**
	 * 加载配置信息，并执行设置
	 * @return
	 * @throws Exception 
	 */
	public static DMServerConfig load() throws Exception {
		return load(true);
	}
	
	/**
	 * 加载配置信息
	 * @param setConfig 是否设置
	 * @return
	 * @throws Exception 
	 */
	public static DMServerConfig load(boolean setConfig) throws Exception {
		// Uses the non-creating lookup, so a missing directory or file ends in an RQException
		// before any parsing starts.
		File configFile = getConfigFile();
		InputStream is = null;
		try {
			is = new FileInputStream(configFile.getAbsolutePath());
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 不解析外部实体
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			ConfigHandler handler = new ConfigHandler();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(is));
			DMServerConfig config = handler.getServerConfig();
			// The handler stores databases in the static ConfigOptions.dbList rather than in the
			// config, so the list is attached here.
			config.setDbList(ConfigOptions.dbList);
			if (setConfig) {
				setConfig(config);
			}
			return config;
		}catch (Exception ex) {
			// Any failure, including the handler's RQException for a bad port, is wrapped again
			// with the load-error message followed by the original message.
			throw new RQException(IdeMessage.get().getMessage("dmserverconfig.loadconfigerror") + ex.getMessage(), ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * 运行配置信息
	 * @param config 配置信息
	 * @throws Exception 
	 */
	public static void setConfig(DMServerConfig config) throws Exception {
		if (config == null) {
			return;
		}
		String startHome = IDEUtils.getStartHome();
		String dataPath = config.getDataPath();
		// An empty data path, or one that does not exist, is only logged. Configuration continues
		// with that value.
		if (StringUtils.isValidString(dataPath)) {
			dataPath = IDEUtils.getAbsolutePath(startHome, dataPath);
			File dataDir = new File(dataPath);
			if (dataDir.exists() && dataDir.isDirectory()) {
				Logger.info("Data path: "+dataPath);
			} else {
				Logger.error("Data path not exists: "+dataPath);
			}
		} else {
			Logger.error(IdeMessage.get().getMessage("dmserverconfig.nodatapath"));
		}
		String tempPath = config.getTempPath();
		// Without a configured temp path, the default is the tmp directory under the start home.
		// In either case the directory is only checked and logged, never created.
		if (!StringUtils.isValidString(tempPath)) {
			tempPath = IDEUtils.getAbsolutePath(startHome, TMP_DIR_NAME);
		} else {
			tempPath = IDEUtils.getAbsolutePath(startHome, tempPath);
		}
		File tempDir = new File(tempPath);
		if (tempDir.exists() && tempDir.isDirectory()) {
			Logger.info("Temp path: "+tempPath);
		} else {
			Logger.error("Temp path not exists: "+tempPath);
		}
		
		String pythonPath = config.getPythonPath();
		if (StringUtils.isValidString(pythonPath)) {
			pythonPath = IDEUtils.getAbsolutePath(startHome, pythonPath);
			Logger.info("Python path: "+pythonPath);
		} else {
			// The Python path is required here, and this throw happens before any of the static
			// values below are assigned. A failed call therefore leaves the earlier settings in
			// place.
			throw new RQException(IdeMessage.get().getMessage("dmserverconfig.nopythonpath"));
		}
		
		String logPath = config.getLogPath();
		if (StringUtils.isValidString(logPath)) {
			logPath = IDEUtils.getAbsolutePath(startHome, logPath);
			File logDir = new File(logPath);
			if (logDir.exists() && logDir.isDirectory()) {
				Logger.info("Log path: "+logPath);
			} else {
				Logger.error("Log path not exists: "+logPath);
			}
		} else {
			Logger.info(IdeMessage.get().getMessage("dmserverconfig.nologpath"));
		}

		//运行变量
		ServerVariables.dataPath = dataPath;
		ServerVariables.tempPath = tempPath;
		ServerVariables.logPath = logPath;

		//服务端口
		MiningServer.setPort(config.getPort());
		//最大连接数
		MiningServer.setMaxLinks(config.getMaxLinks());
		//超时时间
		CleanSessionThread.setTimeout(config.getTimeout());

		//Python 路径
		ExPy.setPythonPath(pythonPath);
		//文件路径
		ExPy.setFilePath(IDEUtils.getAbsolutePath("python"));
		
		//iPython 端口
		ConfigOptions.iPythonServerPort = config.getPythonModelPort();

		//是否忽略强关联
		ConfigOptions.bIgnoreStrongAssociation = config.isIgnoreStrongAssociation();
		
		//并行计算线程数量
		ConfigOptions.iParallelNumber = config.getParallelNumber();
		
		//数据源列表模型
		DataSourceListModel dsModel = new DataSourceListModel(config.getDbList());
		//数据源
		MINING.dsModel = dsModel;
		// A session is opened for each data source at startup. A source that fails is logged and
		// does not stop the others or the rest of the configuration.
		int size = dsModel.getSize();
		for (int i = 0; i < size; i++) {
			DataSource ds = dsModel.getDataSource(i);
			if (ds == null) {
				continue;
			}
			try {
				ds.getDBSession();
			} catch (Throwable t) {
				Logger.error(t);
			}
		}

		//Log
		if (StringUtils.isValidString(config.getLogLevel())) {
			Logger.setLevel(config.getLogLevel());
		}
		Properties props = getLoggerProperty(config);
		if (props != null) {
			Logger.setPropertyConfig(props);
		}
	}
	
	/**
	 * 获取Logger的固有属性
	 * @param config 配置对象
	 * @return
	 */
	public static Properties getLoggerProperty(DMServerConfig config) {
		if (config == null) {
			return null;
		}
		//输出
		String logName = "";
		// The output list comes from the two switches. Path and console give "LOG1,LOG2", console
		// alone gives "LOG2" and path alone gives "LOG1". With neither, the method returns null
		// and logging stays as it was.
		if (StringUtils.isValidString(config.getLogPath())) {
			logName += "LOG1";
		}
		if (config.isLogConsole()) {
			if (logName.length() > 0) {
				logName += ",";
			}
			logName += "LOG2";
		}
		if (logName.length() == 0) {
			return null;
		}
		//log文件
		File logDir = new File(IDEUtils.getAbsolutePath(config.getLogPath()));
		// The log directory is created here, including its parents, whereas setConfig only reports
		// a missing one.
		if (!logDir.exists()) {
			try {
				logDir.mkdirs();
			} catch (Exception e) {
				DMUtils.error(e);
			}
		}
		File logFile = new File(logDir, "server.log");
		
		Properties props = new Properties();
		// Both outputs are always described, each with the configured level and UTF-8. The Logger
		// value decides which of them are named.
		props.put("Logger", logName);
		props.put("LOG1", logFile.getAbsolutePath());
		props.put("LOG1.Level", config.getLogLevel());
		props.put("LOG1.Encoding", "UTF-8");
		props.put("LOG2", "Console");
		props.put("LOG2.Level", config.getLogLevel());
		props.put("LOG2.Encoding", "UTF-8");

		return props;
	}

}
