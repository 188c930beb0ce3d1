/*
 * Holds a min, max and count for accuracy, starting from the ConfigOptions defaults. These values
 * move through two forms: a versioned binary form via Externalizable, and JSON via toJSONString
 * and the Object constructor. deepClone copies the three values into a fresh instance.
 */
package com.renrorex.datamine.metadata;

import com.renrorex.datamine.ide.config.ConfigOptions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accuracy range and count settings
 */
public class AccuracySetting extends IJSONObject implements Externalizable{
	private static final long serialVersionUID = 66066L;
	private Float accuracyMin = ConfigOptions.fAccuracyMin;
	private Float accuracyMax = ConfigOptions.fAccuracyMax;
	private Integer accuracyCount = ConfigOptions.iAccuracyCount;

	public AccuracySetting() {
	}

	public Float getAccuracyMin() {
		return accuracyMin;
	}

	public void setAccuracyMin(Float accuracyMin) {
		this.accuracyMin = accuracyMin;
	}

	public Float getAccuracyMax() {
		return accuracyMax;
	}

	public void setAccuracyMax(Float accuracyMax) {
		this.accuracyMax = accuracyMax;
	}

	public Integer getAccuracyCount() {
		return accuracyCount;
	}

	public void setAccuracyCount(Integer accuracyCount) {
		this.accuracyCount = accuracyCount;
	}
	
	/**
	 * The fields are immutable Float and Integer wrappers, so sharing the references still gives
	 * the clone independent state.
	 */
	public AccuracySetting deepClone(){
		AccuracySetting as = new AccuracySetting();
		as.setAccuracyMin(this.accuracyMin);
		as.setAccuracyMax(this.accuracyMax);
		as.setAccuracyCount(this.accuracyCount);
		return as;
	}
	
	/**
	 * Writes a version byte, then two floats and an int. A null field throws NullPointerException
	 * here when it is unboxed.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(1);//version
		out.writeFloat(accuracyMin);
		out.writeFloat(accuracyMax);
		out.writeInt(accuracyCount);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// The version byte is read and discarded; the read order must stay the same as in
		// writeExternal.
		in.readByte();
		accuracyMin = in.readFloat();
		accuracyMax = in.readFloat();
		accuracyCount = in.readInt();
	}
	
	/**
	 * Accepts a JSONObject or any object whose toString is JSON text. Null or unparsable input
	 * leaves the ConfigOptions defaults in place, and a parse failure is printed only.
	 */
	public AccuracySetting(Object o){
		if (o==null) return;
		JSONObject jo;
		if (o instanceof JSONObject){
			jo = (JSONObject) o;
		}else{
			try {
				jo = new JSONObject(o.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
		this.accuracyMin = getFloat(jo, "accuracyMin");
		this.accuracyMax = getFloat(jo, "accuracyMax");
		this.accuracyCount = getInt(jo, "accuracyCount");
	}
	
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// These keys must match the ones the Object constructor reads back.
		jo.put("accuracyMin", accuracyMin);
		jo.put("accuracyMax", accuracyMax);
		jo.put("accuracyCount", accuracyCount);
		return jo.toString();
	}
}
