/*
 * Default MessageHandler, which forwards each message to DMUtils.info; APIConfig falls back to it.
 */
package com.renrorex.datamine.utils;

import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.MessageHandler;

public class DefMessageHandler implements MessageHandler {
	/**
	 * 输出
	 * 
	 * @param message
	 */
	public void output(String message) {
		DMUtils.info(message);
	}
}
