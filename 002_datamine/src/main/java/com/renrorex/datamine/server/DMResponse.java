/*
 * Reply message mirroring DMRequest: the session id, an error text and a map of named attributes,
 * serialized by hand for DMClient to read back.
 */
package com.renrorex.datamine.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DMResponse implements Externalizable {
	
	private static final long serialVersionUID = 2992992297985878793L;
	private Map<String, Object> attrs = new HashMap<String, Object>();
	/**
	 * Null means success; DMClient also treats blank text as success and otherwise throws it.
	 */
	private String error = null;
	private String sessionId;
	
	public Object getAttr(String attrName) {
		return attrs.get(attrName);
	}
	
	public void setAttr(String attrName, Object attr) {
		attrs.put(attrName, attr);
	}

	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public String getError() {
		return error;
	}
	
	public void setError(String error) {
		this.error = error;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String id) {
		sessionId = id;
	}
	
	/**
	 * The order is session id, error, count, then name/value pairs; unlike DMRequest there is no
	 * action code, and readExternal must follow the same order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(sessionId);
		out.writeObject(error);
		int count = attrs.size();
		out.writeInt(count);
		Iterator it = attrs.keySet().iterator();
		while (it.hasNext()) {
			String pname = (String) it.next();
			out.writeObject(pname);
			out.writeObject(attrs.get(pname));
		}
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		sessionId = (String)in.readObject();
		error = (String)in.readObject();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			attrs.put((String)in.readObject(), in.readObject());
		}
	}
}
