// Stand-in for the engine's com.quatafen.app.config.ConfigConsts: only the members this project calls.
package com.quatafen.app.config;

/**
 * Names in the data-source part of the config XML:
 * DBList[encryptLevel] / DB[Name] / Property[Name, Value] and Extended[Name, Value], where a
 * Property's name is one of the DB_* names.
 */
public class ConfigConsts {
	public static final String DB_LIST = "DBList";
	public static final String ENCRYPT_LEVEL = "encryptLevel";
	public static final String DB = "DB";
	public static final String PROPERTY = "Property";
	public static final String EXTENDED = "Extended";
	public static final String NAME = "Name";
	public static final String VALUE = "Value";

	public static final String DB_URL = "url";
	public static final String DB_DRIVER = "driver";
	public static final String DB_TYPE = "type";
	public static final String DB_USER = "user";
	public static final String DB_PASSWORD = "password";
	public static final String DB_BATCH_SIZE = "batchSize";
	public static final String DB_AUTO_CONNECT = "autoConnect";
	public static final String DB_USE_SCHEMA = "useSchema";
	public static final String DB_ADD_TILDE = "addTilde";
	public static final String DB_CHARSET = "dbCharset";
	public static final String DB_CLIENT_CHARSET = "clientCharset";
	public static final String DB_TRANS_CONTENT = "needTranContent";
	public static final String DB_TRANS_SENTENCE = "needTranSentence";
	public static final String DB_CASE_SENTENCE = "caseSentence";
}
