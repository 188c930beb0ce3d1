/*
 * Polls a log file and passes newly appended text to a MessageHandler until stopped. run sleeps
 * for a growing delay, rereads the whole log and outputs only the characters beyond logLength.
 * finalLog stops the loop and does one last read so the tail is not lost.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.MessageHandler;

import java.io.File;

/**
 * 日志输出线程，不停读取日志文件并输出到窗口
 *
 */
public class LogThread extends Thread {
	
	/**日志文件*/
	private File logFile;
	/**消息处理句柄*/
	private MessageHandler handler;
	/**标志线程是否已经停止*/
	private volatile boolean stopped = false;
	/**日志的记录长度*/
	private int logLength = 0;

	public LogThread(File logFile, MessageHandler mh) {
		this.logFile = logFile;
		this.handler = mh;
	}
	
	public void run() {
		try {
			
			int interval = 0;
			while (!stopped) {
				// The delay goes 2, 4, 6 and so on seconds, then stays at 60 once reached.
				if (interval < 60) {
					interval += 2;
				}
				try {
					sleep(interval*1000);
				} catch (Exception x) {
				}

				if (stopped) {
					break;
				}
				
				// Shared with finalLog so that each read and its logLength update happen as one
				// step.
				synchronized (this) {
					String log = readLog(logLength);
					if (log != null) {
						logLength += log.length();
						handler.output(log);				
					}
				}
			}
		} catch (ThreadDeath td) {
		} catch (Throwable t) {
			handler.output(DMUtils.getThrowableString(t));
		}
	}
	
	public void finalLog() {
		// 最后读取一次log
		try {
			stopLog();			
			// The last read advances logLength as well.
			synchronized (this) {
				String log = readLog(logLength);
				if (log != null) {
					logLength += log.length();
					handler.output(log);
				}
			}
		} catch (Throwable t) {
		}
	}
	
	public void stopLog() {
		stopped = true;
	}
	
	private synchronized String readLog(int logStart) throws Exception{
		String log = DMUtils.readLogFile(logFile, ConfigOptions.sLogLevel);
		// Null when the log gives nothing new; for example, a 120-character log with logStart 100
		// returns the last 20 characters.
		if (log == null || log.length() <= logStart) {
			return null;
		}else{
			return log.substring(logStart);
		}
	}
}
