// Stand-in for the engine's com.quatafen.dm.Context: only the members this project calls.
package com.quatafen.dm;

import java.util.HashMap;
import java.util.Random;

/** Evaluation scope for expressions: named parameters, DB sessions by name and a random source. */
public class Context {
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private final HashMap<String, DBSession> dbSessions = new HashMap<String, DBSession>();
	private Random random;

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	/** Read by the expression evaluator. */
	public Object getParamValue(String name) {
		return params.get(name);
	}

	public void setDBSession(String name, DBSession session) {
		dbSessions.put(name, session);
	}

	/** Read by the expression evaluator. */
	public DBSession getDBSession(String name) {
		return dbSessions.get(name);
	}

	public Random getRandom() {
		if (random == null) random = new Random();
		return random;
	}
}
