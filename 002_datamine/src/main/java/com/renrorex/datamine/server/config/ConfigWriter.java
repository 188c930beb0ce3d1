/*
 * Writes a DMServerConfig to the server's XML config file by streaming SAX events through a
 * TransformerHandler set to UTF-8 output. write finds the target file, writeFile opens a buffered
 * stream, and writeDocument emits a root Config element with Version 1, then the scalar settings,
 * the database list and the client IP ranges. The database list, its auto-connect names and its
 * encrypt level come from static fields of ConfigOptions, not from the DMServerConfig argument.
 * Indentation is built by hand: each step sets the shared depth field before calling a write
 * helper, so one instance must run only one write at a time.
 */
package com.renrorex.datamine.server.config;

import com.quatafen.app.common.Segment;
import com.quatafen.app.config.ConfigConsts;
import com.quatafen.common.DBConfig;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 配置文件写出类
 *
 */
public class ConfigWriter {
  /**
   * Created in the constructor and given a new Result for each document; it stays null if factory
   * setup failed, because that exception is only logged.
   */
  private TransformerHandler handler = null;
  /**
   * Nesting level read by writeIndent; callers assign it directly before each element instead of
   * incrementing or decrementing it.
   */
  private int depth = 0;
  private final String indentUnit = "    "; //$NON-NLS-1$
  /**
   * On Windows a bare "\n" is used rather than the platform separator; on other systems the
   * line.separator property is used.
   */
  private final String lineSeparator = System.getProperties().getProperty(
      "os.name").toUpperCase().indexOf("WINDOWS") != -1 ? //$NON-NLS-1$ //$NON-NLS-2$
      "\n" //$NON-NLS-1$
      : System.getProperties().getProperty("line.separator"); //$NON-NLS-1$

  /**
   * Sets the output properties once, so every document this writer produces is UTF-8 and starts
   * with an XML declaration.
   */
  public ConfigWriter() {
    try {
      SAXTransformerFactory fac = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
      handler = fac.newTransformerHandler();
      Transformer transformer = handler.getTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
      transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); //$NON-NLS-1$
    } catch (Exception e) {
      DMUtils.error(e);
    }
  }

  /**
   * Writes a leaf element with text content on its own indented line; a null value becomes an
   * empty string, so the element is still written. For example, ("Port", "7077") at depth 1 gives
   * a line break, four spaces, then a Port element holding 7077.
   */
  private void writeElement(String key, String value) throws SAXException {
    if (value == null) {
      value = ""; //$NON-NLS-1$
    }
    writeIndent();
    handler.startElement("", "", key, new AttributesImpl()); //$NON-NLS-1$ //$NON-NLS-2$
    handler.characters(value.toCharArray(), 0, value.length());
    handler.endElement("", "", key); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Sends the line separator followed by depth copies of indentUnit as character data, so the
   * whitespace lands between elements; depth 3 gives the separator plus 12 spaces.
   */
  private void writeIndent() throws SAXException {
    StringBuffer sb = new StringBuffer(lineSeparator);
    for (int i = 0; i < depth; ++i) {
      sb.append(indentUnit);
    }
    String indent = sb.toString();
    handler.characters(indent.toCharArray(), 0, indent.length());
  }

  /**
   * Indents, then opens the element; null attributes are replaced by an empty set, and a null
   * element name writes only the indent.
   */
  private void startObject(String objectElement, AttributesImpl attrs)
      throws SAXException {
    if (attrs == null) {
      attrs = new AttributesImpl();
    }
    writeIndent();
    if (objectElement != null) {
      handler.startElement("", "", objectElement, attrs); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * The indent comes before the closing tag so that it starts its own line, below the children.
   */
  private void endObject(String objectElement) throws SAXException {
    writeIndent();
    if (objectElement != null) {
      handler.endElement("", "", objectElement); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }


  /**
   * Closes without an indent, so the end tag directly follows the start tag; this is used for
   * elements that carry only attributes.
   */
  private void closeElement(String objectElement) throws SAXException {
    handler.endElement("", "", objectElement); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * The path comes from ConfigUtil.getConfigFile(true), and the whole document is rewritten there.
   */
  public void write(DMServerConfig config) throws Exception {
    File cf = ConfigUtil.getConfigFile(true);
    writeFile(cf.getAbsolutePath(), config);
  }

  /**
   * FileOutputStream truncates any existing file, so a failure partway through can leave a partial
   * document; errors raised while closing are ignored.
   */
  private void writeFile(String filePath, DMServerConfig config)
      throws Exception {
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    try {
      fos = new FileOutputStream(filePath);
      bos = new BufferedOutputStream(fos);
      writeDocument(bos, config);
      // Flushes the buffer explicitly before the streams are closed in the finally block.
      bos.flush();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception e) {
        }
      }
      if (bos != null) {
        try {
          bos.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * The order of child elements below is fixed here; each value passes through toText, so int 7077
   * becomes "7077" and a null path becomes an empty element.
   */
  private void writeDocument(OutputStream out, DMServerConfig config)
      throws Exception {
    Result resultxml = new StreamResult(out);
    // The result must be set before startDocument so the events have somewhere to go.
    handler.setResult(resultxml);
    depth = 0;
    handler.startDocument();
    // The root is opened without writeIndent, so it follows the XML declaration directly.
    handler.startElement("", "", "Config", toAttributes(new String[] { //$NON-NLS-1$ //$NON-NLS-2$
        "Version", "1" }));
    depth = 1; //$NON-NLS-1$
    writeElement("Port", toText(config.getPort())); //$NON-NLS-1$
    writeElement("MaxLinks", toText(config.getMaxLinks())); //$NON-NLS-1$
    writeElement("Timeout", toText(config.getTimeout())); //$NON-NLS-1$
    writeElement("PythonModelPort", toText(config.getPythonModelPort())); //$NON-NLS-1$
    writeElement("DataPath", toText(config.getDataPath())); //$NON-NLS-1$
    writeElement("TempPath", toText(config.getTempPath())); //$NON-NLS-1$
    writeElement("PythonPath", toText(config.getPythonPath())); //$NON-NLS-1$
    writeElement("LogPath", toText(config.getLogPath())); //$NON-NLS-1$
    writeElement("LogLevel", toText(config.getLogLevel())); //$NON-NLS-1$
    writeElement("LogConsole", toText(config.isLogConsole())); //$NON-NLS-1$
    writeElement("IgnoreStrongAssociation", toText(config.isIgnoreStrongAssociation())); //$NON-NLS-1$
    writeElement("ParallelNumber", toText(config.getParallelNumber())); //$NON-NLS-1$
    writeElement("BinaryEnabled", toText(config.isBinaryEnabled())); //$NON-NLS-1$
    writeDbList();
    writeClients(config);
    depth = 0; //$NON-NLS-1$
    handler.endElement("", "", "Config"); //$NON-NLS-1$ //$NON-NLS-2$
    handler.endDocument();
  }
  
  /**
   * A null list produces a DB_LIST element that is closed at once; an empty non-null list goes
   * through endObject instead and gets its closing tag on a new line.
   */
  private void writeDbList() throws SAXException {
    List<DBConfig> dbList = ConfigOptions.dbList;
    List<String> autoConnectedList = ConfigOptions.autoConnectedList;
    depth = 1;
    byte encryptLevel = ConfigOptions.encryptLevel;
    startObject(ConfigConsts.DB_LIST, toAttributes(new String[] {
        ConfigConsts.ENCRYPT_LEVEL, encryptLevel+"" }));
    if (dbList != null) {
      int size = dbList.size();
      for (int i = 0; i < size; i++) {
        DBConfig dbConfig = (DBConfig)dbList.get(i);
        depth = 2;
        startObject(ConfigConsts.DB, toAttributes(new String[] {
            ConfigConsts.NAME, dbConfig.getName() }));
        depth = 3;
        writeProperty(ConfigConsts.DB_URL, dbConfig.getUrl());
        writeProperty(ConfigConsts.DB_DRIVER, dbConfig.getDriver());
        writeProperty(ConfigConsts.DB_TYPE, dbConfig.getDBType() + "");
        writeProperty(ConfigConsts.DB_USER, dbConfig.getUser());
        String pwd = dbConfig.getPassword();
        // Passwords are encrypted only when the level is exactly 1; for any other level the value
        // from getPassword is written as is.
        if (encryptLevel == 1) {
          pwd = PwdUtils.encrypt(pwd);
        }
        writeProperty(ConfigConsts.DB_PASSWORD, pwd);
        writeProperty(ConfigConsts.DB_BATCH_SIZE, dbConfig.getBatchSize() + "");
        // True only if a non-null auto-connect list contains this DB's name; a null list gives
        // "false".
        writeProperty(ConfigConsts.DB_AUTO_CONNECT, String.valueOf(autoConnectedList != null && autoConnectedList.contains(dbConfig.getName())));
        writeProperty(ConfigConsts.DB_USE_SCHEMA, String.valueOf(dbConfig.isUseSchema()));
        writeProperty(ConfigConsts.DB_ADD_TILDE, String.valueOf(dbConfig.isAddTilde()));
        String extend = dbConfig.getExtend();
        // Blank or whitespace-only extend text is skipped; otherwise Segment splits it into keys
        // and values, and each pair becomes an EXTENDED element.
        if (extend != null && extend.trim().length() > 0) {
          Segment s = new Segment(extend);
          for (Iterator it = s.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String value = s.get(key);
            writeExtended(key, value);
          }
        }
        // Charset properties are written only when isValidString accepts them, so an unset charset
        // leaves no element behind.
        if (StringUtils.isValidString(dbConfig.getDBCharset())) {
          writeProperty(ConfigConsts.DB_CHARSET, dbConfig.getDBCharset());
        }

        if (StringUtils.isValidString(dbConfig.getClientCharset())) {
          writeProperty(ConfigConsts.DB_CLIENT_CHARSET, dbConfig.getClientCharset());
        }
        
        writeProperty(ConfigConsts.DB_TRANS_CONTENT, String.valueOf(dbConfig.getNeedTranContent()));
        writeProperty(ConfigConsts.DB_TRANS_SENTENCE, String.valueOf(dbConfig.getNeedTranSentence()));
        writeProperty(ConfigConsts.DB_CASE_SENTENCE, String.valueOf(dbConfig.isCaseSentence()));
        
        depth = 2;
        endObject(ConfigConsts.DB);
      }
      depth = 1;
      endObject(ConfigConsts.DB_LIST);
    } else {
      closeElement(ConfigConsts.DB_LIST);
    }

  }
  
  /**
   * 写入属性型值
   *
   * @param name String
   * @param value String
   * @throws SAXException
   */
  private void writeProperty(String name, String value) throws SAXException {
    // Writes a PROPERTY element at the current depth; writeDbList sets depth to 3 before calling
    // it.
    writeNamedElement(ConfigConsts.PROPERTY, name, value);
  }

  /**
   * 写入扩展型值
   *
   * @param name String
   * @param value String
   * @throws SAXException
   */
  private void writeExtended(String name, String value) throws SAXException {
    writeNamedElement(ConfigConsts.EXTENDED, name, value);
  }


  /**
   * 写入命名型值
   *
   * @param elementName String
   * @param name String
   * @param value String
   * @throws org.xml.sax.SAXException
   */
  private void writeNamedElement(String elementName, String name, String value)
      throws SAXException {
    // Writes an attribute-only element: startObject indents and opens it, then closeElement ends
    // it at once; a null value drops the VALUE attribute.
    startObject(elementName, toAttributes(new String[] {
        ConfigConsts.NAME, name, ConfigConsts.VALUE, value }));
    closeElement(elementName);
  }

  private void writeClients(DMServerConfig config) throws SAXException {
    depth = 1;
    startObject("EnabledClients", toAttributes(new String[] { //$NON-NLS-1$
        "check", toText(config.isCheckIP()) })); //$NON-NLS-1$
    List<String> startIPs = config.getStartIPs();
    List<String> endIPs = config.getEndIPs();
    // With no ranges, EnabledClients is closed straight away as an element with attributes only.
    if (startIPs == null || startIPs.isEmpty()) {
      closeElement("EnabledClients"); //$NON-NLS-1$
    } else {
      int size = startIPs.size();
      for (int i = 0; i < size; i++) {
        depth = 2;
        startObject("Host", toAttributes(new String[] { //$NON-NLS-1$
            "start", //$NON-NLS-1$
            toText((String) startIPs.get(i)), //$NON-NLS-1$
            "end", //$NON-NLS-1$
            toText((String) endIPs.get(i)) })); //$NON-NLS-1$
        closeElement("Host"); //$NON-NLS-1$
      }
      depth = 1;
      endObject("EnabledClients"); //$NON-NLS-1$
    }
  }
  
  /**
   * Writes a Units element with one Unit child for each entry that isValidString accepts; nothing
   * at all is written for a null or empty list.
   */
  private void writeUnits(List<String> unitList) throws SAXException {
    if (unitList != null && !unitList.isEmpty()) {
      depth = 1;
      startObject("Units", null); //$NON-NLS-1$
      depth = 2;
      for(String unit : unitList) {
        if (StringUtils.isValidString(unit)) {
          writeElement("Unit", unit);
        }
      }
      depth = 1;
      endObject("Units"); //$NON-NLS-1$
    }
  }

  /**
   * Turns null into an empty string and anything else into its toString, e.g. Boolean true becomes
   * "true".
   */
  private String toText(Object val) {
    if (val == null) {
      return ""; //$NON-NLS-1$
    } else {
      return val.toString();
    }
  }

  /**
   * Reads the array as name/value pairs, stepping by two; a pair with a null value is skipped. For
   * example {"check","true"} gives one attribute, check="true", typed with the String class name.
   * An odd-length array would index past its end.
   */
  private AttributesImpl toAttributes(String[] attrs) {
    AttributesImpl attrImpl = new AttributesImpl();
    int size = attrs.length;
    for (int i = 0; i < size; i += 2) {
      if (attrs[i + 1] != null) {
        attrImpl.addAttribute("", "", attrs[i], //$NON-NLS-1$ //$NON-NLS-2$
            String.class.getName(), String.valueOf(attrs[i + 1]));
      }
    }
    return attrImpl;
  }

}
