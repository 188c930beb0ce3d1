/*
 * Holds a data dictionary: a list of DictField entries and a record count. The list can be filled
 * from model metadata (merged by case-insensitive name), copied with deepClone, or edited
 * directly. It is saved and restored in two ways: binary externalization (a version byte, the
 * list, then the count) and JSON (toJSONString and the Object constructor, which use the same
 * "fieldList" and "recordNumber" keys).
 */
package com.renrorex.datamine.dictionary;

import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.IJSONObject;
import com.renrorex.datamine.metadata.ModelMetaData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字典对象
 *
 */
public class Dict extends IJSONObject implements Externalizable{
	private static final long serialVersionUID = 327937L;

	/**
	 * 字段集合
	 */
	private ArrayList<DictField> fieldList = new ArrayList<DictField>();
	/**
	 * 记录数
	 */
	private int recordNumber;
	
	
	/**
	 * 构造函数
	 */
	public Dict() {
		
	}
	
	/**
	 * 构造函数
	 * @param mmd 模型元数据
	 * @param recordNumber 记录数
	 */
	public Dict(ModelMetaData mmd, int recordNumber){
		set(mmd,recordNumber);
	}

	/**
	 * 从模型元数据来赋值
	 * @param mmd 模型元数据
	 * @param recordNumber 记录数
	 */
	public void set(ModelMetaData mmd,int recordNumber) {
		// A null mmd returns early, so both the record count and the existing fields stay
		// unchanged.
		if(mmd==null)return;
		this.recordNumber = recordNumber;
		ArrayList<DMField> fieldList = mmd.getFieldList();
		if(fieldList!=null){
			DictField df;
			for(DMField field:fieldList){
				if(field==null)continue;
				// Fields are matched by name, ignoring case. If "AGE" arrives while "Age" exists,
				// the existing entry is updated in place; otherwise a new entry is appended.
				// Entries that have no counterpart in the metadata are kept.
				df = getField(field.getVarName());
				if(df==null){
					addField(new DictField(field));
				}else{
					df.set(field);
				}
			}
		}
	}
	
	/**
	 * 用模型元数据的字段重新设置同名字段的枚举值列表
	 * @param fieldList 模型元数据的字段集合
	 */
	public void resetMapValues(ArrayList<DMField> fieldList) {
		if(fieldList==null)return;
		DictField df;
		for(DMField field:fieldList){
			if(field==null)continue;
			df = getField(field.getVarName());
			// Only names that already exist are touched. Metadata fields with no matching entry
			// are skipped, not added.
			if(df!=null)df.resetMapValues(field);
		}
	}

	/**
	 * 返回字段集合
	 * @return List
	 */
	public List<DictField> getFieldList() {
		// Returns the live list, so a caller's changes alter this dictionary directly.
		return fieldList;
	}

	/**
	 * 设置字段集合
	 * @param fieldList ArrayList
	 */
	public void setFieldList(ArrayList<DictField> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * 返回记录数
	 * @return int
	 */
	public int getRecordNumber() {
		return recordNumber;
	}

	/**
	 * 设置记录数
	 * @param recordNumber int
	 */
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
	
	/**
	 * 获取名称为name的字段，名称不区分大小写
	 * @param name
	 * @return
	 */
	public DictField getField(String name){
		if(fieldList==null||name==null){
			return null;
		}else{
			for(DictField field:fieldList){
				// This is a linear scan that returns the first match. If two entries differ only
				// in case, the earlier one always wins.
				if(name.equalsIgnoreCase(field.getName())){
					return field;
				}
			}
			//找不到返回null
			return null;
		}
	}

	/**
	 * 清空字段列表
	 */
	public void clear(){
		if(fieldList==null){
			fieldList = new ArrayList<DictField>();
		}else{
			// Only the fields are emptied; recordNumber keeps its value.
			fieldList.clear();
		}
	}
	
	/**
	 * 增加变量信息
	 * @param field 变量信息
	 */
	public void addField(DictField field){
		if(fieldList==null){
			fieldList = new ArrayList<DictField>();
		}
		fieldList.add(field);
	}

	/**
	 * 返回字典的深度复制
	 * @return 新的字典
	 */
	public Dict deepClone() {
		Dict dict = new Dict();
		ArrayList<DictField> fl = new ArrayList<DictField>();
		if(fieldList!=null){
			for(DictField field:fieldList){
				// Each entry is copied through DictField.deepClone, which shares the mapValues
				// array with the original field.
				fl.add(field.deepClone());
			}
		}
		dict.setFieldList(fl);
		dict.setRecordNumber(recordNumber);
		return dict;
	}

	/**
	 * 把数据写到输出流中
	 * @param out ObjectOutput 输出流
	 * @throws IOException 可能抛出的异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte v = 1;
		// The write order (version byte, field list, record count) must match the read order in
		// readExternal.
		out.writeByte(v); //写入版本号
		out.writeObject(fieldList);
		out.writeInt(recordNumber);
	}

	/**
	 * 从输入流提取数据
	 * @param in ObjectInput 输入流
	 * @throws IOException 可能抛出的异常
	 ** @throws ClassNotFoundException 可能抛出的异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and discarded, so any value is accepted.
		in.readByte(); //读到版本号
		fieldList = (ArrayList<DictField>)in.readObject();
		recordNumber = in.readInt();
	}
	
	public Dict(Object obj){
		if(obj==null){
			return;
		}
		JSONObject jo;
		if(obj instanceof JSONObject){
			jo = (JSONObject)obj;
		}else{
			try {
				// Any argument that is not a JSONObject is parsed from its toString. A parse
				// failure returns a dictionary with an empty list and a count of 0.
				jo = new JSONObject(obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		JSONArray ja;
		try {
			// If the key is missing or an element fails, the exception is swallowed. fieldList
			// then keeps whatever it held at that point.
			ja = jo.getJSONArray("fieldList");
			if(ja!=null){
				fieldList = new ArrayList<DictField>();
				for(int i=0;i<ja.length();i++){
					fieldList.add(new DictField(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		
		// The count is read even when reading the field list failed.
		recordNumber = getInt(jo,"recordNumber");
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, "fieldList", fieldList);
		jo.put("recordNumber", recordNumber);
		return jo.toString();
	}
}
