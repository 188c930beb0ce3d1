/*
 * Configuration for a time-series model: model type, source file path, row and column counts, and
 * a TimeSeriesMetaData. The Object constructor builds it from JSON and toJSONString writes it
 * back. It can also be stored through Externalizable, with a version byte ahead of the inherited
 * fields.
 */
package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesConfig extends ModelConfig implements Externalizable {

	private static final long serialVersionUID = 327681L;
	
	private static final byte SERVER_VERISON = 1;

	public static final String FILE_META_DATA = "metadata.cfg";

	public static final String FILE_SRC_DATA = "srcdata.mtx";

	public TimeSeriesConfig() {
		// Externalizable restores objects through this public no-arg constructor, so each
		// deserialized config starts with a TimeSeriesMetaData.
		modelMetaData = new TimeSeriesMetaData();
	}

	public TimeSeriesMetaData getTimeSeriesMetaData() {
		return (TimeSeriesMetaData)modelMetaData;
	}

	public void writeExternal(ObjectOutput out)
			throws IOException {
		out.writeByte(SERVER_VERISON);
		super.writeExternal(out);
	}
	
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// Consumes and discards the version byte that writeExternal writes first; this must happen
		// before the inherited fields are read.
		in.readByte();
		super.readExternal(in);
	}
	
	/**
	 * Builds the config from a JSONObject or its JSON text.
	 */
	public TimeSeriesConfig(Object cfg) throws JSONException {
		// This constructor does not call the no-arg one, so a null argument leaves modelMetaData
		// unset by this class.
		if (cfg==null) return;
		JSONObject jo = null;
		if(cfg instanceof JSONObject) {
			jo = (JSONObject)cfg;
		}else {
			jo = new JSONObject(cfg.toString());
		}
		modelType = getByte(jo, "modelType"); 
		modelMetaData = new TimeSeriesMetaData(getJSONObject(getObject(jo, "modelMetaData")));
		srcFilePath = getString(jo, "srcFilePath"); 
		rowCount = getInt(jo, "rowCount"); 
		colCount = getInt(jo, "colCount"); 
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("modelType", modelType);
		if(modelMetaData!=null) {
			try {
				// If the metadata fails to serialize, the exception is swallowed and the key is
				// omitted.
				jo.put("modelMetaData", new JSONObject(modelMetaData.toJSONString()));
			}catch(Exception ex) {
			}
		}
		jo.put("srcFilePath", srcFilePath);
		jo.put("rowCount", rowCount);
		jo.put("colCount", colCount);
		return jo.toString();
	}
}
