/*
 * Runs a prediction through a PredictModel built for the Python host and port in ConfigOptions,
 * and blocks the caller until the model's thread ends. Every predict overload follows the same
 * order: it sets the listener and parameters, registers the model in the shared static map under
 * the caller's id while holding lock, then starts it, joins it and removes the entry. While the
 * job runs, destroy can find it by id from another thread. File overloads write to dstFile, the
 * JSON overloads return getTableResult, and the imputePredict overloads just delegate.
 */
package com.renrorex.datamine.function;

import com.alibaba.fastjson.JSONObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.PredictModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImPredict {
	/**
	 * Running models keyed by job id, shared by all callers. Ids should be unique among concurrent
	 * jobs: put replaces an earlier entry, and whichever job ends first removes the entry for
	 * both.
	 */
	private static Map<String, PredictModel> models = new HashMap<String, PredictModel>();	
	/**
	 * Zero-length array used only as the monitor guarding models.
	 */
	private static final byte[] lock = new byte[0];

	/**
	 * Looks the model up under lock but calls setWorkingBreak outside it, so the lock is never
	 * held during that call; an unknown or finished id does nothing.
	 */
	public static void destroy(String id) throws Exception{
		PredictModel pm;
		synchronized (lock) {
			pm = models.get(id);
		}
		if(pm != null)pm.setWorkingBreak();
	}

	/**
	 * The model is registered before start so that destroy can reach it during the whole run; the
	 * entry stays in place until join returns.
	 */
	public static void predict(String id, String jsonFile, Table data, String dstFile, InfoListener il) throws Exception{
		String pythonIP = ConfigOptions.sPythonHost;
		PredictModel model = new PredictModel( pythonIP, ConfigOptions.iPythonServerPort);
		model.setInfoListener(il);
		model.setParam(jsonFile, data, dstFile);
		synchronized (lock) {
			models.put(id, model);
		}
		model.start(); 
		// Blocks the calling thread until the model has ended.
		model.join();
		synchronized (lock) {
			models.remove(id);
		}
	}
	
	/**
	 * Sends the parameters as JSON instead of a file; the result table is read only after join,
	 * when the model's thread has ended.
	 */
	public static Table predict(String id, JSONObject jsonData, Table data, InfoListener il) throws Exception{
		String pythonIP = ConfigOptions.sPythonHost;
		PredictModel model = new PredictModel( pythonIP, ConfigOptions.iPythonServerPort);
		model.setInfoListener(il);
		model.setParamData(jsonData, data);
		synchronized (lock) {
			models.put(id, model);
		}
		model.start(); 
		model.join();
		synchronized (lock) {
			models.remove(id);
		}
		return model.getTableResult();
	}
	
	/**
	 * Same order of steps as the other overloads, with the column list, opt and charset also
	 * passed to setParam.
	 */
	public static void predict(String id, String jsonFile, DMCTable data, String dstFile, List<String>cols, String opt, String charset, InfoListener il) throws Exception{
		String pythonIP = ConfigOptions.sPythonHost;
		PredictModel model = new PredictModel(pythonIP, ConfigOptions.iPythonServerPort);
		model.setInfoListener(il);
		model.setParam(jsonFile, data, dstFile, opt, charset, cols);
		synchronized (lock) {
			models.put(id, model);
		}
		model.start(); 
		model.join();
		synchronized (lock) {
			models.remove(id);
		}
	}
	
	public static Table predict(String id, JSONObject jsonData, DMCTable data, List<String>cols, InfoListener il) throws Exception{
		String pythonIP = ConfigOptions.sPythonHost;
		PredictModel model = new PredictModel( pythonIP, ConfigOptions.iPythonServerPort);
		model.setInfoListener(il);
		model.setParamData(jsonData, data, cols);
		synchronized (lock) {
			models.put(id, model);
		}
		model.start();
		model.join();
		synchronized (lock) {
			models.remove(id);
		}
		return model.getTableResult();
	}

	/**
	 * Delegates unchanged to the matching predict overload.
	 */
	public static void imputePredict(String id, String jsonFile, Table data, String dstFile, InfoListener il) throws Exception{
		predict(id, jsonFile, data, dstFile, il);
	}
	public static void imputePredict(String id, String jsonFile, DMCTable data, String dstFile, List<String>cols, String opt, String charset, InfoListener il) throws Exception{
		predict(id, jsonFile, data, dstFile, cols, opt, charset, il);
	}
	public static Table imputePredict(String id, JSONObject jsonData, Table data, InfoListener il) throws Exception{
		return predict(id, jsonData, data, il);
	}
	/**
	 * Forwards only id, jsonData, data, cols and il to predict.
	 */
	public static Table imputePredict(String id, JSONObject jsonData, DMCTable data, String dstFile, List<String>cols, String opt, String charset, InfoListener il) throws Exception{
		return predict(id, jsonData, data, cols, il);
	}

}
