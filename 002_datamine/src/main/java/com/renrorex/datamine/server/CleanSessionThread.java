/*
 * Background sweeper that wakes every five minutes and, holding the DMSessions class lock,
 * destroys and removes each session idle longer than timeout minutes; it stops after shutDown or
 * an interrupt.
 */
package com.renrorex.datamine.server;

import java.util.HashMap;
import java.util.Iterator;

public class CleanSessionThread extends Thread {
	
	/**
	 * Checked only after each sleep, so without an interrupt the thread can take up to five
	 * minutes to stop.
	 */
	private volatile boolean stopRequested = false;
	
	private static int timeout = 60;	//默认会话超时时间（分钟）

	public static void setTimeout(int time){
		timeout = time;
	}

	public void shutDown(){
		stopRequested = true;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			try {
				//每五分钟检查一次
				sleep(1000 * 60 * 5);
				HashMap<String, DMSession> map = DMSessions.getSessions();
				synchronized (DMSessions.class) {
					Iterator it = map.keySet().iterator();
					while (it.hasNext()) {
						String key = (String) it.next();
						DMSession session = map.get(key);
						long dt = System.currentTimeMillis() - session.lastAccess();
						// The default of 60 minutes allows 3,600,000 ms of idle time.
						if (dt > timeout * 60 * 1000) {	//超过会话超时时间，清除这个会话
							session.destroy();
							it.remove();
						}
					}
				}
			} catch (InterruptedException e) {
				break;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
