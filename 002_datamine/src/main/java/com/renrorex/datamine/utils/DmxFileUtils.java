package com.renrorex.datamine.utils;

import com.quatafen.common.DBConfig;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.DBCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.config.ServerDataConfig;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.DMClient;
import com.renrorex.datamine.server.DMService;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 用于创建和修改二进制矩式文件*.dm、*.dmx的工具类
 *
 */
public class DmxFileUtils {
	/**
	 * 根据原始数据文件创建二进制文件
	 * @param mtxFilePath 二进制文件路径
	 * @param filePath 原始数据文件路径
	 * @param ac 创建二进制文件参数
	 * @throws Exception
	 */
	public static void createMtxFromTxt(String mtxFilePath, String filePath, APIConfig ac) throws Exception {
		// Builds the text-source config from ac. The splitter overload below repeats these steps
		// and differs only in how the separator is chosen.
		DSConfigTxt dct = new DSConfigTxt();
		dct.setDateFormat(ac.getDateFormat());
		dct.setTimeFormat(ac.getTimeFormat());
		
		//是否把分隔符设置为逗号
		if(filePath.toLowerCase().endsWith("csv")) {
			dct.setSep(",");
		}
		
		dct.setDateTimeFormat(ac.getDateTimeFormat());
		dct.setMissingFormat(ac.getMissingFormat());//空值字符串
		dct.setSrcFilePath(filePath);
		
		// The JVM default locale is process-wide. The previous value is kept here so the finally
		// block can restore it.
		Locale tmpLocale = Locale.getDefault();
		Locale.setDefault(ac.getLocale());
		
		DMUtils.setMissingFormat(ac.getMissingFormat());
		
		// Env date formats and null strings are saved before the cursor is built. The finally
		// block restores whatever calcCursor or createMtx changed, on success or on exception.
		String sDateFormat = Env.getDateFormat();
		String sTimeFormat = Env.getTimeFormat();
		String sDateTimeFormat = Env.getDateTimeFormat();
		String[] nullStrings = Env.getNullStrings();

		try {
			// createMtx reads this cursor, so the restores in finally must stay after this call.
			ICursor cursor = dct.calcCursor();
			DMService.createMtx(mtxFilePath, cursor,dct);
		} finally {
			Env.setDateFormat(sDateFormat);
			Env.setTimeFormat(sTimeFormat);
			Env.setDateTimeFormat(sDateTimeFormat);
			Locale.setDefault(tmpLocale);
			Env.setNullStrings(nullStrings);
		}
		
	}
	
	/**
	 * 根据原始数据文件创建二进制文件
	 * @param mtxFilePath 二进制文件路径
	 * @param filePath 原始数据文件路径
	 * @param splitter 自定义切分字符
	 * @param ac 创建二进制文件参数
	 * @throws Exception
	 */
	public static void createMtxFromTxt(String mtxFilePath, String filePath, String splitter,APIConfig ac) throws Exception {
		DSConfigTxt dct = new DSConfigTxt();
		dct.setDateFormat(ac.getDateFormat());
		dct.setTimeFormat(ac.getTimeFormat());
		// splitter is passed on as given. There is no csv check and no null default here, unlike
		// the server overload.
		dct.setSep(splitter);
		dct.setDateTimeFormat(ac.getDateTimeFormat());
		dct.setMissingFormat(ac.getMissingFormat());//空值字符串
		dct.setSrcFilePath(filePath);
		
		Locale tmpLocale = Locale.getDefault();
		Locale.setDefault(ac.getLocale());
		
		DMUtils.setMissingFormat(ac.getMissingFormat());
		
		String sDateFormat = Env.getDateFormat();
		String sTimeFormat = Env.getTimeFormat();
		String sDateTimeFormat = Env.getDateTimeFormat();
		String[] nullStrings = Env.getNullStrings();

		try {
			ICursor cursor = dct.calcCursor();
			DMService.createMtx(mtxFilePath, cursor,dct);
		} finally {
			Env.setDateFormat(sDateFormat);
			Env.setTimeFormat(sTimeFormat);
			Env.setDateTimeFormat(sDateTimeFormat);
			Locale.setDefault(tmpLocale);
			Env.setNullStrings(nullStrings);
		}
	}
	
	/**
	 * 创建二进制文件
	 * @param mtxFilePath 二进制文件路径
	 * @param rs 数据库查询结果集
	 * @param ac 创建二进制文件参数
	 * @throws Throwable
	 */
	public static void createMtxFromDB(String mtxFilePath, ResultSet rs, APIConfig ac) throws Throwable {
		DMService.createMtx(mtxFilePath, rs,null);
	}
	
	/**
	 * 创建二进制文件
	 * @param mtxFilePath 二进制文件路径
	 * @param sql  数据库查询语句
	 * @param dbType  数据库类型
	 * @param driver
	 * @param url
	 * @param user
	 * @param password
	 * @param ac 创建二进制文件参数
	 * @throws Throwable
	 */
	public static void createMtxFromDB(String mtxFilePath, String sql, int dbType,
			String driver, String url,
			String user, String password, APIConfig ac) throws Throwable {
		// The data source is registered under the fixed name "apidb" in a fresh Context, so the
		// name only has to be unique within this call.
		String dsn = "apidb";
		DBConfig df = new DBConfig(dbType);
		df.setDriver(driver);
		df.setUrl(url);
		df.setUser(user);
		df.setPassword(password);
		df.setName(dsn);
		DataSource ds = new DataSource(df);
		try {
			Context context = new Context();
			context.setDBSession(dsn, ds.getDBSession());
			// The cursor runs sql on the session opened from ds, and createMtx reads it.
			ICursor cursor = new DBCursor(sql, null, null, new DBObject(ds.getDBSession()), null, context);
			DMService.createMtx(mtxFilePath, cursor, null);
		} finally {
			ds.close();
		}
	}
	
	/**
	 * 服务器端：通过SQL创建二进制文件
	 * @param surl 服务器连接信息：ip[:port]
	 * @param newName 新文件名
	 * @param dsName 数据源名称
	 * @param sql  数据库查询语句
	 * @param ac 创建二进制文件参数
	 * @throws Exception
	 */
	public static void createMtxOnServer(String surl, String newName, String dsName, String sql, APIConfig ac) throws Exception {
		IDEClient.createMtx(surl, newName, dsName, sql);
	}
	
	/**
	 * 服务器端：通过原始数据文件创建二进制文件
	 * @param surl 服务器连接信息：ip[:port]
	 * @param newNames 新文件名称列表
	 * @param dataNames 数据文件名称列表
	 * @param ac 创建二进制文件参数
	 * @throws Exception
	 */
	public static void createMtxFromTxtOnServer(String surl, List<String> newNames, List<String> dataNames, APIConfig ac) throws Exception {
		DSConfigTxt dct = new DSConfigTxt();
		dct.setDateFormat(ac.getDateFormat());
		dct.setTimeFormat(ac.getTimeFormat());
		// Only the first data file decides the separator and becomes the source path. All files in
		// dataNames share this one config. With an empty list the path is "" and no comma
		// separator is set.
		String filePath = dataNames.size()>0?dataNames.get(0):"";
		if(filePath.toLowerCase().endsWith("csv")) {
			dct.setSep(",");
		}
		dct.setDateTimeFormat(ac.getDateTimeFormat());
		dct.setMissingFormat(ac.getMissingFormat());//空值字符串
		dct.setSrcFilePath(filePath);
		IDEClient.createMtx(surl, newNames, dataNames, dct);
	}
	
	/**
	 * 服务器端：通过原始数据文件创建二进制文件
	 * @param surl 服务器连接信息：ip[:port]
	 * @param newNames 新文件名称列表
	 * @param dataNames 数据文件名称列表
	 * @param splitter 自定义切分字符
	 * @param ac 创建二进制文件参数
	 * @throws Exception
	 */
	public static void createMtxFromTxtOnServer(String surl, List<String> newNames, List<String> dataNames, String splitter, APIConfig ac) throws Exception {
		DSConfigTxt dct = new DSConfigTxt();
		dct.setDateFormat(ac.getDateFormat());
		dct.setTimeFormat(ac.getTimeFormat());
		String filePath = dataNames.size()>0?dataNames.get(0):"";
		// A null splitter falls back to a tab.
		if(splitter==null) {
			splitter = "\t";
		}
		dct.setSep(splitter);
		
		dct.setDateTimeFormat(ac.getDateTimeFormat());
		dct.setMissingFormat(ac.getMissingFormat());//空值字符串
		dct.setSrcFilePath(filePath);
		IDEClient.createMtx(surl, newNames, dataNames, dct);
	}
	
	/**
	 * 获取服务器上的文件信息
	 * @param surl 服务器连接信息
	 * @return
	 * @throws Exception
	 */
	public static ServerInfo listFilesOnServer(String surl) throws Exception {
		// The URL is stored statically on DMClient, so it stays set after this call.
		DMClient.setServerUrl(surl);
		ServerDataConfig sdc = IDEClient.listFiles(surl);
		return new ServerInfo(sdc);
	}
	
	/**
	 * 导出到csv文件
	 * @param csvFilePath 输出文件路径
	 * @param dmct 数据记录矩式文件对象
	 * @throws Exception
	 */
	public static void exportCsv(String csvFilePath, DMCTable dmct) throws Exception {
		exportCsv(csvFilePath, dmct, false);
		
	}
	
	/**
	 * 导出到csv文件
	 * @param csvFilePath 输出文件路径
	 * @param dmct 数据记录矩式文件对象
	 * @param quotation 是否用双引号
	 * @throws Exception
	 */
	public static void exportCsv(String csvFilePath, DMCTable dmct, boolean quotation) throws Exception {
		FileObject fo = new FileObject(csvFilePath);
		if(quotation) {
			// Option "ct" writes a header row, and the added "q" also wraps values in double
			// quotes.
			dmct.exportSel(fo, null, "cqt");//设置表头,并用引号双引号
		} else {
			dmct.exportSel(fo, null, "ct");//设置表头
		}
	}
	
	/**
	 * 导出预测结果到文件，预测值在前
	 * @param csvFilePath 输出文件路径
	 * @param dmct 数据记录矩式文件对象
	 * @throws Exception
	 */
	public static void exportResultFile(String csvFilePath, DMCTable dmct) throws Exception {
		exportResultFile(csvFilePath, dmct, true);
	}
	
	/**
	 * 导出预测结果到文件，后缀为csv时按csv格式导出
	 * @param csvFilePath 输出文件路径
	 * @param dmct 数据记录矩式文件对象
	 * @param predictAhead 预测值（最后一列）是否放在最前
	 * @throws Exception
	 */
	public static void exportResultFile(String csvFilePath, DMCTable dmct, boolean predictAhead) throws Exception {
		FileObject fo = new FileObject(csvFilePath);
		String opt = "t";
		if(csvFilePath!=null) {
			// Compares the last three characters, or the whole path when it is shorter than three.
			// For example, "out.csv" gives index 4, then "csv", so opt becomes "ct"; "out.txt"
			// keeps "t".
			int index = csvFilePath.length()<3?0:csvFilePath.length()-3;
			String extension = csvFilePath.substring(index);
			if(extension.equalsIgnoreCase("csv")) {
				opt = "ct";//设置表头
			}
		}
		if(predictAhead) {//预测值在前
			// Moves the last column, the prediction, to the front and keeps the others in order.
			// For example, [a, b, pred] becomes [pred, a, b]. At least one column is needed, since
			// cns[iCount-1] is read unconditionally.
			String[] cns = dmct.getColNames();
			int iCount = cns.length;
			ArrayList<String> cnList = new ArrayList<String>(iCount);
			cnList.add(cns[iCount-1]);
			for (int i = 0; i < iCount-1; i++) {
				cnList.add(cns[i]);
			}
			dmct.exportSel(fo, cnList, opt);
		} else {
			dmct.exportSel(fo, null, opt);
		}
	}
	
	/**
	 * 导出到csv文件
	 * @param csvFilePath 输出文件路径
	 * @param mtxFilePath 数据记录矩式文件
	 * @throws Exception
	 */
	public static void exportCsv(String csvFilePath, String mtxFilePath) throws Exception {
		exportCsv(csvFilePath, mtxFilePath, false);
	}
	
	/**
	 * 导出到csv文件
	 * @param csvFilePath 输出文件路径
	 * @param mtxFilePath 数据记录矩式文件
	 * @param quotation 是否用双引号
	 * @throws Exception
	 */
	public static void exportCsv(String csvFilePath, String mtxFilePath, boolean quotation) throws Exception {
		// The table is opened here only for this export and closed right after it.
		DMCTable dmct = new DMCTable();
		dmct.load(mtxFilePath);
		try {
			exportCsv(csvFilePath,dmct,quotation);
		} finally {
			dmct.close();
		}
	}
	
	/**
	 * 导出到txt文件
	 * @param txtFilePath 输出文件路径
	 * @param dmct 数据记录矩式文件对象
	 * @throws Exception
	 */
	public static void exportTxt(String txtFilePath, DMCTable dmct) throws Exception {
		FileObject fo = new FileObject(txtFilePath);
		dmct.exportSel(fo, null, "t");//设置表头
	}
	
	/**
	 * 导出到txt文件
	 * @param txtFilePath 输出文件路径
	 * @param mtxFilePath 数据记录矩式文件
	 * @throws Exception
	 */
	public static void exportTxt(String txtFilePath, String mtxFilePath) throws Exception {
		DMCTable dmct = new DMCTable();
		dmct.load(mtxFilePath);
		try {
			exportTxt(txtFilePath,dmct);
		} finally {
			dmct.close();
		}
	}

	/**
	 * 根据原始数据文件创建二进制文件
	 * @param mtxFilePath 二进制文件路径
	 * @param filePath 原始数据文件路径
	 * @throws Exception
	 */
	public static void createMtxFromTxt(String mtxFilePath, String filePath) throws Exception {
		// Uses APIConfig.getDefault() for the formats, the missing-value string and the locale.
		createMtxFromTxt(mtxFilePath, filePath, APIConfig.getDefault());
	}

	/**
	 * 服务器端：根据原始数据文件创建二进制文件
	 * @param surl 服务器连接信息：ip[:port]
	 * @param newName 二进制文件名称
	 * @param dataName 数据文件名
	 * @throws Exception
	 */
	public static void createMtxFromTxtOnServer(String surl, String newName, String dataName) throws Exception {
		// Wraps the single names in one-element lists. The separator then follows the csv-suffix
		// rule of the list overload.
		List<String> newNames = new ArrayList<String>();
		newNames.add(newName);
		List<String> dataNames = new ArrayList<String>();
		dataNames.add(dataName);
		createMtxFromTxtOnServer(surl, newNames, dataNames, APIConfig.getDefault());
	}

	/**
	 * 服务器端：通过SQL创建二进制文件
	 * @param surl 服务器连接信息：ip[:port]
	 * @param newName 新文件名
	 * @param dsName 数据源名称
	 * @param sql  数据库查询语句
	 * @throws Exception
	 */
	public static void createMtxOnServer(String surl, String newName, String dsName, String sql) throws Exception{
		createMtxOnServer(surl, newName, dsName, sql, APIConfig.getDefault());
	}

}
