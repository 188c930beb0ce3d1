/*
 * Wraps a ModelConfig and an APIConfig so a caller can prepare and run a model build, either
 * locally or against a server. An instance comes from a raw data file, from a saved mcf file, or
 * from a ModelConfig fetched from a server. The file route copies the data to a temp file, loads
 * it as a DMCTable and derives one DMField per column. The setters then adjust the ModelMetaData
 * held inside the ModelConfig. buildModel turns the configuration into a PredictConfig wrapped in
 * a PredictInfo, and closes the loaded source table when it finishes, whether it succeeds or
 * throws. Static helpers chain these steps: create and save an mcf, build from an mcf or raw file
 * and save a pcf, or do the same through a server URL.
 */
package com.renrorex.datamine.utils;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.function.ImBuildModel;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.RowIds;
import com.renrorex.datamine.metadata.param.ModelParam;
import com.renrorex.datamine.predict.supermodel.SuperModel;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMClient;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 模型构建信息类。
 * <BR>用来对ModelConfig进行初始化，设置ModelConfig中的各项参数，并执行模型构建。
 *
 * @see ModelConfig
 * @see PredictInfo
 */
public class BuildModelInfo {

    /**
     * Holds all settings. Almost every accessor below reads or writes through
     * modelConfig.getModelMetaData(), so they throw NullPointerException if that metadata is null.
     */
    private ModelConfig modelConfig = null;

    /**
     * Supplies preprocessing defaults at construction. During buildModel it also supplies the
     * fallback temp path, the message handler and the log directory. getVarStatistics takes its
     * row limit and handler from here.
     */
    private APIConfig apiConfig = null;

    /**
     * Used only by readFromMcf, which fills both fields itself right after construction.
     */
    private BuildModelInfo() {
    }

    /**
     * 构造函数，创建对象。
     *
     * @param mc {@link ModelConfig} 实例
     * @param ac {@link APIConfig} 实例
     */
    protected BuildModelInfo(ModelConfig mc, APIConfig ac) {
        // Stores both references as given, without checks. createFromServer uses this to wrap a
        // ModelConfig fetched from a server.
        apiConfig = ac;
        modelConfig = mc;
    }

    /**
     * 读取已经设定好参数的对象（mcf文件）。
     *
     * @param mcfFilePath 已经设定好参数的对象文件（mcf文件）
     * @param ac          {@link APIConfig} 实例
     * @return {@link BuildModelInfo} 实例
     * @func 读取已经设好参数的对象（ModelConfig对象文件）
     */
    public static BuildModelInfo readFromMcf(String mcfFilePath, APIConfig ac) {
        // Delegates with loadMtx set to true, so the raw data is loaded along with the saved
        // settings.
        return readFromMcf(mcfFilePath, ac, true);
    }

    /**
     * 读取已经设定好参数的对象（mcf文件）。
     *
     * @param mcfFilePath 已经设定好参数的对象文件（mcf文件）
     * @param ac          {@link APIConfig} 实例
     * @param loadMtx     是否加载原始数据
     * @return {@link BuildModelInfo} 实例
     * @func 读取已经设好参数的对象（ModelConfig对象文件）
     */
    public static BuildModelInfo readFromMcf(String mcfFilePath, APIConfig ac, boolean loadMtx) {
        // Both fields are null until they are filled below.
        BuildModelInfo bmi = new BuildModelInfo();
        try {
            // If reading fails the error is rethrown unchecked, so no object with a null
            // modelConfig is returned.
            bmi.modelConfig = DMUtils.readModelConfig(mcfFilePath, loadMtx);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Unlike the file constructor, no preprocessing setting is copied from the APIConfig here,
        // so the values stored in the mcf are kept.
        bmi.apiConfig = ac;
        return bmi;
    }

    /**
     * 构造函数，根据原始数据文件创建对象，参数取自API配置。
     *
     * @param mtxFilePath 原始数据文件名
     * @param ac          {@link APIConfig} 实例
     * @throws Exception
     */
    public BuildModelInfo(String mtxFilePath, APIConfig ac) throws Exception {
        // ac must not be null, because its values are read immediately below.
        apiConfig = ac;
        // The new ModelMetaData is attached before any setter runs, because each setter writes
        // through modelConfig.getModelMetaData().
        modelConfig = new ModelConfig();
        ModelMetaData mmd = new ModelMetaData();
        modelConfig.setModelMetaData(mmd);

        //数据预处理参数设置
        setMissingFormat(ac.getMissingFormat());

        // These preprocessing defaults come from the APIConfig. Later setter calls on this object
        // replace them.
        setBalanceParams(ac.getBalanceParams());
        setResample(ac.isResample());
        setResampleMultiple(ac.getResampleMultiple());
        setIntelligenceImpute(ac.isIntelligenceImpute());
        setResampleMultiple(ac.getResampleMultiple());
        setTestDataPercent(ac.getTestDataPercent());

        // The source file is not read in place. It is copied to a temp file named after its base
        // name, and the table is loaded from that copy.
        File dataFile = new File(mtxFilePath);

        //复制原始数据文件
        String fileName = dataFile.getName();
        // lastIndexOf finds the last dot. For example, "a.b.mtx" gives the base name "a.b", while
        // a name with no dot, such as "data", is used whole.
        int index = fileName.lastIndexOf(".");
        File tmpDataFile = modelConfig.createTempDataFile(index < 0 ? fileName : fileName.substring(0, index));
        DMUtils.copyFile(dataFile, tmpDataFile);

        DMCTable dmct = new DMCTable();
        dmct.load(tmpDataFile.getAbsolutePath());

        // The original path is recorded, not the temp copy. buildModel later uses its file name as
        // the build id.
        modelConfig.setSrcFilePath(mtxFilePath);

        //字段处理，需要ID字段和目标字段
        ArrayList<DMField> fieldList = new ArrayList<DMField>();
        // Table columns are indexed from 1, so getColumn(i + 1) maps loop index 0 to the first
        // column, and the fields keep the table's column order.
        int cc = dmct.getColumnCount();
        for (int i = 0; i < cc; i++) {
            DMCColumn col = dmct.getColumn(i + 1);
            DMField field = new DMField();
            field.setVarName(col.getName());
            field.setDataType((byte) col.getType());
            fieldList.add(field);
        }
        // Runs only after the whole field list exists, so it sees every field together with the
        // loaded table. A later setTarget call rewrites the target flags on this same list.
        DMUtils.initTargetAndIDField(fieldList, dmct);
        mmd.setFieldList(fieldList);

        //智能填补选择
        mmd.setIntelligenceImpute(DMUtils.canImpute(dataFile.length(), true));

        // The loaded table is stored in the config and stays open until close() runs.
        modelConfig.setModelType((byte) 0);
        modelConfig.setRowCount(dmct.length());
        modelConfig.setColCount(cc);
        modelConfig.setSrcData(dmct);
    }

    /**
     * 更换mtx文件
     *
     * @param mtxFilePath 新的原始数据文件名
     * @throws Exception
     */
    public void switchMtx(String mtxFilePath) throws Exception {
        // Repeats the copy-and-load steps of the file constructor, but the field list and column
        // count are not rebuilt, so they still describe the previous file.
        File dataFile = new File(mtxFilePath);
        //复制原始数据文件
        String fileName = dataFile.getName();
        int index = fileName.lastIndexOf(".");
        File tmpDataFile = modelConfig.createTempDataFile(index < 0 ? fileName : fileName.substring(0, index));
        DMUtils.copyFile(dataFile, tmpDataFile);
        DMCTable dmct = new DMCTable();
        dmct.load(tmpDataFile.getAbsolutePath());

        modelConfig.setSrcFilePath(mtxFilePath);
        modelConfig.setModelType((byte) 0);
        modelConfig.setRowCount(dmct.length());
        // The old table is closed only after the new one has loaded. If the load fails, the method
        // exits before any field of modelConfig is touched, so the old data stays in place and
        // open.
        DMCTable dmct0 = modelConfig.getSrcData();
        if (dmct0 != null)
            dmct0.close();
        modelConfig.setSrcData(dmct);
    }

    /**
     * 创建模型配置文件（mcf）。
     *
     * @param mtxFilePath 原始数据文件名
     * @param mcfFilePath 输出的模型配置文件：包括数据源信息、字段信息、预处理信息等
     * @param target      目标字段名，为null时不设置
     * @throws Exception
     */
    protected static void createModelInfo(String mtxFilePath, String mcfFilePath, String target) throws Exception {
        // When target is null, the target chosen during construction is kept as it is.
        APIConfig ac = APIConfig.getDefault();
        BuildModelInfo bmi = new BuildModelInfo(mtxFilePath, ac);
        // The null check matters because setTarget(null) would instead mark the last field as the
        // target.
        if(target != null)
            bmi.setTarget(target);
        bmi.saveToMcf(mcfFilePath);
    }

    /**
     * 根据mcf文件进行模型构建。
     *
     * @param mcfFilePath 输入的模型配置文件：包括数据源信息、字段信息、预处理信息等
     * @param pcfFilePath 输出的预测模型文件
     * @throws Exception
     */
    protected static void buildModelByMcf(String mcfFilePath, String pcfFilePath) throws Exception {
        APIConfig ac = APIConfig.getDefault();
        // buildModel closes the source table before returning, so the returned PredictInfo is what
        // gets saved.
        BuildModelInfo bmi = BuildModelInfo.readFromMcf(mcfFilePath, ac);
        PredictInfo pi = bmi.buildModel();
        pi.saveToPcf(pcfFilePath);
    }

    /**
     * 根据mtx文件直接进行模型构建
     *
     * @param mtxFilePath 原始数据文件名
     * @param pcfFilePath 输出的预测模型文件
     * @param target      目标字段名，为null时不设置
     * @throws Exception
     */
    protected static void buildModelByMtx(String mtxFilePath, String pcfFilePath, String target) throws Exception {
        APIConfig ac = APIConfig.getDefault();
        // Does the same work as createModelInfo followed by buildModelByMcf, but no mcf file is
        // written in between.
        BuildModelInfo bmi = new BuildModelInfo(mtxFilePath, ac);
        if(target != null)
            bmi.setTarget(target);
        PredictInfo pi = bmi.buildModel();
        pi.saveToPcf(pcfFilePath);
    }

    /**
     * 将ModelConfig序列化到mcf文件；未设置pcf文件路径时，由mcf文件路径推出。
     *
     * @param mcfFilePath 输出的模型配置文件：包括数据源信息、字段信息、预处理信息等
     * @func 存储模型配置文件（mcf文件）
     */
    public void saveToMcf(String mcfFilePath) {
        // Nothing is written when modelConfig is null or the path is null or blank. Write errors
        // are printed and swallowed, so callers never get an exception from this method.
        if (modelConfig != null && mcfFilePath != null && mcfFilePath.trim().length() >= 1) {
            try {
                ModelMetaData mmd = modelConfig.getModelMetaData();
                // A pcf path is derived only when the metadata names no model file yet, so an
                // explicitly set path is kept.
                if (mmd != null && mmd.getModelFile() == null) {
                    String pcfFilePath = mcfFilePath;
                    // Only the suffix is checked. "m1.mcf" becomes "m1.pcf", "xmcf" becomes
                    // "xpcf", and any other path gets ".pcf" appended, so "m1.cfg" becomes
                    // "m1.cfg.pcf".
                    if (pcfFilePath.endsWith("mcf")) pcfFilePath = pcfFilePath.substring(0, pcfFilePath.length() - 3) + "pcf";
                    else pcfFilePath = pcfFilePath + "." + "pcf";

                    // The derived path is stored in the metadata before writing, so the saved mcf
                    // contains it.
                    setPcfFilePath(pcfFilePath);
                }
                DMUtils.writeModelConfig(mcfFilePath, modelConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置pcf文件存储路径。
     *
     * @param pcfFilePath 预测模型文件路径
     * @func 设置pcf文件路径
     */
    public void setPcfFilePath(String pcfFilePath) {
        // If there is no metadata, the call does nothing, with no error.
        ModelMetaData mmd = modelConfig.getModelMetaData();
        if (mmd != null) mmd.setModelFile(pcfFilePath);
    }

    /**
     * 获取pcf文件路径。
     *
     * @func 获取pcf文件路径
     */
    public String getPcfFilePath() {
        ModelMetaData mmd = modelConfig.getModelMetaData();
        // Returns null both when no metadata exists and when no model file has been set.
        if (mmd != null) return mmd.getModelFile();
        return null;
    }

    /**
     * 获取APIConfig实例
     *
     * @return {@link APIConfig} 实例
     * @func 获取API环境配置信息实例
     */
    public APIConfig getAPIConfig() {
        return apiConfig;
    }

    /**
     * 设置原始数据字段的数据类型；个数与字段数不一致时不做设置。
     *
     * @param varTypes 各字段的数据类型
     * @func 设置原始数据字段的数据类型；
     */
    public void setVarTypes(ArrayList<Byte> varTypes) {
        // A null or empty list leaves every type unchanged, and so does a list whose size differs
        // from the field count. Otherwise types are applied by position, so varTypes.get(0) goes
        // to the first field.
        int size = varTypes == null ? 0 : varTypes.size();
        if (size < 1) return;

        ArrayList<DMField> fieldList = modelConfig.getModelMetaData().getFieldList();
        if (size != fieldList.size()) return;

        for (int i = 0; i < size; ++i) {
            DMField field = fieldList.get(i);
            field.setDataType(varTypes.get(i));
        }
    }

    /**
     * 设置目标字段，字段名不区分大小写；targetName为null时以最后一个字段为目标字段。
     *
     * @param targetName 目标字段名
     * @func 设置目标字段
     */
    public void setTarget(String targetName) {
        // Every field's flag is rewritten. With the name "Y" and fields "x", "y" and "Y", the
        // flags become false, true and true, because the comparison ignores case. A name that
        // matches no field clears all flags.
        ArrayList<DMField> fieldList = getFieldList();
        int size = fieldList == null ? 0 : fieldList.size();

        for (int i = 0; i < size; ++i) {
            DMField field = fieldList.get(i);

            String fn = field.getVarName();
            // With a null name, only the last field is flagged, because equalsIgnoreCase(null)
            // returns false for all the others.
            if (targetName == null && i == size - 1) field.setTarget(true);
            else if (fn.equalsIgnoreCase(targetName)) field.setTarget(true);
            else field.setTarget(false);
        }
    }

    /**
     * Applies the same rule as setTarget to a given ModelMetaData, so the static server helpers
     * can use it without a BuildModelInfo.
     */
    private static void setTargetFlags(ModelMetaData mmd, String targetName) {
        ArrayList<DMField> fieldList = mmd.getFieldList();
        int size = fieldList == null ? 0 : fieldList.size();
        for (int i = 0; i < size; ++i) {
            DMField field = fieldList.get(i);

            String fn = field.getVarName();
            if (targetName == null && i == size - 1) field.setTarget(true);
            else if (fn.equalsIgnoreCase(targetName)) field.setTarget(true);
            else field.setTarget(false);
        }
    }

    /**
     * 目标字段数据类型检查，分类修改为支持高速表格文件的数据类型
     */
    private void adjustTargetDataTypes() {
        // Reads the target flags, so it affects the intended fields only after setTarget or
        // setTargetFlags has run. buildPredictConfig calls it before the dictionary is created. A
        // null field list is treated as empty.
        ArrayList<DMField> fieldList = getFieldList();
        int size = fieldList == null ? 0 : fieldList.size();

        for (int i = 0; i < size; ++i) {
            DMField field = fieldList.get(i);
            if (field.isTarget()) {
                byte type = field.getDataType();
                // 类型2、3的目标字段统一改为类型11
                if (type == 2 || type == 3) {
                    field.setDataType((byte) 11);
                }
            }
        }
    }

    /**
     * setTarget and adjustTargetDataTypes edit the fields through the list returned here.
     */
    protected ArrayList<DMField> getFieldList() {
        return modelConfig.getModelMetaData().getFieldList();
    }

    /**
     * 进行模型构建
     *
     * @return {@link PredictInfo} 实例
     * @throws Exception
     * @func 进行模型构建
     */
    public PredictInfo buildModel() throws Exception {
        ModelMetaData mmd = modelConfig.getModelMetaData();
        // A temp path already set in the metadata takes priority. The APIConfig path is used only
        // when the metadata has none.
        if (mmd.getTempPath() == null) mmd.setTempPath(apiConfig.getTempPath());

        String fn = modelConfig.getSrcFilePath();
        // The build id is the source file's name, including its extension: "train.mtx" for a path
        // ending in "/data/train.mtx". It names the temp directory and is passed to the builder.
        String id = new File(fn).getName();
        try {
            PredictConfig pc = buildPredictConfig(id);
            PredictInfo pi = new PredictInfo(pc, this.apiConfig);
            // The PredictInfo keeps a reference back to this object.
            pi.setBuildModelInfo(this);
            return pi;
        } finally {
            // Runs whether the build succeeds or throws, and releases the source table held in the
            // ModelConfig.
            this.close();
        }
    }

    /**
     * Creates a temp directory named by id under the metadata temp path and reports progress
     * through the APIConfig message handler. It then fixes target data types, makes sure a
     * dictionary exists, and hands the build to BuildModelImpl, whose PredictConfig it returns.
     */
    private PredictConfig buildPredictConfig(String id) throws Exception {
        PredictConfig pc = new PredictConfig();
        File dmctFile = null;
        ModelMetaData mmd = null;
        DMCTable srcData = null;
        File mainDir = null;

        // The handler is fetched before the try so that the finally block can report cleanup
        // errors through it.
        MessageHandler mh = apiConfig.getMessageHandler();
        try {
            String tempPath = modelConfig.getModelMetaData().getTempPath();
            mainDir = IDEUtils.createTempDir(new File(tempPath), id);
            pc.setTempDir(mainDir);

            mh.output(IdeMessage.get().getMessage("dialogmodeling.preparedata"));
            adjustTargetDataTypes();

            mmd = modelConfig.getModelMetaData();
            Dict dict = mmd.getDictionary();
            // A dictionary is built from the metadata and the row count only when none exists, so
            // an existing one is reused.
            if (dict == null) {
                dict = new Dict(mmd, modelConfig.getRowCount());
                mmd.setDictionary(dict);
            }
            LogInfo li = new LogInfo();
            li.setLogFile(new File(apiConfig.getLogDirectory()));
            return BuildModelImpl.buildModel(modelConfig, id, new LogInfo());
        } catch (ThreadDeath td) {
            destroyModel(id);
            return pc;
        } finally {
            //释放数据预处理磁盘缓存
            try {
                // The prepare directory is removed only when the metadata exists and StringUtils
                // accepts its name.
                if (mmd != null && StringUtils.isValidString(mmd.getPrepareTempDir()))
                    DMUtils.deleteFile(new File(mmd.getPrepareTempDir()));
            } catch (Throwable t) {
                // Each cleanup step has its own try, so a failure is reported as text and
                // swallowed. The next step still runs, and the build's own result or exception is
                // not replaced.
                mh.output(DMUtils.getThrowableString(t));
            }
            //关闭资源
            try {
                if (srcData != null)
                    srcData.close();
            } catch (Throwable t) {
                mh.output(DMUtils.getThrowableString(t));
            }
            //删除临时文件
            try {
                if (dmctFile != null)
                    DMUtils.deleteFile(dmctFile);
            } catch (Throwable t) {
                mh.output(DMUtils.getThrowableString(t));
            }
        }
    }

    /**
     * 根据标签字段获取行号，并保存到文件中：值为1的行记为少数类，其他行记为多数类。
     *
     * @param dmct   {@link DMCTable} 实例
     * @param field  标签字段
     * @param tmpDir 写入行号的目录
     * @return {@link RowIds} 实例
     * @throws Exception
     * @func 根据约定的标签获取其ID行号
     */
    protected static RowIds getRowIds(DMCTable dmct, DMField field, File tmpDir) throws Exception {
        // Row numbers start at 1 and advance once per value read. For values 1, 0 and null in rows
        // 1 to 3, row 1 goes to the minority list and rows 2 and 3 to the majority list. Each
        // non-null value must be a Number.
        RowIds rowIds = new RowIds(tmpDir);
        DMCColumnReader colReader = null;
        try {
            colReader = DMUtils.getDMCColumnReader(dmct, field.getVarName());
            // If no reader is found for the field, the RowIds is returned with no rows, but it is
            // still closed.
            if (colReader != null) {
                for (int i = 1; colReader.hasNext(); ) {
                    Object val = colReader.next();
                    if (val != null && ((Number) val).intValue() == 1) {
                        rowIds.outMinority(i);
                    } else {
                        rowIds.outMajority(i);
                    }
                    i++;
                }
            }
        } finally {
            // The RowIds is closed and the reader finished even when reading fails, so the caller
            // gets a closed RowIds.
            rowIds.close();
            if (colReader != null) {
                colReader.finish();
            }
        }

        return rowIds;
    }

    /**
     * Builds a one-versus-rest split with one RowIds per value in the field's value list. A row
     * whose value equals j is minority in list j and majority in every other list.
     */
    protected static List<RowIds> getGroupIndex(DMCTable dmct, DMField field, File tmpDir) throws Exception {
        // Values are compared by their integer code, so only codes 0 to targetCount-1 can reach a
        // minority list. Any other code lands in every majority list.
        int targetCount = field.getListValues().length();
        List<RowIds> groupLists = new ArrayList<RowIds>();
        for (int i = 0; i < targetCount; ++i)
            groupLists.add(new RowIds(tmpDir));

        DMCColumnReader colReader = null;
        try {
            colReader = DMUtils.getDMCColumnReader(dmct, field.getVarName());
            if (colReader != null) {
                // Unlike getRowIds, i is incremented before the null check. A null value therefore
                // leaves its row out of all lists, while later rows keep their true 1-based
                // numbers. With 3 groups and values 2, null and 0, row 1 is minority in list 2,
                // row 2 appears nowhere, and row 3 is minority in list 0.
                for (int i = 0; colReader.hasNext(); ) {
                    Object obj = colReader.next();
                    ++i;
                    if (obj != null) {
                        for (int j = 0; j < targetCount; ++j) {
                            RowIds rowIds = groupLists.get(j);
                            if (((Number) obj).intValue() == j) rowIds.outMinority(i);
                            else rowIds.outMajority(i);
                        }
                    }
                }
            }

        } finally {
            // Every list is closed, including lists that received no rows.
            for (RowIds rowIds : groupLists) rowIds.close();
            if (colReader != null) {
                colReader.finish();
            }
        }

        return groupLists;
    }

    /**
     * Errors during teardown are ignored, so the caller can still return its result.
     */
    private static void destroyModel(String id) {
        try {
            ImBuildModel.destroy(id);
        } catch (Throwable t) {
        }
    }

    /**
     * 基于网络服务，根据服务器上指定的 mtx 文件创建模型信息。
     *
     * @param surl        服务器Servlet路径（使用相对或完全地址）
     * @param mtxFileName 存在服务器上的相对（对于服务器）路径
     * @param ac          {@link APIConfig} 实例
     * @return {@link BuildModelInfo} 实例
     * @throws Exception
     * @func 从网络服务器根据指定的mtx文件创建模型信息。
     */
    protected static BuildModelInfo createFromServer(String surl, String mtxFileName, APIConfig ac) throws Exception {
        // The server URL is set on DMClient through a static call before the config is fetched.
        DMClient.setServerUrl(surl);
        ModelConfig mc = IDEClient.newModelConfig(surl, mtxFileName);
        return new BuildModelInfo(mc, ac);
    }

    /**
     * 基于网络服务，根据服务器上指定的 mtx 文件创建模型配置文件（mcf）。
     *
     * @param surl        服务器Servlet路径（使用相对或完全地址）
     * @param mtxFileName 存在服务器上的相对（对于服务器）路径
     * @param mcfFilePath 输出的模型配置文件
     * @param target      目标字段名，为null时不设置
     * @throws Exception
     * @func 从网络服务器根据指定的mtx文件创建相应模型配置文件。
     */
    protected static void createModelFromServer(String surl, String mtxFileName, String mcfFilePath, String target) throws Exception {
        DMClient.setServerUrl(surl);
        ModelConfig mc = IDEClient.newModelConfig(surl, mtxFileName);

        // Follows the same path rule as saveToMcf, but works on the fetched ModelConfig. A null
        // config or a blank path writes nothing, and write errors are printed rather than thrown.
        if (mc != null && mcfFilePath != null && mcfFilePath.trim().length() >= 1) {
            try {
                ModelMetaData mmd = mc.getModelMetaData();
                if (mmd != null && mmd.getModelFile() == null) {
                    String pcfFilePath = mcfFilePath;
                    if (pcfFilePath.endsWith("mcf")) pcfFilePath = pcfFilePath.substring(0, pcfFilePath.length() - 3) + "pcf";
                    else pcfFilePath = pcfFilePath + "." + "pcf";

                    mmd.setModelFile(pcfFilePath);
                    // The target is applied only inside the branch that derives the pcf path,
                    // which runs when the fetched metadata names no model file.
                    if(target != null)
                        setTargetFlags(mmd, target);
                }
                DMUtils.writeModelConfig(mcfFilePath, mc);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 基于网络服务。
     * <BR>根据服务器上指定的 mtx 文件进行挖掘建模，输出预测模型文件。
     *
     * @param surl        网络服务路径（使用相对或完全地址）
     * @param mtxFileName 服务器上的原始数据文件名
     * @param pcfFilePath 输出的预测模型文件
     * @param target      目标字段名，为null时不设置
     * @throws Exception
     * @func 根据指定的原始数据进行模型构建。
     */
    protected static void buildModelFromServerMtx(String surl, String mtxFileName, String pcfFilePath, String target) throws Exception {
        APIConfig ac = APIConfig.getDefault();
        // If the licence check fails, a message is sent to the handler and the method returns
        // without building or writing anything.
        if (!APIConfig.checkLicense()) {
            MessageHandler mh = ac.getMessageHandler();
            mh.output("API functionality is not supported in the license. Can't build a model.");
            return;
        }
        BuildModelInfo bmi = createFromServer(surl, mtxFileName, ac);

        ModelConfig mc = bmi.modelConfig;
        // The model file is set to a new temp pcf under the APIConfig temp path before the remote
        // build, replacing any earlier value.
        File pcfFile = IDEUtils.createTempFile(new File(ac.getTempPath()), "temp_", "pcf");
        ModelMetaData mmd = bmi.modelConfig.getModelMetaData();
        mmd.setModelFile(pcfFile.getAbsolutePath());
        if(target != null)
            setTargetFlags(mc.getModelMetaData(), target);

        Dict dict = mmd.getDictionary();
        // As in buildPredictConfig, a dictionary is created only if the metadata has none.
        if (dict == null) {
            dict = new Dict(mmd, bmi.modelConfig.getRowCount());
            mmd.setDictionary(dict);
        }
        // The build runs on the server with the config, its source path and the APIConfig row
        // limit. The resulting PredictConfig is written locally below.
        PredictConfig pc = IDEClient.buildModel(surl, mc, mc.getSrcFilePath(), null, ac.getMaxRowCount());
        try {
            // When pcfFilePath is null, the output goes to bmi's model file, which at this point
            // is the temp pcf set above. Otherwise the given path is written and then recorded in
            // bmi. Write errors are printed, not thrown.
            if (pcfFilePath == null && bmi != null) {
                pcfFilePath = bmi.getPcfFilePath();
                DMUtils.writePredictConfig(pcfFilePath, pc);
            } else {
                DMUtils.writePredictConfig(pcfFilePath, pc);
                if (bmi != null) bmi.setPcfFilePath(pcfFilePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在网络环境中构建模型
     *
     * @param surl 网络服务路径
     * @param ac   {@link APIConfig} 实例
     * @return {@link PredictInfo} 实例
     * @throws Exception
     */
    public PredictInfo buildModelFromServer(String surl, APIConfig ac) throws Exception {
        // Unlike buildModel, this leaves the source table open and does not attach this object to
        // the returned PredictInfo. It also uses the ac argument, not this object's apiConfig.
        ModelConfig mc = this.modelConfig;
        File pcfFile = IDEUtils.createTempFile(new File(ac.getTempPath()), "temp_", "pcf");
        // Any earlier model file setting is replaced by a fresh temp pcf path.
        mc.getModelMetaData().setModelFile(pcfFile.getAbsolutePath());

        ModelMetaData mmd = modelConfig.getModelMetaData();

        Dict dict = mmd.getDictionary();
        if (dict == null) {
            dict = new Dict(mmd, modelConfig.getRowCount());
            mmd.setDictionary(dict);
        }
        DMClient.setServerUrl(surl);
        PredictConfig pc = IDEClient.buildModel(surl, mc, mc.getSrcFilePath(), null, ac.getMaxRowCount());
        return new PredictInfo(pc, ac);
    }

    /**
     * 从网络服务获取指定字段统计特性信息。
     *
     * @param surl       网络服务路径
     * @param varNames   字段名列表
     * @param ac         {@link APIConfig} 实例
     * @param targetName 目标字段名
     * @return {@link List<VarStatistics>} 实例，无结果时返回null
     * @func 获取指定字段统计特性信息。
     */
    public List<VarStatistics> getVarStatisticsFromServer(String surl, List<String> varNames, APIConfig ac, String targetName) throws Exception {
        // Results are paired with varNames by position: the i-th returned field's statistics are
        // labelled with the i-th requested name.
        List<DMField> dfs = IDEClient.fieldStatistics(surl, modelConfig, modelConfig.getSrcFilePath(), varNames, ac.getMaxRowCount(), null, targetName);
        int size = dfs == null ? 0 : dfs.size();
        // A null or empty server result gives null rather than an empty list.
        if (size < 1) return null;

        List<VarStatistics> vss = new ArrayList<VarStatistics>(size);
        for (int i = 0; i < size; ++i) {
            VarStatistics vs = new VarStatistics(varNames.get(i), dfs.get(i).getFieldStatistics());
            vss.add(vs);
        }

        return vss;
    }

    /**
     * 获取指定字段统计特性信息；尚未统计时以目标字段为分组条件进行统计。
     *
     * @param varName 字段名
     * @return {@link VarStatistics} 实例，字段不存在或没有目标字段时返回null
     * @func 获取指定字段统计特性信息。
     */
    public VarStatistics getVarStatistics(String varName) throws Exception {
        // Statistics already present and marked as computed are returned directly. Otherwise they
        // are computed, grouped by the target field, and then read back.
        DMField varField = modelConfig.getModelMetaData().getDMField(varName);
        if (varField == null) return null;

        FieldStatistics fs = varField.getFieldStatistics();
        if (fs != null && fs.isStatistics()) return new VarStatistics(varName, fs);

        //获取目标字段为分组条件，计算其他字段统计特性
        List<DMField> tfs = modelConfig.getModelMetaData().getTargetFields();
        // When several fields are flagged as targets, only the first one in the list is used for
        // grouping.
        DMField targetField = tfs == null || tfs.isEmpty() ? null : tfs.get(0);
        // Without a target field there is nothing to group by, so there is no result.
        if (targetField == null) return null;
        // Columns are passed with the target first, then the requested field.
        List<String> colNames = new ArrayList<String>();
        colNames.add(targetField.getVarName());
        colNames.add(varName);
        FieldStatisticsImpl.fieldStatistics(modelConfig, colNames, apiConfig.getMaxRowCount(), apiConfig.getMessageHandler(), targetField);

        // The result is read back from varField after the call, which relies on that call updating
        // the field's statistics in place.
        fs = varField.getFieldStatistics();
        return new VarStatistics(varName, fs);
    }

    /**
     * 设置ID字段；字段不存在时不做设置。
     *
     * @param idName ID字段名
     * @func 设置ID字段。
     */
    public void setIDVarName(String idName) {
        // An unknown name leaves the current ID field unchanged instead of clearing it.
        DMField idField = modelConfig.getModelMetaData().getDMField(idName);
        if (idField != null) modelConfig.getModelMetaData().setIDField(idField);
    }

    /**
     * 获取ID字段。
     *
     * @return 返回ID字段名称，未设置时返回null
     * @func 获取ID字段。
     */
    public String getIDVarName() {
        DMField idField = modelConfig.getModelMetaData().getIDField();
        // Returns null when no ID field has been set.
        if (idField == null) return null;
        return idField.getVarName();
    }

    /**
     * containsTarget is passed through unchanged to decide whether the target field is included in
     * the returned names.
     */
    protected String[] getSelectedFieldNames(boolean containsTarget) {
        return modelConfig.getModelMetaData().getSelectedFieldNames(containsTarget);
    }

    public int getFieldIndex(String name) {
        return modelConfig.getModelMetaData().getFieldIndex(name);
    }

    protected String getModelFile() {
        return modelConfig.getModelMetaData().getModelFile();
    }

    protected void setModelFile(String modelFile) {
        modelConfig.getModelMetaData().setModelFile(modelFile);
    }

    protected int getNumberCategoryCount() {
        return modelConfig.getModelMetaData().getNumberCategoryCount();
    }

    protected void setNumberCategoryCount(int numberCategoryCount) {
        modelConfig.getModelMetaData().setNumberCategoryCount(numberCategoryCount);
    }

    protected int getEnumCategoryCount() {
        return modelConfig.getModelMetaData().getEnumCategoryCount();
    }

    protected void setEnumCategoryCount(int enumCategoryCount) {
        modelConfig.getModelMetaData().setEnumCategoryCount(enumCategoryCount);
    }

    protected ArrayList<SuperModel> getModelList() {
        return modelConfig.getModelMetaData().getModelList();
    }

    protected void setModelList(ArrayList<SuperModel> modelList) {
        modelConfig.getModelMetaData().setModelList(modelList);
    }

    protected ArrayList<String> getFunctionList() {
        return modelConfig.getModelMetaData().getFunctionList();
    }

    protected void setFunctionList(ArrayList<String> functionList) {
        modelConfig.getModelMetaData().setFunctionList(functionList);
    }

    /**
     * 获取数据是否进行重采样。
     *
     * @return 即是否进行重采样：是（true）、否（false）
     * @func 获取数据是否进行重采样
     */
    public boolean isResample() {
        return modelConfig.getModelMetaData().isResample();
    }

    /**
     * 设置数据是否进行重采样。
     *
     * @param isResample 即是否进行重采样：是（true）、否（false）
     * @func 设置数据是否进行重采样。
     */
    public void setResample(boolean isResample) {
        modelConfig.getModelMetaData().setResample(isResample);
    }

    /**
     * 获取参与建模的字段名称。
     *
     * @return 参与建模的字段名称列表
     * @func 获取建模字段
     */
    public ArrayList<String> getModelFieldNames() {
        return modelConfig.getModelMetaData().getModelFieldNames();
    }

    /**
     * 选择参与建模的字段。
     *
     * @param modelFieldNames 参与建模的字段名称列表
     * @func 设置建模字段
     */
    public void setModelFieldNames(ArrayList<String> modelFieldNames) throws Exception {
        modelConfig.getModelMetaData().selectModelFields(modelFieldNames);
    }

    /**
     * 获取遗漏数据的解释方式。
     *
     * @return 遗漏数据的解释方式
     * @func 获取遗漏数据（*）的解释方式
     */
    public String getMissingFormat() {
        return modelConfig.getModelMetaData().getMissingFormat();
    }

    /**
     * 设置遗漏数据的解释方式。
     *
     * @param missingFormat 遗漏数据的解释方式
     * @func 设置遗漏数据（*）的解释方式
     */
    public void setMissingFormat(String missingFormat) {
        modelConfig.getModelMetaData().setMissingFormat(missingFormat);
    }

    protected boolean isEscape() {
        return modelConfig.getModelMetaData().isEscape();
    }

    protected void setEscape(boolean isEscape) {
        modelConfig.getModelMetaData().setEscape(isEscape);
    }

    /**
     * 获取各类数据按不同比例参与运算的参数。
     *
     * @return 总的有效样本、类别1、类别2、...、类别N
     * @func 获取各类不同比例参与运算的参数
     */
    public int[] getBalanceParams() {
        return modelConfig.getModelMetaData().getBalanceParams();
    }

    /**
     * 设置各类数据按不同比例参与运算的参数。
     *
     * @param balanceParams 总的有效样本、类别1、类别2、...、类别N
     * @func 从原始样本中平衡数据（分类），样本结果总和为设定的总量。
     */
    public void setBalanceParams(int[] balanceParams) {
        modelConfig.getModelMetaData().setBalanceParams(balanceParams);
    }

    /**
     * 获取是否进行高级选择。
     *
     * @return 高级选择：是（true）、否（false）
     * @func 获取是否进行高级选择。
     */
    protected boolean isAdvanceSelect() {
        return modelConfig.getModelMetaData().isAdvanceSelect();
    }

    /**
     * 设置是否进行高级选择。
     *
     * @param advanceSelect 高级选择：是（true）、否（false）
     * @func 是否简单以及高级选择
     */
    protected void setAdvanceSelect(boolean advanceSelect) {
        modelConfig.getModelMetaData().setAdvanceSelect(advanceSelect);
    }

    /**
     * 获取是否进行数据预处理。
     *
     * @return 数据预处理 否（false）、是（true）
     * @func 获取某些预处理进行的不进行
     */
    public boolean isNeedPrepare() {
        return modelConfig.getModelMetaData().isNeedPrepare();
    }

    /**
     * @param isNeedPrepare false否，true是
     * @func 设置某些预处理进行的不进行
     */
    public void setNeedPrepare(boolean isNeedPrepare) {
        modelConfig.getModelMetaData().setNeedPrepare(isNeedPrepare);
    }

    /**
     * 获取是否进行智能填补。
     *
     * @return 是（true）、否（false）
     * @func 智能填补选择
     */
    public boolean isIntelligenceImpute() {
        return modelConfig.getModelMetaData().isIntelligenceImpute();
    }

    /**
     * @param isIntelligenceImpute 否（false）、是（true）
     * @func 设置是否进行智能填补操作
     */
    public void setIntelligenceImpute(boolean isIntelligenceImpute) {
        // The file constructor calls this and then replaces the value based on file size, so only
        // a call made after construction decides the final setting.
        modelConfig.getModelMetaData().setIntelligenceImpute(isIntelligenceImpute);
    }

    protected DSConfig getDSConfig() {
        return modelConfig.getModelMetaData().getDSConfig();
    }

    public void setDSConfig(DSConfig dsc) {
        modelConfig.getModelMetaData().setDSConfig(dsc);
    }

    /**
     * 获取是否进行最优参数选择
     *
     * @return 是（true）、否（false）
     * @func 是否进行最优参数选择
     */
    public boolean isOptimalParam() {
        return modelConfig.getModelMetaData().isOptimalParam();
    }

    /**
     * @param optimalParam false否，true是
     * @func 设置是否进行最优参数选择
     */
    public void setOptimalParam(boolean optimalParam) {
        modelConfig.getModelMetaData().setOptimalParam(optimalParam);
    }

    /**
     * 获取重采样倍数
     *
     * @return 重采样倍数
     * @func 获取重采样倍数
     */
    public int getResampleMultiple() {
        return modelConfig.getModelMetaData().getResampleMultiple();
    }

    /**
     * @param resampleMultiple 重采样倍数
     * @func 设置重采样倍数
     */
    public void setResampleMultiple(int resampleMultiple) {
        modelConfig.getModelMetaData().setResampleMultiple(resampleMultiple);
    }

    /**
     * 获取检验数据与训练数据的比例
     *
     * @return 检验数据比例，最终切成训练数据集、检验数据集
     * @func 获取检验数据百分比
     */
    public int getTestDataPercent() {
        return modelConfig.getModelMetaData().getTestDataPercent();
    }

    /**
     * @param testDataPercent 检验数据比例，最终切成训练数据集、检验数据集
     * @func 设置检验数据百分比
     */
    public void setTestDataPercent(int testDataPercent) {
        // Stored as given, with no range check in this class.
        modelConfig.getModelMetaData().setTestDataPercent(testDataPercent);
    }

    protected float[] getDataBalances() {
        return modelConfig.getModelMetaData().getDataBalances();
    }

    /**
     * 设置平衡数据参数
     *
     * @param dataBalances 平衡数据参数
     * @func 设置平衡数据参数
     */
    protected void setDataBalance(float[] dataBalances) {
        modelConfig.getModelMetaData().setDataBalances(dataBalances);
    }

    /**
     * 是否是超大数据分组建立子模型
     *
     * @return 不是（false）、超大数据分组建立子模型（true）
     * @func 是否是超大数据分组建立子模型
     */
    protected boolean isBigDataGroup() {
        return modelConfig.getModelMetaData().isBigDataGroup();
    }

    /**
     * @param bigDataGroup 是否是超大数据分组建立子模型：不是（false）、超大数据分组建立子模型（true）
     * @func 设置超大数据分组建立子模型
     */
    protected void setBigDataGroup(boolean bigDataGroup) {
        modelConfig.getModelMetaData().setBigDataGroup(bigDataGroup);
    }

    /**
     * 获取超大数据的分组因子
     *
     * @return 分组字段列表
     * @func 获取超大数据的分组因子
     */
    protected ArrayList<String> getGroupColumns() {
        return modelConfig.getModelMetaData().getGroupColumns();
    }

    /**
     * @param groupColumns 分组字段列表
     * @func 设置超大数据的分组因子
     */
    protected void setGroupColumns(ArrayList<String> groupColumns) {
        modelConfig.getModelMetaData().setGroupColumns(groupColumns);
    }

    /**
     * 获取超大数据的分组最大数据量
     *
     * @return 超大数据的最大单组数据量
     * @func 获取超大数据的最大单组数据量
     */
    protected int getGroupMaxCount() {
        return modelConfig.getModelMetaData().getGroupMaxCount();
    }

    /**
     * @param groupMaxCount 超大数据的最大单组数据量
     * @func 设置超大数据的最大单组数据量
     */
    protected void setGroupMaxCount(int groupMaxCount) {
        modelConfig.getModelMetaData().setGroupMaxCount(groupMaxCount);
    }

    /**
     * 获取超大数据的分组最小数据量
     *
     * @return 超大数据的分组最小数据量
     * @func 获取超大数据的最小单组的数据量
     */
    protected int getGroupMinCount() {
        return modelConfig.getModelMetaData().getGroupMinCount();
    }

    /**
     * @param groupMinCount 超大数据的最小单组的数据量
     * @func 设置超大数据的最小单组的数据量
     */
    protected void setGroupMinCount(int groupMinCount) {
        modelConfig.getModelMetaData().setGroupMinCount(groupMinCount);
    }

    /**
     * 获取算法并行计算的核数
     *
     * @return 并行计算核数
     * @func 获取算法并行计算的核数
     */
    public int getParallelNumber() {
        return modelConfig.getModelMetaData().getParallelNumber();
    }

    /**
     * @param parallelNumber 算法并行计算核数
     * @func 设置算法并行计算的核数
     */
    public void setParallelNumber(int parallelNumber) {
        // Stored as given, with no range check in this class.
        modelConfig.getModelMetaData().setParallelNumber(parallelNumber);
    }

    /**
     * 获取分类用到的算法名称及参数
     *
     * @return 包含算法名称及参数的对象数组
     * @func 获取分类用到的算法名称及参数
     */
    protected ModelParam[] getClassModels() {
        return modelConfig.getModelMetaData().getClassModels();
    }

    /**
     * @param classModels 分类用到的算法名称及参数
     * @func 设置分类用到的算法名称及参数
     */
    protected void setClassModels(ModelParam[] classModels) {
        modelConfig.getModelMetaData().setClassModels(classModels);
    }

    /**
     * 获取回归用到的算法名称及参数
     *
     * @return 包含算法名称及参数的对象数组
     * @func 获取回归用到的算法名称及参数
     */
    protected ModelParam[] getRegressionModels() {
        return modelConfig.getModelMetaData().getRegressionModels();
    }

    /**
     * @param regressionModels 回归用到的算法名称及参数
     * @func 设置回归用到的算法名称及参数
     */
    protected void setRegressionModels(ModelParam[] regressionModels) {
        modelConfig.getModelMetaData().setRegressionModels(regressionModels);
    }

    /**
     * 获取模型选择结果，即各算法及参数的性能评估记录。
     *
     * @return 模型性能评估记录
     * @category 模型选择
     * @func 获取建立的模型选择结果表
     */
    protected ModelPerformance[] getModelPerformance() {
        return modelConfig.getModelMetaData().getModelPerformance();
    }

    /**
     * 保存模型选择结果。
     *
     * @param modelPerformances 模型性能评估记录
     * @category 模型选择
     * @func 保存模型性能评估记录及文件地址
     */
    protected void setModelPerformance(ModelPerformance[] modelPerformances) {
        modelConfig.getModelMetaData().setModelPerformance(modelPerformances);
    }

    /**
     * 获取预测方法
     *
     * @return 集成模型预测方法
     * @func 获取设置预测方法
     */
    protected String getEnsembleMethod() {
        return modelConfig.getModelMetaData().getEnsembleMethod();
    }

    /**
     * 回归预测选择时可进行选择
     *
     * @param ensembleMethod 集成模型预测方法
     * @func 设置预测方法
     */
    protected void setEnsembleMethod(String ensembleMethod) {
        modelConfig.getModelMetaData().setEnsembleMethod(ensembleMethod);
    }

    /**
     * @return 优选模型个数
     * @func 获取优选模型个数
     */
    protected int getResampleBestN() {
        return modelConfig.getModelMetaData().getResampleBestN();
    }

    /**
     * @param resampleBestN 优选模型个数
     * @func 设置优选模型个数
     */
    protected void setResampleBestN(int resampleBestN) {
        modelConfig.getModelMetaData().setResampleBestN(resampleBestN);
    }

    /**
     * 获取重采样下训练数据选择次数
     *
     * @return 重采样次数
     * @category 模型选择
     * @func 获取重采样次数
     */
    public int getResampleNumber() {
        return modelConfig.getModelMetaData().getResampleNumber();
    }

    /**
     * @param resampleNumber 重采样次数
     * @func 设置重采样次数
     */
    public void setResampleNumber(int resampleNumber) {
        // Stored as given, with no range check in this class.
        modelConfig.getModelMetaData().setResampleNumber(resampleNumber);
    }

    /**
     * 数据块存储和计算数据行数量
     *
     * @return 一次算法计算的数据量
     * @func 获取数据块数量
     */
    protected int getChunkSize() {
        return modelConfig.getModelMetaData().getChunkSize();
    }

    /**
     * @param chunkSize 数据块数量
     * @func 设置数据块数量
     */
    protected void setChunkSize(int chunkSize) {
        // Stored as given, with no range check in this class.
        modelConfig.getModelMetaData().setChunkSize(chunkSize);
    }

    /**
     * Closes only the source table. The config, the metadata and any files on disk are left alone.
     * buildModel calls this in its finally block.
     */
    protected void close() throws IOException {
        if (modelConfig != null) {
            DMCTable src = modelConfig.getSrcData();
            // The reference is not cleared, so the ModelConfig still holds the table after it is
            // closed.
            if (src != null) src.close();
        }
    }
}
