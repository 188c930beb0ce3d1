// Stand-in for the engine's com.quatafen.dm.Env: only the members this project calls.
package com.quatafen.dm;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings: paths, default charset, text formats, null strings, DB session factories.
 */
public class Env {
	/** Buffer size used for file streams. */
	public static final int FILE_BUFSIZE = 64 * 1024;
	private static final int MIN_MERGE_BUFSIZE = 4 * 1024;

	private static String mainPath;
	private static String tempPath;
	private static String charset = "UTF-8";
	private static String dateFormat = "yyyy-MM-dd";
	private static String timeFormat = "HH:mm:ss";
	private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	private static String[] nullStrings = { "null", "n/a", "nan" };
	private static final Map<String, Object> sessionFactories = new HashMap<String, Object>();

	public static String getMainPath() {
		return mainPath;
	}

	public static void setMainPath(String path) {
		mainPath = path;
	}

	public static String getTempPath() {
		return tempPath;
	}

	public static void setTempPath(String path) {
		tempPath = path;
	}

	public static String getDefaultCharsetName() {
		return charset;
	}

	// The misspelling is the engine's name, as the callers use it.
	public static void setDefaultChartsetName(String name) {
		charset = name;
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static void setDateFormat(String format) {
		dateFormat = format;
	}

	public static String getTimeFormat() {
		return timeFormat;
	}

	public static void setTimeFormat(String format) {
		timeFormat = format;
	}

	public static String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public static void setDateTimeFormat(String format) {
		dateTimeFormat = format;
	}

	/** Texts read as null from text files (compared ignoring case). */
	public static String[] getNullStrings() {
		return nullStrings;
	}

	public static void setNullStrings(String[] strs) {
		nullStrings = strs;
	}

	/** Returns true when the text is one of the null strings. */
	public static boolean isNullString(String s) {
		if (nullStrings == null) return false;
		for (String n : nullStrings) {
			if (n != null && n.equalsIgnoreCase(s)) return true;
		}
		return false;
	}

	public static synchronized void setDBSessionFactory(String name, Object factory) {
		sessionFactories.put(name, factory);
	}

	public static synchronized Object getDBSessionFactory(String name) {
		return sessionFactories.get(name);
	}

	public static synchronized void clearDBSessionFactories() {
		sessionFactories.clear();
	}

	/**
	 * Buffer size for each of fileCount files merged at once: an eighth of the heap shared among
	 * them, between 4 KB and FILE_BUFSIZE.
	 */
	public static int getMergeFileBufSize(int fileCount) {
		long share = Runtime.getRuntime().maxMemory() / 8 / Math.max(1, fileCount);
		return (int) Math.max(MIN_MERGE_BUFSIZE, Math.min(FILE_BUFSIZE, share));
	}
}
