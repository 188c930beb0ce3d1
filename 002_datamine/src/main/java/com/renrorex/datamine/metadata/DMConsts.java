/*
 * Shared constants for the mining module. They cover localized variable-type labels with fixed
 * English counterparts, thresholds for enumerated and long-text detection, names of output and
 * settings files, task ids and prefixes, and the model names for classification, regression and
 * multi-class tasks. The criterion methods build lists of evaluation metric names. Localized
 * values are looked up in IdeMessage once, when the class initializes.
 */
package com.renrorex.datamine.metadata;

import com.renrorex.datamine.resources.IdeMessage;

import java.util.ArrayList;
import java.util.List;

public class DMConsts{
	/**
	 * Being static final, these labels keep the language in effect when the class first loads.
	 */
	public final static String VAR_CLASS = IdeMessage.get().getMessage("dmconsts.class");
	public final static String VAR_BINARY = IdeMessage.get().getMessage("dmconsts.binary");
	public final static String VAR_SINGLE = IdeMessage.get().getMessage("dmconsts.unique");
	public final static String VAR_NUMBER = IdeMessage.get().getMessage("dmconsts.number");
	public final static String VAR_DATE = IdeMessage.get().getMessage("dmconsts.date");
	
	//identify
	public static final String VAR_ID = "ID";
	//count
	public static final String VAR_COUNT = IdeMessage.get().getMessage("dmconsts.count");
	//long str
	public final static String VAR_LONG_TEXT = IdeMessage.get().getMessage("dmconsts.longtext");
	
	/**
	 * Fixed English type names that do not change with the locale.
	 */
	public final static String S_CAT = "Categorical";
	public final static String S_BINARY = "Binary";
	public final static String S_SINGLE = "Unary";
	public final static String S_NUMBER = "Numerical";
	public final static String S_DATE = "Datetime";
	public final static String S_ID = "Identity";
	public final static String S_COUNT = "Count";
	public final static String S_TEXT = "Text";
	
	//枚举值的最大游标数
	public final static int ENUM_COUNT = 20;
	//超过100个字符,且出现次数小于1024 的字段, 标识为长文本
	public final static int LONG_TEXT_DIFF_LENGTH = 100;
	/**
	 * Both long-text limits must hold together: more than LONG_TEXT_DIFF_LENGTH characters and
	 * fewer than LONG_TEXT_DIFF_COUNT occurrences.
	 */
	public final static int LONG_TEXT_DIFF_COUNT = 1024;
	//最长显示的字段长度, 超过的将会被截取
	public final static int LONG_TEXT_LENGTH = 128;
	
	//单ID自增
	public final static String ID_AUTO = "ID_AUTO";
	//other
	public static final String OTHER = IdeMessage.get().getMessage("public.other");
	/**
	 * English counterpart of the localized OTHER label.
	 */
	public static final String OTHER_EN = "Other";
	public static final String AUTO_TIMELINE = IdeMessage.get().getMessage("public.autotimeline");
	
	/**
	 * Unlike most members here these two are not final and can be reassigned at runtime. 65536
	 * bytes is 64 KiB, and 2147483647 equals Integer.MAX_VALUE.
	 */
	public static int FILE_BUFFER = 65536;
	public static int TARGET_ENUM_MAX_COUNT = 2147483647;
	/**
	 * Fixed output file names inside a model's working folder.
	 */
	public final static String MODEL_OUTPUT_P = "p.csv";
	//fixed output file for model's advise
	public final static String MODEL_ADVISE_FILE = "a.csv";
	public final static String MODEL_OUTPUT_JSON = "i.json";
	public final static String MODEL_RESAMPLE_PRE = "resample";
	//任务配置文件 时序数据预测的页码保存文件
	public final static String TIME_SERIES_OFILE = "ofile.json";
	//时序数据预测的所有结果
	public final static String TIME_SERIES_OPREDICT = "opredict.csv";
	/**
	 * Prefixes for model and imputation files.
	 */
	public final static String MODEL_PRE = "model";
	public final static String IMPUTE_FILE = "impute";
	
	// the charset of the script csv
	public final static String PYTHON_DATA_CHARSET = "UTF-8";
	
	/**
	 * File extensions, stored without a leading dot.
	 */
	public final static String FILE_MTX = "mtx";
	public final static String FILE_MTC = "mtc";
	public final static String FILE_TXT = "txt";
	public final static String FILE_CSV = "csv";
	public final static String FILE_JSON = "json";
	public final static String FILE_PCK = "pck";
	
	/**
	 * Ids for the model building, time series, prediction and variable selection tasks.
	 */
	public final static String BUILD_MODEL_ID = "buildmodel_ide";
	public final static String TIME_SERIES_ID = "timeseries_ide";
	public final static String PREDICT_ID = "predict_ide";
	public final static String VAR_SELECT_ID = "varselect_ide";
	
	/**
	 * Name prefixes for group, temporary and log entries.
	 */
	public final static String GROUP_PRE = "g_";
	public final static String TEMP_PRE = "temp_";
	public final static String LOG_PRE = "log_";
	
	/**
	 * Names of the settings folder, the settings files and the model file.
	 */
	public final static String PCF_PATH = "pcf";
	public final static String FILE_MODEL_SETTINGS = "model_settings";
	public final static String FILE_PREDICT_SETTINGS = "predict_model";
	
	public final static String FILE_FEATURE_SELECTION_SETTINGS = "feature_selection";
	public final static String TIME_SERIES_SETTINGS = "time_series_predict";
	public static final String FILE_MODEL_FILE = "model.ym";
	public static final int MAX_BALANCE_NUMBER = 9;
	
	//随机种子 方便结果复现
	public static final int RANDOM_SEED = 1020;
	
	//classification
	public final static String CLASS_TREE = "TreeClassification";
	public final static String CLASS_GBDT = "GBDTClassification";
	public final static String CLASS_RF = "RFClassification";
	public final static String CLASS_LOGIC = "LogicClassification";
	public final static String CLASS_RIDGE = "RidgeClassification";
	public final static String CLASS_FNN = "FNNClassification";
	public final static String CLASS_XGB = "XGBClassification";
	public final static String CLASS_CNN = "CNNClassification";
	public final static String CLASS_PCA = "PCAClassification";
	/**
	 * The nine classification model names, in a fixed order.
	 */
	public static final String CLASS_MODELS[] = new String[]{CLASS_TREE,
			CLASS_GBDT,CLASS_RF,CLASS_LOGIC,CLASS_RIDGE,CLASS_FNN,CLASS_XGB,CLASS_CNN,CLASS_PCA
	};
	
	/**
	 * Each call builds a new list of the seven binary metrics, so a caller can change its copy
	 * without affecting other callers.
	 */
	public static List<String> getBinaryCriterions(){
		List<String> criterions = new ArrayList<String>();
		criterions.add("auc");
		criterions.add("cross_entropy");
		criterions.add("ks");
		criterions.add("ap");
		criterions.add("recall");
		criterions.add("lift");
		criterions.add("f1_score");
		return criterions;
	}
	
	/**
	 * Multi-class tasks offer a single metric, cross_entropy.
	 */
	public static List<String> getMultiClassCriterions(){
		List<String> criterions = new ArrayList<String>();
		criterions.add("cross_entropy");
		return criterions;
	}
	
	//regression
	public final static String REG_TREE = "TreeRegression";
	public final static String REG_GBDT = "GBDTRegression";
	public final static String REG_RF = "RFRegression";
	public final static String REG_L = "LRegression";
	public final static String REG_LASSO = "LassoRegression";
	public final static String REG_EN = "ENRegression";
	public final static String REG_RIDGE = "RidgeRegression";
	public final static String REG_FNN = "FNNRegression";
	public final static String REG_XGB = "XGBRegression";
	public final static String REG_CNN = "CNNRegression";
	public final static String REG_PCA = "PCARegression";
	/**
	 * The eleven regression model names, in a fixed order.
	 */
	public static final String REG_MODELS[] = new String[]{REG_TREE,
			REG_GBDT,REG_RF,REG_L,REG_LASSO,REG_EN,REG_RIDGE,REG_FNN,REG_XGB,REG_CNN,REG_PCA
	};
	
	/**
	 * Each call returns a new list of four regression metrics.
	 */
	public static List<String> getContinuousCriterions(){
		List<String> criterions = new ArrayList<String>();
		criterions.add("mse");
		criterions.add("mae");
		criterions.add("mape");
		criterions.add("r2");
		return criterions;
	}
	
	//special
	public final static String MULTI_CLASS_XGB = "XGBMultiClassification";
	public final static String MULTI_CLASS_CNN = "CNNMultiClassification";
	/**
	 * The two model names used for multi-class targets.
	 */
	public static final String MULTI_CLASS_MODELS[] = new String[]{MULTI_CLASS_XGB,
			MULTI_CLASS_CNN
	};
	
	public final static String KEY_PREDICT_VALUE = "predict_value";
	
	/**
	 * Format codes: -1 marks a value that is not a date, 0 a date, 1 a time and 2 a date with
	 * time.
	 */
	public final static byte F_NOT_DATE = -1;
	public final static byte F_DATE = 0;
	public final static byte F_TIME = 1;
	public final static byte F_DATE_TIME = 2;
	
	/**
	 * Default number of rows per chunk.
	 */
	public final static int DEFAULT_CHUNK_SIZE = 10000;
}
