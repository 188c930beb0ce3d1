/*
 * Holds the arguments of an impute prediction run and turns them into a fastjson object with
 * snake_case keys, which toString renders as text.
 */
package com.renrorex.datamine.metadata.param;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.quatafen.common.StringUtils;

public class ImputePredictParam {
	private String inModel = null; 
	private String inFile = null; 
	private String oFile = null; 
	 
	private int chunkSize = 0; 
	 
	private LogParam logPara = new LogParam(); 
	
	public ImputePredictParam() {
		// Sets log level 0, the same value LogParam starts with.
		logPara.setLogLevel(0);
	}
	
	public JSONObject getJSONObject() {
		JSONObject jo = new JSONObject();
		jo.put("in_model", inModel);
		jo.put("in_file", inFile);
		jo.put("o_file", oFile);
		// A chunk size of 0 or less becomes null, so 0 gives chunk_size null while 500 gives 500.
		jo.put("chunk_size", chunkSize<=0?null:chunkSize);
		JSONObject jol = new JSONObject();
		// log_para is added only when the log file is a valid string; otherwise the key is absent.
		if(logPara!=null&&StringUtils.isValidString(logPara.getLogFile())) {
			jol.put("log_file", logPara.getLogFile());
			jol.put("log_level", logPara.getLogLevel());
			jol.put("log_mode", logPara.getLogMode());
			jol.put("verbose", logPara.getVerbose());
			jo.put("log_para", jol);
		}
		return jo;
	}
	
	public String toString() {
		JSONObject jo = getJSONObject();
		// WriteMapNullValue keeps null entries, so an unset in_model appears as null instead of
		// being dropped.
		return JSONObject.toJSONString(jo, SerializerFeature.WriteMapNullValue);
	}

	public String getInModel() {
		return inModel;
	}

	public void setInModel(String inModel) {
		this.inModel = inModel;
	}

	public String getInFile() {
		return inFile;
	}

	public void setInFile(String inFile) {
		this.inFile = inFile;
	}

	public String getoFile() {
		return oFile;
	}

	public void setoFile(String oFile) {
		this.oFile = oFile;
	}

	public LogParam getLogPara() {
		return logPara;
	}

	public void setLogPara(LogParam logParam) {
		this.logPara = logParam;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
}
