/*
 * Describes the tunable parameters of each supported classification, regression and multi-class
 * model as rows of a Table, and checks a value the user enters against one such row.
 * getModelParamTable picks the rows by exact model class name. It fills their option lists through
 * the small list builders at the bottom of the class (intRange, floatRange, boolOptions and the
 * like). getModelParamMap runs getModelParamTable for every name in the three DMConsts lists. Each
 * row holds a name, a description, an option list or null, and a byte array of type codes, and
 * isValidValue reads exactly those last two cells. Nothing is cached: every call rebuilds its
 * tables, and the only state the methods share is constants.
 */
package com.renrorex.datamine.metadata.param;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.resources.MessageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Static holder for the parameter tables and their validation rules. The TYPE_ constants are the
 * codes placed in a row's Valid cell, and the COL_ constants index a row's cells in the order the
 * Table columns are declared in getModelParamTable.
 */
public class ModelParamMap {
	
	/**
	 * 可选值的类型
	 */
	public static final byte TYPE_INT = 1;
	/**
	 * Accepts any text Integer.parseInt can read whose value is 1 or more. TYPE_INT above accepts
	 * any such int, negatives included.
	 */
	public static final byte TYPE_POSITIVE_INT = 2;
	/**
	 * Integer of zero or more. Among the rows built here only max_delta_step of XGBRegression uses
	 * it; the XGB classifiers give that parameter TYPE_INT instead.
	 */
	public static final byte TYPE_POSITIVE_INT1 = 3;
	
	/**
	 * Any value that Variant.parse turns into a Number, with no range check.
	 */
	public static final byte TYPE_FLOAT = 4;
	/**
	 * Open interval: a number strictly between 0 and 1. For example, 0.5 passes while 0 and 1
	 * fail; learning_rate, tol and base_score use it.
	 */
	public static final byte TYPE_FLOAT_SCALE = 5;
	/**
	 * Half-open [0, 1): 0 passes and 1 fails.
	 */
	public static final byte TYPE_FLOAT_SCALE1 = 6;
	/**
	 * Half-open (0, 1]: 1 passes and 0 fails.
	 */
	public static final byte TYPE_FLOAT_SCALE2 = 7;
	/**
	 * Closed [0, 1]: both ends pass; only the elastic-net l1_ratio row uses it.
	 */
	public static final byte TYPE_FLOAT_SCALE3 = 8;
	/**
	 * Any number above 0, with no upper bound.
	 */
	public static final byte TYPE_POSITIVE_FLOAT = 9;
	/**
	 * Any number of 0 or more, e.g. for alpha and reg_alpha, whose option lists start at 0.
	 */
	public static final byte TYPE_POSITIVE_FLOAT1 = 10;
	
	/**
	 * Unlike the other codes, reaching this one in isValidValue's type loop ends validation with
	 * false. A value in such a row therefore passes only if it matches an entry of the option
	 * list; the two cv rows use it.
	 */
	public static final byte TYPE_DD = 101;
	
	/**
	 * Index of the parameter-name cell, matching the "Name" column.
	 */
	public static final byte COL_NAME = 0;

	/**
	 * Index of the "Desc" cell. It holds a message looked up through MessageManager, or a literal
	 * sentence for a few rows such as class_weight and dual.
	 */
	public static final byte COL_DESC = 1;
	
	/**
	 * Index of the "OptionalValues" cell: an Object[] of allowed entries, or null when the row
	 * offers no list and relies on its type codes alone.
	 */
	public static final byte COL_VALUES = 2;

	/**
	 * Index of the "Valid" cell: a byte[] of TYPE_ codes that isValidValue tries in order. In the
	 * rows built here it may be empty but is never null.
	 */
	public static final byte COL_VALID = 3;
	
	/**
	 * Literal text offered as a choice in option lists. It is an entry distinct from both "" and a
	 * Java null, and isValidValue compares it as text, so typing null or NULL matches it.
	 */
	private static final String NULL_TEXT = "null";
	
	
	/**
	 * Holds no state; every member is static.
	 */
	public ModelParamMap() {
	}
	
	
	/**
	 * 得到所有模型及其参数表
	 * @return Map<String, Table>
	 */
	public static Map<String, Table> getModelParamMap() {
		// Tables are keyed by model class name. If a name appears in more than one DMConsts list,
		// the later put replaces the earlier table, which is built from the same name and so has
		// the same rows.
		Map<String, Table> map = new HashMap<String, Table>();
		
		// Classification names are added first, then regression names and then multi-class names.
		// Each getModelParamTable call builds a new table and fetches the descriptions again.
		for(String r : DMConsts.CLASS_MODELS) {
			map.put(r, getModelParamTable(r));
		}
		// Regression tables; getModelParamTable has separate branches for these names, e.g.
		// TreeRegression differs from TreeClassification in its criterion list.
		for(String r : DMConsts.REG_MODELS) {
			map.put(r, getModelParamTable(r));
		}
		// Multi-class tables. A name whose branch returns null, such as CNNMultiClassification,
		// maps to null, which HashMap accepts.
		for(String r : DMConsts.MULTI_CLASS_MODELS) {
			map.put(r, getModelParamTable(r));
		}
		
		// The map and its tables are new on each call, so a caller may modify them without
		// affecting the results of later calls.
		return map;
	}
	
	/**
	 * 创建模型的参数表。
	 * 参数表的含义如下：
	 * 参数名（Name）, 描述（Desc）, 可选值（OptionalValues）, 某些可选值的类型（Valid）。
	 * 如果可选值为空的话，同时无类型，则表示只要输入合法的值即可。
	 * 如果可选值不为空，当输入的值不在可选值范围内，那么，当输入的值与可选值类型相同时，会根据类型再检验一下。
	 * 神经网络类模型没有参数表，返回null。
	 * 
	 * @param modelClassName
	 * @return Table
	 */
	public static Table getModelParamTable(String modelClassName) {
		// Every row appended below fills these four columns in this order, and the COL_ constants
		// index them. A name that matches no branch falls through to the final return and yields
		// this table with no rows. The neural-network names (FNN and CNN variants) return null
		// instead, so callers must handle both an empty table and null.
		Table t = new Table(new String[] {"Name", "Desc", "OptionalValues", "Valid"});
		// The message manager is fetched before the name is examined, so the lookup happens even
		// for the names that return null. Descriptions without a message key are literal sentences
		// written inline.
		MessageManager mm = IdeMessage.get();
		
		// 分类
		if (modelClassName.equals("TreeClassification")) {
			// 1. 树分类
			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.ctcriterion"),
					new Object[] {
							"",
							"gini", 
							"entropy"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// splitter
			t.newLast(new Object[] {
					"splitter", 
					mm.getMessage("mpm.ctsplitter"), 
					new Object[] {
							"",
							"best", 
							"random"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.ctmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.ctminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.ctminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[]{
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.ctminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"),
					new byte[]{TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.ctmaxfeatures"), 
					maxFeatureValues(),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});
			
			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.ctmaxleafnodes"), 
					intRange(10, 100, 10, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.ctminimpuritydecrease"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE1}
				});

			// class_weight
			t.newLast(new Object[] {
					"class_weight", 
					"Weights associated with classes in the form {class_label: weight}.", 
					classWeightOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if (modelClassName.equals("GBDTClassification")) {
			// 2. GBDT分类

			// loss
			t.newLast(new Object[] {
					"loss", 
					mm.getMessage("mpm.cgloss"), 
					new Object[] {
							"",
							"deviance",
							"exponential"
					}, 
					EMPTY_BYTE_ARRAY
				});
			
			// learning_rate
			t.newLast(new Object[] {
					"learning_rate", 
					mm.getMessage("mpm.cglearningrate"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.cgnestimators"), 
					intRange(10, 50, 10, false), 
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// subsample
			t.newLast(new Object[] {
					"subsample", 
					mm.getMessage("mpm.cgsubsample"), 
					floatRange(0.1f, 10, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE2}
				});

			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.cgcriterion"), 
					new Object[] {
							"", 
							"squared_error", 
							"friedman_mse"
					},
					EMPTY_BYTE_ARRAY
				});

			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.cgminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.cgminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[] {
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.cgminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"),
					new byte[] {TYPE_FLOAT_SCALE1}
				});

			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.cgmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.cgminimpuritydecrease"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.cgmaxfeatures"), 
					maxFeatureValues(), 
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});
			
			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.cgmaxleafnodes"), 
					intRange(10, 100, 10, true), 
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("RFClassification")) {
			// 3. 随机森林分类

			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.crnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.crcriterion"), 
					new Object[] {
							"",
							"gini", 
							"entropy"
					},
					EMPTY_BYTE_ARRAY
				});

			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.ctmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.cgminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.cgminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[] {
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.ctminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"),
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.ctmaxfeatures"), 
					maxFeatureValues(),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});
			
			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.cgmaxleafnodes"), 
					intRange(10, 100, 10, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.cgminimpuritydecrease"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE1}
				});

			// bootstrap
			t.newLast(new Object[] {
					"bootstrap", 
					mm.getMessage("mpm.crbootstrap"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// oob_score
			t.newLast(new Object[] {
					"oob_score", 
					mm.getMessage("mpm.croobscore"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// class_weight
			t.newLast(new Object[] {
					"class_weight", 
					"Weights associated with classes in the form {class_label: weight}.", 
					classWeightOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("LogicClassification")) {
			// 4. 逻辑回归
			
			// penalty
			t.newLast(new Object[] {
					"penalty", 
					mm.getMessage("mpm.clpenalty"), 
					new Object[] {
							"",
							"l1", 
							"l2",
							"elasticnet",
							"none"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// dual
			t.newLast(new Object[] {
					"dual", 
					"Dual or primal formulation. Dual formulation is only implemented for l2 penalty with liblinear solver. "
					+ "Prefer dual=False when n_samples > n_features.",
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.cltol"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// C
			t.newLast(new Object[] {
					"C", 
					mm.getMessage("mpm.clc"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE2}
				});

			// fit_intercept
			t.newLast(new Object[] {
					"fit_intercept", 
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// intercept_scaling
			t.newLast(new Object[] {
					"intercept_scaling", 
					mm.getMessage("mpm.clinterceptscaling"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE2}
				});

			// class_weight
			t.newLast(new Object[] {
					"class_weight", 
					"Weights associated with classes in the form {class_label: weight}.", 
					classWeightOptions(),
					EMPTY_BYTE_ARRAY
				});

			// solver
			t.newLast(new Object[] {
					"solver", 
					mm.getMessage("mpm.clsolver"), 
					new Object[] {
							"", 
							"newton-cg",
							"lbfgs",
							"liblinear",
							"sag",
							"saga"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// max_iter
			t.newLast(new Object[] {
					"max_iter", 
					mm.getMessage("mpm.clmaxiter"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// multi_class
			t.newLast(new Object[] {
					"multi_class", 
					mm.getMessage("mpm.clmulticlass"), 
					new Object[] {
							"", 
							"ovr",
							"multinomial",
							"auto"
					},
					EMPTY_BYTE_ARRAY
				});

			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

		} else if(modelClassName.equals("RidgeClassification")) {
			// 5. 岭分类

			// alpha
			t.newLast(new Object[]{
					"alpha", 
					mm.getMessage("mpm.cralpha"), 
					floatRange(0f, 101, 0.1f, "#.#"),
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// fit_intercept
			t.newLast(new Object[]{
					"fit_intercept", 
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// max_iter
			t.newLast(new Object[] {
					"max_iter", 
					mm.getMessage("mpm.crmaxiter"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.crtol"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE}
				});

			// class_weight
			t.newLast(new Object[] {
					"class_weight", 
					"Weights associated with classes in the form {class_label: weight}. If not given, all classes are supposed to have weight one. "
					+ "\"balanced\"自动调整。", 
					classWeightOptions(),
					EMPTY_BYTE_ARRAY
				});

			// solver
			t.newLast(new Object[] {
					"solver", 
					mm.getMessage("mpm.clsolver"), 
					new Object[] {
							"", 
							"auto",
							"svd",
							"cholesky",
							"lsqr",
							"sparse_cg",
							"sag",
							"saga"
					},
					EMPTY_BYTE_ARRAY
				});
			
		} else if (modelClassName.equals("FNNClassification")) {
			// 6. 神经网络
			return null;
			
		} else if (modelClassName.equals("CNNClassification")) {
			// 7. 卷积神经网络
			return null;
			
		} else if (modelClassName.equals("XGBClassification")) {
			// 8. XGB分类
			
			// max_depth
			t.newLast(new Object[] {
					"max_depth",
					mm.getMessage("mpm.ctmaxdepth"),
					intRange(1, 100, 1, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// learning_rate
			t.newLast(new Object[] {
					"learning_rate", 
					mm.getMessage("mpm.cglearningrate"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.cxnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// objective
			t.newLast(new Object[] {
					"objective", 
					mm.getMessage("mpm.cxobjective"), 
					new Object[] {
							"", 
							"binary:logistic",
							"binary:logitraw", 
							"binary:hinge"
					},	
					EMPTY_BYTE_ARRAY
				});
			
			// booster
			t.newLast(new Object[] {
					"booster", 
					mm.getMessage("mpm.cxbooster"), 
					new Object[] {
							"", 
							"gbtree",
							"gblinear", 
							"dart"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// gamma
			t.newLast(new Object[] {
					"gamma", 
					mm.getMessage("mpm.cxgamma"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// min_child_weight
			t.newLast(new Object[] {
					"min_child_weight", 
					mm.getMessage("mpm.cxminchildweight"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// max_delta_step
			t.newLast(new Object[] {
					"max_delta_step", 
					mm.getMessage("mpm.cxmaxdeltastep"), 
					intRange(0, 11, 1, false),
					new byte[] {TYPE_INT}
				});
			
			// subsample
			t.newLast(new Object[] {
					"subsample", 
					mm.getMessage("mpm.cxsubsample"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bytree
			t.newLast(new Object[] {
					"colsample_bytree", 
					mm.getMessage("mpm.cxcolsamplebytree"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bylevel
			t.newLast(new Object[] {
					"colsample_bylevel", 
					mm.getMessage("mpm.cxcolsamplebylevel"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// reg_alpha
			t.newLast(new Object[] {
					"reg_alpha", 
					mm.getMessage("mpm.cxregalpha"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// reg_lambda
			t.newLast(new Object[] {
					"reg_lambda", 
					mm.getMessage("mpm.cxreglambda"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// scale_pos_weight
			t.newLast(new Object[] {
					"scale_pos_weight", 
					mm.getMessage("mpm.cxscaleposweight"), 
					null, 
					new byte[] {TYPE_POSITIVE_FLOAT}
				});
			
			// base_score
			t.newLast(new Object[] {
					"base_score", 
					mm.getMessage("mpm.cxbasescore"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
		} else if (modelClassName.equals("PCAClassification")) {
			// 9. PCA
			
			// n_components
			t.newLast(new Object[] {
					"n_components", 
					mm.getMessage("mpm.ncomponents"), 
					null, 
					new byte[] {TYPE_POSITIVE_INT}
				});

			// whiten
			t.newLast(new Object[] {
					"whiten",
					mm.getMessage("mpm.whiten"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// svd_solver
			t.newLast(new Object[] {
					"svd_solver",
					mm.getMessage("mpm.svdsolver"),
					new Object[] {
							"", 
							"auto",
							"full",
							"arpack",
							"randomized"
					},
					EMPTY_BYTE_ARRAY
				});

			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.tol"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// fit_intercept
			t.newLast(new Object[] {
					"fit_intercept",
					mm.getMessage("mpm.fitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// max_iter
			t.newLast(new Object[] {
					"max_iter", 
					mm.getMessage("mpm.crmaxiter"), 
					intRange(100, 10, 100, false),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// reg_solver
			t.newLast(new Object[] {
					"reg_solver", 
					mm.getMessage("mpm.regsolver"), 
					new Object[] {
							"", 
							"newton-cg",
							"lbfgs",
							"sag",
							"saga"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

		}

		// 回归
		else if (modelClassName.equals("TreeRegression")) {
			// 1. 树回归

			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.rtcriterion"), 
					new Object[] {
							"",
							"friedman_mse", 
							"absolute_error"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// splitter
			t.newLast(new Object[] {
					"splitter", 
					mm.getMessage("mpm.rtsplitter"), 
					new Object[] {
							"",
							"best", 
							"random"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.rtmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.rtminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.rtminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[] {
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.rtminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"),
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.rtmaxfeatures"), 
					maxFeatureValues(),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});

			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.rtmaxleafnodes"), 
					intRange(10, 100, 10, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.rtminimpuritydecrease"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
		}
		else if (modelClassName.equals("GBDTRegression")) {
			// 2. GBDT回归
			
			// loss
			t.newLast(new Object[] {
					"loss", 
					mm.getMessage("mpm.rgloss"), 
					new Object[] {
							"",
							"squared_error", 
							"absolute_error", 
							"huber", 
							"quantile"
					}, 
					EMPTY_BYTE_ARRAY
				});
			
			// learning_rate
			t.newLast(new Object[] {
					"learning_rate", 
					mm.getMessage("mpm.rglearningrate"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.rgnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// subsample
			t.newLast(new Object[] {
					"subsample", 
					mm.getMessage("mpm.rgsubsample"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.rgcriterion"), 
					new Object[] {
							"",
							"squared_error", 
							"friedman_mse", 
							"absolute_error"
					}, 
					EMPTY_BYTE_ARRAY
				});
			
			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.rgminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.rgminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[] {
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.rgminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"), 
					new byte[]{TYPE_FLOAT_SCALE1}
				});
			
			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.rgmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.rgminimpuritydecrease"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.rgmaxfeatures"), 
					maxFeatureValues(), 
					new byte[]{TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});
			
			// alpha
			t.newLast(new Object[] {
					"alpha", 
					"The alpha-quantile of the huber loss function and the quantile loss function. Only if loss='huber' or loss='quantile'", 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.rgmaxleafnodes"), 
					intRange(10, 100, 10, true),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.rgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("RFRegression")) {
			// 3. 随机森林回归

			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.crnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// criterion
			t.newLast(new Object[] {
					"criterion", 
					mm.getMessage("mpm.crcriterion"), 
					new Object[] {
							"",
							"squared_error", 
							"absolute_error",
							"poisson"
					},
					EMPTY_BYTE_ARRAY
				});

			// max_depth
			t.newLast(new Object[] {
					"max_depth", 
					mm.getMessage("mpm.ctmaxdepth"), 
					intRange(1, 100, 1, true),
					new byte[] {TYPE_POSITIVE_INT}
				});

			// min_samples_split
			t.newLast(new Object[] {
					"min_samples_split", 
					mm.getMessage("mpm.cgminsamplessplit"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});

			// min_samples_leaf
			t.newLast(new Object[] {
					"min_samples_leaf", 
					mm.getMessage("mpm.cgminsamplesleaf"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}
				});
			
			// min_weight_fraction_leaf
			t.newLast(new Object[] {
					"min_weight_fraction_leaf", 
					mm.getMessage("mpm.ctminweightfractionleaf"), 
					floatRange(0f, 11, 0.01f, "#.##"),
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// max_features
			t.newLast(new Object[] {
					"max_features", 
					mm.getMessage("mpm.ctmaxfeatures"), 
					maxFeatureValues(),
					new byte[] {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE2}
				});

			// max_leaf_nodes
			t.newLast(new Object[] {
					"max_leaf_nodes", 
					mm.getMessage("mpm.cgmaxleafnodes"), 
					intRange(10, 100, 10, true),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// min_impurity_decrease
			t.newLast(new Object[] {
					"min_impurity_decrease", 
					mm.getMessage("mpm.cgminimpuritydecrease"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE1}
				});

			// bootstrap
			t.newLast(new Object[] {
					"bootstrap", 
					mm.getMessage("mpm.crbootstrap"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// oob_score
			t.newLast(new Object[] {
					"oob_score", 
					mm.getMessage("mpm.croobscore"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("LRegression")) {
			// 4. 线性回归

			// fit_intercept
			t.newLast(new Object[]{
					"fit_intercept", 
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("LassoRegression")) {
			// 5. Lasso回归

			// alpha
			t.newLast(new Object[] {
					"alpha",
					mm.getMessage("mpm.rlalpha"), 
					floatRange(0f, 101, 0.1f, "#.#", true, false),
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// fit_intercept
			t.newLast(new Object[]{
					"fit_intercept",
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// precompute
			t.newLast(new Object[]{
					"precompute", 
					mm.getMessage("mpm.rlprecompute"), 
					precomputeOptions(),
					EMPTY_BYTE_ARRAY
				});

			// max_iter
			t.newLast(new Object[] {
					"max_iter", 
					mm.getMessage("mpm.crmaxiter"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// cv
			Object[] vals = intRange(2, 19, 1, true);
			// intRange with hasNull true puts "null" at index 0 and the numbers after it: here 19
			// values from 2, step 1, so 2 through 20. Overwriting index 0 makes the list start
			// with "" instead, giving ["", 2, 3, ..., 20], so "null" is not offered for cv.
			vals[0] = "";
			// TYPE_DD is the row's only type code, so isValidValue returns false for any non-blank
			// value missing from this list, e.g. "25". The cv parameter is therefore limited to
			// the listed numbers.
			t.newLast(new Object[]{
					"cv", 
					mm.getMessage("mpm.cv"), 
					vals,
					new byte[] {TYPE_DD}
				});

			// max_n_alphas
			t.newLast(new Object[] {
					"max_n_alphas", 
					mm.getMessage("mpm.maxnalphas"), 
					intRange(100, 10, 100, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// positive
			t.newLast(new Object[]{
					"positive", 
					mm.getMessage("mpm.rlpositive"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			
		} else if(modelClassName.equals("ENRegression")) {
			// 6. 弹性网回归
			
			// alpha
			t.newLast(new Object[] {
					"alpha",
					mm.getMessage("mpm.realpha"), 
					floatRange(0f, 101, 0.1f, "#.#", true, false),
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// l1_ratio
			t.newLast(new Object[] {
					"l1_ratio", 
					mm.getMessage("mpm.rel1ratio"), 
					floatRange(0.1f, 10, 0.1f, "#.#", true, false),
					new byte[] {TYPE_FLOAT_SCALE3}
				});

			// n_alphas
			t.newLast(new Object[] {
					"n_alphas", 
					mm.getMessage("mpm.nalphas"), 
					intRange(100, 10, 100, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// cv
			Object[] vals = intRange(2, 19, 1, true);
			// Same replacement as in the Lasso cv row: the list becomes ["", 2, ..., 20].
			vals[0] = "";
			// The TYPE_DD code again restricts cv to the listed entries.
			t.newLast(new Object[]{
					"cv", 
					mm.getMessage("mpm.encv"), 
					vals,
					new byte[] {TYPE_DD}
				});
			
			// fit_intercept
			t.newLast(new Object[]{
					"fit_intercept", 
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// precompute
			t.newLast(new Object[]{
					"precompute", 
					mm.getMessage("mpm.reprecompute"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// max_iter
			t.newLast(new Object[]{
					"max_iter", 
					mm.getMessage("mpm.crmaxiter"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.cltol"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// warm_start
			t.newLast(new Object[] {
					"warm_start", 
					mm.getMessage("mpm.cgwarmstart"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// positive
			t.newLast(new Object[]{
					"positive", 
					mm.getMessage("mpm.rlpositive"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// selection
			t.newLast(new Object[]{
					"selection", 
					mm.getMessage("mpm.rlselection"), 
					new Object[] { "", "cyclic", "random" },
					EMPTY_BYTE_ARRAY
				});
			
		} else if(modelClassName.equals("RidgeRegression")) {
			// 7. 岭回归

			// alpha
			t.newLast(new Object[] {
					"alpha", 
					mm.getMessage("mpm.cralpha"), 
					floatRange(0f, 101, 0.1f, "#.#"),
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// fit_intercept
			t.newLast(new Object[]{
					"fit_intercept", 
					mm.getMessage("mpm.clfitintercept"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
			// max_iter
			t.newLast(new Object[] {
					"max_iter", 
					mm.getMessage("mpm.crmaxiter"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.cltol"), 
					null,
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// solver
			t.newLast(new Object[] {
					"solver", 
					mm.getMessage("mpm.clsolver"), 
					new Object[] {
							"", 
							"auto",
							"svd",
							"cholesky",
							"lsqr",
							"sparse_cg",
							"sag",
							"saga"
					},
					EMPTY_BYTE_ARRAY
				});

		} else if (modelClassName.equals("FNNRegression")) {
			// 8. 神经网络
			return null;
		
		} else if (modelClassName.equals("CNNRegression")) {
			// 9. 卷积神经网络
			return null;
			
		} else if (modelClassName.equals("XGBRegression")) {
			// 10. XGB回归
			
			// max_depth
			t.newLast(new Object[] {
					"max_depth",
					mm.getMessage("mpm.ctmaxdepth"),
					intRange(1, 100, 1, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// learning_rate
			t.newLast(new Object[] {
					"learning_rate", 
					mm.getMessage("mpm.cglearningrate"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.cxnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// objective
			t.newLast(new Object[] {
					"objective", 
					mm.getMessage("mpm.cxobjective"), 
					new Object[] {
							"reg:squarederror", 
							"reg:squaredlogerror", 
							"reg:logistic"
					},	
					EMPTY_BYTE_ARRAY
				});
			
			// booster
			t.newLast(new Object[] {
					"booster", 
					mm.getMessage("mpm.cxbooster"), 
					new Object[] {
							"", 
							"gbtree",
							"gblinear", 
							"dart"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// gamma
			t.newLast(new Object[] {
					"gamma", 
					mm.getMessage("mpm.cxgamma"), 
					null, 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// min_child_weight
			t.newLast(new Object[] {
					"min_child_weight", 
					mm.getMessage("mpm.cxminchildweight"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// max_delta_step
			t.newLast(new Object[] {
					"max_delta_step", 
					mm.getMessage("mpm.cxmaxdeltastep"), 
					intRange(0, 11, 1, false),
					new byte[] {TYPE_POSITIVE_INT1}
				});
			
			// subsample
			t.newLast(new Object[] {
					"subsample", 
					mm.getMessage("mpm.cxsubsample"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bytree
			t.newLast(new Object[] {
					"colsample_bytree", 
					mm.getMessage("mpm.cxcolsamplebytree"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bylevel
			t.newLast(new Object[] {
					"colsample_bylevel", 
					mm.getMessage("mpm.cxcolsamplebylevel"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// reg_alpha
			t.newLast(new Object[] {
					"reg_alpha", 
					mm.getMessage("mpm.cxregalpha"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// reg_lambda
			t.newLast(new Object[] {
					"reg_lambda", 
					mm.getMessage("mpm.cxreglambda"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// scale_pos_weight
			t.newLast(new Object[] {
					"scale_pos_weight", 
					mm.getMessage("mpm.cxscaleposweight"), 
					null, 
					new byte[] {TYPE_POSITIVE_FLOAT}
				});
			
			// base_score
			t.newLast(new Object[] {
					"base_score", 
					mm.getMessage("mpm.cxbasescore"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});

		} else if(modelClassName.equals("PCARegression")) {
			// 11. PCA

			// n_components
			t.newLast(new Object[] {
					"n_components", 
					mm.getMessage("mpm.ncomponents"), 
					null, 
					new byte[] {TYPE_POSITIVE_INT}
				});

			// whiten
			t.newLast(new Object[] {
					"whiten",
					mm.getMessage("mpm.whiten"), 
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});

			// svd_solver
			t.newLast(new Object[] {
					"svd_solver",
					mm.getMessage("mpm.svdsolver"),
					new Object[] {
							"", 
							"auto",
							"full",
							"arpack",
							"randomized"
					},
					EMPTY_BYTE_ARRAY
				});

			// tol
			t.newLast(new Object[] {
					"tol", 
					mm.getMessage("mpm.tol"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// fit_intercept
			t.newLast(new Object[] {
					"fit_intercept", 
					mm.getMessage("mpm.fitintercept"),
					boolOptions(),
					EMPTY_BYTE_ARRAY
				});
			
		}
		
		// 多分类
		else if(modelClassName.equals("XGBMultiClassification")) {
			// 1. MultiXGB

			// max_depth
			t.newLast(new Object[] {
					"max_depth",
					mm.getMessage("mpm.ctmaxdepth"),
					intRange(1, 100, 1, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// learning_rate
			t.newLast(new Object[] {
					"learning_rate", 
					mm.getMessage("mpm.cglearningrate"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
			// n_estimators
			t.newLast(new Object[] {
					"n_estimators", 
					mm.getMessage("mpm.cxnestimators"), 
					intRange(10, 50, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// booster
			t.newLast(new Object[] {
					"booster", 
					mm.getMessage("mpm.cxbooster"), 
					new Object[] {
							"", 
							"gbtree",
							"gblinear", 
							"dart"
					},
					EMPTY_BYTE_ARRAY
				});
			
			// gamma
			t.newLast(new Object[] {
					"gamma", 
					mm.getMessage("mpm.cxgamma"), 
					null, 
					new byte[] {TYPE_FLOAT_SCALE1}
				});
			
			// min_child_weight
			t.newLast(new Object[] {
					"min_child_weight", 
					mm.getMessage("mpm.cxminchildweight"), 
					intRange(10, 100, 10, false),
					new byte[] {TYPE_POSITIVE_INT}
				});
			
			// max_delta_step
			t.newLast(new Object[] {
					"max_delta_step", 
					mm.getMessage("mpm.cxmaxdeltastep"), 
					intRange(0, 11, 1, false),
					new byte[] {TYPE_INT}
				});
			
			// subsample
			t.newLast(new Object[] {
					"subsample", 
					mm.getMessage("mpm.cxsubsample"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bytree
			t.newLast(new Object[] {
					"colsample_bytree", 
					mm.getMessage("mpm.cxcolsamplebytree"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// colsample_bylevel
			t.newLast(new Object[] {
					"colsample_bylevel", 
					mm.getMessage("mpm.cxcolsamplebylevel"), 
					floatRange(0.1f, 10, 0.1f, "#.#"),
					new byte[] {TYPE_FLOAT_SCALE2}
				});
			
			// reg_alpha
			t.newLast(new Object[] {
					"reg_alpha", 
					mm.getMessage("mpm.cxregalpha"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// reg_lambda
			t.newLast(new Object[] {
					"reg_lambda", 
					mm.getMessage("mpm.cxreglambda"), 
					floatRange(0f, 101, 0.1f, "#.#"), 
					new byte[] {TYPE_POSITIVE_FLOAT1}
				});
			
			// scale_pos_weight
			t.newLast(new Object[] {
					"scale_pos_weight", 
					mm.getMessage("mpm.cxscaleposweight"), 
					null, 
					new byte[] {TYPE_POSITIVE_FLOAT}
				});
			
			// base_score
			t.newLast(new Object[] {
					"base_score", 
					mm.getMessage("mpm.cxbasescore"), 
					floatRange(0.1f, 9, 0.1f, "#.#"), 
					new byte[] {TYPE_FLOAT_SCALE}
				});
			
		}
		else if(modelClassName.equals("CNNMultiClassification")) {
			// 2. MultiCNN
			return null;
			
		}
		
		// Reached by every name except those that returned null above, including unrecognized
		// names, which get the empty four-column table.
		return t;
	}

	/**
	 * Shared empty type list for rows whose value must come from the option list. Because it is
	 * not null, isValidValue skips its valid == null shortcut, and the type loop then runs zero
	 * times, so any value not matched among the options returns false. As a static final field it
	 * is set when the class initializes, before getModelParamTable can run, even though it is
	 * declared below it. Nothing in this class writes into it.
	 */
	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	
	
	/**
	 * 判断输入的值是否合法
	 * 
	 * @param value 输入的值
	 * @param options 输入的值可以选择的范围
	 * @param valid 输入的值的潜在数据类型
	 * @return 是否类型验证通过合法
	 */
	public static boolean isValidValue(Object value, Object []options, byte []valid) {
		// Anything StringUtils.isValidString rejects is accepted without looking at the options or
		// the types, so this check never reports a rejected value as invalid.
		if (!StringUtils.isValidString(value)) {
			return true;
		}
		
		// A null type list disables all checks. Rows built in getModelParamTable always carry a
		// non-null array, so this branch is not taken for them.
		if (valid == null) { // 不限制
			return true;
		}
		
		// A null option list, as in the tol or gamma rows, skips straight to the type checks.
		if (options != null) {
			// 判断选值
			for (Object opt : options) {				
				// Value has already passed isValidString at the top, so this condition holds for
				// every option, including the "" entries at the head of most lists.
				if (StringUtils.isValidString(opt) || StringUtils.isValidString(value)) {
					// This null check keeps a null entry from reaching the comparisons below.
					if (opt != null) {
						// 直接对比是否相等
						if (value.equals(opt)) {
							// Matches when the value has the same type and content as the entry,
							// e.g. the String "gini" against the listed "gini".
							return true;
						}
						// 尝试字符串忽略大小写对比
						if (value.toString().equalsIgnoreCase(opt.toString())) {
							// Covers case and type differences in one step. "TRUE" matches "true",
							// and the String "30" matches the Integer 30 stored by
							// maxFeatureValues because both print as "30".
							return true;
						}
						// 尝试 Variant 对比
						if (Variant.isEquals(value, opt)) {
							// Falls back to Variant's own equality when the texts differ, leaving
							// the rule to that library.
							return true;
						}
						// 尝试去除转义和引号后对比
						if (Escape.removeEscAndQuote(value.toString()).equalsIgnoreCase(Escape.removeEscAndQuote(opt.toString()))) {
							// Both sides pass through Escape.removeEscAndQuote before an
							// case-insensitive comparison, so a quoted or escaped value can still
							// match the bare entry.
							return true;
						}
					}
				}
			}
		}
		
		// 尝试类型判断
		for(byte v : valid) {
			// Type codes are tried in array order, and the first decisive one wins, so the order
			// inside a row's Valid array matters. A TYPE_DD entry stops the loop with false at
			// once, even if other codes follow it.
			if (v == TYPE_DD) {
				// 外部分配的，不验证
				return false;
				
			} else if (v == TYPE_INT) {
				// A failed parse, e.g. of "1.5", throws NumberFormatException. The exception is
				// swallowed so the next code in the array gets its turn.
				try {
					Integer.parseInt(value.toString());
					// Any int at all is accepted, so max_delta_step in the XGB classifiers takes
					// negative values that are not in its 0..10 list.
					return true;
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_POSITIVE_INT) {
				// Once the text parses as an int, this code decides the result. min_samples_split
				// lists {TYPE_POSITIVE_INT, TYPE_FLOAT_SCALE}, so "0.5" fails the parse and is
				// then accepted as a fraction. By contrast, "0" parses, returns false here and
				// never reaches the fraction check.
				try {
					int i = Integer.parseInt(value.toString());
					// For example, "1005" for min_samples_split is absent from the 10..1000 list
					// but passes here.
					return i >= 1;
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_POSITIVE_INT1) {
				// Integer of zero or more, with no upper limit.
				try {
					// Same early return as the code above, but 0 is allowed; "-1" returns false
					// without trying later codes.
					int i = Integer.parseInt(value.toString());
					return i >= 0;
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_FLOAT) {
				try {
					// Variant.parse decides what text counts as a number. Any result other than a
					// Number, or any exception it throws, moves on to the next type code.
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						return true;
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_FLOAT_SCALE) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// Both bounds are strict: 0.5 passes, while 0 and 1 fall through. Unlike
						// the int codes, an out-of-range number does not return false here; later
						// codes still get a try.
						if (Variant.compare(val, 0) > 0 && Variant.compare(val, 1) < 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_FLOAT_SCALE1) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// The lower bound is inclusive: 0 passes and 1 does not.
						// min_weight_fraction_leaf, min_impurity_decrease and the classifiers'
						// gamma use this code.
						if (Variant.compare(val, 0) >= 0 && Variant.compare(val, 1) < 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_FLOAT_SCALE2) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// The upper bound is inclusive: 1 passes and 0 does not. subsample, the
						// colsample rows, C and intercept_scaling use this code.
						if (Variant.compare(val, 0) > 0 && Variant.compare(val, 1) <= 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_FLOAT_SCALE3) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// Both bounds are inclusive, so an l1_ratio of 0 or 1 passes even though
						// its list holds only 0.1 through 1.0.
						if (Variant.compare(val, 0) >= 0 && Variant.compare(val, 1) <= 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_POSITIVE_FLOAT) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// Strictly above 0 with no cap: scale_pos_weight 250 passes and 0 does
						// not.
						if (Variant.compare(val, 0) > 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
				
			} else if (v == TYPE_POSITIVE_FLOAT1) {
				try {
					Object val = Variant.parse(value.toString());
					if (val instanceof Number) {
						// Zero or more with no cap: alpha 150 passes here even though its list
						// stops at 10.0.
						if (Variant.compare(val, 0) >= 0) {
							return true;
						}
					}
				} catch(Exception e) {
				}
			}
		}
		
		// Reached when no option matched and no type code accepted the value. This covers every
		// row with an empty type array whose value is missing from its list.
		return false;
	}

	
	
	/**
	 * Returns a new array on each call, so each table row owns its list and an edit to one row's
	 * list cannot leak into another.
	 */
	private static final Object[] precomputeOptions() {
		// The leading "" is the blank choice present in most lists. "auto", "true" and "false" are
		// plain text, which isValidValue matches without regard to case.
		Object[] values = new Object[] {"", "auto", "true", "false"};
		return values;		
	}
	
	/**
	 * Blank, "true" or "false" as text, built fresh for each row that uses it.
	 */
	private static final Object[] boolOptions() {
		Object[] values = new Object[] {"", "true", "false"};
		return values;		
	}

	/**
	 * "balanced" or the NULL_TEXT literal, behind the leading blank choice.
	 */
	private static final Object[] classWeightOptions() {
		Object[] values = new Object[] {"", "balanced", NULL_TEXT};
		return values;		
	}

	/**
	 * Produces ["null", -1, 1, 2, ..., 20]. With count 20 the array has 22 slots: the first two
	 * are fixed, and the loop fills slots 2..21 with i+1.
	 */
	private static final Object[] jobsValues() {
		int count = 20;
		Object [] njobs = new Object[count+2];
		njobs[0] = NULL_TEXT;
		njobs[1] = -1;
		for (int i = 0; i < count; i++) {
			njobs[i+2] = i+1;
		}
		return njobs;
	}

	/**
	 * Produces "auto", "sqrt", "log2" and "null", followed by the integers 10, 20, ..., 1000. A
	 * count of 100 gives 104 slots, and slot i+4 holds (i+1)*10.
	 */
	private static final Object[] maxFeatureValues() {
		int count = 100;
		Object [] vals = new Object[count+4];
		vals[0] = "auto";
		vals[1] = "sqrt";
		vals[2] = "log2";
		vals[3] = NULL_TEXT;
		
		for (int i = 0; i < count; i++) {
			// The integers stay boxed as Integer; isValidValue matches them to text input through
			// toString, so "300" is accepted.
			vals[i+4] = (i+1)*10;
		}
		return vals;
	}
	
	/**
	 * Builds count values: start, start+step, and so on. When hasNull is true, they shift one slot
	 * right behind "null". For example, intRange(1, 100, 1, true) gives ["null", 1, ..., 100] in
	 * 101 slots, and intRange(100, 10, 100, false) gives [100, 200, ..., 1000].
	 */
	private static final Object[] intRange(int start, int count, int step, boolean hasNull) {
		int valCount = count;
		if (hasNull) valCount++;
		Object [] vals = new Object[valCount];
		// Written unconditionally. When hasNull is false, the loop's first write (valIndex 0)
		// replaces it with start, so "null" survives only when hasNull is true.
		vals[0] = NULL_TEXT;
		for (int i = 0; i < count; i++) {
			int valIndex = i;
			if (hasNull) valIndex = i + 1;
			// Integer arithmetic whose results are autoboxed to Integer; intRange(0, 11, 1, false)
			// gives 0 through 10.
			vals[valIndex] = start + i*step;
		}
		return vals;
	}
	
	/**
	 * Adds no leading entry: floatRange(0.1f, 9, 0.1f, "#.#") yields the formatted values for 0.1
	 * through 0.9.
	 */
	private static final Object[] floatRange(float start, int count, float step, String format) {
		return floatRange(start, count, step, format, false);
	}

	/**
	 * Sets emptyAsNull to true, so a leading slot added through this overload would be "".
	 */
	private static final Object[] floatRange(float start, int count, float step, String format, boolean hasNull) {
		return floatRange(start, count, step, format, hasNull, true);
	}

	/**
	 * Computes each value as start + i*step in float arithmetic, whose results are not exact
	 * decimals. It stores whatever Variant.format produces from that value with the given pattern.
	 * For example, (0f, 11, 0.01f, "#.##") covers 0 through 0.10, and (0f, 101, 0.1f, "#.#")
	 * covers 0 through 10.0.
	 */
	private static final Object[] floatRange(float start, int count, float step, String format, boolean hasNull, boolean emptyAsNull) {
		Object [] vals = new Object[count];
		for (int i = 0; i < count; i++) {
			vals[i] = Variant.format(start + i*step, format);
		}
		// Prepending needs a copy one slot longer; the count values move to indexes 1..count.
		if(hasNull) {
			Object [] vals1 = new Object[count+1];
			// With emptyAsNull true the first entry is "", and with false it is "null". The Lasso
			// and elastic-net alpha rows and the l1_ratio row call with (true, false), so their
			// lists start with "null".
			if (emptyAsNull) {
				vals1[0] = "";
			} else {
				vals1[0] = NULL_TEXT;
			}
			// Copies the formatted values behind the new first slot, e.g. ["null", 0.1, ..., 1.0]
			// for l1_ratio.
			System.arraycopy(vals, 0, vals1, 1, count);
			vals = vals1;
		}
		return vals;
	}
	
	
}
