/*
 * Serializes the static settings held in ConfigOptions into an XML document through a SAX
 * TransformerHandler that streams events to a file or output stream. write(OutputStream) emits a
 * Config root with Version 1, then the database list, the option map and four recent-item lists,
 * in that fixed order. Layout is not left to the transformer alone: a shared level field is set
 * before each open or close call, and writeIndent emits a line break plus four spaces per level as
 * character data. Every value is written as a string, either as an attribute or as element text.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.app.common.Segment;
import com.quatafen.app.config.ConfigConsts;
import com.quatafen.common.DBConfig;
import com.quatafen.common.PwdUtils;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 配置文件写出类 所有值类型为string
 *
 */
public class ConfigOptionsWriter {
    /**
     * Created once in the constructor and reused by every write call; each call points it at a new
     * StreamResult before the first event.
     */
    private TransformerHandler handler = null;
    // 当前层
    private int level = 0;
    // 缩进
    private final String indentUnit = "    ";

    /**
     * The separator starts every indent string, so each tag written through writeIndent begins on
     * a new line.
     */
    private final String lineSeparator = System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1 ? "\n" : "\n";

    /**
     * Sets UTF-8 output, transformer indenting and an XML declaration; if the factory or handler
     * cannot be created, the exception is passed to DMUtils.error instead of being thrown.
     */
    public ConfigOptionsWriter() {
        try {
            SAXTransformerFactory fac = (SAXTransformerFactory)SAXTransformerFactory.newInstance();

            handler = fac.newTransformerHandler();
            Transformer transformer = handler.getTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); // 设置输出编码
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); // 设置缩进
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); // 设置XML声明
        } catch (Exception e) {
            DMUtils.error(e);
        }
    }

    /**
     * Writes the indent before the start tag. A null name still emits the indent but no tag, and a
     * null attribute set is replaced by an empty one so the handler always receives an Attributes
     * object.
     */
    private void openElement(String objectElement, AttributesImpl attrs) throws SAXException {
        if (attrs == null) {
            attrs = new AttributesImpl();
        }

        writeIndent();
        if (objectElement != null) {
            handler.startElement("", "", objectElement, attrs);
        }
    }

    /**
     * Indents before the end tag, which suits elements holding child elements; elements with an
     * empty body are closed with endElement instead, which keeps start and end tags adjacent.
     */
    private void closeElement(String objectElement) throws SAXException {
        writeIndent();

        if (objectElement != null) {
            handler.endElement("", "", objectElement);
        }
    }

    /**
     * Emits the end tag with no indent; it is used right after openElement for elements that carry
     * only attributes, such as Option and Property.
     */
    private void endElement(String objectElement) throws SAXException {
        handler.endElement("", "", objectElement);
    }

    /**
     * Writes one text-only child on its own indented line; a null value becomes empty text, so the
     * element is still written, with no content.
     */
    private void writeElement(String key, String value) throws SAXException {
        if (value == null) {
            value = "";
        }

        writeIndent();

        handler.startElement("", "", key, new AttributesImpl());
        handler.characters(value.toCharArray(), 0, value.length());
        handler.endElement("", "", key);
    }

    /**
     * 输出缩进字符
     *
     * @throws SAXException
     */
    private void writeIndent() throws SAXException {
        // Example: level 2 gives the separator followed by eight spaces, and level 0 gives only
        // the separator.
        StringBuffer sb = new StringBuffer(lineSeparator);
        for (int i = 0; i < level; i++) {
            sb.append(indentUnit);
        }
        String indent = sb.toString();
        handler.characters(indent.toCharArray(), 0, indent.length());
    }

    /**
     * 输出配置文件
     *
     * @param filePath
     *            配置文件输出路径
     * @throws Exception
     */
    public void write(String filePath) throws Exception {
        // Writes the whole document into a buffer and flushes it before the finally block; both
        // close calls swallow their exceptions, so a failure while closing is not reported to the
        // caller.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);
            write(bos);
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
     * 
     * 写到输出流
     * 
     * @param out
     * @throws Exception
     */
    public void write(OutputStream out) throws Exception {
        // The result must be set before startDocument, because the handler sends every event to
        // it.
        Result resultxml = new StreamResult(out);
        handler.setResult(resultxml);

        level = 0;
        handler.startDocument();
        // The root tag gets no indent; its children, written at level 1, are indented one unit.
        handler.startElement("", "", "Config", createAttributes(new String[] { "Version", "1" }));

        // 写数据库列表和选项
        level = 1;
        writeDbList();
        openElement("Options", null);
        Map<String, Object> options = ConfigOptions.options;
        // Each entry becomes an empty Option element with Name and Value attributes. stringValue
        // turns a null value into an empty Value attribute rather than dropping it, because
        // createAttributes skips only null strings.
        for (Iterator<String> it = options.keySet().iterator(); it.hasNext();) {
            String key = it.next();
            // The level is set inside the loop because openElement reads it for the indent; the
            // map's iteration order decides the order of the Option elements.
            level = 2;
            openElement("Option", createAttributes(new String[] { "Name", key, "Value", stringValue(options.get(key)) }));
            endElement("Option");
        }
        // Back to level 1 so the closing Options tag lines up with its opening tag.
        level = 1;
        closeElement("Options");
        // 写最近文件选项
        writeRecentFiles();
        // 写最近数据库选项
        writeRecentConnections();
        // 写最近文件服务器选项
        writeRecentServers();
        // 写最近主路径选项
        writeRecentMainPaths();

        level = 0;
        // The closing root tag and endDocument finish the event stream.
        handler.endElement("", "", "Config");
        handler.endDocument();

    }

    /**
     * Each recent path becomes a RecentFile text element at level 2; an empty list still yields an
     * empty RecentFiles wrapper.
     */
    private void writeRecentFiles() throws SAXException {
        List<String> recentFiles = ConfigOptions.recentFiles;
        level = 1;
        openElement("RecentFiles", null);
        for (String rencentFile : recentFiles) {
            level = 2;
            writeElement("RecentFile", rencentFile);
        }
        level = 1;
        closeElement("RecentFiles");
    }

    /**
     * Same shape as writeRecentFiles, with RecentConnection children.
     */
    private void writeRecentConnections() throws SAXException {
        List<String> recentCons = ConfigOptions.recentCons;
        level = 1;
        openElement("RecentConnections", null);
        for (String rencentCon : recentCons) {
            level = 2;
            writeElement("RecentConnection", rencentCon);
        }
        level = 1;
        closeElement("RecentConnections");
    }

    private void writeRecentServers() throws SAXException {
        List<ServerConfig> recentServers = ConfigOptions.recentServers;
        level = 1;
        openElement("RecentServers", null);
        for (ServerConfig server : recentServers) {
            level = 2;
            // Servers are attribute-only elements. A null title becomes an empty Title, while a
            // null URL drops the URL attribute because it is not passed through stringValue.
            openElement("RecentServer", createAttributes(new String[] { "URL", server.getUrl(), "Title", stringValue(server.getTitle()) }));
            endElement("RecentServer");
        }
        level = 1;
        closeElement("RecentServers");
    }

    /**
     * Same shape as writeRecentFiles, with RecentMainPath children.
     */
    private void writeRecentMainPaths() throws SAXException {
        List<String> recentMainPaths = ConfigOptions.recentMainPaths;
        level = 1;
        openElement("RecentMainPaths", null);
        for (String rencentMainPath : recentMainPaths) {
            level = 2;
            writeElement("RecentMainPath", rencentMainPath);
        }
        level = 1;
        closeElement("RecentMainPaths");
    }

    /**
     * Writes the database list element with the encryption level as an attribute, then one DB
     * element per configuration holding Property elements and any Extended entries.
     */
    private void writeDbList() throws SAXException {
        List<DBConfig> dbList = ConfigOptions.dbList;
        List<String> autoConnectedList = ConfigOptions.autoConnectedList;

        level = 1;
        byte encryptLevel = ConfigOptions.encryptLevel;
        // 写数据库信息
        openElement(ConfigConsts.DB_LIST, createAttributes(new String[] { ConfigConsts.ENCRYPT_LEVEL, encryptLevel + "" }));

        // With no list, the element is ended at once without an indent, giving an empty element
        // that still carries the encryption level.
        if (dbList != null) {
            int size = dbList.size();
            for (int i = 0; i < size; i++) {
                DBConfig dbConfig = dbList.get(i);
                level = 2;
                openElement(ConfigConsts.DB, createAttributes(new String[] { ConfigConsts.NAME, dbConfig.getName() }));
                level = 3;
                writeProperty(ConfigConsts.DB_URL, dbConfig.getUrl());
                writeProperty(ConfigConsts.DB_DRIVER, dbConfig.getDriver());
                writeProperty(ConfigConsts.DB_TYPE, dbConfig.getDBType() + "");
                writeProperty(ConfigConsts.DB_USER, dbConfig.getUser());
                String pwd = dbConfig.getPassword();
                // 加密级别为1时对密码进行加密
                if (encryptLevel == 1) {
                    // Only level 1 encrypts; any other level writes the password exactly as
                    // getPassword returns it.
                    pwd = PwdUtils.encrypt(pwd);
                }
                writeProperty(ConfigConsts.DB_PASSWORD, pwd);
                writeProperty(ConfigConsts.DB_BATCH_SIZE, dbConfig.getBatchSize() + "");
                // Auto-connect is derived from whether the name is in autoConnectedList, and a
                // null list gives false. Example: with the list [a, b], the configuration named b
                // writes true.
                writeProperty(ConfigConsts.DB_AUTO_CONNECT, String.valueOf(autoConnectedList != null && autoConnectedList.contains(dbConfig.getName())));
                writeProperty(ConfigConsts.DB_USE_SCHEMA, String.valueOf(dbConfig.isUseSchema()));
                writeProperty(ConfigConsts.DB_ADD_TILDE, String.valueOf(dbConfig.isAddTilde()));
                String extend = dbConfig.getExtend();
                // The extend text is parsed by Segment and each key becomes an Extended element;
                // blank or null text writes none.
                if (extend != null && extend.trim().length() > 0) {
                    Segment s = new Segment(extend);
                    for (Iterator it = s.keySet().iterator(); it.hasNext();) {
                        String key = (String)it.next();
                        String value = s.get(key);
                        writeExtended(key, value);
                    }
                }
                // 编码有值时才写
                if (StringUtils.isValidString(dbConfig.getDBCharset())) {
                    writeProperty(ConfigConsts.DB_CHARSET, dbConfig.getDBCharset());
                }
                if (StringUtils.isValidString(dbConfig.getClientCharset())) {
                    writeProperty(ConfigConsts.DB_CLIENT_CHARSET, dbConfig.getClientCharset());
                }
                writeProperty(ConfigConsts.DB_TRANS_CONTENT, String.valueOf(dbConfig.getNeedTranContent()));
                writeProperty(ConfigConsts.DB_TRANS_SENTENCE, String.valueOf(dbConfig.getNeedTranSentence()));
                writeProperty(ConfigConsts.DB_CASE_SENTENCE, String.valueOf(dbConfig.isCaseSentence()));

                // Back to level 2 so the closing DB tag is indented like its opening tag after the
                // level 3 properties.
                level = 2;
                closeElement(ConfigConsts.DB);
            }
            level = 1;
            closeElement(ConfigConsts.DB_LIST);
        } else {
            endElement(ConfigConsts.DB_LIST);
        }
    }

    private void writeProperty(String name, String value) throws SAXException {
        writeNameValue(ConfigConsts.PROPERTY, name, value);
    }

    private void writeExtended(String name, String value) throws SAXException {
        writeNameValue(ConfigConsts.EXTENDED, name, value);
    }

    /**
     * Property and Extended share this shape: an empty element with Name and Value attributes,
     * where a null value drops the Value attribute.
     */
    private void writeNameValue(String elementName, String name, String value) throws SAXException {
        openElement(elementName, createAttributes(new String[] { ConfigConsts.NAME, name, ConfigConsts.VALUE, value }));
        endElement(elementName);
    }

    private String stringValue(Object val) {
        if (val == null)
            return "";

        return val.toString();
    }

    /**
     * Reads the array as name-value pairs, so its length must be even, and a pair whose value is
     * null is skipped entirely. Example: {Name, k, Value, null} yields only Name=k. Each
     * attribute's type is the String class name.
     */
    private AttributesImpl createAttributes(String[] attrs) {
        AttributesImpl attrImpl = new AttributesImpl();
        int size = attrs.length;

        for (int i = 0; i < size; i += 2) {
            if (attrs[i + 1] != null) {
                attrImpl.addAttribute("", "", attrs[i], String.class.getName(), String.valueOf(attrs[i + 1]));
            }
        }
        return attrImpl;
    }

}
