// Stand-in for the engine's com.quatafen.common.DBInfo: only the members this project calls.
package com.quatafen.common;

import java.io.Serializable;

/** Name, kind and charset settings of a data source; DBConfig adds the JDBC connection settings. */
public class DBInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected int dbType;
	protected String dbCharset;
	protected String clientCharset;
	protected boolean needTranContent;
	protected boolean needTranSentence;

	public DBInfo() {
	}

	protected DBInfo(DBInfo other) {
		name = other.name;
		dbType = other.dbType;
		dbCharset = other.dbCharset;
		clientCharset = other.clientCharset;
		needTranContent = other.needTranContent;
		needTranSentence = other.needTranSentence;
	}

	/**
	 * A factory of JDBC connections for this source. Plain DBInfo holds no connection settings;
	 * DBConfig returns a java.util.concurrent.Callable<java.sql.Connection>.
	 */
	public Object createSessionFactory() {
		throw new RQException("Data source " + name + " has no connection settings.");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public void setDBCharset(String cs) {
		dbCharset = cs;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public void setClientCharset(String cs) {
		clientCharset = cs;
	}

	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public void setNeedTranContent(boolean b) {
		needTranContent = b;
	}

	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	public void setNeedTranSentence(boolean b) {
		needTranSentence = b;
	}
}
