/*
 * Builds a DMServerConfig from the SAX events of the server configuration XML, and fills the
 * static database settings in ConfigOptions along the way. startElement clears the shared text
 * buffer and handles the elements that carry their data in attributes: the root version, the
 * database list with its encryption level, each database with its Property and Extended children,
 * the client IP ranges and the unit list. characters appends element text to that buffer, and
 * endElement reads it back, trimmed, for text-valued settings such as port, paths and log options.
 * Each Property or Extended applies to the last database added, so it must follow its own DB
 * element in document order.
 */
package com.renrorex.datamine.server.config;

import com.quatafen.common.DBConfig;
import com.quatafen.common.DBTypes;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 服务器配置解析类
 */
public class ConfigHandler extends DefaultHandler {
	/**
	 * Collects the text of the element being read. startElement empties it, so at endElement it
	 * holds only the text seen since the most recent start tag, which for a leaf element is
	 * exactly its content.
	 */
	private StringBuffer textBuffer = new StringBuffer();
	private int version = 1;

	/**
	 * The result handed out by getServerConfig after parsing. Settings that are absent from the
	 * file keep the values this DMServerConfig starts with.
	 */
	private DMServerConfig serverConfig = new DMServerConfig();

	public DMServerConfig getServerConfig() {
		return serverConfig;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing here, on every start tag, keeps whitespace and text from earlier siblings out
		// of the next element's value.
		textBuffer.setLength(0);
		if (qName.equalsIgnoreCase(ConfigConsts.ROOT)) {
			String sVersion = attributes.getValue(ConfigConsts.VERSION);
			try {
				// A missing attribute gives null, and non-numeric text throws
				// NumberFormatException. Both are caught, so version keeps its previous value.
				version = Integer.parseInt(sVersion);
			} catch (Exception ex) {
			}
		} else if (qName.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_LIST)) {
			String sEncryptLevel = null;
			try {
				sEncryptLevel = attributes.getValue(com.quatafen.app.config.ConfigConsts.ENCRYPT_LEVEL);
			} catch (Exception ex) {
			}
			// Only levels 0 and 1 are accepted. A value such as "2" or "x" is reported through
			// DMUtils.error, and ConfigOptions.encryptLevel keeps its previous value, which later
			// decides whether passwords are decrypted.
			if (StringUtils.isValidString(sEncryptLevel)) {
				try {
					byte encryptLevel = Byte.parseByte(sEncryptLevel);
					switch (encryptLevel) {
					case 0:
					case 1:
						ConfigOptions.encryptLevel = encryptLevel;
						break;
					default:
						DMUtils.error("Invalid "+com.quatafen.app.config.ConfigConsts.ENCRYPT_LEVEL+": "+sEncryptLevel);
					}
				} catch (Exception ex) {
					DMUtils.error("Invalid "+com.quatafen.app.config.ConfigConsts.ENCRYPT_LEVEL+": "+sEncryptLevel);
				}
			}
			// Opening a database list replaces any list already held in ConfigOptions, so a reload
			// starts empty. load later attaches this same list to the returned config.
			ConfigOptions.dbList = new ArrayList<DBConfig>();
		} else if (qName.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB)) {
			// The new DBConfig is appended at once. The Property and Extended elements that follow
			// then fill it in, reaching it through getCurrentDb.
			DBConfig db = new DBConfig();
			db.setName(attributes.getValue(com.quatafen.app.config.ConfigConsts.NAME));
			ConfigOptions.dbList.add(db);
		} else if (qName.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.PROPERTY)) {
			// Properties that appear before any DB element find no database and are dropped
			// without a message.
			DBConfig db = getCurrentDb();
			if (db == null) {
				return;
			}
			byte encryptLevel = ConfigOptions.encryptLevel;
			String name = attributes.getValue(com.quatafen.app.config.ConfigConsts.NAME);
			String value = attributes.getValue(com.quatafen.app.config.ConfigConsts.VALUE);
			// A property with a blank name or value is ignored, so an empty value never overwrites
			// a setting.
			if (name == null || name.trim().length() == 0 ||
					value == null || value.trim().length() == 0) {
				return;
			}
			if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_URL)) {
				db.setUrl(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_DRIVER)) {
				db.setDriver(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_TYPE)) {
				// The type may be given as a number or a name. "5" is used as is, while text that
				// fails integer parsing is looked up by name through DBTypes.getDBType.
				try {
					int dbType = Integer.parseInt(value);
					db.setDBType(dbType);
				} catch (Exception ex) {
					db.setDBType(DBTypes.getDBType(value));
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_USER)) {
				db.setUser(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_PASSWORD)) {
				// The password is decrypted only when the encryption level read from the database
				// list element is 1. At level 0 it is stored exactly as written.
				if (encryptLevel == 1) {
					value = PwdUtils.decrypt(value);
				}
				db.setPassword(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_BATCH_SIZE)) {
				try {
					int batchSize = Integer.parseInt(value);
					db.setBatchSize(batchSize);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_BATCH_SIZE +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_AUTO_CONNECT)) {
				try {
					// Boolean.valueOf yields true only for "true" in any letter case, so any other
					// text means false rather than an error. Only a true value adds the database
					// name to the shared auto-connect list, which is created on first use.
					boolean autoConnect = Boolean.valueOf(value).booleanValue();
					if (autoConnect) {
						List<String> autoConnectList = ConfigOptions.autoConnectedList;;
						if (autoConnectList == null) {
							autoConnectList = new ArrayList<String>();
							ConfigOptions.autoConnectedList = autoConnectList;
						}
						autoConnectList.add(db.getName());
					}
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_AUTO_CONNECT +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_USE_SCHEMA)) {
				try {
					boolean useSchema = Boolean.valueOf(value).booleanValue();
					db.setUseSchema(useSchema);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_USE_SCHEMA +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_ADD_TILDE)) {
				try {
					boolean addTilde = Boolean.valueOf(value).booleanValue();
					db.setAddTilde(addTilde);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_ADD_TILDE +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_CHARSET)) {
				db.setDBCharset(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_CLIENT_CHARSET)) {
				db.setClientCharset(value);
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_TRANS_CONTENT)) {
				try {
					boolean needTranContent = Boolean
							.valueOf(value).booleanValue();
					db.setNeedTranContent(needTranContent);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_TRANS_CONTENT +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_TRANS_SENTENCE)) {
				try {
					boolean needTranSentence = Boolean
							.valueOf(value).booleanValue();
					db.setNeedTranSentence(needTranSentence);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_TRANS_SENTENCE +
							":" + value + " of " + db.getName() + " DB.");
				}
			} else if (name.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.DB_CASE_SENTENCE)) {
				try {
					boolean bcase = Boolean.valueOf(value).booleanValue();
					db.setCaseSentence(bcase);
				} catch (Exception ex) {
					DMUtils.error("Invalid property " +
							com.quatafen.app.config.ConfigConsts.DB_CASE_SENTENCE +
							":" + value + " of " + db.getName() + " DB.");
				}
			}
		} else if (qName.equalsIgnoreCase(com.quatafen.app.config.ConfigConsts.EXTENDED)) {
			DBConfig db = getCurrentDb();
			if (db == null) {
				return;
			}
			String name = attributes.getValue(com.quatafen.app.config.ConfigConsts.NAME);
			String value = attributes.getValue(com.quatafen.app.config.ConfigConsts.VALUE);
			if (name == null || name.trim().length() == 0 ||
					value == null || value.trim().length() == 0) {
				return;
			}
			// Each extended pair is stored twice: appended to the semicolon-separated extend
			// string and put into the connection Properties. For example, an existing "a=1" plus
			// name "b" and value "2" becomes "a=1;b=2". A string that already ends in ";" gets no
			// second separator.
			String extend = db.getExtend();
			if (extend == null) {
				extend = "";
			}
			if (extend.length() > 0 && !extend.endsWith(";")) {
				extend += ";";
			}
			extend += name.trim() + "=" + value.trim();
			db.setExtend(extend);

			Properties props = db.getInfo();
			if (props == null) {
				props = new Properties();
				db.setInfo(props);
			}
			props.put(name.trim(), value.trim());
		} else if (qName.equalsIgnoreCase(ConfigConsts.ENABLED_CLIENTS)) {//EnabledClients
			// Boolean.parseBoolean returns false for a missing check value or any text other than
			// "true". The start and end lists are then reset, so each EnabledClients element
			// replaces the ranges read before it.
			String check = attributes.getValue(ConfigConsts.CHECK);
			try {
				boolean isCheck = Boolean.parseBoolean(check);
				serverConfig.setCheckIP(isCheck);
			} catch (Exception e) {
				DMUtils.error("Invalid check: "+check);
			}
			serverConfig.setStartIPs(new ArrayList<String>());
			serverConfig.setEndIPs(new ArrayList<String>());
		} else if (qName.equalsIgnoreCase(ConfigConsts.HOST)) {//Host
			String start = attributes.getValue(ConfigConsts.START);
			String end = attributes.getValue(ConfigConsts.END);
			// Host adds to the lists that EnabledClients created. A missing start or end attribute
			// is stored as null, which keeps both lists the same length.
			serverConfig.getStartIPs().add(start);
			serverConfig.getEndIPs().add(end);
		} else if (qName.equalsIgnoreCase(ConfigConsts.UNITS)) {//Units
			// A Units element starts a fresh list, and each Unit end tag then appends its trimmed
			// text.
			serverConfig.setUnitList(new ArrayList<String>());
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// StringBuffer.toString never returns null, so the value is always trimmed. An element
		// with no text gives an empty string.
		String value = textBuffer.toString();
		if (value != null) {
			value = value.trim();
		}
		// Text elements are matched case-sensitively here, except Unit, unlike the element names
		// in startElement.
		if (qName.equals(ConfigConsts.PORT)) {
			// Port, MaxLinks and Timeout must be valid whenever they are present. An empty value
			// or one such as "80a" aborts the whole parse with an RQException, whereas an empty
			// PythonModelPort is simply skipped.
			if (!StringUtils.isValidString(value)) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidport"));
			}
			try {
				int port = Integer.parseInt(value);
				serverConfig.setPort(port);
			} catch (Exception e) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidport"), e);
			}
		} else if (qName.equals(ConfigConsts.MAX_LINKS)) {
			if (!StringUtils.isValidString(value)) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidmaxlinks"));
			}
			try {
				int maxLinks = Integer.parseInt(value);
				serverConfig.setMaxLinks(maxLinks);
			} catch (Exception e) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidmaxlinks"), e);
			}
		} else if (qName.equals(ConfigConsts.TIMEOUT)) {
			if (!StringUtils.isValidString(value)) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidtimeout"));
			}
			try {
				int timeout = Integer.parseInt(value);
				serverConfig.setTimeout(timeout);
			} catch (Exception e) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidtimeout"), e);
			}
		} else if (qName.equals(ConfigConsts.PYTHON_MODEL_PORT)) {
			if (!StringUtils.isValidString(value)) {
				return;
			}
			try {
				int modelPort = Integer.parseInt(value);
				serverConfig.setPythonModelPort(modelPort);
			} catch (Exception e) {
				throw new RQException(IdeMessage.get().getMessage("dmserverconfig.invalidmodelport"), e);
			}
		} else if (qName.equals(ConfigConsts.DATA_PATH)) {
			// Paths are stored exactly as written, possibly empty. ConfigUtil.setConfig later
			// resolves them against the start home.
			String dataPath = value;
			serverConfig.setDataPath(dataPath);
		} else if (qName.equals(ConfigConsts.TMP_PATH)) {
			String tempPath = value;
			serverConfig.setTempPath(tempPath);
		} else if (qName.equals(ConfigConsts.PYTHON_PATH)) {
			String pythonPath = value;
			serverConfig.setPythonPath(pythonPath);
		} else if (qName.equals(ConfigConsts.LOG_PATH)) {
			String logPath = value;
			serverConfig.setLogPath(logPath);
		} else if (qName.equals(ConfigConsts.LOG_LEVEL)) {
			String logLevel = value;
			serverConfig.setLogLevel(logLevel);
		} else if (qName.equals(ConfigConsts.LOG_CONSOLE)) {
			String logConsole = value;
			// The optional flags and the thread count are skipped when empty. A bad thread count
			// such as "four" is only logged through DMUtils.error, and the previous setting stays.
			if (!StringUtils.isValidString(logConsole)) {
				return;
			}
			try {
				boolean isLogConsole = Boolean.parseBoolean(logConsole);
				serverConfig.setLogConsole(isLogConsole);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		} else if (qName.equals(ConfigConsts.IGNORE_STRONG_ASSOCIATION)) {
			String sIgnore = value;
			if (!StringUtils.isValidString(sIgnore)) {
				return;
			}
			try {
				boolean isIgnore = Boolean.parseBoolean(sIgnore);
				serverConfig.setIgnoreStrongAssociation(isIgnore);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		} else if (qName.equals(ConfigConsts.PARALLEL_NUMBER)) {
			String sThreads = value;
			if (!StringUtils.isValidString(sThreads)) {
				return;
			}
			try {
				int threads = Integer.parseInt(sThreads);
				serverConfig.setParallelNumber(threads);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		} else if (qName.equals(ConfigConsts.BINARY_ENABLED)) {
			String sBinary = value;
			if (!StringUtils.isValidString(sBinary)) {
				return;
			}
			try {
				boolean isBinary = Boolean.parseBoolean(sBinary);
				serverConfig.setBinaryEnabled(isBinary);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		} else if (qName.equalsIgnoreCase(ConfigConsts.UNIT)) {//Unit
			// The list is created here when Unit appears without an enclosing Units element, so
			// such units are still collected.
			List<String> unitList = serverConfig.getUnitList();
			if (unitList == null) {
				unitList = new ArrayList<String>();
				serverConfig.setUnitList(unitList);
			}
			unitList.add(value);
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one element's text in several chunks, so the pieces are appended rather
		// than assigned.
		textBuffer.append(ch, start, length);
	}

	private DBConfig getCurrentDb() {
		// Returns the database whose DB element was opened most recently. It returns null when no
		// list exists or the list is empty.
		List<DBConfig> dbList = ConfigOptions.dbList;
		if (dbList == null || dbList.isEmpty()) {
			return null;
		}
		return dbList.get(dbList.size() - 1);
	}

}
