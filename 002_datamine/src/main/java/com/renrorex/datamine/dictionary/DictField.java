package com.renrorex.datamine.dictionary;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.IJSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段信息
 *
 */
public class DictField extends IJSONObject implements Externalizable{
	private static final long serialVersionUID = 327938L;

	/**
	 * 名字
	 */
	private String name;
	
	/**
	 * 字段类型
	 */
	private byte type;
	/**
	 * 日期格式
	 */
	private String dateFormat;
	/**
	 * 是否使用
	 */
	private boolean isUsed;
	/**
	 * 重要性
	 */
	private double importance;
	/**
	 * 是否目标字段
	 */
	private boolean isTarget;
	
	/**
	 * 枚举类型包含的列表值
	 */
	private String[] mapValues;
	
	/**
	 * 构造函数
	 */
	public DictField() {
		
	}
	/**
	 * 根据模型元数据的字段对象进行构造
	 * @param field DMField
	 */
	public DictField(DMField field) {
		set(field);
	}
	

	/**
	 * 根据模型元数据的字段对象进行赋值
	 * @param field DMField
	 */
	public void set(DMField field) {
		// field must not be null here. Dict.set skips null entries.
		name = field.getVarName();
		type = field.getDataType();
		dateFormat = field.getDataFormat();
		// A field is used when it is a source or the target. For example, source=false and
		// target=true gives isUsed=true.
		isUsed = field.isSource()||field.isTarget();
		importance = field.getImp();
		isTarget = field.isTarget();
		resetMapValues(field);
	}

	/**
	 * 用模型元数据字段对象重新设置该字段的枚举值列表属性
	 * @param field
	 */
	public void resetMapValues(DMField field) {
		// This is cleared first so a null field or a null or empty sequence leaves mapValues null,
		// never an empty array, and no old values survive.
		mapValues = null;
		if(field==null)return;
		Sequence seq = field.getListValues();
		if(seq!=null){
			int len = seq.length();
			if(len>0){
				mapValues = new String[len];
				Object val;
				for(int i=0;i<len;i++){
					// Sequence positions run from 1 to len, so array slot i comes from position
					// i+1. Null entries stay null.
					val = seq.get(i+1);
					mapValues[i] = val==null?null:val.toString();
				}
			}
		}
	}
	
	
	/**
	 * 返回名字
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置名字
	 * @param name String
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 返回类型
	 * @return byte
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 设置类型
	 * @param type byte
	 */
	public void setType(byte type) {
		this.type = type;
	}
	
	/**
	 * 返回日期格式
	 * @return String
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * 设置日期格式
	 * @param dateFormat String
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * 返回是否使用
	 * @return boolean
	 */
	public boolean isUsed() {
		return isUsed;
	}

	/**
	 * 设置是否使用
	 * @param isUsed boolean
	 */
	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
	}
	/**
	 * 返回重要性
	 * @return double
	 */
	public double getImportance() {
		return importance;
	}

	/**
	 * 设置重要性
	 * @param importance double
	 */
	public void setImportance(double importance) {
		this.importance = importance;
	}

	/**
	 * 是否目标字段
	 * @return the isTarget
	 */
	public boolean isTarget() {
		return isTarget;
	}

	/**
	 * 设置是否目标字段
	 * @param isTarget the isTarget to set
	 */
	public void setTarget(boolean isTarget) {
		this.isTarget = isTarget;
	}

	/**
	 * 返回枚举类型包含的列表值
	 * @return the mapValues
	 */
	public String[] getMapValues() {
		// This returns the internal array, which deepClone copies also share.
		return mapValues;
	}
	/**
	 * 设置枚举类型包含的列表值
	 * @param mapValues the mapValues 
	 */
	public void setMapValues(String[] mapValues) {
		this.mapValues = mapValues;
	}

	/**
	 * 返回字段的复制，枚举值数组与原字段共用
	 * @return 新的字段
	 */
	public DictField deepClone() {
		DictField field = new DictField();
		field.setName(name);
		field.setType(type);
		field.setDateFormat(dateFormat);
		field.setUsed(isUsed);
		field.setImportance(importance);
		field.setTarget(isTarget);
		// The array is shared, so replace it through setMapValues rather than writing into its
		// elements.
		field.setMapValues(mapValues);
		return field;
	}
	/**
	 * 把数据写到输出流中
	 * @param out ObjectOutput 输出流
	 * @throws IOException 可能抛出的异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte v = 1;
		// readExternal ignores the version value. The write order below must match the read order
		// there exactly.
		out.writeByte(v); //写入版本号
		out.writeObject(name);
		out.writeByte(type);
		out.writeObject(dateFormat);
		out.writeBoolean(isUsed);
		out.writeDouble(importance);
		out.writeBoolean(isTarget);
		out.writeObject(mapValues);
	}
	/**
	 * 从输入流提取数据
	 * @param in ObjectInput 输入流
	 * @throws IOException 可能抛出的异常
	 ** @throws ClassNotFoundException 可能抛出的异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); //读到版本号
		name = (String)in.readObject();
		type = in.readByte();
		dateFormat = (String)in.readObject();
		isUsed = in.readBoolean();
		importance = in.readDouble();
		isTarget = in.readBoolean();
		mapValues = (String[])in.readObject();
	}
	
	
	public DictField(Object obj){
		if(obj==null){
			return;
		}
		JSONObject jo;
		if(obj instanceof JSONObject){
			jo = (JSONObject)obj;
		}else{
			try {
				// Input that is not JSON is logged and leaves every field at its default: null
				// name, type 0, false flags and importance 0.
				jo = new JSONObject(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		// The keys must match the ones written by toJSONString.
		name = getString(jo, "name");
		type = getByte(jo, "type");
		dateFormat = getString(jo, "dateFormat");
		isUsed = getBoolean(jo, "isUsed");
		importance = getDouble(jo, "importance");
		isTarget = getBoolean(jo, "isTarget");
		mapValues = getStringArray(jo, "mapValues");
	}
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("type", type);
		jo.put("dateFormat", dateFormat);
		jo.put("isUsed", isUsed);
		jo.put("importance", importance);
		jo.put("isTarget", isTarget);
		// The helper is used so the array reads back through getStringArray in the
		// DictField(Object) constructor.
		setStringArray(jo, "mapValues", mapValues);
		return jo.toString();
	}
}
