/*
 * Abstract base for file data source settings, with constants for text and Excel. It stores the
 * source path, a first-row-is-title flag, column names, display field types, and a sampling flag
 * with its count. Subclasses supply the cursor, the table, the option string and deepClone. The
 * shared fields persist in binary form behind a version byte of 1, and through setJSONObject and
 * putJSONObject, which handle everything except configType.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本、EXCEL文件数据源的共性功能和约定
 */
public abstract class DSConfig extends IJSONObject implements Externalizable {
	private static final long serialVersionUID = 65539L;
	public static final byte TYPE_TXT = 0;
	public static final byte TYPE_EXCEL = 1;
	/**
	 * Stays TYPE_TXT unless the byte constructor or setConfigType changes it; JSON loading never
	 * touches it.
	 */
	private byte configType = TYPE_TXT;
	// 基础参数
	protected boolean hasTitle = true; // 数据文件是否第一行是列名
	protected String srcFilePath; // 数据文件路径
	protected String[] fieldNames; // 表格列名称
	protected byte[] fieldTypes; // 展示时的字段类型

	protected boolean useDisp; // 是否采用抽样方式
	/**
	 * Sample count paired with useDisp; no range check is made here, so zero or negative values
	 * pass through.
	 */
	protected int dispNumber;

	public DSConfig() {

	}

	public DSConfig(byte configType) {
		this.configType = configType;
	}

	/**
	 * 计算游标
	 * 
	 * @return 计算游标
	 */
	abstract public ICursor calcCursor();

	/**
	 * 计算Table
	 * 
	 * @return
	 */
	abstract public Table calcTable();

	/**
	 * 获取选项参数
	 * 
	 * @return
	 */
	abstract public String getOpt();

	abstract public DSConfig deepClone();

	public void setUseDisp(boolean useDisp) {
		this.useDisp = useDisp;
	}

	public void setDispNumber(int dispNumber) {
		this.dispNumber = dispNumber;
	}

	public int getDispNumber() {
		return dispNumber;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public byte[] getFieldTypes() {
		return fieldTypes;
	}

	public void setFieldTypes(byte[] fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	/**
	 * Wraps a name in single quotes unless both ends already have one: age gives 'age', 'age'
	 * stays as is, and null gives an empty string. A lone quote character counts as already
	 * wrapped, because it both starts and ends with a quote.
	 */
	protected String expFieldName(String fieldName) {
		if (fieldName == null) {
			return "";
		}
		if (fieldName.startsWith("'") && fieldName.endsWith("'")) {
			return fieldName;
		}
		return "'" + fieldName + "'";
	}

	/**
	 * @return the configType
	 */
	public byte getConfigType() {
		return configType;
	}

	/**
	 * @param configType
	 *            the configType to set
	 */
	public void setConfigType(byte configType) {
		this.configType = configType;
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String srcFilePath) {
		this.srcFilePath = srcFilePath;
	}

	public boolean isHasTitle() {
		return hasTitle;
	}

	public void setHasTitle(boolean hasTitle) {
		this.hasTitle = hasTitle;
	}

	/**
	 * Order must match readExternal; the leading version byte is written but readExternal discards
	 * it.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeByte(configType);
		out.writeObject(srcFilePath);
		out.writeBoolean(hasTitle);
		out.writeObject(fieldNames);
		out.writeObject(fieldTypes);
		out.writeBoolean(useDisp);
		out.writeInt(dispNumber);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		configType = in.readByte();
		srcFilePath = (String) in.readObject();
		hasTitle = in.readBoolean();
		fieldNames = (String[]) in.readObject();
		fieldTypes = (byte[]) in.readObject();
		useDisp = in.readBoolean();
		dispNumber = in.readInt();
	}

	/**
	 * Null input leaves every field unchanged; configType is never read from JSON, so it keeps its
	 * constructor value.
	 */
	public void setJSONObject(JSONObject jo) {
		if (jo == null) {
			return;
		}

		srcFilePath = getString(jo, "srcFilePath");
		hasTitle = getBoolean(jo, "hasTitle");
		fieldNames = getStringArray(jo, "fieldNames");
		fieldTypes = getByteArray(jo, "fieldTypes");
		useDisp = getBoolean(jo, "useDisp");
		dispNumber = getInt(jo, "dispNumber");
	}

	public void putJSONObject(JSONObject jo) throws JSONException {
		if (jo == null) {
			return;
		}
		jo.put("srcFilePath", srcFilePath);
		jo.put("hasTitle", hasTitle);
		setStringArray(jo, "fieldNames", fieldNames);
		setByteArray(jo, "fieldTypes", fieldTypes);
		jo.put("useDisp", useDisp);
		jo.put("dispNumber", dispNumber);
	}
}
