package com.renrorex.datamine.ide.config;

/**
 * Summary of a dataset: name, row count, column names and column type bytes. All fields stay null
 * or zero until set.
 */
public class DataInfo {
    private String dataName; // 数据名称
    private int dataSize; // 数据行数
    private String[] colNames; // 列名数组
    private byte[] colTypes; // 列类型数组

    /**
     * 默认构造函数
     */
    public DataInfo() {
    }

    /**
     * 构造函数
     *
     * @param dataName  String
     * @param dataSize  int
     * @param colNames  String[]
     * @param colTypes  byte[]
     */
    public DataInfo(String dataName, int dataSize, String[] colNames, byte[] colTypes) {
        // The arrays are stored as given, so later changes to the caller's arrays show here.
        this.dataName = dataName;
        this.dataSize = dataSize;
        this.colNames = colNames;
        this.colTypes = colTypes;
    }

    /**
     * 取数据行数
     *
     * @return int
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * 设置数据行数
     *
     * @param dataSize int
     */
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * 取数据列名
     *
     * @return String[]
     */
    public String[] getColNames() {
        return colNames;
    }

    /**
     * 设置数据列名
     *
     * @param colNames String[]
     */
    public void setColNames(String[] colNames) {
        this.colNames = colNames;
    }

    /**
     * 取数据名称
     *
     * @return String
     */
    public String getDataName() {
        return dataName;
    }

    /**
     * 设置数据名称
     *
     * @param dataName String
     */
    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    /**
     * 获取列类型字节
     * @return byte[]
     */
    public byte[] getColTypes() {
        return colTypes;
    }

    /**
    * 设置列字节类型
    *
    * @param colTypes byte[]
    */
    public void setColTypes(byte[] colTypes) {
        this.colTypes = colTypes;
    }
}
