/*
 * Time-series metadata that adds a timeline string, predict steps and a parallel count to the
 * inherited model settings. It is filled from JSON by the Object constructor or by readExternal,
 * and written by toJSONString or writeExternal, whose keys and field order mirror those readers.
 * Three transient values are kept out of both forms and are reset together by clearTempValue.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.metadata.param.ModelParam;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesMetaData extends ModelMetaData implements Externalizable {

	private static final long serialVersionUID = 327682L;
	
	private static final byte SERVER_VERISON = 1;

	private String timeline;

	private int[] predictSteps;
	
	/**
	 * Starts at 1 in every constructor, but the JSON constructor later overwrites it with whatever
	 * getInt returns.
	 */
	private int parallelNumber = 1;

	public TimeSeriesMetaData() {
	}

	public String getTimeline() {
		return timeline;
	}

	public void setTimeline(String timeline) {
		this.timeline = timeline;
	}

	public int[] getPredictSteps() {
		return predictSteps;
	}

	public void setPredictSteps(int[] predictSteps) {
		this.predictSteps = predictSteps;
	}

	public int getParallelNumber() {
		return parallelNumber;
	}

	public void setParallelNumber(int parallelNumber) {
		this.parallelNumber = parallelNumber;
	}

	public String getRealCriterion() {
		String criterion = getCriterion();
		if (!StringUtils.isValidString(criterion)) {
			// Falls back to the first entry of DMConsts.getContinuousCriterions() when criterion
			// fails StringUtils.isValidString.
			criterion = (String) DMConsts.getContinuousCriterions().get(0);
		}
		return criterion;
	}
	
	public String getTargetSeriesName() {
		List<DMField> targetFields = getTargetFields();
		// Returns the first target field's variable name, or null when there are no target fields.
		if (targetFields != null && !targetFields.isEmpty()) {
			return targetFields.get(0).getVarName();
		}
		return null;
	}
	
	public TimeSeriesMetaData deepClone() {
		TimeSeriesMetaData mmd = new TimeSeriesMetaData();
		clone(mmd);
		mmd.setTimeline(timeline);
		// The predictSteps array is shared with the clone, not copied, so writing into it changes
		// both objects.
		mmd.setPredictSteps(predictSteps);
		mmd.setParallelNumber(parallelNumber);
		return mmd;
	}

	public void writeExternal(ObjectOutput out)
			throws IOException {
		// The order must match readExternal exactly: version byte, inherited fields, timeline,
		// predictSteps, parallelNumber.
		out.writeByte(SERVER_VERISON);
		super.writeExternal(out);
		out.writeObject(timeline);
		out.writeObject(predictSteps);
		out.writeInt(parallelNumber);
	}
	
	public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
		// Discards the version byte, then reads the fields in the order writeExternal wrote them.
		in.readByte();
		super.readExternal(in);
		this.timeline = (String)in.readObject();
		this.predictSteps = (int[])in.readObject();
		this.parallelNumber = in.readInt();
	}
	
	public TimeSeriesMetaData(Object o) {
		if (o == null) return;
		JSONObject jo;
		if(o instanceof JSONObject) {
			jo = (JSONObject)o;
		}else {
			// Input that is not a JSONObject is parsed from its toString(). On a parse error the
			// trace is printed and the object keeps its defaults.
			try {
				jo = new JSONObject(o.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
		}
	    JSONArray ja;
		try {
			ja = jo.getJSONArray("fieldList");
			// fieldList is assigned before the loop, so an exception from a bad element is
			// swallowed and leaves the entries read so far.
			if(ja!=null) {
				fieldList = new ArrayList<DMField>();
				for(int i=0;i<ja.length();i++) {
					fieldList.add(new DMField(getJSONObject(ja.get(i))));
				}
			}
		}catch(Exception ex) {
		}
		modelFile = (String)getString(jo, "modelFile"); 
		byte dsType = getByte(jo, "dsType"); 
		// Only dsType 0 builds a DSConfigTxt. Any other value, including the -1 that toJSONString
		// writes for a null dsConfig, leaves dsConfig unset.
		if(dsType==0) {
			dsConfig = new DSConfigTxt(getJSONObject(getObject(jo, "dsConfig")));
		}
		testDataPercent = getInt(jo, "testDataPercent"); 
		criterion = getString(jo, "criterion"); 
		chunkSize = getInt(jo, "chunkSize"); 
		boolean useSeed = getBoolean(jo, "fixedSeed"); 
		// fixedSeed decides whether randomState is read or set to null, mirroring how toJSONString
		// writes the pair.
		if(useSeed) {
			randomState = getInt(jo, "randomState"); 
		}else {
			randomState = null;
		}
		try {
			ja = jo.getJSONArray("regressionModels");
			if(ja!=null) {
				regressionModels = new ModelParam[ja.length()];
				for(int i=0;i<ja.length();i++) {
					regressionModels[i] = new ModelParam(getJSONObject(ja.get(i)));
				}
			}
		}catch(Exception ex) {
		}
		// When no regressionModels array was read, the defaults come from
		// getInitModels(DMConsts.REG_MODELS).
		if(regressionModels==null) {
			regressionModels = getInitModels(DMConsts.REG_MODELS);
		}
		
		isEscape = getBoolean(jo, "isEscape"); 
		if(dictionary!=null) {
			try {
				jo.put("dictionary", new JSONObject(dictionary.toJSONString()));
			}catch(Exception ex) {
			}
		}
		Object dictObj = getJSONObject(getObject(jo, "dictionary"));
		if(dictObj!=null) {
			dictionary = new Dict(dictObj);
		}
		timeline = getString(jo, "timeline"); 
		predictSteps = getIntArray(jo, "predictSteps"); 
		parallelNumber = getInt(jo, "parallelNumber"); 
		// Called last, after every field has been read.
		checkModelParams();
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, "fieldList", fieldList);
		jo.put("modelFile", modelFile);
		if(dsConfig!=null) {
			jo.put("dsType", dsConfig.getConfigType());
			try {
				jo.put("dsConfig", new JSONObject(dsConfig.toJSONString()));
			}catch(Exception ex) {
			}
		}else {
			jo.put("dsType", -1);
		}
		jo.put("testDataPercent", testDataPercent);
		jo.put("criterion", criterion);
		jo.put("chunkSize", chunkSize);
		// A null randomState is written as fixedSeed false with no randomState key; a seed of 42
		// gives fixedSeed true and randomState 42.
		if(randomState!=null) {
			jo.put("fixedSeed", true);
			jo.put("randomState", randomState);
		}else {
			jo.put("fixedSeed", false);
		}
		setArray(jo, "regressionModels", regressionModels);
		jo.put("isEscape", isEscape);
		if(dictionary!=null) {
			try {
				jo.put("dictionary", new JSONObject(dictionary.toJSONString()));
			}catch(Exception ex) {
			}
		}
		jo.put("timeline", timeline);
		setIntArray(jo, "predictSteps", predictSteps);
		jo.put("parallelNumber", parallelNumber);
		return jo.toString();
	}
	
	// Transient values, not serialized
	private transient Object maxTimeline = null;
	private transient Long stepValue = null;
	private transient byte dateType = -1;
	
	/**
	 * Restores the three transient values to their initial null, null and -1.
	 */
	public void clearTempValue() {
		setMaxTimeline(null);
		setStepValue(null);
		setDateType((byte)-1);
	}
	
	public Object getMaxTimeline() {
		return maxTimeline;
	}

	public void setMaxTimeline(Object maxTimeline) {
		this.maxTimeline = maxTimeline;
	}

	public Long getStepValue() {
		return stepValue;
	}

	public void setStepValue(Long stepValue) {
		this.stepValue = stepValue;
	}

	public byte getDateType() {
		return dateType;
	}

	public void setDateType(byte dateType) {
		this.dateType = dateType;
	}
}
