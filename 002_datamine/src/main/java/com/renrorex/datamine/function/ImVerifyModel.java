package com.renrorex.datamine.function;

import com.quatafen.common.Logger;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.network.InfoListener;
import com.renrorex.datamine.network.VerifyModel;

public class ImVerifyModel  extends Thread{
	/**
	 * Checks whether the model exists on the Python server.
	 * @param infolistener receives error information, may be null
	 * @return true if the model exists, false otherwise or on error
	 * @throws Exception
	 */
	public static boolean verifyModel(InfoListener infolistener) throws Exception{
		try {
			VerifyModel model = new VerifyModel(ConfigOptions.sPythonHost,ConfigOptions.iPythonServerPort);
			model.setParam(infolistener);
			model.start();
			// Blocks until the worker has ended; isExisted is read only after that.
			model.join();
			return model.isExisted();
		}catch(Exception e){
			String info = DMUtils.getThrowableString(e);
			if( infolistener != null ) infolistener.infoReceived(info);
			else Logger.error(info);
		}
		return false;
	}

}
