/*
 * Holds the settings for importing a spreadsheet file: sheet by number or name, a start row and an
 * optional end row, plus the path, title flag, field names and display limit inherited from
 * DSConfig. getExpStr turns these settings into an xlsimport expression. calcTable evaluates that
 * expression to a Table, and calcCursor evaluates it to a cursor, either directly with the cursor
 * option or by wrapping the table in ExcelTableCursor. The same four fields travel through
 * Externalizable streams and through JSON.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.common.Escape;
import com.quatafen.dm.Context;
import com.quatafen.dm.ILineInput;
import com.quatafen.dm.Table;
import com.quatafen.dm.UserUtils;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.metadata.DSConfig;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class DSConfigExcel extends DSConfig {

	private static final long serialVersionUID = 0x10005;
	
	// sheet(sheetName/sheetIndex) 值为String或Number
	private Object sheet = new Integer(1); 
	
	// 起始行号
	private int startRow = 0 ;
	
	// 结束行号
	private int endRow = 10000; 
	
	// 是否忽略结束行之后的数据
	private boolean useEnd = false;

	public DSConfigExcel(){
		super((byte) 1);
	}
	
	/**
	 * Decides the path taken in calcCursor; only the file name ending is checked, ignoring case.
	 */
	public boolean isXlsx(){
		return (srcFilePath != null) && srcFilePath.toLowerCase().endsWith("xlsx");
	}

	public Object getSheet() {
		return sheet;
	}

	public void setSheet(Object sheet) {
		this.sheet = sheet;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public boolean isUseEnd() {
		return useEnd;
	}

	public void setUseEnd(boolean useEnd) {
		this.useEnd = useEnd;
	}
	
	private String buildOpt(boolean isCursor){
		String opt = getOpt();
		if(isCursor){
			if(opt.length() > 0) opt = "@"+opt+"c";
			else opt = "@c";
		}else{
			if(opt.length() > 0) opt = "@"+opt;
		}
		return opt;
	}
	
	/**
	 * Only the title flag adds an option letter.
	 */
	public String getOpt() {
		String opt = "";
		if(hasTitle) opt += "t";
		return opt;
	}
	
	/**
	 * Trims the entries of the given array in place and keeps that same array, so the caller's
	 * array changes too.
	 */
	public void setFieldNames(String[] fieldNames){
		this.fieldNames = fieldNames;
		if(fieldNames != null){
			for(int i=0; i<fieldNames.length; i++){
				fieldNames[i] = fieldNames[i].trim();
			}
		}
	}

	//获取导入表达式
	public String getExpStr(boolean isCursor) {
		// Builds file(quoted path).xlsimport, then the options, then (;sheet,start:end). A Number
		// sheet is written bare, a sheet name is quoted, and a null sheet falls back to 1.
		StringBuffer buf = new StringBuffer();
		buf.append("file(" + Escape.addEscAndQuote(getSrcFilePath()) + ")");
		buf.append(".xlsimport");
		buf.append(buildOpt(isCursor));
		buf.append("(");
		buf.append(";");
		
		if(sheet != null) {
			buf.append(sheet instanceof Number ? sheet.toString() : Escape.addEscAndQuote(sheet.toString()));
			buf.append(",");
		}else{
			buf.append("1,");
		}
		buf.append(startRow);
		buf.append(":");
		// The range end stays -1, which writes nothing after the colon, unless useEnd or useDisp
		// is set. Example: startRow 5, dispNumber 100 and endRow 50 with both flags gives min(104,
		// 50) = 50; with only useDisp it gives 104.
		int fetchEnd = -1;
		if(this.useEnd){
			if (this.useDisp) {
				fetchEnd = Math.min(startRow + dispNumber - 1, endRow);
			}else{ 
				fetchEnd = endRow;
			}
		}else{
			if(this.useDisp){
				fetchEnd = startRow + dispNumber - 1;
			}
		}
		
		// With no end, the range is left open, as in "5:".
		if(fetchEnd > -1) buf.append(fetchEnd);

		buf.append(")");
		
		return buf.toString();
	}
	
	//获取游标
	public ICursor calcCursor() {
		// An xlsx file is read through the cursor option. Other files are loaded as a whole table
		// and then wrapped. Option "t" is always passed, because the wrapper's first line is the
		// field names.
		if(this.isXlsx()) {
			Expression exp = new Expression(getExpStr(true));
			return (ICursor)exp.calculate(new Context());
		}else {
			Table t = calcTable();
			return UserUtils.newCursor(new ExcelTableCursor(t), "t");
		}
	}
	
	class TableCursor implements ILineInput{
		Table t;
		
		int row = 0;
		
		public TableCursor(Table t) {
			this.t = t;
		}
		
		public Object[] readLine() throws IOException {
			if(row==0) {
				row++;
				return t.dataStruct().getFieldNames();
			}else {
				row++;
				if(row > t.length())  return null;
				return t.getRecord(row).getFieldValues();
			}
		}

		public boolean skipLine() throws IOException {
			if(row >= t.length()) return false;
			row++;
			return true;
		}

		public void close() throws IOException {}
		
	}
	
	class ExcelTableCursor implements ILineInput{
		
		Table table;
		
		int row = 0;
		
		public ExcelTableCursor(Table t) {
			 table = t;
		}
		
		/**
		 * Returns the field names first, then records 1 to length, because row 0 is the header
		 * slot and getRecord takes 1-based positions; after the last record it returns null.
		 * Example: a two-record table yields the names, record 1, record 2, then null.
		 */
		public Object[] readLine() throws IOException {
			if(row==0) {
				row++;
				return table.dataStruct().getFieldNames();
			}else {
				if(row > table.length())  return null;
				return table.getRecord(row++).getFieldValues();
			}
		}

		/**
		 * Skipping advances the same counter, so a skip at row 0 passes over the names line.
		 */
		public boolean skipLine() throws IOException {
			if(row > table.length()) return false;
			row++;
			return true;
		}
		
		public void close() throws IOException {}

	}
	
	//获取表
	public Table calcTable() {
		Expression exp = new Expression(getExpStr(false));
		Table data = (Table)exp.calculate(new Context());
		
		// Field names with leading or trailing spaces are trimmed, and rename runs only when at
		// least one name changed.
		if(data != null) {  //处理字段名首尾的空格
			String[] names = data.dataStruct().getFieldNames();
			String[] newNames = new String[names.length];
			boolean changed = false;
			for (int i=0; i<names.length; i++) {
				newNames[i] = names[i].trim();
				if(!changed) {
					if(!newNames[i].equals(names[i])) changed = true;
				}
			}
			if(changed) data.rename(names, newNames);
		}
		
		//处理字段
		if(fieldNames != null && fieldNames.length > 0) {
			if(hasTitle && data != null) {data = data.fieldsValues(fieldNames);}
		}

		return data;
	}
	
	public DSConfig deepClone() {
		// Copies the type, path, title flag, field names, display settings and the Excel-specific fields.
		DSConfigExcel dsc = new DSConfigExcel();
		dsc.setConfigType(super.getConfigType());
		dsc.setSrcFilePath(super.getSrcFilePath());
		dsc.setHasTitle(super.isHasTitle());
		// Field names are copied into a new array, while sheet is shared by reference.
		dsc.fieldNames = this.fieldNames == null ? null : this.fieldNames.clone();
		dsc.useDisp = this.useDisp;
		dsc.dispNumber = this.dispNumber;

		dsc.sheet = this.sheet;
		dsc.startRow = this.startRow;
		dsc.endRow = this.endRow;
		dsc.useEnd = this.useEnd;
		return dsc;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// The version byte and the field order must match readExternal, which reads the byte and
		// ignores its value.
		out.writeByte(1); //版本号
		out.writeObject(sheet);
		out.writeInt(startRow);
		out.writeInt(endRow);
		out.writeBoolean(useEnd);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readByte(); //版本号
		sheet = in.readObject();
		startRow = in.readInt();
		endRow = in.readInt();
		useEnd = in.readBoolean();
	}

	//////////////////JSON序列化方法/////////////////
	public DSConfigExcel(JSONObject jo)
	{
		// A null object leaves every field at its initializer: sheet 1, rows 0 to 10000, useEnd
		// false.
		if (jo == null) {
			return;
		}

		super.setJSONObject(jo);

		sheet = getObject(jo,"sheet");
		startRow = getInt(jo, "startRow");
		useEnd = getBoolean(jo, "useEnd");
		endRow = getInt(jo, "endRow");
		
	}
	
	public String toJSONString()throws JSONException
	{
		JSONObject jo = new JSONObject();
		super.putJSONObject(jo);

		// These keys must match the ones read by the JSON constructor.
		jo.put("sheet", sheet);
		jo.put("startRow", startRow);
		jo.put("useEnd", useEnd);
		jo.put("endRow", endRow);

		return jo.toString();
	}
}
