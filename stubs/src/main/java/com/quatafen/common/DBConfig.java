// Stand-in for the engine's com.quatafen.common.DBConfig: only the members this project calls.
package com.quatafen.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.Callable;

/** JDBC settings of a data source. */
public class DBConfig extends DBInfo {
	private static final long serialVersionUID = 1L;

	private String url;
	private String driver;
	private String user;
	private String password;
	private int batchSize = 1000;
	private boolean useSchema;
	private boolean addTilde;
	private boolean caseSentence;
	private String extend;
	private Properties info;

	public DBConfig() {
	}

	public DBConfig(int dbType) {
		this.dbType = dbType;
	}

	/** A copy; from a DBConfig every setting is copied, from a plain DBInfo only its own. */
	public DBConfig(DBInfo other) {
		super(other);
		if (other instanceof DBConfig) {
			DBConfig o = (DBConfig) other;
			url = o.url;
			driver = o.driver;
			user = o.user;
			password = o.password;
			batchSize = o.batchSize;
			useSchema = o.useSchema;
			addTilde = o.addTilde;
			caseSentence = o.caseSentence;
			extend = o.extend;
			if (o.info != null) {
				info = new Properties();
				info.putAll(o.info);
			}
		}
	}

	/** Each call() loads the driver class when one is set and opens a new connection. */
	public Callable<Connection> createSessionFactory() {
		final DBConfig cfg = new DBConfig(this);
		return new Callable<Connection>() {
			public Connection call() throws Exception {
				if (StringUtils.isValidString(cfg.driver)) {
					Class.forName(cfg.driver.trim());
				}
				Properties props = new Properties();
				if (cfg.info != null) props.putAll(cfg.info);
				if (cfg.user != null) props.put("user", cfg.user);
				if (cfg.password != null) props.put("password", cfg.password);
				return DriverManager.getConnection(cfg.url, props);
			}
		};
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public boolean isUseSchema() {
		return useSchema;
	}

	public void setUseSchema(boolean b) {
		useSchema = b;
	}

	public boolean isAddTilde() {
		return addTilde;
	}

	public void setAddTilde(boolean b) {
		addTilde = b;
	}

	public boolean isCaseSentence() {
		return caseSentence;
	}

	public void setCaseSentence(boolean b) {
		caseSentence = b;
	}

	/** Extra connection properties as text "name=value;name2=value2". */
	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	/** Extra JDBC connection properties. */
	public Properties getInfo() {
		return info;
	}

	public void setInfo(Properties info) {
		this.info = info;
	}
}
