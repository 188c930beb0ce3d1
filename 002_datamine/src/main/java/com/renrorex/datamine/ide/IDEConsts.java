package com.renrorex.datamine.ide;

/**
 * Constants of the IDE.
 */
public class IDEConsts {
	/**
	 * Language of the interface: 0 Chinese, 1 English. The message bundles are English, so the
	 * default is English.
	 */
	public static int LANGUAGE = 1;

	/**
	 * Display text of data type code 0, the entry that lets a field keep the type found in the
	 * data.
	 */
	public static final String F_DISP_DEFAULT = LANGUAGE == 1 ? "Default" : "缺省";

	/**
	 * Sample patterns offered by the date format panel.
	 */
	public static final String[] dateFormats = new String[] { "yyyy-MM-dd", "yyyy/MM/dd",
			"yyyyMMdd", "yyyy.MM.dd", "MM/dd/yyyy", "dd/MM/yyyy", "dd.MM.yyyy", "MM-dd-yyyy",
			"dd-MM-yyyy", "yyyy-M-d", "yyyy/M/d", "M/d/yyyy", "d/M/yyyy", "MMM d, yyyy",
			"d MMM yyyy", "yyyy年MM月dd日" };

	public static final String[] timeFormats = new String[] { "HH:mm:ss", "HH:mm", "HH:mm:ss.SSS",
			"HHmmss", "H:mm:ss", "hh:mm:ss a", "hh:mm a", "HH时mm分ss秒" };

	public static final String[] dateTimeFormats = new String[] { "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
			"yyyyMMddHHmmss", "yyyy-MM-dd'T'HH:mm:ss", "MM/dd/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss",
			"dd.MM.yyyy HH:mm:ss", "yyyy-M-d H:mm:ss", "M/d/yyyy h:mm:ss a",
			"yyyy年MM月dd日 HH时mm分ss秒" };
}
