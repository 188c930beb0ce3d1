/*
 * Runs feature selection on a selector connected to the configured host and port. The selector is
 * registered in a static map by id while it runs, so that destroy can call setModelBuildBreak on
 * it and drop it; all access to the map holds LOCK.
 */
package com.renrorex.datamine.function;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.SelectorModel;

import java.util.HashMap;
import java.util.Map;

public class ImFeatureSelection {
	
	private static Map<String, SelectorModel> models = new HashMap<String, SelectorModel>();
	private static final byte[] LOCK = new byte[0];
	public static void destroy(String id) throws Exception {
		synchronized (LOCK) {//销毁的时候删除Model对象,
			SelectorModel model = models.get(id);
			if(model!=null){
				try{
					model.setModelBuildBreak();
				}finally{
					models.remove(id);	
				}
			}
		}
	}
	public static void featureSelect(String id, String jsonFile, InfoListener infolistener) throws Exception {
		
		// Unlike the model build, no connection check is made before the selector starts.
		SelectorModel model = new SelectorModel(ConfigOptions.sPythonHost, ConfigOptions.iPythonServerPort.intValue());
		
		model.setParam(jsonFile,infolistener);
		synchronized (LOCK) {
			models.put(id, model);
		}
		
		model.start();
		// Blocks the caller until the selector has ended. The entry is removed afterwards.
		model.join();
		synchronized (LOCK) {
			models.remove(id);
		}
	}
	
}
