// Stand-in for the engine's DB session (the type of DataSource.getDBSession()): only the members this project calls.
package com.quatafen.dm;

import java.sql.Connection;
import java.sql.SQLException;

import com.quatafen.common.DBInfo;
import com.quatafen.common.RQException;

/**
 * An open JDBC connection together with the data source settings it was made from.
 */
public class DBSession {
	private final Connection connection;
	private final DBInfo info;

	public DBSession(Connection connection, DBInfo info) {
		this.connection = connection;
		this.info = info;
	}

	/** The java.sql.Connection of this session. */
	public Connection getSession() {
		return connection;
	}

	public DBInfo getInfo() {
		return info;
	}

	public boolean isClosed() {
		try {
			return connection == null || connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	public void close() {
		try {
			if (connection != null) connection.close();
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
