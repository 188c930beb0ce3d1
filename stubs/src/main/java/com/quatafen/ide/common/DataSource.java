// Stand-in for the engine's com.quatafen.ide.common.DataSource: only the members this project calls.
package com.quatafen.ide.common;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.concurrent.Callable;

import com.quatafen.common.DBConfig;
import com.quatafen.common.RQException;
import com.quatafen.dm.DBSession;

/** A named JDBC data source; it connects on the first getDBSession() and keeps that session until close(). */
public class DataSource {
	private final DBConfig config;
	private DBSession session;

	public DataSource(DBConfig config) {
		this.config = config;
	}

	public String getName() {
		return config.getName();
	}

	/** The settings this source was made from. */
	public DBConfig getDBInfo() {
		return config;
	}

	/** Every data source made here comes from a locally configured DBConfig. */
	public boolean isLocal() {
		return true;
	}

	/** The open session, connecting first when there is none or it was closed. */
	public synchronized DBSession getDBSession() {
		if (session == null || session.isClosed()) {
			Callable<Connection> factory = config.createSessionFactory();
			try {
				session = new DBSession(factory.call(), config);
			} catch (RQException e) {
				throw e;
			} catch (Exception e) {
				throw new RQException("Cannot connect to data source " + getName() + ": " + e.getMessage(), e);
			}
		}
		return session;
	}

	public synchronized boolean isClosed() {
		return session == null || session.isClosed();
	}

	public synchronized void close() {
		if (session != null) {
			DBSession s = session;
			session = null;
			s.close();
		}
	}

	/** Schema names from the database metadata, connecting first if needed. */
	public Vector<String> listSchemas() {
		Vector<String> v = new Vector<String>();
		try {
			ResultSet rs = getDBSession().getSession().getMetaData().getSchemas();
			try {
				while (rs.next()) v.add(rs.getString("TABLE_SCHEM"));
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
		return v;
	}

	/** The name, as shown in Swing lists. */
	public String toString() {
		return getName();
	}
}
