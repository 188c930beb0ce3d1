/*
 * Holds the field list and modelling settings for a data-mining run, and converts them to and from
 * three forms: a copy made by deepClone, a versioned Externalizable stream, and a JSON string. The
 * field queries scan fieldList and choose fields by their target and source flags or by variable
 * name, and selectModelFields reorders that list. The transient paths, group ids and ID field are
 * never written by writeExternal or toJSONString, and clone does not copy them. readExternal and
 * the JSON constructor both end with checkModelParams, which removes each model parameter that is
 * not in its model's parameter table. writeExternal and readExternal must read and write the same
 * fields in the same order.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.metadata.param.ModelParam;
import com.renrorex.datamine.metadata.param.ModelParamMap;
import com.renrorex.datamine.predict.supermodel.SuperModel;
import com.renrorex.datamine.resources.IdeMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the getString, getInt, getBoolean, setList and similar JSON helpers from IJSONObject, which
 * the JSON constructor and toJSONString use.
 */
public class ModelMetaData extends IJSONObject
		implements
			Externalizable {

	/**
	 * Java serialization checks this value for class identity, but writeExternal controls the
	 * layout of the stream, and the leading version byte tells readExternal which fields are
	 * present.
	 */
	private static final long serialVersionUID = 65538L;

	/**
	 * Fields of datasource
	 */
	protected ArrayList<DMField> fieldList = null;

	/**
	 * Model result file Name
	 */
	protected String modelFile;

	/**
	 * DBSource or TextSource config
	 */
	protected DSConfig dsConfig = null;

	/**
	 * Category count of enum variables
	 */
	private int enumCategoryCount = ConfigOptions.iEnumCategoryCount;

	/**
	 * Category count if a number variable is computed as class variable
	 */
	private int numberCategoryCount = ConfigOptions.iNumberCategoryCount;

	/**
	 * Has the fields after prepared or not
	 */
	private boolean needPrepare = true;

	/**
	 * Call prepare in parallel
	 */
	private int parallelNumber = 1;

	/**
	 * Is escape when read datasource
	 */
	protected boolean isEscape = true;

	/**
	 * Its default comes from ConfigOptions, and it is kept by the stream, by JSON and by clone.
	 */
	private boolean intelligenceImpute = ConfigOptions.bIntelligenceImpute;

	/**
	 * It is written last in the stream and read only from version 20 on. The JSON constructor
	 * changes it only when its key is present, so older data keeps the default of true.
	 */
	private boolean normalImputeWhenFaild = true;

	/**
	 * Make data balance
	 */
	private boolean resample = ConfigOptions.bResample;

	/**
	 * The parameters that resample used
	 */
	private int[] balanceParams = null;

	/**
	 * Unlike most switches here, its default is a fixed false rather than a ConfigOptions value.
	 */
	private boolean advanceSelect = false;

	/**
	 * Its default comes from ConfigOptions. The JSON constructor always overwrites it with the
	 * value read for "optimalParam".
	 */
	private boolean optimalParam = ConfigOptions.bOptimalParam;

	/**
	 * Resample multiple
	 */
	private int resampleMultiple = ConfigOptions.iResampleMultiple;

	/**
	 * test percent of modelling
	 */
	protected int testDataPercent = ConfigOptions.iTestDataPercent;

	/**
	 * Method of Ensemble Learning
	 */
	public static final String ENSEMBLE_BEST_N = "best_n";
	/**
	 * ENSEMBLE_BEST_N is the default for ensembleMethod. The JSON constructor replaces that
	 * default with whatever is stored under "ensembleMethod".
	 */
	public static final String ENSEMBLE_SIMPLE = "simple";
	private String ensembleMethod = ENSEMBLE_BEST_N;

	/**
	 * Resample to how many models
	 */
	private int resampleBestN = 3;

	/**
	 * Resample each model number
	 */
	private int resampleNumber = 5;

	/**
	 * Ensemble learning function
	 */
	private String ensembleFunc = "np.mean";

	/**
	 * Criterion for evaluating loss
	 */
	protected String criterion = null;

	/**
	 * Best N of best models
	 */
	private int ensembleBestN = 0;

	/**
	 * In streams below version 11, a single float stood in this position and is read and
	 * discarded, so the array stays null for those streams.
	 */
	private float[] dataBalances = null;

	/**
	 * Data sample chunk size
	 */
	protected int chunkSize = 0;

	/**
	 * Adjust probability value
	 */
	private boolean adjustProb = true;

	/**
	 * Random state
	 */
	protected Integer randomState = 0;

	/**
	 * Has the dataset be updated after prepared
	 */
	private boolean targetPrepared = true;

	/**
	 * classification models
	 */
	private ModelParam[] classModels = getInitModels(DMConsts.CLASS_MODELS);

	/**
	 * regression models
	 */
	protected ModelParam[] regressionModels = getInitModels(DMConsts.REG_MODELS);

	/**
	 * It is read from the stream only from version 18 on. Older streams keep this initializer's
	 * default list.
	 */
	private ModelParam[] multiClassModels = getInitModels(DMConsts.MULTI_CLASS_MODELS);

	/**
	 * Data Dictionary
	 */
	protected Dict dictionary = null;

	/**
	 * Split big data into groups
	 */
	private boolean bigDataGroup = false;

	/**
	 * Large dataset split to sub groups
	 */
	private ArrayList<String> groupColumns = null;

	/**
	 * Part end flag if data count great than
	 */
	private int groupMaxCount = 3000000;

	/**
	 * Ensure part count larger than
	 */
	private int groupMinCount = 1000000;

	/**
	 * It is created up front, and getAccuracySetting creates it again if it has been set to null.
	 */
	private AccuracySetting accuracySetting = new AccuracySetting();

	/**
	 * clone shares this list by reference, and the JSON form does not carry it.
	 */
	private ArrayList<String> functionList;

	/**
	 * Select some variables as model field
	 */
	private ArrayList<String> modelFieldNames = null;

	/**
	 * ID field name
	 */
	protected String idName = null;

	/**
	 * Supported modelList
	 */
	private ArrayList<SuperModel> modelList;

	/**
	 * Model performance after prepared data
	 */
	private ModelPerformance[] modelPerformance = null;

	/**
	 * Sub groups after group
	 */
	private transient List<RowIds> groupIds = null;

	/**
	 * Prepared data table file
	 */
	private transient String prepareDataPath = null;

	/**
	 * ID field after prepare
	 */
	private transient DMField idField = null;

	/**
	 * Transient: writeExternal does not write it, toJSONString does not store it, and clone does
	 * not copy it, so callers must set it again after loading.
	 */
	private transient String tempPath = null;

	/**
	 * Temp dir of prepare results
	 */
	private transient String prepareTempDir;

	/**
	 * Impute values dir
	 */
	private transient String imputeDir;

	/**
	 * Like the other transient paths, it is lost on load and on clone.
	 */
	private transient String logFile;

	/**
	 * readExternal runs on an instance made by this public no-arg constructor. The field
	 * initializers therefore supply the values for any field that an older stream version does not
	 * contain.
	 */
	public ModelMetaData() {
		super();
	}

	public ArrayList<DMField> getFieldList() {
		return fieldList;
	}

	public void setFieldList(ArrayList<DMField> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * Return true if a dictionary is set or some field has an importance of
	 * at least 0.04
	 * 
	 * @return
	 */
	public boolean isModeling() {
		// A dictionary short-circuits the check. Otherwise a single field with a usable importance
		// makes the result true.
		if (getDictionary() != null) {
			return true;
		}
		List<DMField> fieldList = getFieldList();
		if (fieldList != null) {
			for (DMField field : fieldList) {
				if (field != null) {
					double imp = field.getImp();
					// NaN importance is ignored. 0.04f widens to about 0.0399999991, so an
					// importance of exactly 0.04 counts as modelling.
					if (!Double.isNaN(imp) && imp >= 0.04f) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Return target field list
	 * 
	 * @return
	 */
	public List<DMField> getTargetFields() {
		// Returns null rather than an empty list when there are no fields; the callers below test
		// for null. With fields but no target, the result is an empty list.
		if (fieldList == null || fieldList.isEmpty()) {
			return null;
		}
		List<DMField> targetFields = new ArrayList<DMField>();
		for (DMField field : fieldList) {
			if (field.isTarget()) {
				targetFields.add(field);
			}
		}
		return targetFields;
	}

	/**
	 * Return index of multi targets of targetName
	 * 
	 * @param targetName
	 * @return
	 */
	public int getMultiTargetIndex(String targetName) {
		// The index counts targets only, not all fields. For example, with fields [a, t1, b, t2]
		// where t1 and t2 are targets, "t2" gives 1.
		List<DMField> targetFields = getTargetFields();
		if (targetFields == null) {
			return -1;
		}
		DMField targetField;
		for (int i = 0; i < targetFields.size(); i++) {
			targetField = targetFields.get(i);
			if (targetField.getVarName().equals(targetName)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isMultiTarget() {
		List<DMField> targetFields = getTargetFields();
		if (targetFields == null) {
			return false;
		}
		// True only when two or more fields are flagged as targets.
		return targetFields.size() > 1;
	}

	/**
	 * Gives the data type of the first target in list order. It returns 0 when there is no field
	 * list or no target.
	 */
	public byte getTargetType() {
		if (fieldList != null) {
			for (DMField field : fieldList) {
				if (field.isTarget()) {
					return field.getDataType();
				}
			}
		}
		return 0;
	}

	/**
	 * Check if name is a target field
	 * 
	 * @param name
	 * @return
	 */
	public boolean isTargetField(String name) {
		// Null entries are skipped, and only fields that are both flagged as target and carry this
		// exact variable name match.
		if (fieldList == null || name == null) {
			return false;
		}
		for (DMField field : fieldList) {
			if (field == null) {
				continue;
			}
			if (field.isTarget() && name.equals(field.getVarName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps idName in step with the field. Passing null clears idField but leaves the previous
	 * idName.
	 */
	public void setIDField(DMField idField) {
		this.idField = idField;
		if (idField != null) {
			idName = idField.getVarName();
		}
	}

	/**
	 * Attention: Can be null if not prepared before
	 * 
	 * @return Fields table's ID field
	 */
	public DMField getIDField() {
		return idField;
	}

	/**
	 * Get map values from dictionary
	 */
	public void resetMapValues() {
		// Without a dictionary, the field map values are left as they are.
		if (dictionary == null) {
			return;
		}
		dictionary.resetMapValues(fieldList);
	}

	/**
	 * Return selected model field list
	 * 
	 * @param containsTarget
	 *            If put target field in names
	 * @return
	 */
	public ArrayList<DMField> getSelectedFieldList(boolean containsTarget) {
		// Returns null when there are no fields. Otherwise it returns a new list in fieldList
		// order.
		if (fieldList == null || fieldList.isEmpty()) {
			return null;
		}
		ArrayList<DMField> fields = new ArrayList<DMField>();
		DMField field;
		for (int i = 0; i < fieldList.size(); i++) {
			field = fieldList.get(i);
			// A target is dropped when containsTarget is false. Even when it is true, a target is
			// kept only if its source flag is also set.
			if (!containsTarget && field.isTarget()) {
				continue;
			}
			if (field.isSource()) {
				fields.add(field);
			}
		}
		return fields;
	}

	public String[] getSelectedFieldNames(boolean containsTarget) {
		List<DMField> fieldNames = getSelectedFieldList(containsTarget);
		// getSelectedFieldList returns null in exactly this case, so this check also protects the
		// fieldNames loop below.
		if (fieldList == null || fieldList.isEmpty()) {
			return null;
		}
		String[] names = new String[fieldNames.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = fieldNames.get(i).getVarName();
		}
		return names;
	}

	/**
	 * Find the index of fieldName in fieldList
	 * 
	 * @param name
	 * @return 0-n, or -1 if not found
	 */
	public int getFieldIndex(String name) {
		// Returns the position of the first field whose variable name equals name. Null entries in
		// the list are not skipped here.
		if (fieldList == null || name == null) {
			return -1;
		}
		for (int i = 0; i < fieldList.size(); i++) {
			if (name.equals(fieldList.get(i).getVarName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Return DMField has the fieldName in fieldList
	 * 
	 * @param name
	 * @return
	 */
	public DMField getDMField(String name) {
		// Returns the first field with this variable name, so a later duplicate name is never
		// found.
		if (fieldList == null || name == null) {
			return null;
		}
		for (DMField f : fieldList) {
			if (name.equals(f.getVarName())) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Return DM result import file
	 * 
	 * @return
	 */
	public String getModelFile() {
		return modelFile;
	}

	public void setModelFile(String modelFile) {
		this.modelFile = modelFile;
	}

	public boolean isNeedPrepare() {
		return needPrepare;
	}

	public void setNeedPrepare(boolean needPrepare) {
		this.needPrepare = needPrepare;
	}

	public boolean isTargetPrepared() {
		return targetPrepared;
	}

	public void setTargetPrepared(boolean isTargetPrepared) {
		this.targetPrepared = isTargetPrepared;
	}

	public int getNumberCategoryCount() {
		return numberCategoryCount;

	}

	public void setNumberCategoryCount(int numberCategoryCount) {
		this.numberCategoryCount = numberCategoryCount;
	}

	public int getEnumCategoryCount() {
		return enumCategoryCount;
	}

	public void setEnumCategoryCount(int enumCategoryCount) {
		this.enumCategoryCount = enumCategoryCount;
	}

	public ArrayList<SuperModel> getModelList() {
		return modelList;
	}

	public void setModelList(ArrayList<SuperModel> modelList) {
		this.modelList = modelList;
	}

	public ArrayList<String> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(ArrayList<String> functionList) {
		this.functionList = functionList;
	}

	public boolean isResample() {
		return resample;
	}

	public void setResample(boolean isResample) {
		this.resample = isResample;
	}

	public ArrayList<String> getModelFieldNames() {
		return modelFieldNames;
	}

	public void setModelFieldNames(ArrayList<String> modelFieldNames) {
		this.modelFieldNames = modelFieldNames;
	}

	public void selectModelFields(ArrayList<String> modelFieldNames)
			throws Exception {
		// A null or empty selection changes nothing, including modelFieldNames.
		if (modelFieldNames == null || modelFieldNames.isEmpty()) {
			return;
		}
		ArrayList<DMField> newFieldList = new ArrayList<DMField>();
		DMField field;
		// Selected fields go first, in the order of the given names, and each is marked as source.
		// An unknown name throws before fieldList is replaced, but fields found before it have
		// already had their source flag set.
		for (String fieldName : modelFieldNames) {
			field = DMUtils.getDMField(fieldList, fieldName);
			if (field == null) {
				throw new Exception(IdeMessage.get().getMessage(
						"modelmetadata.fieldnotfound", fieldName));
			}
			field.setSource(true);
			newFieldList.add(field);
		}
		// The other fields follow in their original order. Non-targets lose the source flag and
		// targets keep theirs. For example, [a, b, t] with names [b] becomes [b, a, t], with a no
		// longer a source.
		for (DMField f : fieldList) {
			if (f == null) {
				continue;
			}
			if (!modelFieldNames.contains(f.getVarName())) {
				if (!f.isTarget()) {
					f.setSource(false);
				}
				newFieldList.add(f);
			}
		}
		setModelFieldNames(modelFieldNames);
		fieldList = newFieldList;
	}

	public String getMissingFormat() {
		// Only a text data source has a missing-value format. Any other or absent config gives
		// null.
		if (dsConfig != null && dsConfig instanceof DSConfigTxt) {
			return ((DSConfigTxt) dsConfig).getMissingFormat();
		}
		return null;
	}

	/**
	 * For a config that is not a DSConfigTxt, the value is silently dropped.
	 */
	public void setMissingFormat(String missingFormat) {
		if (dsConfig != null && dsConfig instanceof DSConfigTxt) {
			((DSConfigTxt) dsConfig).setMissingFormat(missingFormat);
		}
	}

	public boolean isEscape() {
		return isEscape;
	}

	public void setEscape(boolean isEscape) {
		this.isEscape = isEscape;
	}

	public int[] getBalanceParams() {
		// Sizes the array lazily to the current target count. When the length differs, it builds a
		// new array of ConfigOptions.iBalanceParam values and discards the old values. For
		// example, two targets and a stored array of length 1 give [p, p]. No targets gives an
		// empty array.
		List<DMField> targetFields = getTargetFields();
		int targetCount = targetFields == null ? 0 : targetFields.size();
		if (balanceParams == null || balanceParams.length != targetCount) {
			balanceParams = new int[targetCount];
			for (int i = 0; i < targetCount; i++) {
				balanceParams[i] = ConfigOptions.iBalanceParam;
			}
		}
		return balanceParams;
	}

	public void setBalanceParams(int[] balanceParams) {
		this.balanceParams = balanceParams;
	}

	public boolean isAdvanceSelect() {
		return advanceSelect;
	}

	public void setAdvanceSelect(boolean advanceSelect) {
		this.advanceSelect = advanceSelect;
	}

	public boolean isIntelligenceImpute() {
		return intelligenceImpute;
	}

	public void setIntelligenceImpute(boolean isIntelligenceImpute) {
		this.intelligenceImpute = isIntelligenceImpute;
	}

	public boolean isNormalImputeWhenFaild() {
		return normalImputeWhenFaild;
	}

	public void setNormalImputeWhenFaild(boolean normalImputeWhenFaild) {
		this.normalImputeWhenFaild = normalImputeWhenFaild;
	}

	public void setDSConfig(DSConfig dsc) {
		this.dsConfig = dsc;
	}

	public DSConfig getDSConfig() {
		return this.dsConfig;
	}

	public boolean isOptimalParam() {
		return optimalParam;
	}

	public void setOptimalParam(boolean optimalParam) {
		this.optimalParam = optimalParam;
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

	public void setTestDataPercent(int testDataPercent) {
		this.testDataPercent = testDataPercent;
	}

	public float[] getDataBalances() {
		return dataBalances;
	}

	public void setDataBalances(float[] dataBalances) {
		this.dataBalances = dataBalances;
	}

	public boolean isBigDataGroup() {
		return bigDataGroup;
	}

	public void setBigDataGroup(boolean bigDataGroup) {
		this.bigDataGroup = bigDataGroup;
	}

	public ArrayList<String> getGroupColumns() {
		return groupColumns;
	}

	public void setGroupColumns(ArrayList<String> groupColumns) {
		this.groupColumns = groupColumns;
	}

	public int getGroupMaxCount() {
		return groupMaxCount;
	}

	public void setGroupMaxCount(int groupMaxCount) {
		this.groupMaxCount = groupMaxCount;
	}

	public int getGroupMinCount() {
		return groupMinCount;
	}

	public void setGroupMinCount(int groupMinCount) {
		this.groupMinCount = groupMinCount;
	}

	public int getParallelNumber() {
		return parallelNumber;
	}

	public void setParallelNumber(int parallelNumber) {
		this.parallelNumber = parallelNumber;
	}

	public ModelParam[] getClassModels() {
		return classModels;
	}

	public void setClassModels(ModelParam[] classModels) {
		this.classModels = classModels;
	}

	public ModelParam[] getRegressionModels() {
		return regressionModels;
	}

	public void setRegressionModels(ModelParam[] regressionModels) {
		this.regressionModels = regressionModels;
	}

	public ModelParam[] getMultiClassModels() {
		return multiClassModels;
	}

	public void setMultiClassModels(ModelParam[] multiClassModels) {
		this.multiClassModels = multiClassModels;
	}

	public ModelPerformance[] getModelPerformance() {
		return modelPerformance;
	}

	public void setModelPerformance(ModelPerformance[] modelPerformances) {
		this.modelPerformance = modelPerformances;
	}

	public String getEnsembleMethod() {
		return ensembleMethod;
	}

	public void setEnsembleMethod(String ensembleMethod) {
		this.ensembleMethod = ensembleMethod;
	}

	public int getResampleBestN() {
		return resampleBestN;
	}

	public void setResampleBestN(int resampleBestN) {
		this.resampleBestN = resampleBestN;
	}

	public int getResampleNumber() {
		return resampleNumber;
	}

	public void setResampleNumber(int resampleNumber) {
		this.resampleNumber = resampleNumber;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}

	public String getCriterion() {
		return criterion;
	}

	public void setCriterion(String criterion) {
		this.criterion = criterion;
	}

	public String getIdName() {
		return idName;
	}

	public void setIdName(String idName) {
		this.idName = idName;
	}

	public List<RowIds> getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(List<RowIds> groupIds) {
		this.groupIds = groupIds;
	}

	public String getPrepareDataPath() {
		return prepareDataPath;
	}

	public void setPrepareDataPath(String prepareDataPath) {
		this.prepareDataPath = prepareDataPath;
	}

	public String getPrepareTempDir() {
		return prepareTempDir;
	}

	public void setPrepareTempDir(String prepareTempDir) {
		this.prepareTempDir = prepareTempDir;
	}

	public String getImputeDir() {
		return imputeDir;
	}

	public void setImputeDir(String imputeDir) {
		this.imputeDir = imputeDir;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	/**
	 * The default lists leave out these three model names. Every other name in modelNames gets a
	 * ModelParam.
	 */
	public static ModelParam[] getInitModels(String[] modelNames) {
		List<String> excludeNames = new ArrayList<String>();
		excludeNames.add("TreeClassification");
		excludeNames.add("TreeRegression");
		excludeNames.add("LRegression");
		return getInitModels(modelNames, excludeNames);
	}

	/**
	 * Keeps the order of modelNames. A null excludeNames keeps every name. Each ModelParam is
	 * built from its name alone.
	 */
	public static ModelParam[] getInitModels(String[] modelNames,
			List<String> excludeNames) {
		List<String> selectedNames = new ArrayList<String>();
		for (int i = 0; i < modelNames.length; i++) {
			if (excludeNames != null && excludeNames.contains(modelNames[i])) {
				continue;
			} else {
				selectedNames.add(modelNames[i]);
			}
		}

		ModelParam[] mps = new ModelParam[selectedNames.size()];
		for (int i = 0; i < mps.length; i++) {
			mps[i] = new ModelParam(selectedNames.get(i));
		}
		return mps;
	}

	public String getTempPath() {
		return tempPath;
	}

	public void setTempPath(String tempPath) {
		this.tempPath = tempPath;
	}

	public String getEnsembleFunc() {
		return ensembleFunc;
	}

	public void setEnsembleFunc(String ensembleFunc) {
		this.ensembleFunc = ensembleFunc;
	}

	public int getEnsembleBestN() {
		return ensembleBestN;
	}

	public void setEnsembleBestN(int ensembleBestN) {
		this.ensembleBestN = ensembleBestN;
	}

	public boolean isAdjustProb() {
		return adjustProb;
	}

	public void setAdjustProb(boolean adjustProb) {
		this.adjustProb = adjustProb;
	}

	public Integer getRandomState() {
		return randomState;
	}

	public void setRandomState(Integer randomState) {
		this.randomState = randomState;
	}

	/**
	 * Accuracy setting of models, created if absent
	 * 
	 * @return
	 */
	public AccuracySetting getAccuracySetting() {
		// The value can be null after setAccuracySetting(null) or after a stream that held null,
		// so it is recreated here on demand.
		if (accuracySetting == null) {
			accuracySetting = new AccuracySetting();
		}
		return accuracySetting;
	}

	public void setAccuracySetting(AccuracySetting accuracySetting) {
		this.accuracySetting = accuracySetting;
	}

	/**
	 * Return dict settings
	 * 
	 * @return
	 */
	public Dict getDictionary() {
		return dictionary;
	}

	public void setDictionary(Dict dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * Called at the end of readExternal and of the JSON constructor, so that loaded parameters
	 * match the parameter tables now in use, for all three model arrays.
	 */
	protected void checkModelParams() {
		removeUnknownParams(classModels);
		removeUnknownParams(regressionModels);
		removeUnknownParams(multiClassModels);
	}

	/**
	 * Drop params that are not listed in the model's param table
	 */
	private void removeUnknownParams(ModelParam[] mps) {
		if (mps == null) {
			return;
		}
		for (ModelParam mp : mps) {
			if (mp == null) {
				continue;
			}
			// The allowed parameter names are taken from the first field of the model's parameter
			// table. A missing or empty table means every parameter of that model is dropped.
			Table params = ModelParamMap.getModelParamTable(mp.getModelName());
			Sequence seq;
			if (params == null || params.length() == 0) {
				seq = null;
			} else {
				seq = params.fieldValues(0);
			}
			HashMap<String, String> map = mp.getParams();
			if (map == null) {
				continue;
			}
			// Names are collected first and removed after the loop, because removing from the map
			// while iterating its keySet would throw ConcurrentModificationException.
			List<String> dropNames = new ArrayList<String>();
			Iterator<String> keys = map.keySet().iterator();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				// A key is kept only when firstIndexOf returns 1 or more. For example, with params
				// {max_depth, foo} and a table listing only max_depth, foo is removed.
				if (seq == null || seq.firstIndexOf(key) < 1) {
					dropNames.add(key);
				}
			}
			if (!dropNames.isEmpty()) {
				for (String n : dropNames) {
					map.remove(n);
				}
			}
		}
	}

	/**
	 * Builds a new instance, so the copy starts from field initializer defaults. clone then
	 * overwrites those defaults; the transient fields keep them.
	 */
	public ModelMetaData deepClone() {
		ModelMetaData mmd = new ModelMetaData();
		clone(mmd);
		return mmd;
	}

	/**
	 * Copies deeply fieldList elements, accuracySetting and dictionary, and copies modelFieldNames
	 * and groupColumns into new lists. modelList, functionList, dsConfig, balanceParams,
	 * dataBalances, the three ModelParam arrays and modelPerformance are shared, so changing them
	 * changes both objects.
	 */
	protected void clone(ModelMetaData mmd) {
		if (fieldList != null) {
			ArrayList<DMField> cloneFieldList = new ArrayList<DMField>();
			for (DMField f : fieldList) {
				cloneFieldList.add(f.deepClone());
			}
			mmd.setFieldList(cloneFieldList);
		}
		mmd.setModelFile(modelFile);
		mmd.setNumberCategoryCount(numberCategoryCount);
		mmd.setEnumCategoryCount(enumCategoryCount);
		mmd.setModelList(modelList);
		mmd.setFunctionList(functionList);
		mmd.setResample(resample);
		if (modelFieldNames == null) {
			mmd.setModelFieldNames(null);
		} else {
			ArrayList<String> cloneModelFieldNames = new ArrayList<String>();
			cloneModelFieldNames.addAll(modelFieldNames);
			mmd.setModelFieldNames(cloneModelFieldNames);
		}
		mmd.setEscape(isEscape);
		mmd.setBalanceParams(balanceParams);
		mmd.setAdvanceSelect(advanceSelect);
		mmd.setIntelligenceImpute(intelligenceImpute);
		mmd.setNormalImputeWhenFaild(normalImputeWhenFaild);
		mmd.setDSConfig(dsConfig);
		mmd.setOptimalParam(optimalParam);
		mmd.setResampleMultiple(resampleMultiple);
		mmd.setTestDataPercent(testDataPercent);
		mmd.setDataBalances(dataBalances);
		mmd.setEnsembleMethod(ensembleMethod);
		mmd.setResampleBestN(resampleBestN);
		mmd.setBigDataGroup(bigDataGroup);
		ArrayList<String> groupCols;
		if (groupColumns != null) {
			groupCols = new ArrayList<String>();
			groupCols.addAll(groupColumns);
		} else {
			groupCols = null;
		}
		mmd.setGroupColumns(groupCols);
		mmd.setGroupMaxCount(groupMaxCount);
		mmd.setGroupMinCount(groupMinCount);
		mmd.setParallelNumber(parallelNumber);
		mmd.setClassModels(classModels);
		mmd.setRegressionModels(regressionModels);
		mmd.setMultiClassModels(multiClassModels);
		mmd.setResampleNumber(resampleNumber);
		mmd.setChunkSize(chunkSize);
		mmd.setModelPerformance(modelPerformance);
		mmd.setCriterion(criterion);
		mmd.setEnsembleFunc(ensembleFunc);
		mmd.setEnsembleBestN(ensembleBestN);
		mmd.setAdjustProb(adjustProb);
		mmd.setRandomState(randomState);
		mmd.setAccuracySetting(accuracySetting == null ? null : accuracySetting
				.deepClone());
		mmd.setDictionary(dictionary == null ? null : dictionary.deepClone());
		mmd.setIdName(idName);
		mmd.setNeedPrepare(needPrepare);
		mmd.setTargetPrepared(targetPrepared);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes version 20. A new field must be appended after normalImputeWhenFaild, with the
		// version raised and its read guarded by the new number.
		out.writeByte(20);
		out.writeObject(fieldList);
		out.writeObject(modelFile);
		out.writeInt(numberCategoryCount);
		out.writeInt(enumCategoryCount);
		out.writeObject(modelList);
		out.writeObject(functionList);
		out.writeBoolean(resample);
		out.writeObject(modelFieldNames);
		out.writeBoolean(isEscape);
		out.writeObject(balanceParams);
		out.writeBoolean(advanceSelect);
		out.writeBoolean(intelligenceImpute);
		out.writeObject(dsConfig);
		out.writeBoolean(optimalParam);
		out.writeInt(resampleMultiple);
		out.writeInt(testDataPercent);
		out.writeObject(dataBalances);
		out.writeBoolean(bigDataGroup);
		out.writeObject(groupColumns);
		out.writeInt(groupMaxCount);
		out.writeInt(groupMinCount);
		out.writeInt(parallelNumber);
		out.writeObject(classModels);
		out.writeObject(regressionModels);
		out.writeObject(multiClassModels);
		out.writeObject(ensembleMethod);
		out.writeInt(resampleBestN);
		out.writeInt(resampleNumber);
		out.writeInt(chunkSize);
		out.writeObject(modelPerformance);
		out.writeObject(criterion);
		out.writeObject(ensembleFunc);
		out.writeInt(ensembleBestN);
		out.writeBoolean(adjustProb);
		// A null randomState is written as a false flag with no int after it, which readExternal
		// mirrors.
		boolean isRandomState = randomState != null;
		out.writeBoolean(isRandomState);
		if (isRandomState) {
			out.writeInt(randomState.intValue());
		}
		out.writeObject(accuracySetting);
		out.writeObject(dictionary);
		out.writeObject(idName);
		out.writeBoolean(needPrepare);
		out.writeBoolean(targetPrepared);
		out.writeBoolean(normalImputeWhenFaild);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version decides which fields follow. Fields that an older version lacks keep the
		// values set by the no-arg constructor's initializers.
		int ver = in.readByte();
		fieldList = (ArrayList<DMField>) in.readObject();
		modelFile = (String) in.readObject();

		// Streams below version 16 have an extra boolean at this point, which is read and
		// discarded to stay aligned.
		if (ver < 16) {
			in.readBoolean();
		}
		numberCategoryCount = in.readInt();
		enumCategoryCount = in.readInt();
		modelList = (ArrayList<SuperModel>) in.readObject();
		functionList = (ArrayList<String>) in.readObject();
		resample = in.readBoolean();
		// Below version 5, two objects sat here and are skipped.
		if (ver < 5) {
			in.readObject();
			in.readObject();
		}
		modelFieldNames = (ArrayList<String>) in.readObject();
		// Below version 17, one extra object precedes isEscape and is skipped.
		if (ver < 17) {
			in.readObject();
		}
		isEscape = in.readBoolean();
		// Below version 11, an int stood where balanceParams now is. It is dropped, and
		// getBalanceParams later builds the defaults.
		if (ver < 11) {
			in.readInt();
		} else {
			balanceParams = (int[]) in.readObject();
		}
		advanceSelect = in.readBoolean();
		intelligenceImpute = in.readBoolean();
		dsConfig = (DSConfig) in.readObject();
		optimalParam = in.readBoolean();
		resampleMultiple = in.readInt();
		testDataPercent = in.readInt();
		if (ver < 11) {
			in.readFloat();
		} else {
			dataBalances = (float[]) in.readObject();
		}
		// Each "ver > n" block reads the fields added in version n+1, in write order. For example,
		// a version 9 stream stops after the criterion block, so adjustProb stays true and
		// randomState stays 0.
		if (ver > 1) {
			bigDataGroup = in.readBoolean();
			groupColumns = (ArrayList<String>) in.readObject();
			groupMaxCount = in.readInt();
			groupMinCount = in.readInt();
		}
		if (ver > 2) {
			parallelNumber = in.readInt();
		}
		if (ver > 3) {
			classModels = (ModelParam[]) in.readObject();
			regressionModels = (ModelParam[]) in.readObject();
		}
		// Read from version 18 on, right after regressionModels, which matches its place in
		// writeExternal.
		if (ver > 17) {
			multiClassModels = (ModelParam[]) in.readObject();
		}
		if (ver > 4) {
			ensembleMethod = (String) in.readObject();
			resampleBestN = in.readInt();
		}
		if (ver > 5) {
			resampleNumber = in.readInt();
		}
		if (ver > 6) {
			chunkSize = in.readInt();
		}
		if (ver > 7) {
			modelPerformance = (ModelPerformance[]) in.readObject();
		}
		if (ver > 8) {
			criterion = (String) in.readObject();
			ensembleFunc = (String) in.readObject();
			ensembleBestN = in.readInt();
		}
		if (ver > 9) {
			adjustProb = in.readBoolean();
			// When the flag is false no int follows, and randomState is null.
			boolean isRandomState = in.readBoolean();
			if (isRandomState) {
				randomState = in.readInt();
			} else {
				randomState = null;
			}
		}
		if (ver > 11) {
			accuracySetting = (AccuracySetting) in.readObject();
		}
		if (ver > 12) {
			dictionary = (Dict) in.readObject();
		}
		if (ver > 13) {
			idName = (String) in.readObject();
		}
		if (ver > 14) {
			needPrepare = in.readBoolean();
		}
		if (ver > 18) {
			targetPrepared = in.readBoolean();
		}
		if (ver > 19) {
			normalImputeWhenFaild = in.readBoolean();
		}
		// Runs after every field is read, so old parameter names are pruned against the current
		// tables.
		checkModelParams();
	}

	/**
	 * Accepts a JSONObject, or any object whose toString parses as JSON. Null or unparsable input
	 * returns early and leaves only the field initializer defaults.
	 */
	@SuppressWarnings("unchecked")
	public ModelMetaData(Object o) {
		JSONArray ja;
		if (o == null) {
			return;
		}
		JSONObject jo;
		if (o instanceof JSONObject) {
			jo = (JSONObject) o;
		} else {
			try {
				jo = new JSONObject(o.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		// A missing or malformed fieldList is silently ignored and leaves fieldList null. A
		// failure partway through leaves a partly filled list.
		try {
			ja = jo.getJSONArray("fieldList");
			if (ja != null) {
				this.fieldList = new ArrayList<DMField>();
				for (int i = 0; i < ja.length(); i++) {
					fieldList.add(new DMField(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e1) {
		}
		this.modelFile = getString(jo, "modelFile");

		// Only dsType 0 rebuilds a DSConfigTxt. toJSONString writes -1 when there is no config, so
		// dsConfig stays null in that case and for any other type.
		byte dsType = getByte(jo, "dsType");
		if (dsType == 0) {
			dsConfig = new DSConfigTxt(getJSONObject(getObject(jo, "dsConfig")));
		}

		// These assignments run whether or not each key exists, so the ConfigOptions defaults from
		// the initializers are replaced by whatever the helpers return.
		this.needPrepare = getBoolean(jo, "needPrepare");
		this.parallelNumber = getInt(jo, "parallelNumber");
		this.intelligenceImpute = getBoolean(jo, "isIntelligenceImpute");
		try {
			if (jo.has("normalImputeWhenFaild")) {
				this.normalImputeWhenFaild = jo
						.getBoolean("normalImputeWhenFaild");
			}
		} catch (JSONException e) {
		}
		this.resample = getBoolean(jo, "isResample");
		this.balanceParams = getIntArray(jo, "balanceParams");
		this.advanceSelect = getBoolean(jo, "advanceSelect");
		this.optimalParam = getBoolean(jo, "optimalParam");
		this.resampleMultiple = getInt(jo, "resampleMultiple");
		this.testDataPercent = getInt(jo, "testDataPercent");
		this.ensembleMethod = getString(jo, "ensembleMethod");
		this.resampleBestN = getInt(jo, "resampleBestN");
		this.resampleNumber = getInt(jo, "resampleNumber");
		this.ensembleFunc = getString(jo, "ensembleFunc");
		this.criterion = getString(jo, "criterion");
		this.ensembleBestN = getInt(jo, "ensembleBestN");
		this.dataBalances = getFloatArray(jo, "dataBalances");
		this.chunkSize = getInt(jo, "chunkSize");
		this.adjustProb = getBoolean(jo, "adjustProb");
		// Mirrors toJSONString: randomState is read only when "fixedSeed" is true, and is null
		// otherwise.
		boolean useSeed = getBoolean(jo, "fixedSeed");
		if (useSeed) {
			this.randomState = getInt(jo, "randomState");
		} else {
			this.randomState = null;
		}
		this.targetPrepared = getBoolean(jo, "isTargetPrepared");
		try {
			// If the array is missing or fails to parse, the exception is swallowed and the
			// initializer's default list stays. A failure mid-loop leaves null slots, which
			// removeUnknownParams skips.
			ja = jo.getJSONArray("classModels");
			if (ja != null) {
				this.classModels = new ModelParam[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					this.classModels[i] = new ModelParam(
							getJSONObject(ja.get(i)));
				}
			}
		} catch (Exception e2) {
		}
		if (this.classModels == null) {
			this.classModels = getInitModels(DMConsts.CLASS_MODELS);
		}
		try {
			ja = jo.getJSONArray("regressionModels");
			if (ja != null) {
				this.regressionModels = new ModelParam[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					this.regressionModels[i] = new ModelParam(
							getJSONObject(ja.get(i)));
				}
			}
		} catch (Exception e2) {
		}
		if (this.regressionModels == null) {
			this.regressionModels = getInitModels(DMConsts.REG_MODELS);
		}

		try {
			ja = jo.getJSONArray("multiClassModels");
			if (ja != null) {
				this.multiClassModels = new ModelParam[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					this.multiClassModels[i] = new ModelParam(
							getJSONObject(ja.get(i)));
				}
			}
		} catch (Exception e2) {
		}
		if (this.multiClassModels == null) {
			this.multiClassModels = getInitModels(DMConsts.MULTI_CLASS_MODELS);
		}

		this.isEscape = getBoolean(jo, "isEscape");
		if (dictionary != null) {
			try {
				jo.put("dictionary", new JSONObject(dictionary.toJSONString()));
			} catch (Exception e) {
			}
		}
		// A Dict is built only when the helpers yield a non-null object for the "dictionary" key.
		Object dictObj = getJSONObject(getObject(jo, "dictionary"));
		if (dictObj != null) {
			this.dictionary = new Dict(dictObj);
		}
		// The JSON key "classCategoryCount" holds enumCategoryCount, matching the key that
		// toJSONString writes.
		this.enumCategoryCount = getInt(jo, "classCategoryCount");
		this.numberCategoryCount = getInt(jo, "numberCategoryCount");
		this.bigDataGroup = getBoolean(jo, "bigDataGroup");
		try {
			ja = jo.getJSONArray("groupColumns");
			if (ja != null) {
				this.groupColumns = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					this.groupColumns.add(ja.getString(i));
				}
			}
		} catch (Exception e2) {
		}
		this.groupMaxCount = getInt(jo, "groupMaxCount");
		this.groupMinCount = getInt(jo, "groupMinCount");
		// accuracySetting is always replaced by one built from the "accuracySetting" part,
		// whatever that part contains.
		this.accuracySetting = new AccuracySetting(getJSONObject(getObject(jo,
				"accuracySetting")));
		// Prunes model parameters loaded from JSON in the same way readExternal does.
		checkModelParams();
	}

	/**
	 * modelList, functionList, modelFieldNames, modelPerformance, idName and the transient fields
	 * are not written. A JSON round trip therefore loses them, unlike the stream form.
	 */
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, "fieldList", fieldList);
		jo.put("modelFile", modelFile);
		if (dsConfig != null) {
			// Stores the config type so that the JSON constructor can tell which kind of config to
			// rebuild. -1 marks that no config is present.
			jo.put("dsType", dsConfig.getConfigType());
			// If the nested config fails to convert, the error is swallowed and "dsConfig" is
			// omitted, leaving only "dsType".
			try {
				jo.put("dsConfig", new JSONObject(dsConfig.toJSONString()));
			} catch (Exception e) {
			}
		} else {
			jo.put("dsType", -1);
		}
		jo.put("needPrepare", needPrepare);
		jo.put("parallelNumber", parallelNumber);
		jo.put("isIntelligenceImpute", intelligenceImpute);
		jo.put("normalImputeWhenFaild", normalImputeWhenFaild);
		jo.put("isResample", resample);
		setIntArray(jo, "balanceParams", balanceParams);
		jo.put("advanceSelect", advanceSelect);
		jo.put("optimalParam", optimalParam);
		jo.put("resampleMultiple", resampleMultiple);
		jo.put("testDataPercent", testDataPercent);
		jo.put("ensembleMethod", ensembleMethod);
		jo.put("resampleBestN", resampleBestN);
		jo.put("resampleNumber", resampleNumber);
		jo.put("ensembleFunc", ensembleFunc);
		jo.put("criterion", criterion);
		jo.put("ensembleBestN", ensembleBestN);
		setFloatArray(jo, "dataBalances", dataBalances);
		jo.put("chunkSize", chunkSize);
		jo.put("adjustProb", adjustProb);
		// The seed is stored as a flag plus a value, so that a null randomState survives the round
		// trip.
		if (randomState != null) {
			jo.put("fixedSeed", true);
			jo.put("randomState", randomState.intValue());
		} else {
			jo.put("fixedSeed", false);
		}
		jo.put("isTargetPrepared", targetPrepared);
		setArray(jo, "classModels", classModels);
		setArray(jo, "regressionModels", regressionModels);
		setArray(jo, "multiClassModels", multiClassModels);

		jo.put("isEscape", isEscape);
		if (dictionary != null) {
			try {
				jo.put("dictionary", new JSONObject(dictionary.toJSONString()));
			} catch (Exception e) {
			}
		}
		// enumCategoryCount is stored under "classCategoryCount", the key the JSON constructor
		// reads back.
		jo.put("classCategoryCount", enumCategoryCount);
		jo.put("numberCategoryCount", numberCategoryCount);
		jo.put("bigDataGroup", bigDataGroup);
		setList(jo, "groupColumns", groupColumns);
		jo.put("groupMaxCount", groupMaxCount);
		jo.put("groupMinCount", groupMinCount);
		// A conversion failure here drops "accuracySetting" from the output. The constructor then
		// builds one from an absent part.
		if (accuracySetting != null) {
			try {
				jo.put("accuracySetting",
						new JSONObject(accuracySetting.toJSONString()));
			} catch (Exception e) {
			}
		}
		return jo.toString();
	}

}
