/*
 * Sends each message to DMUtils.info through a private lock, so calls from several threads are
 * logged one at a time.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.MessageHandler;

/**
 * IDE运行客户端脚本日志的消息处理器
 *
 */
public class MessageHandlerIDE implements MessageHandler {

	private final byte []lock = new byte[0];
	
	public MessageHandlerIDE() {
	}
	
	public void output(String message) {
		synchronized (lock) {
			DMUtils.info(message);
		}
	}

}
