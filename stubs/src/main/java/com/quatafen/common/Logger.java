// Stand-in for the engine's com.quatafen.common.Logger: only the members this project calls.
package com.quatafen.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Static log. A message goes to each target when its level is at least the global level and at
 * least the target's own level. The targets come from setPropertyConfig: "Logger" lists target
 * names (comma separated); each name's value is "Console" or a file path (appended to), with
 * optional NAME.Level and NAME.Encoding. Until then there is one console target.
 */
public class Logger {
	public static final String DEBUG = "DEBUG";
	public static final String INFO = "INFO";
	public static final String WARNING = "WARNING";
	public static final String SEVERE = "SEVERE";
	public static final String OFF = "OFF";

	private static final String[] LEVELS = { DEBUG, INFO, WARNING, SEVERE, OFF };
	private static final int L_DEBUG = 0, L_INFO = 1, L_SEVERE = 3;

	private static int level = L_INFO;
	private static List<Target> targets = new ArrayList<Target>();

	static {
		targets.add(new Target(null, -1));
	}

	private static class Target {
		final Writer file; // null for the console
		final int level; // -1: no level of its own

		Target(Writer file, int level) {
			this.file = file;
			this.level = level;
		}
	}

	/** The index of a level name (case ignored; WARN and ERROR accepted too), or -1. */
	private static int levelOf(String name) {
		if (name == null) return -1;
		name = name.trim();
		if (name.equalsIgnoreCase("WARN")) return 2;
		if (name.equalsIgnoreCase("ERROR")) return L_SEVERE;
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/** An unknown level name leaves the level unchanged. */
	public static synchronized void setLevel(String name) {
		int l = levelOf(name);
		if (l >= 0) level = l;
	}

	public static synchronized void setPropertyConfig(Properties props) {
		if (props == null) return;
		String names = props.getProperty("Logger");
		if (names == null) return;
		List<Target> list = new ArrayList<Target>();
		for (String name : names.split(",")) {
			name = name.trim();
			String dest = props.getProperty(name);
			if (name.length() == 0 || !StringUtils.isValidString(dest)) continue;
			int l = levelOf(props.getProperty(name + ".Level"));
			if (dest.trim().equalsIgnoreCase("Console")) {
				list.add(new Target(null, l));
				continue;
			}
			String enc = props.getProperty(name + ".Encoding");
			if (!StringUtils.isValidString(enc)) enc = "UTF-8";
			try {
				java.io.File f = new java.io.File(dest.trim());
				if (f.getParentFile() != null) f.getParentFile().mkdirs();
				list.add(new Target(new OutputStreamWriter(new FileOutputStream(f, true), enc), l));
			} catch (IOException e) {
				System.err.println("Cannot open log file " + dest + ": " + e);
			}
		}
		for (Target t : targets) {
			if (t.file != null) {
				try {
					t.file.close();
				} catch (IOException e) {
				}
			}
		}
		targets = list;
	}

	public static void debug(Object msg) {
		log(L_DEBUG, msg);
	}

	public static void info(Object msg) {
		log(L_INFO, msg);
	}

	public static void error(Object msg) {
		log(L_SEVERE, msg);
	}

	private static synchronized void log(int msgLevel, Object msg) {
		if (msgLevel < level) return;
		String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " ["
				+ LEVELS[msgLevel] + "] ";
		if (msg instanceof Throwable) {
			StringWriter sw = new StringWriter();
			((Throwable) msg).printStackTrace(new PrintWriter(sw));
			text += sw.toString().trim();
		} else {
			text += msg;
		}
		for (Target t : targets) {
			if (msgLevel < t.level) continue;
			if (t.file == null) {
				System.out.println(text);
			} else {
				try {
					t.file.write(text + System.lineSeparator());
					t.file.flush();
				} catch (IOException e) {
					System.err.println(text);
				}
			}
		}
	}
}
