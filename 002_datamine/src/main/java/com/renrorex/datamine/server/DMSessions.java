/*
 * Static registry mapping string ids to live sessions; its synchronized methods and
 * CleanSessionThread share the class lock.
 */
package com.renrorex.datamine.server;

import java.util.HashMap;
import java.util.Iterator;

public class DMSessions {
	private static int idCounter = 1000;	//id初始值
	private static HashMap<String, DMSession> sessions = new HashMap<String, DMSession>();	//保存服务器会话
	
	/**
	 * Ids run from 1001 to 9999: at 9999 the counter resets to 1000 before the increment, so the
	 * id after 9999 is 1001.
	 */
	public synchronized static int nextId() {
		if (idCounter == 9999) {
			idCounter = 1000;
		}
		idCounter++;
		return idCounter;
	}

	public synchronized static DMSession newSession() {
		String id = nextId() + "";
		// Skips ids still held by live sessions after the counter wraps.
		while (sessions.containsKey(id)) {
			id = nextId() + "";
		}
		DMSession session = new DMSession(id);
		sessions.put(id, session);
		return session;
	}
	
	public synchronized static DMSession getSession(String id) {
		DMSession session = (DMSession) sessions.get(id);
		if (session != null) {
			session.access();
		}
		return session;
	}
	
	public synchronized static void clearAll() {
		Iterator it = sessions.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();
			DMSession session = (DMSession) sessions.get(id);
			session.destroy();
		}
		sessions.clear();
	}

	/**
	 * Returns the live map without locking; CleanSessionThread iterates it inside synchronized
	 * (DMSessions.class).
	 */
	public static HashMap<String, DMSession> getSessions() {
		return sessions;
	}
}
