/*
 * Converts a Dict to and from a tabular text or csv file with the five columns Name, Type,
 * DateFormat, Used and Importance. write builds one Table row per field and exports it; read
 * imports the file and rebuilds fields by column index. getTypeString and getStringType translate
 * between type codes and names, and they are inverse for the eight listed names. isTarget and
 * mapValues are not written, so a round trip drops them.
 */
package com.renrorex.datamine.dictionary;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.IOException;
import java.util.List;

/**
 * 字典工具类
 *
 */
public class DictUtil {
	/**
	 * The header order must match the COL_* indices that read uses.
	 */
	private static final String[] HEADERS = new String[]{
		"Name","Type","DateFormat","Used","Importance"
	};

	/**--------------    数据字典文件的列字段     ----------------*/
	/**
	 * 名称字段列
	 */
	private static final int COL_NAME = 0;
	/**
	 * 类型字段列
	 */
	private static final int COL_TYPE = 1;
	/**
	 * 日期格式字段列
	 */
	private static final int COL_DATE_FORMAT = 2;
	/**
	 * 是否使用字段列
	 */
	private static final int COL_USED = 3;
	/**
	 * 重要性字段列
	 */
	private static final int COL_IMPORTANCE = 4;
	
	/**
	 * 把字典信息写入txt/csv等格式文件
	 * @param filePath
	 * @param dict
	 */
	public static void write(String filePath,Dict dict){
		if(dict==null)return;
		Table t = new Table(HEADERS);
		List<DictField> fieldList = dict.getFieldList();
		// A null dictionary or a null field list writes no file at all.
		if(fieldList==null)return;
		for(DictField field:fieldList){
			// The type is written as its name. An unknown code becomes "", which read turns back
			// into 0.
			t.newLast(new Object[]{
					field.getName(),
					getTypeString(field.getType()),
					field.getDateFormat(),
					field.isUsed(),
					field.getImportance()
			});
		}
		DMUtils.exportTable(filePath, t);
	}
	/**
	 * 从txt/csv文件中读取数据字典信息
	 * @param filePath
	 * @return
	 * @throws IOException 
	 */
	public static Dict read(String filePath) throws IOException{
		FileObject fo = new FileObject(filePath, ConfigOptions.sCharset, null, null);
		// The option gets "c" added when the path ends in ".csv", ignoring case; for example,
		// "dict.CSV" gives "tqc".
		String opt = "tq";
		if(filePath.toLowerCase().endsWith(".csv")){
			opt += "c";
		}
		
		Table t = (Table)fo.importSeries(opt);
		
		Dict dict = new Dict();
		
		
		int len = t.length() ;
		BaseRecord r;
		DictField field;
		Object type;
		byte btype;
		
		// Table records are numbered from 1, so the loop runs from 1 through len.
		for(int i=1;i<=len;i++){
			r = t.getRecord(i);
			field = new DictField();
			field.setName(stringValue(r.getFieldValue(COL_NAME)));
			type = r.getFieldValue(COL_TYPE);
			// The type defaults to 0 when the cell is empty or its name is not recognized.
			btype = 0;
			if(StringUtils.isValidString(type)){
				btype = getStringType((String)type);
			}
			field.setType(btype);
			field.setDateFormat(stringValue(r.getFieldValue(COL_DATE_FORMAT)));
			// A missing or unparsable Used cell means true. Boolean.parseBoolean returns true only
			// for "true" (ignoring case), so "yes" reads as false.
			field.setUsed(booleanValue(r.getFieldValue(COL_USED)));
			field.setImportance(doubleValue(r.getFieldValue(COL_IMPORTANCE)));
			dict.addField(field);
		}
		
		return dict;
	}
	
	/**
	 * 把类别名称转化为类型代码，无法识别时返回0
	 * @param stype String
	 */
	public static byte getStringType(String stype){
		// Names are compared ignoring case; for example, "numerical" gives 11.
		if(!StringUtils.isValidString(stype)){
			return 0;
		}else if("Identity".equalsIgnoreCase(stype)){
			return 20;
		}else if("Count".equalsIgnoreCase(stype)){
			return 12;
		}else 	if("Datetime".equalsIgnoreCase(stype)){
			return 13;
		}else 	if("Categorical".equalsIgnoreCase(stype)){
			return 3;
		}else if("Text".equalsIgnoreCase(stype)){
			return 21;
		}else if("Numerical".equalsIgnoreCase(stype)){
			return 11;
		}else if("Unary".equalsIgnoreCase(stype)){
			return 2;
		}else if("Binary".equalsIgnoreCase(stype)){
			return 1;
		}
		
		return 0;
	}
	/**
	 * 把类型代码转化为类别名称
	 * @param type byte
	 */
	public static String getTypeString(byte type){
		switch(type){
		case 1: return "Binary";
		case 2: return "Unary";
		case 3: return "Categorical";
		case 11: return "Numerical";
		case 12: return "Count";
		case 13: return "Datetime";
		case 20: return "Identity";
		case 21: return "Text";
			
		}
		
		// Any code outside the eight cases returns "".
		return "";
	}

	/**
	 * 返回字符串对象的字符串值
	 * @param val Object
	 * @return String
	 */
	private static String stringValue(Object val){
		// Values that isValidString rejects become null rather than a string.
		return StringUtils.isValidString(val)?val.toString():null;
	}
	
	/**
	 * 返回字符串对象的布尔值，无效时默认为true
	 * @param val
	 * @return
	 */
	private static boolean booleanValue(Object val){
		try{
			if(!StringUtils.isValidString(val)){
				return true;
			}
			return Boolean.parseBoolean((String)val);
		}catch(Exception ex){
			return true;
		}
	}
	
	/**
	 * 返回对象的数值
	 * @param val
	 * @return
	 */
	private static double doubleValue(Object val){
		// A Number is used directly and a valid string is parsed; for example, "0.75" gives 0.75,
		// while "abc" or null give 0.
		if(val==null){
			return 0;
		}else if(val instanceof Number){
			return ((Number)val).doubleValue();
		}else if(StringUtils.isValidString(val)){
			try{
				return Double.parseDouble((String)val);
			}catch(Exception ex){
				return 0;
			}
		}else{
			return 0;
		}
	}
}
