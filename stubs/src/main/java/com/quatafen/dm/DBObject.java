// Stand-in for the engine's com.quatafen.dm.DBObject: only the members this project calls.
package com.quatafen.dm;

/**
 * A database as a value: wraps the session that queries (DBCursor) run on.
 */
public class DBObject {
	private final DBSession session;

	public DBObject(DBSession session) {
		this.session = session;
	}

	public DBSession getDbSession() {
		return session;
	}
}
