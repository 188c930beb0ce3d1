/*
 * Server-side session: an id, a last-access timestamp refreshed by DMSessions.getSession and
 * checked by CleanSessionThread, and a lazily created attribute map whose ISessionCache values are
 * released on destroy.
 */
package com.renrorex.datamine.server;

import java.util.HashMap;
import java.util.Iterator;

public class DMSession {
	private String id;	//会话ID
	private long lastAccessTime;	//上次访问时间
	/**
	 * Stays null until the first setAttribute, so getAttribute returns null before then.
	 */
	private HashMap<String, Object> attributes;	//会话属性
	
	public DMSession(String id) {
		this.id = id;
		this.lastAccessTime = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}
	
	public long lastAccess() {
		return lastAccessTime;
	}
	
	/**
	 * 刷新上次访问时间
	 */
	public void access() {
		this.lastAccessTime = System.currentTimeMillis();
	}

	public Object getAttribute(String attrName) {
		if (attributes == null) {
			return null;
		}
		return attributes.get(attrName);
	}

	public void setAttribute(String attrName, Object attrValue) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}
		attributes.put(attrName, attrValue);
	}

	/**
	 * Only clears state; the session stays in the DMSessions map unless the caller removes it.
	 */
	public void destroy() {
		if (attributes != null) {
			Iterator<Object> it = attributes.values().iterator();
			while (it.hasNext()) {
				Object val = it.next();
				if (val != null && val instanceof ISessionCache) {	//缓存类属性需要释放
					ISessionCache sc = (ISessionCache)val;
					sc.destroy();
				}
			}
			attributes.clear();
		}
	}
}
