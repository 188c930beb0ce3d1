/*
 * Builds a time-series model through a TimeSeriesPredict worker connected to the configured Python
 * host and port. buildModel blocks until the worker's thread ends. While it runs, the worker sits
 * in a static map keyed by id, guarded by lock, so that destroy can ask it to stop.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.TimeSeriesPredict;

import java.util.HashMap;
import java.util.Map;

public class ImTimeSeriesPredict {
	private static Map<String, TimeSeriesPredict> models = new HashMap<String, TimeSeriesPredict>();	
	private static final byte[] lock = new byte[0];

	/**
	 * Calls setModelBuildBreak while holding lock and removes the entry in finally, so it is
	 * dropped even if that call throws. The later remove in buildModel is then a no-op.
	 */
	public static void destroy(String id) throws Exception{
		synchronized (lock) {
			TimeSeriesPredict model = models.get(id);
			if(model != null){
				try {
					model.setModelBuildBreak();
				} finally{
					models.remove(id);
				}
			}
		}
	}
	
	/**
	 * Fails with an RQException before registering anything when isInit reports no connection.
	 */
	public static void buildModel(String id, String jsonFile, InfoListener infolistener) throws Exception{
		TimeSeriesPredict model = new TimeSeriesPredict(ConfigOptions.sPythonHost,ConfigOptions.iPythonServerPort.intValue());
		if(!model.isInit()){
			MessageManager mm = EngineMessage.get();
			throw new RQException("Time Series Predict"+mm.getMessage("network connect false"));
		}
		model.setParam(jsonFile, infolistener);
		synchronized (lock) {
			models.put(id, model);
		}
		model.start(); 
		// Waits until the model thread has ended; the entry is removed only after that.
		model.join();
		synchronized (lock) {
			models.remove(id);
		}
	}
}
