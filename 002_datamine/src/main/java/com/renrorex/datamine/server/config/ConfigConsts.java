/*
 * Holds the element and attribute names that ConfigHandler matches while reading the server
 * configuration XML. They cover the root element and its Version attribute, then the service,
 * path, log, client-address and unit settings.
 */
package com.renrorex.datamine.server.config;

public interface ConfigConsts {
	public static final String ROOT = "Config";
	public static final String VERSION = "Version";//配置文件版本号
	//服务参数
	public static final String PORT = "Port";//端口号
	public static final String MAX_LINKS = "MaxLinks";//最大连接数
	public static final String TIMEOUT = "Timeout";//操作超时时间
	public static final String PYTHON_MODEL_PORT = "PythonModelPort";//Python 建模服务端口号
	public static final String PYTHON_PREDICT_PORT = "PythonPredictPort";//Python 模型服务端口号
	//安全参数
	public static final String LIC_FILE = "LicenseFile";//许可证文件
	//路径
	public static final String DATA_PATH = "DataPath";//服务器上数据路径
	public static final String TMP_PATH = "TempPath";//暂存路径
	public static final String PYTHON_PATH = "PythonPath";//Python 路径
	//日志
	public static final String LOG_PATH = "LogPath";//日志路径
	public static final String LOG_LEVEL = "LogLevel";//日志级别
	public static final String LOG_CONSOLE = "LogConsole";//日志是否输出到控制台
	//其他参数
	public static final String IGNORE_STRONG_ASSOCIATION = "IgnoreStrongAssociation";//是否忽略强关联分组算法
	public static final String PARALLEL_NUMBER = "ParallelNumber";//并行计算线程数
	public static final String BINARY_ENABLED = "BinaryEnabled";
	//可用客户端IP
	public static final String ENABLED_CLIENTS = "EnabledClients";
	/**
	 * These are attribute names read from the EnabledClients element (check) and from each Host
	 * element (start and end). ConfigHandler adds each Host's start and end to two parallel lists,
	 * so index i in both lists describes one address range.
	 */
	public static final String CHECK = "check";
	public static final String HOST = "Host";
	public static final String START = "start";
	public static final String END = "end";
	//Units
	public static final String UNITS = "Units";
	public static final String UNIT = "Unit";
}
