/*
 * Holds a model's configuration: whether it runs locally, on a server or on a cluster, its
 * metadata, the source file path and the row and column counts of the source data. The counts can
 * be set directly or derived from a loaded table through setSrcData. The loaded table, the message
 * handler and the temporary data file exist only in memory, because neither writeExternal nor
 * toJSONString writes them. Persisted state travels either as a versioned Externalizable stream or
 * as a JSON string, and both carry the same five fields.
 */
package com.renrorex.datamine.metadata;

import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MessageHandlerIDE;
import com.renrorex.datamine.server.MessageHandler;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模型的配置对象
 *
 */
public class ModelConfig extends IJSONObject implements Externalizable {
	private static final long serialVersionUID = 0x10001L;
	public static final byte TYPE_LOCAL = 0;
	public static final byte TYPE_SERVER = 1;
	public static final byte TYPE_CLUSTER = 2;
	protected byte modelType = TYPE_LOCAL;
	protected ModelMetaData modelMetaData = null;
	protected String srcFilePath = null;
	protected int rowCount = 0;	//源文件中数据的行数
	protected int colCount = 0;	//源文件中数据的列数
	private transient DMCTable srcData = null;
	private transient MessageHandler messageHandler = null;
	
	public ModelConfig(){
		modelMetaData = new ModelMetaData();
	}
	/**
	 * Copies only the persisted fields, and the metadata object is shared by reference, so later
	 * edits through either config show in both. The loaded table, handler and temp file of this
	 * instance are left unchanged.
	 */
	public void set(ModelConfig mc){
		if(mc==null)return;
		this.modelType = mc.getModelType();
		this.modelMetaData = mc.getModelMetaData();
		this.srcFilePath = mc.getSrcFilePath();
		this.rowCount = mc.getRowCount();
		this.colCount = mc.getColCount();
	}
	
	public ModelMetaData getModelMetaData() {
		return modelMetaData;
	}

	public void setModelMetaData(ModelMetaData modelMetaData) {
		this.modelMetaData = modelMetaData;
	}

	public DMCTable getSrcData() {
		return srcData;
	}

	/**
	 * The counts follow the table, so a table of 100 rows and 5 columns sets rowCount 100 and
	 * colCount 5. Passing null clears the table but keeps the previous counts.
	 */
	public void setSrcData(DMCTable srcData) {
		this.srcData = srcData;
		if(srcData!=null){
			this.rowCount = srcData.length();
			this.colCount = srcData.getColumnCount();
		}
	}

	public String getSrcFilePath() {
		return srcFilePath;
	}

	public void setSrcFilePath(String srcFilePath) {
		this.srcFilePath = srcFilePath;
	}

	public byte getModelType() {
		return modelType;
	}

	public void setModelType(byte modelType) {
		this.modelType = modelType;
	}
	
	/**
	 * True for TYPE_SERVER and TYPE_CLUSTER alike, and for any other non-zero byte.
	 */
	public boolean isRemote(){
		return modelType!=TYPE_LOCAL;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
	public MessageHandler getMessageHandler() {
		// Falls back to a new MessageHandlerIDE when none is set, including after
		// setMessageHandler(null), so this getter does not return null.
		if(messageHandler==null){
			messageHandler = new MessageHandlerIDE();
		}
		return messageHandler;
	}
	public void setMessageHandler(MessageHandler handler) {
		this.messageHandler = handler;
	}
	
	private transient File tempDataFile = null;
	public File createTempDataFile(String pre){
		tempDataFile = IDEUtils.createTempFile(pre,".mtx");
		return tempDataFile;
	}
	public File createTempDataFile(File tmpDir,String pre){
		tempDataFile = IDEUtils.createTempFile(tmpDir,pre,"mtx");
		return tempDataFile;
	}
	public void setTempDataFile(File tempDataFile) {
		this.tempDataFile = tempDataFile;
	}
	public File getTempDataFile(){
		return tempDataFile;
	}
	/**
	 * Closes the loaded table first and ignores any failure, then deletes the file and forgets it.
	 * The srcData reference itself stays set.
	 */
	public void deleteTempDataFile(){
		if(srcData!=null){
			try{
				srcData.close();
			}catch(Exception ex){
			}
		}
		DMUtils.deleteFile(tempDataFile);
		tempDataFile = null;
	}

	public static final String FILE_META_DATA = "metadata.cfg";
	public static final String FILE_SRC_DATA = "srcdata.mtx";
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Leading version byte. readExternal reads it and discards it, so the field order below is
		// the only contract between the two methods.
		out.writeByte(1);
		out.writeByte(modelType);
		out.writeObject(modelMetaData);
		out.writeObject(srcFilePath);
		out.writeInt(rowCount);
		out.writeInt(colCount);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();//version
		modelType = in.readByte();
		modelMetaData = (ModelMetaData)in.readObject();
		srcFilePath = (String)in.readObject();
		rowCount = in.readInt();
		colCount = in.readInt();
	}
	
	/**
	 * Accepts a JSONObject or any object whose toString yields JSON text. A null argument returns
	 * early and, unlike the no-arg constructor, leaves modelMetaData null.
	 */
	public ModelConfig(Object o) throws JSONException{
		if(o==null)return;
		JSONObject jo;
		if(o instanceof JSONObject){
			jo = (JSONObject)o;
		}else{
			jo = new JSONObject(o.toString());
		}
		this.modelType = getByte(jo,"modelType");
		modelMetaData = new ModelMetaData(getJSONObject(getObject(jo,"modelMetaData")));
		srcFilePath = getString(jo,"srcFilePath");
		rowCount = getInt(jo,"rowCount");
		colCount = getInt(jo,"colCount");
	}
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("modelType", modelType);
		// Metadata is nested as a JSON object rather than as a string. If converting it throws,
		// the exception is swallowed and the key is left out.
		if(modelMetaData!=null){
			try{
				jo.put("modelMetaData", new JSONObject(modelMetaData.toJSONString()));
			}catch(Exception ex){
			}
		}
		jo.put("srcFilePath", srcFilePath);
		jo.put("rowCount", rowCount);
		jo.put("colCount", colCount);
		return jo.toString();
	}
}
