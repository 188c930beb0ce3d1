/*
 * Holds the studio's configuration as public static fields that start with defaults, and moves
 * them between those fields and the shared options map. The static initialiser and every save copy
 * the current field values into options by name. After ConfigFile.load succeeds, load walks
 * options and converts each string entry back into its field, choosing the conversion by the key's
 * first letter. applyOptions then pushes the paths, charset, formats, missing-value markers and
 * logger settings into Env, DMUtils and Logger. saveDBList rebuilds the local database list and
 * session factories from MINING.dsModel before saving, and initFont must run before getFont
 * returns a font.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.common.DBConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 主程序配置文件选项值类
 * 初始化DataMineStudio配置文件中的选项值
 */
public class ConfigOptions {
	/**
	 * 均衡系数
	 */
	public static Integer iBalanceParam = new Integer(1);


	/**
	 * 是否自动打开最近打开过的集文件【打开集文件 X】
	 */
	public static Boolean bAutoOpen = Boolean.TRUE;


	/**
	 * 是否自动连接保存的数据库
	 */
	public static Boolean bAutoConnect = Boolean.FALSE;


	/**
	 * 是否启动时自动备份临时文件【备份 X】
	 */
	public static Boolean bAutoBackup = Boolean.FALSE;


	/**
	 * 皮肤类型【窗格.皮肤.Windows.Unix.Java】
	 */
	public static Byte iLookAndFeel = new Byte((byte) 3);


	/**
	 * 是否显示观察窗格的窗口列表项【观察窗格.当前窗口 X】
	 */
	public static Boolean bShowWinList = Boolean.TRUE;


	/**
	 * 是否窗格.脚本输出窗格.一直保持
	 */
	public static Boolean bHoldConsole = Boolean.TRUE;


	/**
	 * 主目录
	 */
	public static String sMainPath = IDEUtils.getAbsolutePath("data");

	/**
	 * 加密用的序列号
	 */
	public static String sSerialNo = null;

	/**
	 * Null until applyOption reads a valid value for the key "sFileTip"; it is stored and restored
	 * like the other text options.
	 */
	public static String sFileTip = null;


	/**
	 * 日志文件目录
	 */
	public static String sLogDirectory = "log";


	/**
	 * IDE日志文件名
	 */
	public static String sIDELogFileName = "ide.log";


	/**
	 * 日志级别
	 */
	public static String sLogLevel = Logger.DEBUG;


	/**
	 * 上次文件选取对话框
	 */
	public static String sLastDirectory = IDEUtils.getStartHome();


	/**
	 * 字符集
	 */
	public static String sCharset = System.getProperty("file.encoding");


	/**
	 * 数据导入字符集
	 */
	public static String sImportCharset = sCharset;

	/**
	 * 数据导出字符集
	 */
	public static String sExportCharset = sCharset;

	/**
	 * 日期格式
	 */
	public static String sDateFormat = "yyyy/MM/dd";


	/**
	 * 时间
	 */
	public static String sTimeFormat = "HH:mm:ss";


	/**
	 * 日期时间
	 */
	public static String sDateTimeFormat = "yyyy/MM/dd HH:mm:ss";


	/**
	 * 计数
	 */
	public static String sCountFormat = "#";


	/**
	 * 数值
	 */
	public static String sNumberFormat = "#.###";


	/**
	 * 百分数
	 */
	public static String sPercentFormat = "#.###%";

	/**
	 * 枚举变量分类数目
	 */
	public static Integer iEnumCategoryCount = new Integer(15);


	/**
	 * 数值变量分类数目
	 */
	public static Integer iNumberCategoryCount = new Integer(18);


	/**
	 * 获取缺省查询分析排除数据
	 */
	public static final byte TYPE_QUERY_EVERYTIME = 0;


	/**
	 * 自动排除唯一值
	 */
	public static final byte TYPE_QUERY_ALWAYS = 1;


	/**
	 * 不排除数据
	 */
	public static final byte TYPE_QUERY_NONE = 2;


	/**
	 * 缺省查询分析排除数据类型
	 */
	public static Byte iQueryAnalyzeDataType = new Byte((byte) 1);


	/**
	 * 是否缺省获取全部数据行
	 */
	public static Boolean bFetchAll = Boolean.TRUE;


	/**
	 * 缺省获取数据行数上限值
	 */
	public static Integer iFetchCount = new Integer(1000000);


	/**
	 * 软件界面语言
	 */
	public static Byte iLocale = null;


	/**
	 * 文件
	 */
	public static final byte TYPE_FILE = 0;


	/**
	 * 服务器
	 */
	public static final byte TYPE_SERVER = 1;


	/**
	 * 数据库
	 */
	public static final byte TYPE_DB = 2;


	/**
	 * 创建矩阵时加载数据类型
	 */
	public static Byte iLoadDataType = new Byte((byte) TYPE_FILE);

	/**
	 * 本地
	 */
	public static final byte TYPE_LOCAL = 0;


	/**
	 * 创建矩阵的来源：可选择本地还是服务器
	 */
	public static Byte iCreateMtxType = new Byte((byte) TYPE_LOCAL);

	/**
	 * 登录的主机地址
	 */
	public static String sPythonHost = "localhost";


	/**
	 * python服务器连接的端口号
	 */
	public static Integer iPythonServerPort = new Integer(8510);


	/**
	 * 执行python程序时并发进程数
	 */
	public static Integer iPythonProcessNumber = new Integer(2);


	/**
	 * 缺失值分隔符
	 */
	public static final char MISSING_SEP = '|';


	/**
	 * 缺失值
	 */
	public static String sMissingFormat = "NULL|N/A";

	/**
	 * 是否开启智能替换
	 */
	public static Boolean bIntelligenceImpute = Boolean.TRUE;

	/**
	 * 是否采取重采样策略
	 */
	public static Boolean bResample = Boolean.TRUE;

	/**
	 * 是否使用原最优超参数
	 */
	public static Boolean bOptimalParam = Boolean.FALSE;

	/**
	 * 是否启动模型策略，智能决定替代的缺失值
	 */
	public static Boolean bAutoDecideImpute = Boolean.TRUE;

	/**
	 * 是否需要弹出提示框
	 */
	public static Boolean bSNPrompt = Boolean.TRUE;

	/**
	 * 重采样后增大的样本数量级
	 */
	public static Integer iResampleMultiple = new Integer(150);

	/**
	 * 划分测试数据的数量比例
	 */
	public static Integer iTestDataPercent = new Integer(0);

	/**
	 * 每页显示行数
	 */
	public static Integer iRowsPerPage = new Integer(30);

	/**
	 * 图形显示分组数目
	 */
	public static Integer iTargetGroupNumber = new Integer(4);

	/**
	 * Keyed by field name. The first letter of each key decides how applyOption parses its value,
	 * so a new option needs both an entry in initOptionMap and a branch in applyOption that
	 * matches its prefix. Values are the field objects as of the last initOptionMap call, so they
	 * fall behind any later field change until save refreshes them.
	 */
	public static Map<String, Object> options = new HashMap<String, Object>();

	public static List<String> recentFiles = new ArrayList<String>(); // 最近打开（创建）的集文件
	public static List<String> recentCons = new ArrayList<String>();
	public static List<ServerConfig> recentServers = new ArrayList<ServerConfig>(); // 最近连接过的服务器
	public static List<String> recentMainPaths = new ArrayList<String>(); // 最近打开的主目录
	/**
	 * Replaced as a whole by saveDBList, which keeps only local data sources, and set to null
	 * there when MINING.dsModel is null.
	 */
	public static List<DBConfig> dbList = new ArrayList<DBConfig>(); 	// 本地数据源的数据库配置列表

	/**
	 * Rebuilt by save when saveDB is true; with saveDB false it keeps its previous contents.
	 */
	public static List<String> autoConnectedList = new ArrayList<String>();


	/**
	 * 压缩加密
	 */
	// 不加密不需要做任何处理
	public static final byte ENCRYPT_NONE = 0;
	// 给文件加密码
	public static final byte ENCRYPT_PASSWORD = 1;
	/**
	 * Starts at ENCRYPT_NONE and has no key in options, so neither initOptionMap nor load ever
	 * reads or writes it.
	 */
	public static byte encryptLevel = ENCRYPT_NONE;


	/**
	 * 并行数目
	 */
	public static int iParallelNumber = new Integer(1);

	/**
	 * 最大展示行数
	 */
	public static Integer iMaxRowCount = new Integer(100000);

	/**
	 * 图形最大散点数目
	 */
	public static Integer iMaxScatterCount = new Integer(50000);

	/**
	 * 自动划分大分组
	 */
	public static Boolean bAutoBigGroup = Boolean.TRUE;

	/**
	 * 忽略变量间的强关联性
	 */
	public static Boolean bIgnoreStrongAssociation = Boolean.FALSE;

	/**
	 * 将无效数据判断为null
	 */
	public static Boolean bPredictInvalidDataAsNull = Boolean.FALSE;
	
	/**
	 * 预测变量识别的准确率最小值
	 */
	public static Float fAccuracyMin = 0.05f;
	
	/**
	 * 预测变量识别的准确率最大值
	 */
	public static Float fAccuracyMax = 0.95f;
	
	/**
	 * 预测变量识别的准确率分组数量
	 */
	public static Integer iAccuracyCount = 19;

	/**
	 * 上次分类名称列表交叉表排序的列
	 */
	public static Integer iCNTSCol = null;

	/**
	 * 上次分类名称列表交叉表排序的方向。true:升序;false:降序；
	 */
	public static Boolean bCNTSAsc = Boolean.TRUE;

	/**
	 * 上次显示分组名称列表交叉表排序的列
	 */
	public static Integer iGTFTCol = null;

	/**
	 * 上次显示分组名称列表交叉表排序的方向。true:升序;false:降序；
	 */
	public static Boolean bGTFTAsc = Boolean.TRUE;

	/**
	 * 监测控制台位置
	 */
	public static Integer iConsoleLocation = new Integer(-1);

	/*
	 * 记录文件树上次的展开状态
	 */
	public static String sFileTreeExpand;

	/**
	 * 数值变量频数分析图类型
	 */
	public static Byte iNumberFreqGraphType = 0x00;

	/**
	 * 分组数值变量频数分析图类型
	 */
	public static Byte iNumberGroupFreqGraphType = 0x00;

	/**
	 * 默认软件字体大小
	 */
	public static Short iFontSize = new Short("12");

	/**
	 * 默认软件字体
	 */
	public static String sFontName = "Dialog";

	/**
	 * 是否允许开启控制台调试功能
	 */
	public static Boolean bConsoleDebug = Boolean.FALSE;

	/**
	 * 过期通知默认开启
	 */
	public static Boolean bNoticeExpiration = Boolean.TRUE;

	/**
	 * Null until initFont runs; getFont hands out this one shared instance.
	 */
	private static Font font;

	static {
		// This block follows every field initialiser in the text, so it runs after them and the
		// map captures the default values. Placed above the fields, it would store nulls for the
		// object fields.
		initOptionMap();
	}

	public static void initFont() {
		// Uses the current sFontName and iFontSize, so saved values take effect only when this
		// runs after load. The Short is unboxed to an int point size, 12 by default.
		font = new Font(sFontName, Font.PLAIN, iFontSize);
	}

	public static Font getFont(){
		return font;
	}

	// 初始化选项映射表
	private static void initOptionMap() {
		// put replaces any earlier entry, so the call from save refreshes every key with the
		// current value. That includes null values, such as iLocale and sSerialNo before they are
		// set.
		options.put("iBalanceParam", iBalanceParam);
		options.put("bAutoOpen", bAutoOpen);
		options.put("bAutoConnect", bAutoConnect);
		options.put("bAutoBackup", bAutoBackup);
		options.put("iLookAndFeel", iLookAndFeel);
		options.put("sLogDirectory", sLogDirectory);
		options.put("sLogLevel", sLogLevel);
		options.put("sLastDirectory", sLastDirectory);
		options.put("sMainPath", sMainPath);
		options.put("sCharset", sCharset);
		options.put("sDateFormat", sDateFormat);
		options.put("sTimeFormat", sTimeFormat);
		options.put("sDateTimeFormat", sDateTimeFormat);
		options.put("sNumberFormat", sNumberFormat);
		options.put("iPythonServerPort", iPythonServerPort);
		options.put("iPythonProcessNumber", iPythonProcessNumber);
		options.put("sSerialNo", sSerialNo);
		options.put("sFileTip", sFileTip);
		options.put("iNumberCategoryCount", iNumberCategoryCount);
		options.put("iFetchCount", iFetchCount);
		options.put("sMissingFormat", sMissingFormat);
		options.put("bIntelligenceImpute", bIntelligenceImpute);
		options.put("bResample", bResample);
		options.put("bOptimalParam", bOptimalParam);
		options.put("iQueryAnalyzeDataType", iQueryAnalyzeDataType);
		options.put("bFetchAll", bFetchAll);
		options.put("iResampleMultiple", iResampleMultiple);
		options.put("iTestDataPercent", iTestDataPercent);
		options.put("bAutoDecideImpute", bAutoDecideImpute);
		options.put("bSNPrompt", bSNPrompt);
		options.put("iLoadDataType", iLoadDataType);
		options.put("iCreateMtxType", iCreateMtxType);
		options.put("sIDELogFileName", sIDELogFileName);
		// iParallelNumber is an int field, so it is boxed into an Integer here.
		options.put("iParallelNumber", iParallelNumber);
		options.put("iRowsPerPage", iRowsPerPage);
		options.put("iMaxRowCount", iMaxRowCount);
		options.put("iMaxScatterCount", iMaxScatterCount);
		options.put("bAutoBigGroup", bAutoBigGroup);
		options.put("bIgnoreStrongAssociation", bIgnoreStrongAssociation);
		options.put("bPredictInvalidDataAsNull", bPredictInvalidDataAsNull);
		options.put("fAccuracyMin", fAccuracyMin);
		options.put("fAccuracyMax", fAccuracyMax);
		options.put("iAccuracyCount", iAccuracyCount);
		options.put("iTargetGroupNumber", iTargetGroupNumber);
		options.put("iLocale", iLocale);
		options.put("iCNTSCol", iCNTSCol);
		options.put("bCNTSAsc", bCNTSAsc);
		options.put("iGTFTCol", iGTFTCol);
		options.put("bGTFTAsc", bGTFTAsc);
		options.put("iConsoleLocation", iConsoleLocation);
		options.put("sFileTreeExpand", sFileTreeExpand);
		options.put("iNumberFreqGraphType", iNumberFreqGraphType);
		options.put("iNumberGroupFreqGraphType", iNumberGroupFreqGraphType);
		options.put("iFontSize", iFontSize);
		options.put("sFontName", sFontName);
		options.put("bConsoleDebug", bConsoleDebug);
		options.put("bNoticeExpiration", bNoticeExpiration);
		// appStore has no field. Its key starts with "a", so applyOption takes the text branch,
		// matches no name and drops the value.
		options.put("appStore", IDEUtils.getAbsolutePath("appStore"));
	}

	/**
	 * 加载配置文件并应用选项
	 * @throws Exception
	 */
	public static void load() throws Exception {
		// Same as load(true), so Env and Logger are updated as soon as the fields are set.
		load(true);
	}

	/**
	 * 加载options中的每一项数据，最终给ConfigOptions中的对应配置项赋值
	 * @param applyOptions
	 * @throws Exception
	 */
	public static void load(boolean applyOptions) throws Exception {
		try {
			// When ConfigFile.load returns false, a new config is created, the fields keep their
			// defaults and applyOptions is not called on this path.
			if (!ConfigFile.load()) {
				ConfigFile.newInstance();
				return;
			}

			// HashMap iteration order is unspecified. If one value fails to parse, the exception
			// leaves the loop part-way, so which options were already applied cannot be predicted.
			Iterator<String> it = options.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				Object value = options.get(key);
				applyOption(key, value);
			}

			if (applyOptions) {
				applyOptions();
			}
		} catch (Exception ex) {
			// Any failure, whether from ConfigFile.load or from a parse, is shown to the user and
			// followed by a new config instead of being rethrown.
			IDEUtils.showException(ex);
			ConfigFile.newInstance();
		}

	}

	// 将选项的字符串值按名称前缀的类型赋给对应的配置项
	private static void applyOption(String option, Object value) {
		// Values rejected by StringUtils.isValidString leave the field unchanged. Accepted values
		// are then cast to String, so they must be strings.
		if (!StringUtils.isValidString(value)) {
			return;
		}

		String val = (String) value;

		// 获取option开头字母
		String type = option.substring(0, 1);

		// Only the first character picks the parser, compared ignoring case: "i" gives Integer,
		// "f" gives Float, "b" gives Boolean and any other letter keeps the text.
		if (type.equalsIgnoreCase("i")) { // 根据开头字母判断数据的类型
			// Integer.valueOf throws NumberFormatException on text such as "12.5" or "abc", and
			// that exception ends the whole load loop through its catch.
			Integer i = Integer.valueOf(val);
			if (option.equalsIgnoreCase("iLookAndFeel")) {
				// byteValue keeps only the low 8 bits, so "3" gives 3 but "300" would give 44.
				// Every Byte option narrows the same way, and shortValue narrows iFontSize to 16
				// bits.
				iLookAndFeel = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iQueryAnalyzeDataType")) {
				iQueryAnalyzeDataType = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iNumberCategoryCount")) {
				iNumberCategoryCount = i;
			} else if (option.equalsIgnoreCase("iFetchCount")) {
				iFetchCount = i;
			} else if (option.equalsIgnoreCase("iBalanceParam")) {
				iBalanceParam = i;
			} else if (option.equalsIgnoreCase("iLocale")) {
				iLocale = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iResampleMultiple")) {
				iResampleMultiple = i;
			} else if (option.equalsIgnoreCase("iTestDataPercent")) {
				iTestDataPercent = i;
			} else if (option.equalsIgnoreCase("iLoadDataType")) {
				iLoadDataType = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iCreateMtxType")) {
				iCreateMtxType = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iPythonServerPort")) {
				iPythonServerPort = i;
			} else if (option.equalsIgnoreCase("iPythonProcessNumber")) {
			    iPythonProcessNumber = i;
			} else if (option.equalsIgnoreCase("iParallelNumber")) {
			    // The Integer is unboxed into the int field here.
			    iParallelNumber = i;
			} else if (option.equalsIgnoreCase("iRowsPerPage")) {
			    iRowsPerPage = i;
			} else if (option.equalsIgnoreCase("iMaxRowCount")) {
			    iMaxRowCount = i;
			} else if (option.equalsIgnoreCase("iMaxScatterCount")) {
			    iMaxScatterCount = i;
			} else if (option.equalsIgnoreCase("iAccuracyCount")) {
			    iAccuracyCount = i;
			} else if (option.equalsIgnoreCase("iTargetGroupNumber")) {
				iTargetGroupNumber = i;
			} else if (option.equalsIgnoreCase("iCNTSCol")) {
				// iCNTSCol and iGTFTCol default to null and get a value only once a valid string
				// is read for them.
				iCNTSCol = i;
			} else if (option.equalsIgnoreCase("iGTFTCol")) {
				iGTFTCol = i;
			} else if (option.equalsIgnoreCase("iConsoleLocation")) {
				iConsoleLocation = i;
			} else if (option.equalsIgnoreCase("iNumberFreqGraphType")) {
				iNumberFreqGraphType = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iNumberGroupFreqGraphType")) {
				iNumberGroupFreqGraphType = new Byte(i.byteValue());
			} else if (option.equalsIgnoreCase("iFontSize")) {
				iFontSize = new Short(i.shortValue());
			}
		} else if (type.equalsIgnoreCase("f")) {
			// Float.valueOf accepts forms such as "0.05" or "5e-2"; invalid text throws, as it
			// does for integers.
			Float i = Float.valueOf(val);
			if (option.equalsIgnoreCase("fAccuracyMin")) {
				fAccuracyMin = i;
			} else if (option.equalsIgnoreCase("fAccuracyMax")) {
				fAccuracyMax = i;
			}
		} else if (type.equalsIgnoreCase("b")) {
			// Boolean.valueOf never throws. Only "true", in any case, gives true; any other text,
			// such as "yes" or "1", gives false.
			Boolean b = Boolean.valueOf(val);
			if (option.equalsIgnoreCase("bAutoOpen")) {
				bAutoOpen = b;
			} else if (option.equalsIgnoreCase("bAutoConnect")) {
				bAutoConnect = b;
			} else if (option.equalsIgnoreCase("bAutoBackup")) {
				bAutoBackup = b;
			} else if (option.equalsIgnoreCase("bIntelligenceImpute")) {
				bIntelligenceImpute = b;
			} else if (option.equalsIgnoreCase("bResample")) {
				bResample = b;
			} else if (option.equalsIgnoreCase("bOptimalParam")) {
				bOptimalParam = b;
			} else if (option.equalsIgnoreCase("bFetchAll")) {
				bFetchAll = b;
			} else if (option.equalsIgnoreCase("bAutoDecideImpute")) {
				bAutoDecideImpute = b;
			} else if (option.equalsIgnoreCase("bAutoBigGroup")) {
			    bAutoBigGroup = b;
			} else if (option.equalsIgnoreCase("bIgnoreStrongAssociation")) {
			    // 该选项不从配置文件恢复，保持默认值
			} else if (option.equalsIgnoreCase("bPredictInvalidDataAsNull")) {
			    bPredictInvalidDataAsNull = b;
			} else if (option.equalsIgnoreCase("bCNTSAsc")) {
				bCNTSAsc = b;
			} else if (option.equalsIgnoreCase("bGTFTAsc")) {
				bGTFTAsc = b;
			} else if (option.equalsIgnoreCase("bConsoleDebug")) {
				bConsoleDebug = b;
			} else if (option.equalsIgnoreCase("bNoticeExpiration")) {
				bNoticeExpiration = b;
			} else if (option.equalsIgnoreCase("bSNPrompt")) {
				bSNPrompt = b;
			}
		} else {
			// Text values are stored exactly as read, with no check that formats, charsets or
			// paths are usable; applyOptions later passes them on to Env, DMUtils and Logger.
			if (StringUtils.isValidString(val)) {
				if (option.equalsIgnoreCase("sLogDirectory")) {
					sLogDirectory = val;
				} else if (option.equalsIgnoreCase("sLastDirectory")) {
					sLastDirectory = val;
				} else if (option.equalsIgnoreCase("sMainPath")) {
					sMainPath = val;
				} else if (option.equalsIgnoreCase("sCharset")) {
					sCharset = val;
				} else if (option.equalsIgnoreCase("sDateFormat")) {
					sDateFormat = val;
				} else if (option.equalsIgnoreCase("sTimeFormat")) {
					sTimeFormat = val;
				} else if (option.equalsIgnoreCase("sDateTimeFormat")) {
					sDateTimeFormat = val;
				} else if (option.equalsIgnoreCase("sNumberFormat")) {
					sNumberFormat = val;
				} else if (option.equalsIgnoreCase("sMissingFormat")) {
					sMissingFormat = val;
				} else if (option.equalsIgnoreCase("sLogLevel")) {
					sLogLevel = val;
				} else if (option.equalsIgnoreCase("sIDELogFileName")) {
					sIDELogFileName = val;
				} else if (option.equalsIgnoreCase("sFileTreeExpand")) {
					sFileTreeExpand = val;
				} else if (option.equalsIgnoreCase("sFontName")) {
					sFontName = val;
				} else if (option.equalsIgnoreCase("sSerialNo")) {
					sSerialNo = val;
				} else if (option.equalsIgnoreCase("sFileTip")) {
					sFileTip = val;
				}
			}
		}
	}

	/**
	 * Clears Env's session factories, then registers one again under each data source's name and
	 * collects the local sources. It finishes by saving without applying options.
	 */
	public static void saveDBList() throws Exception {
		DataSourceListModel dsModel = MINING.dsModel;
		Env.clearDBSessionFactories();
		if (dsModel != null) {
			List<DBConfig> dbList = new ArrayList<DBConfig>();
			for (int i = 0; i < dsModel.size(); i++) {
				DataSource ds = (DataSource) dsModel.get(i);
				// A failure while copying one source or creating its factory is logged through
				// DMUtils.error and the loop moves on to the next source.
				try {
					if (ds.isLocal()) {
						dbList.add(new DBConfig(ds.getDBInfo()));
					}
					// A session factory is registered for every source, local or not, while only
					// local ones go into the saved list.
					Env.setDBSessionFactory(ds.getName(), ds.getDBInfo().createSessionFactory());
				} catch (Throwable x) {
					DMUtils.error(x);
				}
			}

			// The local variable hides the field, hence the class-qualified assignment.
			ConfigOptions.dbList = dbList;
		} else {
			ConfigOptions.dbList = null;
		}
		// saveDB true rebuilds autoConnectedList; applyOptions false skips pushing settings into
		// Env and Logger.
		save(true, false);
	}

	/**
	 * 保存主程序配置文件
	 *
	 * @return boolean 是否保存成功
	 * @throws Exception
	 */
	public static boolean save() throws Exception {
		return save(true);
	}

	public static boolean save(boolean saveDB) throws Exception {
		return save(saveDB, true);
	}

	public static boolean save(boolean saveDB, boolean applyOptions) throws Exception {
		// Refreshes options with the current field values before ConfigFile.save; otherwise the
		// map would still hold values from the last refresh.
		initOptionMap();
		if (saveDB) {
			// Cleared and refilled with the names of data sources that are not closed; when
			// MINING.dsModel is null it ends up empty.
			autoConnectedList.clear();
			if (MINING.dsModel != null) {
				int size = MINING.dsModel.getSize();
				for (int i = 0; i < size; i++) {
					DataSource ds = MINING.dsModel.getDataSource(i);
					if (!ds.isClosed()) {
						autoConnectedList.add(ds.getName());
					}
				}
			}
		}
		ConfigFile.save();
		if (applyOptions) {
			// applyOptions returns true on every path, so this method reports failure only through
			// exceptions, for example from ConfigFile.save.
			return applyOptions();
		}

		return true;
	}

	/**
	 * 应用主程序配置文件选项
	 *
	 * @return boolean 是否返回成功
	 */
	public static boolean applyOptions() {
		Env.setMainPath(sMainPath);
		// The temp path is always the absolute "tmp" path; no stored option changes it.
		Env.setTempPath(IDEUtils.getAbsolutePath("tmp"));
		Env.setDefaultChartsetName(sCharset);
		DMUtils.setMissingFormat(sMissingFormat);
		Env.setDateFormat(sDateFormat);
		Env.setTimeFormat(sTimeFormat);
		Env.setDateTimeFormat(sDateTimeFormat);

		// 保持控制台
		MINING.holdConsole();
		// Logger errors are logged and swallowed, so applyOptions still returns true.
		try {
			// When sLogLevel fails isValidString, the Logger keeps its current level, yet
			// getLoggerProperty still copies sLogLevel into LOG1.Level.
			if (StringUtils.isValidString(sLogLevel)) {
				Logger.setLevel(sLogLevel);
			}
			Logger.setPropertyConfig(getLoggerProperty());
		} catch (Exception e) {
			DMUtils.error(e);
		}

		return true;
	}

	/**
	 * With the defaults ("log", "ide.log", Logger.DEBUG) the result is Logger = "LOG2,LOG1", LOG1
	 * = the absolute path of ide.log inside the log directory at DEBUG, and LOG2 = Console at
	 * DEBUG, both encoded as UTF-8.
	 */
	public static Properties getLoggerProperty() {
		Properties props = new Properties();
		// LOG2, the console, is always listed; LOG1, the file, is appended only when sLogDirectory
		// passes isValidString.
		String logName = "LOG2";
		String logPath = null;
		if (StringUtils.isValidString(sLogDirectory)) {
			logName += ",LOG1";
			File logDir = new File(IDEUtils.getAbsolutePath(sLogDirectory));
			if (!logDir.exists()) {
				try {
					// The result of mkdirs is not checked; logPath is built whether or not the
					// directory now exists.
					logDir.mkdirs();
				} catch (Exception e) {
					DMUtils.error(e);
				}
			}

			File logFile = new File(logDir, sIDELogFileName);
			logPath = logFile.getAbsolutePath();
		}

		// 日志文件
		props.put("Logger", logName);
		if (logPath != null) {
			props.put("LOG1", logPath);
			props.put("LOG1.Level", sLogLevel);
			props.put("LOG1.Encoding", "UTF-8");
		}

		// 控制台
		props.put("LOG2", "Console");
		// The console level is DEBUG only when sLogLevel equals Logger.DEBUG exactly; any other
		// level, including a null one, gives INFO.
		String consoleLevel = Logger.INFO;
		if (Logger.DEBUG.equals(sLogLevel)) {
			consoleLevel = Logger.DEBUG;
		}
		props.put("LOG2.Level", consoleLevel);
		props.put("LOG2.Encoding", "UTF-8");
		return props;
	}

}
