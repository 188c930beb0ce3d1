/*
 * Defines the command catalog that the menu and toolbar builders share: each command has a dotted
 * String key and a short numeric ID. Every builder call in these classes passes a key together
 * with its own ID to newMenu, newMenuItem or getButton, so change both members of a pair together.
 * IDs are grouped by menu in blocks of a hundred: File from 0, Edit from 100, Run 200, Tool 300,
 * Window 400, Help 500 and View 600. No two IDs or keys repeat. The byte STATUS codes stand apart
 * from the command pairs.
 */
package com.renrorex.datamine.ide.menu;

public class GCMenu {

	//////////////////////////////////////////////////////////
	// 一、File菜单

	public static final String FILE = "file";// 文件
	/**
	 * Each item key is its menu's key, a dot and a lowercase name; for example NEW_MODEL is FILE
	 * followed by ".newmodel".
	 */
	public static final String NEW_MODEL = "file.newmodel";// 新建模型
	public static final String PREDICT = "file.predict";// 预测
	public static final String TIME_SERIES = "file.timeseries";// 时间序列
	public static final String OPEN = "file.open";// 打开
	public static final String SAVE = "file.save";// 保存
	public static final String SAVEAS = "file.saveas";// 另存为
	public static final String CLOSE = "file.close";// 关闭
	public static final String CLOSE_ALL = "file.closeall";// 全部关闭
	public static final String FILE_EXPORT = "file.fileexport";// 导出
	public static final String IMPORT_DICT = "file.importdict";// 导入数据字典
	public static final String EXPORT_DICT = "file.exportdict";// 导出数据字典
	/**
	 * The key text does not follow the constant name: this key is "file.exportpdf" and the next is
	 * "file.exportexcel", so search by constant rather than by words in the key.
	 */
	public static final String EXPORT_DATA_QUALITY = "file.exportpdf";// 导出数据质量报告
	public static final String EXPORT_DATA_EXPLORATION = "file.exportexcel";// 导出数据探索
	public static final String RECENT_FILES = "file.recentfiles";// 最近打开文件
	public static final String RECENT_CONS = "file.recentcons";// 最近打开链接
	public static final String RECENT_MAIN_PATHS = "file.recentmainpaths";// 最近打开工作目录
	public static final String EXIT = "file.exit";// 退出

	/**
	 * File IDs lie in 0 to 75 with gaps, so a new File command can take an unused value in that
	 * range without touching another menu's block.
	 */
	public static final short iFILE = 0;// 文件
	public static final short iNEW_MODEL = 1;// 新建模型
	public static final short iPREDICT = 5;// 预测
	public static final short iTIME_SERIES = 11;// 时间序列
	public static final short iSAVE = 20;// 保存
	public static final short iSAVEAS = 25;// 另存为
	public static final short iCLOSE = 40;// 关闭
	public static final short iCLOSE_ALL = 45;// 全部关闭
	public static final short iFILE_EXPORT = 50;// 导出
	public static final short iIMPORT_DICT = 52;// 导入数据字典
	public static final short iEXPORT_DICT = 53;// 导出数据字典
	public static final short iEXPORT_DATA_QUALITY = 56;// 导出数据质量报告
	public static final short iEXPORT_DATA_EXPLORATION = 58;// 导出数据探索
	public static final short iRECENT_FILES = 60;// 最近打开文件
	public static final short iRECENT_CONS = 65;// 最近打开链接
	public static final short iRECENT_MAIN_PATHS = 70;// 最近打开工作目录
	public static final short iEXIT = 75;// 退出

	//////////////////////////////////////////////////////////
	// 二、Edit菜单

	public static final String EDIT = "edit";// 编辑
	// 变量
	public static final String TARGET_ROW = "edit.targetrow";// 确定目标变量
	public static final String ADD_ROW = "edit.addrow";// 添加变量
	public static final String VAR_BOX = "edit.varbox";// 自动分箱
	public static final String REMOVE_ROW = "edit.removerow";// 删除变量
	public static final String ROW_UP = "edit.rowup";// 上移
	public static final String ROW_DOWN = "edit.rowdown";// 下移
	public static final String FILTER = "edit.filter";// 筛选
	public static final String ANALYZE_FIELD = "edit.analyzefield";// 数据探索
	// 模型
	public static final String MODEL_OPTION = "edit.modeloption";// 模型设置
	public static final String MODEL_PERFORMANCE = "edit.modelperformance";// 模型表现
	public static final String MODEL_PERFORMANCE_PREDICT = "edit.modelperformancepredict";// 预测模型
	public static final String MODEL_PRESENT = "edit.modelpresent";// 模型变量
	public static final String MODEL_REPORT = "edit.modelreport";// 模型报告
	public static final String MODEL_REPORT_PDF = "edit.exportpdf";// 导出PDF
	public static final String MODEL_REPORT_HTML = "edit.exporthtml";// 导出HTML

	/**
	 * Edit IDs lie in 100 to 175: the variable items stay below 160 and the model items start at
	 * 160.
	 */
	public static final short iEDIT = 100;// 编辑
	// 变量
	public static final short iTARGET_ROW = 105;// 确定目标变量
	public static final short iADD_ROW = 110;// 添加变量
	public static final short iVAR_BOX = 112;// 自动分箱
	public static final short iREMOVE_ROW = 115;// 删除变量
	public static final short iROW_UP = 120;// 上移
	public static final short iROW_DOWN = 125;// 下移
	public static final short iFILTER = 140;// 筛选
	public static final short iANALYZE_FIELD = 150;// 数据探索
	// 模型
	public static final short iMODEL_OPTION = 160;// 模型设置
	public static final short iMODEL_PERFORMANCE = 163;// 模型表现
	public static final short iMODEL_PERFORMANCE_PREDICT = 164;// 预测模型
	public static final short iMODEL_PRESENT = 165;// 模型变量
	public static final short iMODEL_REPORT = 171;// 模型报告
	public static final short iMODEL_REPORT_PDF = 173;// 导出PDF
	public static final short iMODEL_REPORT_HTML = 175;// 导出HTML

	//////////////////////////////////////////////////////////
	// 三、Run菜单

	
	public static final String RUN = "run";// 运行
	public static final String MODELING= "run.modeling";// 模型训练
	public static final String VAR_SELECT = "run.varselect";// 变量选择
 	/**
 	 * The key is "run.graph" rather than a form of the constant name.
 	 */
 	public static final String VAR_STATISTICS= "run.graph";// 变量统计
	public static final String FULL_STATISTICS= "run.fullstatistics";// 全量变量统计
	/**
	 * Despite the "run." prefix, MenuModel puts PREVIEW_DATA in the View menu and RELOAD_DATA in
	 * the Edit menu, so a key's prefix does not decide where the item appears.
	 */
	public static final String PREVIEW_DATA = "run.previewdata";// 数据源预览
	public static final String RELOAD_DATA = "run.reloaddata";// 重载数据
	public static final String ADVISE_SUPPORT = "run.advisesupport";// 支持度计算
	public static final String ADVISE_LIFT = "run.adviselift";// 提升度计算
	public static final String RUN_TIME_SERIES = "run.runtimeseries";// 时间序列
	
	/**
	 * Run IDs lie in 200 to 231.
	 */
	public static final short iRUN = 200;// 运行
	public static final short iMODELING = 205;// 模型训练
	public static final short iVAR_SELECT = 210;// 变量选择
	public static final short iVAR_STATISTICS = 213;// 变量统计
	public static final short iFULL_STATISTICS = 215;// 全量变量统计
	public static final short iPREVIEW_DATA = 221;// 数据源预览
	public static final short iRELOAD_DATA = 223;// 重载数据
	public static final short iADVISE_SUPPORT = 225;// 支持度计算
	public static final short iADVISE_LIFT = 227;// 提升度计算
	public static final short iRUN_TIME_SERIES = 231;// 时间序列

	//////////////////////////////////////////////////////////
	// 四、Tool菜单

	
	public static final String TOOL = "tool";// 工具
	public static final String MTX_EDITOR = "tool.mtxeditor";// 交叉矩阵分析工具
	public static final String CLUSTER_EDITOR = "tool.clustereditor";// 变量聚类工具
	public static final String START_HTTP_SERVER = "tool.starthttpserver";// 开启访问服务
	public static final String STOP_HTTP_SERVER = "tool.stophttpserver";// 关闭访问服务
	public static final String OPTION = "tool.option";// 配置
	public static final String DATASOURCE = "tool.datasource";// 数据源管理
	public static final String CONSOLE = "tool.console";// 控制台
	
	/**
	 * Tool IDs lie in 300 to 335.
	 */
	public static final short iTOOL = 300;// 工具
	public static final short iMTX_EDITOR = 301;// 交叉矩阵分析工具
	public static final short iCLUSTER_EDITOR = 305;// 变量聚类工具
	public static final short iSTART_HTTP_SERVER = 311;// 开启访问服务
	public static final short iSTOP_HTTP_SERVER = 315;// 关闭访问服务
	public static final short iOPTION = 325;// 配置
	public static final short iDATASOURCE = 330;// 数据源管理
	public static final short iCONSOLE = 335;// 控制台

	//////////////////////////////////////////////////////////
	// 五、Window菜单

	public static final String WINDOW = "window";// 窗口
	public static final String CASCADE = "window.cascade";// 层叠
	public static final String TILEHORIZONTAL = "window.tilehorizontal";// 横向平铺
	public static final String TILEVERTICAL = "window.tilevertical";// 垂直平铺
	public static final String LAYER = "window.layer";// 图层列表

	/**
	 * Window IDs lie in 400 to 420.
	 */
	public static final short iWINDOW = 400;// 窗口
	public static final short iCASCADE = 405;// 层叠
	public static final short iTILEHORIZONTAL = 410;// 横向平铺
	public static final short iTILEVERTICAL = 415;// 垂直平铺
	public static final short iLAYER = 420;// 图层列表

	//////////////////////////////////////////////////////////
	// 六、Help菜单

	public static final String HELP = "help";// 帮助
	/**
	 * The Help menu's own ID is declared among its keys. Its item IDs follow at 505 to 515, with
	 * SERIAL_NUMBER at 507 sorting before COURSE even though its key is declared last.
	 */
	public static final short iHELP = 500;// 帮助
	public static final String ABOUT = "help.about";// 关于
	public static final String COURSE = "help.course";// 教程
	public static final String API_DOC = "help.apidoc"; // API文档
	public static final String SERIAL_NUMBER = "help.serialnumber"; // 序列号

	public static final short iABOUT = 505;// 关于
	public static final short iSERIAL_NUMBER = 507;// 序列号
	public static final short iCOURSE = 510;// 教程
	public static final short iAPI_DOC = 515;// API文档

	/**
	 * View has the highest block, 600, yet the menu bars add View before Tool, Window and Help, so
	 * an ID does not set on-screen order.
	 */
	public static final short iVIEW = 600;// 视图
	public static final String VIEW = "view";// 视图
	public static final String BLANK_ICON = "blank"; // 空白图标名
	
	/////////////////////////////////////////////////////////////////

	public static final String PRE_MENU = "menu.";

	/**
	 * Four distinct byte codes, 0 to 3, whose names match the four Menu and Toolbar variants:
	 * base, model, predict and time series.
	 */
	public static final byte STATUS_BASE = 0x00;
	public static final byte STATUS_MODEL = 0x01;
	public static final byte STATUS_PREDICT = 0x02;
	public static final byte STATUS_TIME_SERIES = 0x03;
}
