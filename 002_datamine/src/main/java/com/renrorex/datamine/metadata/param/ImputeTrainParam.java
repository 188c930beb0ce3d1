/*
 * Holds the arguments of an impute training run, including an input metadata object, and renders
 * them in toString as JSON text with snake_case keys.
 */
package com.renrorex.datamine.metadata.param;

import com.alibaba.fastjson.JSONObject;

public class ImputeTrainParam {
	private String inFile = null; 
	private String oModel = null; 
	private String oFile = null; 
	 
	private JSONObject inMeta = null; 
	 
	private LogParam logPara = new LogParam(); 
	
	public ImputeTrainParam() {
		logPara.setLogLevel(0);;
	}
	
	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		jo.put("in_file", inFile);
		jo.put("o_model", oModel);
		jo.put("o_file", oFile);
		// inMeta is embedded as a nested JSON object, not as a string.
		jo.put("in_meta", inMeta);
		JSONObject jol = new JSONObject();
		// Unlike ImputePredictParam, log_para is always written, as an empty object when logPara
		// is null.
		if(logPara!=null) {
			jol.put("log_file", logPara.getLogFile());
			jol.put("log_level", logPara.getLogLevel());
			jol.put("log_mode", logPara.getLogMode());
			jol.put("verbose", logPara.getVerbose());
		}
		jo.put("log_para", jol);
		// Uses fastjson's default output, which omits null values such as an unset o_file.
		return jo.toString();
	}

	public String getInFile() {
		return inFile;
	}

	public void setInFile(String inFile) {
		this.inFile = inFile;
	}


	public String getoModel() {
		return oModel;
	}

	public void setoModel(String oModel) {
		this.oModel = oModel;
	}

	public String getoFile() {
		return oFile;
	}

	public void setoFile(String oFile) {
		this.oFile = oFile;
	}

	public JSONObject getInMeta() {
		return inMeta;
	}

	public void setInMeta(JSONObject inMeta) {
		this.inMeta = inMeta;
	}

	public LogParam getLogPara() {
		return logPara;
	}

	public void setLogPara(LogParam logParam) {
		this.logPara = logParam;
	}
}
