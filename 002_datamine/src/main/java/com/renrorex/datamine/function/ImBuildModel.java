/*
 * Runs a model build on a builder connected to the configured host and port. Each running builder
 * is kept in a static map by id, so that destroy can call setModelBuildBreak on it from another
 * thread. buildModel registers the builder, starts it, waits for it to end and then unregisters
 * it, and every access to the map holds LOCK.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.ModelBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImBuildModel {
	
	private static Map<String, ModelBuilder> models = new HashMap<String, ModelBuilder>();
	private static final byte[] LOCK = new byte[0];
	public static void destroy(String id) throws Exception {
		synchronized (LOCK) {//销毁的时候删除Model对象,
			ModelBuilder model = models.get(id);
			if(model!=null){
				try{
					model.setModelBuildBreak();
				}finally{
					models.remove(id);	
				}
			}
		}
	}

	public static void buildModel(String id, String jsonFile, DMCTable table,String dstFile, List<String> cols,InfoListener infolistener, String opt, String charset) throws Exception {
		ModelBuilder model = new ModelBuilder(ConfigOptions.sPythonHost, ConfigOptions.iPythonServerPort.intValue(), false);
		
		// A builder that failed to initialise is reported as a connection error before it is
		// registered.
		if(!model.isInit()){
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model"+mm.getMessage("network connect false"));
		}
		
		model.setInfoListener(infolistener);
		model.setParam(jsonFile,table,dstFile,opt,charset,cols);
		
		synchronized (LOCK) {
			// A second build with the same id replaces the entry, so destroy then reaches only the
			// newer builder.
			models.put(id, model);
		}
		
		model.start();
		// Blocks the caller until the builder has ended. The registry entry is removed afterwards.
		model.join();
		synchronized (LOCK) {
			models.remove(id);
		}
	}

	public static void imputeTrain(String id, String jsonFile, DMCTable table,String dstFile,List<String> cols,InfoListener infolistener, String opt, String charset) throws Exception {
		buildModel(id, jsonFile, table,dstFile,cols,infolistener, opt, charset);
	}
	
}
