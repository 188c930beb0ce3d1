package com.renrorex.datamine.ide.config;

import com.quatafen.app.config.ConfigConsts;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.ConfigHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The IDE's config file <start.home>/config/miningconfig.xml, written by ConfigOptionsWriter.
 * Loading puts each option's text into ConfigOptions.options and fills the data source and
 * recent lists of ConfigOptions.
 */
public class ConfigFile {
	private static final String CONFIG_DIR_NAME = "config";
	private static final String CONFIG_FILE_NAME = "miningconfig.xml";

	/**
	 * The config file, or null when start.home is not set.
	 */
	public static File getConfigFile() {
		String startHome = IDEUtils.getStartHome();
		if (!StringUtils.isValidString(startHome)) {
			return null;
		}
		return new File(new File(startHome, CONFIG_DIR_NAME), CONFIG_FILE_NAME);
	}

	/**
	 * Reads the config file. False when there is none to read.
	 */
	public static boolean load() throws Exception {
		File f = getConfigFile();
		if (f == null || !f.isFile()) {
			return false;
		}
		InputStream is = new FileInputStream(f);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 不解析外部实体
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = spf.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(new OptionsHandler());
			xmlReader.parse(new InputSource(is));
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Writes a config file of the current options, replacing a file that could not be read.
	 * Without start.home there is nowhere to write, and nothing is done.
	 */
	public static void newInstance() throws Exception {
		if (getConfigFile() == null) {
			return;
		}
		save();
	}

	public static void save() throws Exception {
		File f = getConfigFile();
		if (f == null) {
			throw new RQException(IdeMessage.get().getMessage("dmserverconfig.nostarthome"));
		}
		File dir = f.getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		new ConfigOptionsWriter().write(f.getAbsolutePath());
	}

	/**
	 * Adds the option and recent lists to the data source part that ConfigHandler reads.
	 */
	private static class OptionsHandler extends ConfigHandler {
		private StringBuffer text = new StringBuffer();

		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			text.setLength(0);
			if (qName.equals("Option")) {
				String name = attributes.getValue("Name");
				if (StringUtils.isValidString(name)) {
					ConfigOptions.options.put(name, attributes.getValue("Value"));
				}
			} else if (qName.equals("RecentFiles")) {
				ConfigOptions.recentFiles = new ArrayList<String>();
			} else if (qName.equals("RecentConnections")) {
				ConfigOptions.recentCons = new ArrayList<String>();
			} else if (qName.equals("RecentServers")) {
				ConfigOptions.recentServers = new ArrayList<ServerConfig>();
			} else if (qName.equals("RecentServer")) {
				String title = attributes.getValue("Title");
				ConfigOptions.recentServers.add(new ServerConfig(attributes.getValue("URL"),
						StringUtils.isValidString(title) ? title : null));
			} else if (qName.equals("RecentMainPaths")) {
				ConfigOptions.recentMainPaths = new ArrayList<String>();
			} else {
				if (qName.equalsIgnoreCase(ConfigConsts.DB_LIST)) {
					// ConfigHandler adds the auto-connected names to the list it finds, so the
					// list of an earlier load is dropped here
					ConfigOptions.autoConnectedList = new ArrayList<String>();
				}
				super.startElement(uri, localName, qName, attributes);
			}
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			String value = text.toString().trim();
			if (qName.equals("RecentFile")) {
				ConfigOptions.recentFiles.add(value);
			} else if (qName.equals("RecentConnection")) {
				ConfigOptions.recentCons.add(value);
			} else if (qName.equals("RecentMainPath")) {
				ConfigOptions.recentMainPaths.add(value);
			} else {
				super.endElement(uri, localName, qName);
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			text.append(ch, start, length);
			super.characters(ch, start, length);
		}
	}
}
