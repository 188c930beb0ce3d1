/*
 * Polls a remote URL for system output with the same growing delay as LogThread, and passes text
 * that StringUtils.isValidString accepts to a MessageHandler. finished becomes true only when
 * stopThread ends the loop, not when an error ends it.
 */
package com.renrorex.datamine.ide;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.MessageHandler;

/**
 * 远程获取消息处理线程
 */
public class RemoteMessageThread extends Thread {
	/**标志线程已经停止*/
	volatile boolean stopped = false;
	/**处理函数句柄*/
	MessageHandler handler = null;
	/**远程路径*/
	String url = null;
	/**标志是否执行完成*/
	volatile boolean finished = false;
	
	public RemoteMessageThread(MessageHandler mh, String surl) {
		this.handler = mh;
		this.url = surl;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public void run() {
		try {
			int waitTime = 0;
			while (!stopped) {
				if (waitTime < 60) {
					waitTime += 2;
				}
				try {
					sleep(waitTime * 1000);
				} catch (Exception x) {
				}

				if (stopped) {
					break;
				}
				
				String output = IDEClient.getSystemOutput(url);
				if (StringUtils.isValidString(output)) {
					handler.output(output);
				}
				
				// Checked again after the fetch, so a stop requested during it ends the loop
				// without another sleep.
				if (stopped) {
					break;
				}
			}
			finished = true;
		} catch (ThreadDeath td) {
		} catch (Throwable t) {
			handler.output(DMUtils.getThrowableString(t));
		}
	}
	
	public void stopThread() {
		this.stopped = true;
	}
	
	public boolean isFinished() {
		return finished;
	}
}
