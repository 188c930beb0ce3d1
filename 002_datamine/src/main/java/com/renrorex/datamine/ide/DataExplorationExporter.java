/*
 * Builds an .xlsx workbook that summarises a data-mining model's fields. export creates the
 * workbook, writes a per-type statistics sheet named Variables, adds one target-dependent sheet
 * chosen by the model's target type, then saves the file and returns any warnings. All build
 * methods share the workbook, the field list, the chosen target field, a style cache and a running
 * sheet suffix held in instance fields, so export has to set these before the others run. Each
 * sheet is filled top to bottom by a local currentRow counter, with section headings in column 0
 * and tables from column 1. Categorical tables that would pass the sheet row limit continue on
 * numbered sheets, and variables too large for any sheet are skipped and noted in the returned
 * message.
 */
package com.renrorex.datamine.ide;

import com.quatafen.common.Escape;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.excel.ExcelUtils;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.graph.GraphUtil;
import com.renrorex.datamine.ide.graph.PanelGraphScatter;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelMetaData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Holds the state of one export run; every private builder relies on workbook and fieldList having
 * been set by export.
 */
public class DataExplorationExporter {
	/**
	 * Row limit of an .xlsx sheet (2^20 = 1048576); the categorical loops compare their row needs
	 * against it to decide whether to skip a variable or start a new sheet.
	 */
	private static int MAX_ROWS = 1048576;

	/**
	 * Created on first need by cellStyle, the first time a valid format string is seen, and reused
	 * for every later format lookup.
	 */
	private XSSFDataFormat dataFormat = null;
	/**
	 * Maps a "flags_format" string key to a style, so each combination is created once in the
	 * workbook instead of once per cell.
	 */
	private Map<Object, XSSFCellStyle> styleCache = new HashMap<Object, XSSFCellStyle>();
	private XSSFWorkbook workbook = null;
	/**
	 * Drawing for the scatter images, created from the first sheet that receives a picture and
	 * kept for every later picture.
	 */
	private XSSFDrawing drawing = null;

	private List<DMField> fieldList;
	/**
	 * Chosen in export; only writeCorrelationSection reads it, as the second field handed to each
	 * scatter panel.
	 */
	private DMField targetField;

	/**
	 * Counter appended to overflow sheet names, giving for example "With Binary Target Variable1"
	 * and then "...2"; it is shared by all target sheets and incremented after each use.
	 */
	private int sheetSuffix = 1;

	/**
	 * Collects warnings for variables skipped because their category count cannot fit in a sheet,
	 * joined by line separators and returned by export.
	 */
	private StringBuffer message = new StringBuffer();

	/**
	 * Returns the collected warnings, which are empty when nothing was skipped. The Variables
	 * sheet is built before the target is resolved because it does not use the target.
	 */
	public String export(String filePath, ModelMetaData mmd, String targetName) throws Exception {
		try {
			workbook = new XSSFWorkbook();
			// The list is used as returned; any null entries in it are dropped later by
			// filterFieldsByTypes.
			fieldList = mmd.getFieldList();
			// 1st sheet is Variables
			buildVariablesSheet();
			byte targetType = mmd.getTargetType();
			// A null name falls back to the first entry of getTargetFields; otherwise the field is
			// looked up by name.
			if (targetName == null) {
				targetField = mmd.getTargetFields().get(0);
			} else {
				targetField = mmd.getDMField(targetName);
			}
			// Numeric types, as judged by DMUtils.isNumberType, get the correlation sheet; type 1
			// gets the binary sheet and type 3 the category sheet. Any other type gets no second
			// sheet, so only Variables is saved.
			if (DMUtils.isNumberType(targetType)) {
				buildNumericTargetSheet();
			} else if (targetType == 1) {
				buildBinaryTargetSheet();
			} else if (targetType == 3) {
				buildCategoryTargetSheet();
			}
			// saveWorkbook writes and closes the workbook; the finally block below closes it
			// again, which also covers a failure during building.
			saveWorkbook(filePath);
			return message.toString();
		} finally {
			// Close errors are printed rather than thrown, so they neither replace an exception
			// from building nor stop the message from being returned.
			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one section per field data type in a fixed order: 11, 12, the group 1/2/3, 20, 13,
	 * then 21. Each section has a heading in column 0, which ends in "None" when the filter finds
	 * nothing, and bordered table rows starting at column 1. currentRow is the only position
	 * state, so each section starts directly below the last row of the one before.
	 */
	private void buildVariablesSheet() {
		XSSFSheet sheet = workbook.createSheet("Variables");
		// Fields are chosen by the type code that heads each section. The target sheets reuse the
		// same codes, so a field lands in the matching section on every sheet.
		List<DMField> numberList = filterFieldsByType(fieldList, (byte) 11);
		int currentRow = 0;
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(0);
		if(numberList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable: None");
		} else {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable:");
		}
		currentRow++;
		// Shared header for the first two sections; its nine names fill columns 1 to 9, matching
		// the nine value cells written for each field.
		String[] numberTableNames = new String[] { "Variable Name", "Minimum", "Lower Quartile", "Median", "Mean",
				"Upper Quartile", "Maximum", "Missing Rate", "Skewness" };
		// 1. Numerical Variable
		if (!numberList.isEmpty()) {
			// write numberTableNames head
			row = sheet.createRow(currentRow);
			// Header cells are shifted by one to keep column 0 free for section headings.
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;
			// One row per field in list order; every cell gets a bordered style so the block draws
			// as a grid.
			for (DMField field : numberList) {
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getVarName());
				cell = row.createCell(2);
				// "0.0##" shows at least one and at most three decimals, so 2 displays as 2.0 and
				// 1.23456 as 1.235.
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getMin());
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getLwquar());
				cell = row.createCell(4);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getMedian());
				cell = row.createCell(5);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getAvg());
				cell = row.createCell(6);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getUpquar());
				cell = row.createCell(7);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getMax());
				cell = row.createCell(8);
				// Percent format: a stored fraction of 0.125 displays as 12.5%.
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, field.getMiss());
				cell = row.createCell(9);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getSk());
				currentRow++;
			}
		}
		// 2. Count Variables
		List<DMField> countList = filterFieldsByType(fieldList, (byte) 12);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(countList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "2.Count Variable: None");
		} else {
			ExcelUtils.setCellValue(cell, "2.Count Variable:");
		}
		currentRow++;
		// write numberTableNames head
		if (!countList.isEmpty()) {
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;
			// Same layout as the first section, but minimum, quartiles, median and maximum get no
			// number format and the mean is rounded to a whole number with "0"; only missing rate
			// and skewness keep decimal formats.
			for (DMField field : countList) {
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getVarName());
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getMin());
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getLwquar());
				cell = row.createCell(4);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getMedian());
				cell = row.createCell(5);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0"));
				ExcelUtils.setCellValue(cell, field.getAvg());
				cell = row.createCell(6);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getUpquar());
				cell = row.createCell(7);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getMax());
				cell = row.createCell(8);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, field.getMiss());
				cell = row.createCell(9);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, field.getSk());
				currentRow++;
			}
		}
		// 3. Categorical Variables (Binary and Unary)
		List<DMField> classList = filterFieldsByTypes(fieldList, new byte[] { 1, 2, 3 });
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(classList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary and Unary): None");
		} else {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary and Unary):");
		}
		currentRow++;
		// Categorical rows carry only name, cardinality and missing rate, in columns 1 to 3.
		String[] categoryTableNames = new String[] { "Variable Name", "Cardinality", "Missing Rate" };
		// write categoryTableNames head
		if(!classList.isEmpty()) {
			row = sheet.createRow(currentRow);
			for (int c = 0; c < categoryTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, categoryTableNames[c]);
			}
			currentRow++;
			for (DMField field : classList) {
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getVarName());
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getCard());
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, field.getMiss());
				currentRow++;
			}
		}
		// 4. ID
		List<DMField> idList = filterFieldsByType(fieldList, (byte) 20);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(idList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "4.ID: None");			
		} else {
			ExcelUtils.setCellValue(cell, "");
		}
		currentRow++;
		
		row = sheet.createRow(currentRow);
		cell = row.createCell(1);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		ExcelUtils.setCellValue(cell, "Variable Name");
		currentRow++;
		for(DMField field : idList) {
			row = sheet.createRow(currentRow);
			cell = row.createCell(1);
			cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
			ExcelUtils.setCellValue(cell, field.getVarName());
			currentRow++;
		}

		// 5. Date Time
		List<DMField> dateList = filterFieldsByType(fieldList, (byte) 13);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(dateList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "5.Date Time: None");			
		} else {
			ExcelUtils.setCellValue(cell, "5.Date Time:");
		}
		currentRow++;
		String[] dateTableNames = new String[] { "Variable Name", "Missing Rate", "Date Time Format", "Staring Date", "Ending Date" };
		// write dateTableNames head
		if(!dateList.isEmpty()) {
			row = sheet.createRow(currentRow);
			for (int c = 0; c < dateTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, dateTableNames[c]);
			}
			currentRow++;
			for (DMField field : dateList) {
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getVarName());
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, field.getMiss());
				// The field's own format string is written as text in column 3 and also used as
				// the cell format for the start and end values, so those render in that pattern.
				// When the string fails StringUtils.isValidString, cellStyle sets no format.
				String dateFormat = field.getDataFormat();
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, dateFormat);
				cell = row.createCell(4);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, dateFormat));
				ExcelUtils.setCellValue(cell, field.getMin());
				cell = row.createCell(5);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, dateFormat));
				ExcelUtils.setCellValue(cell, field.getMax());
				currentRow++;
			}
		}
		
		// 6. Text String
		List<DMField> textList = filterFieldsByType(fieldList, (byte) 21);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(textList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "6.Text String: None");			
		} else {
			ExcelUtils.setCellValue(cell, "6.Text String:");
		}
		currentRow++;
		String[] textTableNames = new String[] { "Variable Name", "Missing Rate", "Maximum Length" };
		// write textTableNames head
		if(!textList.isEmpty()) {
			row = sheet.createRow(currentRow);
			for (int c = 0; c < textTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, textTableNames[c]);
			}
			currentRow++;
			for (DMField field : textList) {
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, field.getVarName());
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, field.getMiss());
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				// Maximum length is read from the field's statistics object, not from a DMField
				// getter.
				ExcelUtils.setCellValue(cell, field.getFieldStatistics().getTextMaxLength());
				currentRow++;
			}
		}
		
		// Widths for columns 0 to 9 are set once at the end, because this sheet has no overflow
		// check and never continues on another sheet.
		setVariablesColumnWidths(sheet);
	}

	/**
	 * Numeric-target sheet: correlation tables and scatter images for the type 11 and type 12
	 * fields, then a per-category statistics block for each field of type 1, 2 or 3. Column widths
	 * are applied when each sheet is created, overflow sheets included.
	 */
	private void buildNumericTargetSheet() throws Exception {
		XSSFSheet sheet = workbook.createSheet("With Numerical Target Variable");
		setNumericTargetColumnWidths(sheet);
		List<DMField> numberList = filterFieldsByType(fieldList, (byte) 11);
		int currentRow = 0;
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(0);
		if(numberList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable: None");			
		} else {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable:");
		}
		currentRow++;
		// 1. Numerical Variable
		if (!numberList.isEmpty()) {
			// writeCorrelationSection returns the first free row after its table and images, so
			// the next heading lands below the last picture.
			currentRow = writeCorrelationSection(sheet, numberList, currentRow);
		}
		// 2. Count Variable
		List<DMField> countList = filterFieldsByType(fieldList, (byte) 12);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(countList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "2.Count Variable: None");			
		} else {
			ExcelUtils.setCellValue(cell, "2.Count Variable:");
		}
		currentRow++;
		if (!countList.isEmpty()) {
			currentRow = writeCorrelationSection(sheet, countList, currentRow);
		}

		// 3. Classification Variables
		List<DMField> classList = filterFieldsByTypes(fieldList, new byte[] { 1, 2, 3 });
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(classList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary): None");			
		} else {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
		}
		currentRow++;
		// Ten headers fill columns 1 to 10, and the title row above them is merged over the same
		// columns.
		String[] categoryTableNames = new String[] { "Category", "Frequency", "Minimum", "Lower Quartile",
				"Median", "Mean", "Upper Quartile", "Maximum", "Missing Rate", "Z-STAT" };
		boolean isFirst = true;
		for (DMField field : classList) {
			// get target max, min, median...
			Table table = field.getGroupTargetStatisticsTable();
			// len is the number of categories; table records are read from index 1 up to len
			// below.
			int len = table.length();
			// A variable whose table alone needs more than MAX_ROWS - 4 = 1048572 rows is skipped
			// and reported instead of written, so 1048573 categories are rejected.
			if (len > MAX_ROWS - 4) {
				// too much category, exceeded limit of excel lines
				if (message.length() > 0)
					message.append(IDEUtils.getLineSeparator());
				message.append("Variable: " + field.getVarName() + " has more than " + (MAX_ROWS - 4)
						+ " categories. The limit of Excel lines is exceeded and cannot be exported.");
				continue;
			}
			// A block needs up to 3 + len rows: a blank separator, the title, the header, then len
			// data rows. Example: currentRow 1048500 and len 100 give 1048500 + 3 + 100 = 1048603
			// >= 1048576, so writing moves to a new sheet with a repeated heading at row 0.
			if (currentRow + 3 + len >= MAX_ROWS) {
				// move to next Sheet
				sheet = workbook.createSheet("With Numerical Target Variable" + sheetSuffix);
				sheetSuffix++;
				currentRow = 0;
				row = sheet.createRow(currentRow);
				cell = row.createCell(0);
				ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
				currentRow++;
				// Resetting isFirst keeps the first block on the new sheet from getting a blank
				// separator row.
				isFirst = true;
				setNumericTargetColumnWidths(sheet);
			}
			// Every block after the first on a sheet is preceded by one empty row.
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}
			// write categoryTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			// All ten cells get the centred, bordered style so the title row, merged over columns
			// 1 to the header count, shows a full border; only the first cell holds the variable
			// name.
			for (int c = 0; c < categoryTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0) {
					ExcelUtils.setCellValue(cell, field.getVarName());
				}
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) categoryTableNames.length));
			currentRow++;
			// write categoryTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < categoryTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, categoryTableNames[c]);
			}
			currentRow++;
			
			// Records are numbered from 1. Fields are placed in header order rather than stored
			// order: 0 category, 1 frequency, 5 minimum, 8 lower quartile, 4 median, 2 mean, 9
			// upper quartile, 6 maximum, 11 missing rate, 7 Z-STAT.
			for (int i = 1; i <= len; i++) {
				BaseRecord record = table.getRecord(i);
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				Object cat = record.getFieldValue(0);
				// A null category shows the ControlConsts.DISP_NULL display value instead of an
				// empty cell; the other category writers do the same.
				if(cat == null) cat = ControlConsts.DISP_NULL;
				ExcelUtils.setCellValue(cell, cat);
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, record.getFieldValue(1));
				cell = row.createCell(3);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, record.getFieldValue(5));
				cell = row.createCell(4);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(8));
				cell = row.createCell(5);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(4));
				cell = row.createCell(6);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(2));
				cell = row.createCell(7);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(9));
				cell = row.createCell(8);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(6));
				cell = row.createCell(9);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(11));
				cell = row.createCell(10);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
				ExcelUtils.setCellValue(cell, record.getFieldValue(7));
				currentRow++;
			}

		}
	}

	/**
	 * Binary-target sheet: for each field of type 11 or 12, a grouped statistics block with two
	 * data rows; then, for each field of type 1, 2 or 3 other than the target, a frequency table
	 * with one row per category and a closing overall row. Only the categorical section checks the
	 * row limit and spills onto numbered sheets.
	 */
	private void buildBinaryTargetSheet() {
		XSSFSheet sheet = workbook.createSheet("With Binary Target Variable");
		// 数值变量
		List<DMField> numberList = filterFieldsByType(fieldList, (byte) 11);
		int currentRow = 0;
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(0);
		if(numberList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable: None");			
		} else {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable:");
		}
		currentRow++;
		// Shared by the numerical and count sections; its ten names line up with the ten cells
		// writeDescStatRow fills in columns 1 to 10.
		String[] numberTableNames = new String[] { "Target", "Frequency", "Minimum", "Lower Quartile", "Median",
				"Mean", "Upper Quartile", "Maximum", "Missing Rate", "Z_STAT wrt Overall" };
		// 1. Numerical Variable
		boolean isFirst = true;
		for (DMField field : numberList) {
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}		
			// write numberTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0) {
					ExcelUtils.setCellValue(cell, field.getVarName());
				}
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) numberTableNames.length));
			currentRow++;
			// write numberTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;

			// The table holds statistics in rows and target values in columns. The loop below
			// counts col down from 1 to 0, so target column 1 becomes the first data row and
			// column 0 the second.
			Table table = field.getGroupDescStatisticsTable();
			// first line : 1 of Target
			// second line : 0 of Target
			for (int col = 1; col >= 0; col--) {
				writeDescStatRow(sheet, table, currentRow, col);
				currentRow++;
			}

		}
		// 2. Count Variable
		List<DMField> countList = filterFieldsByType(fieldList, (byte) 12);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(countList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "2.Count Variable: None");			
		} else {
			ExcelUtils.setCellValue(cell, "2.Count Variable:");
		}
		currentRow++;
		
		isFirst = true;
		for (DMField field : countList) {
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}
			// write numberTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0)
					ExcelUtils.setCellValue(cell, field.getVarName());
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) numberTableNames.length));
			currentRow++;
			// write numberTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;	
			Table table = field.getGroupDescStatisticsTable();
			// first line : 1 of Target
			// second line : 0 of Target
			for (int col = 1; col >= 0; col--) {
				writeDescStatRow(sheet, table, currentRow, col);
				currentRow++;
			}
			
		}
		// 3. All Classification Variables (except for target)
		List<DMField> classList = filterFieldsByTypes(fieldList, new byte[] { 1, 2, 3 });
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(classList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary): None");			
		} else {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
		}
		currentRow++;
		String[] classTableNames = new String[] { "Category", "Frequency", "Positive Frequency",
				"Positive Ratio", "Odds wrt All" };
		isFirst = true;
		for (DMField field : classList) {
			// The target field itself is left out of the frequency tables.
			if (field.isTarget()) continue;
			// get target frequency of each category
			Table table = field.getGroupTargetFrequencyTable();
			int len = table.length();
			// Rejects len of 1048572 or more, because such a table could not fit even on an empty
			// sheet.
			if (len + 4 >= MAX_ROWS) {
				// too much category, exceeded limit of excel lines
				if (message.length() > 0) message.append(IDEUtils.getLineSeparator());
				message.append("Variable: " + field.getVarName() + " has more than " + (MAX_ROWS - 4)
						+ " categories. The limit of Excel lines is exceeded and cannot be exported.");
				continue;
			}
			// Blocks here take up to 4 + len rows, because the overall row follows the categories.
			// Widths are applied to the full sheet before switching, since the call after the loop
			// only reaches the last sheet.
			if (currentRow + 4 + len >= MAX_ROWS) {
				// move to next Sheet
				setBinaryTargetColumnWidths(sheet);  // add last sheet column width
				sheet = workbook.createSheet("With Binary Target Variable" + sheetSuffix);
				sheetSuffix++;
				currentRow = 0;
				row = sheet.createRow(currentRow);
				cell = row.createCell(0);
				ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
				currentRow++;
				isFirst = true;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}
			// write classTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			for (int c = 0; c < classTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0)
					ExcelUtils.setCellValue(cell, field.getVarName());
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) classTableNames.length));
			currentRow++;
			// write classTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < classTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, classTableNames[c]);
			}
			currentRow++;

			for (int i = 1; i <= len; i++) {
				BaseRecord record = table.getRecord(i);
				writeFrequencyRow(sheet, record, currentRow);
				currentRow++;
			}
			// After the category rows, the field's overall record is written in the same
			// five-column layout as one summary row.
			writeFrequencyRow(sheet, field.getGroupTargetFrequencyAllRecord(), currentRow);
			currentRow++;
			
		}
		setBinaryTargetColumnWidths(sheet);
	}
	
	/**
	 * Category-target sheet: like the binary sheet, but each grouped statistics block has one row
	 * per table column. The categorical tables take their headers and column count from each
	 * frequency table, so their width can differ from field to field.
	 */
	private void buildCategoryTargetSheet() {
		XSSFSheet sheet = workbook.createSheet("With Category Target Variable");
		// 1. 数值变量
		List<DMField> numberList = filterFieldsByType(fieldList, (byte) 11);
		int currentRow = 0;
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(0);
		if(numberList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable: None");
		} else {
			ExcelUtils.setCellValue(cell, "1.Numerical Variable:");
		}	
		currentRow++;
		String[] numberTableNames = new String[] { "Target", "Frequency", "Minimum", "Lower Quartile", "Median",
				"Mean", "Upper Quartile", "Maximum", "Missing Rate", "Z_STAT wrt Overall" };
		boolean isFirst = true;
		for (DMField field : numberList) {
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}		
			// write numberTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0) {
					ExcelUtils.setCellValue(cell, field.getVarName());
				}
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) numberTableNames.length));
			currentRow++;
			// write numberTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;

			Table table = field.getGroupDescStatisticsTable();
			// cc is the number of columns in the statistics table; each becomes one sheet row, so
			// a table with three columns adds three rows.
			int cc = table.dataStruct().getFieldCount();
			// one line for each column of the table
			for (int col = 0; col < cc; col++) {
				writeDescStatRow(sheet, table, currentRow, col);
				currentRow++;
			}

		}
		// 2. Count Variable
		List<DMField> countList = filterFieldsByType(fieldList, (byte) 12);
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(countList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "2.Count Variable: None");			
		} else {
			ExcelUtils.setCellValue(cell, "2.Count Variable:");
		}	
		currentRow++;
		
		isFirst = true;
		for (DMField field : countList) {
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}
			// write numberTableNames first line, including merge. 位置固定
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0)
					ExcelUtils.setCellValue(cell, field.getVarName());
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) numberTableNames.length));
			currentRow++;
			// write numberTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < numberTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, numberTableNames[c]);
			}
			currentRow++;	
			Table table = field.getGroupDescStatisticsTable();
			int cc = table.dataStruct().getFieldCount();
			for (int col = 0; col < cc; col++) {
				writeDescStatRow(sheet, table, currentRow, col);
				currentRow++;
			}
			
		}
		// 3. All Classification Variables (except for target)
		List<DMField> classList = filterFieldsByTypes(fieldList, new byte[] { 1, 2, 3 });
		row = sheet.createRow(currentRow);
		cell = row.createCell(0);
		if(classList.isEmpty()) {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary): None");			
		} else {
			ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
		}
		
		currentRow++;
		isFirst = true;
		// Widest frequency table seen so far, counted in fields and used to size columns. It
		// starts at 1 and is not reset when a new sheet begins, so later sheets are sized for the
		// widest table seen up to that point.
		int maxColCount = 1;
		for (DMField field : classList) {
			if (field.isTarget()) continue;
			// get target frequency of each category
			Table table = field.getGroupTargetFrequencyTable();
			// When a sort column index is configured, the frequency table is sorted by that
			// column's name, escaped and quoted to form the expression, before its length is read
			// and its rows are written.
			if (ConfigOptions.iGTFTCol != null) {
				int col = ConfigOptions.iGTFTCol;
				boolean asc = ConfigOptions.bGTFTAsc;
				String colName = table.dataStruct().getFieldName(col);
				String opt = "";
				if (!asc) opt += "";
				table.sort(new Expression(Escape.addEscAndQuote(colName, false)), null, opt, new Context());
			}
			int len = table.length();
			if (len + 4 >= MAX_ROWS) {
				// too much category, exceeded limit of excel lines
				if (message.length() > 0) message.append(IDEUtils.getLineSeparator());
				message.append("Variable: " + field.getVarName() + " has more than " + (MAX_ROWS - 4)
						+ " categories. The limit of Excel lines is exceeded and cannot be exported.");
				continue;
			}
			if (currentRow + 4 + len >= MAX_ROWS) {
				// move to next Sheet
				setCategoryTargetColumnWidths(sheet, maxColCount);
				sheet = workbook.createSheet("With Category Target Variable" + sheetSuffix);
				sheetSuffix++;
				currentRow = 0;
				row = sheet.createRow(currentRow);
				cell = row.createCell(0);
				ExcelUtils.setCellValue(cell, "3.Categorical Variable (Binary, Unary):");
				currentRow++;
				isFirst = true;
			}
			if (isFirst) {
				isFirst = false;
			} else {
				// add a blank row
				sheet.createRow(currentRow);
				currentRow++;
			}
			// write classTableNames first line, including merge. 位置固定
			maxColCount = Math.max(maxColCount, table.dataStruct().getFieldCount());
			row = sheet.createRow(currentRow);
			// Header names come from the table, so a table with 6 fields writes headers in columns
			// 1 to 6 and merges the title across them.
			String[] classTableNames = table.dataStruct().getFieldNames();
			for (int c = 0; c < classTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, CENTER_FLAG | BORDER_FLAG));
				if (c == 0)
					ExcelUtils.setCellValue(cell, field.getVarName());
			}
			// 合并单元格并居中
			sheet.addMergedRegion(new CellRangeAddress(currentRow, currentRow, 1, (short) classTableNames.length));
			currentRow++;
			// write classTableNames second line
			row = sheet.createRow(currentRow);
			for (int c = 0; c < classTableNames.length; c++) {
				cell = row.createCell(c + 1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, classTableNames[c]);
			}
			currentRow++;
			// Field 0 is the category and field 1 a plain value. Every further field c goes to
			// column c + 1 in the table's own order, with the bordered style and no number format.
			for (int i = 1; i <= len; i++) {
				BaseRecord record = table.getRecord(i);
				row = sheet.createRow(currentRow);
				cell = row.createCell(1);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				Object cat = record.getFieldValue(0);
				if(cat == null) cat = ControlConsts.DISP_NULL;
				ExcelUtils.setCellValue(cell, cat);
				cell = row.createCell(2);
				cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
				ExcelUtils.setCellValue(cell, record.getFieldValue(1));
				for (int c = 2; c < classTableNames.length; c++) {
					cell = row.createCell(c + 1);
					cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
					ExcelUtils.setCellValue(cell, record.getFieldValue(c));
				}
				currentRow++;
			}
			
		}
		// Sizes the last sheet; any earlier sheets were sized just before switching.
		setCategoryTargetColumnWidths(sheet, maxColCount);
	}

	/**
	 * Writes through a FileObject stream; any failure, including one while opening the path, is
	 * rethrown as RQException carrying only the original message. In finally the workbook is
	 * closed before the stream, whether or not writing succeeded.
	 */
	private void saveWorkbook(String filePath) {
		OutputStream out = null;
		try {
			FileObject fo = new FileObject(filePath);
			out = fo.getBufferedOutputStream(false);
			workbook.write(out);
		} catch (Exception e) {
			throw new RQException(e.getMessage());
		} finally {
			try {
				workbook.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Header of the correlation table that writeCorrelationSection writes in columns 1 to 3.
	 */
	String[] correlationTableNames = new String[] { "Variable Name", "Pearson", "Spearman" };
	/**
	 * Style flags are combined with | and tested with & in cellStyle: BORDER_FLAG is 1 and
	 * CENTER_FLAG is 16, so both together give 17.
	 */
	private static final byte BORDER_FLAG = 1;
	private static final byte CENTER_FLAG = 1 << 4;
	/**
	 * Rows reserved for each scatter image; currentRow jumps by this amount after a picture is
	 * placed.
	 */
	private static final int PICTURE_ROW_SPAN = 20;
	private static final int PICTURE_TYPE = XSSFWorkbook.PICTURE_TYPE_PNG;
	/**
	 * Pixel size given to the scatter panel before rendering; renderImage reads the panel's width
	 * and height, so these values set the image size.
	 */
	private static final short PICTURE_WIDTH = 600;
	private static final short PICTURE_HEIGHT = 500;
	/**
	 * Passed to both renderImage and GraphUtil.getImageBytes, so the image is created and encoded
	 * with the same format code.
	 */
	private static final byte IMAGE_FORMAT = 3;

	/**
	 * Writes a correlation table with one row per non-target field, then below it a labelled
	 * scatter image for each non-target field, and returns the next free row. Example: three
	 * non-target fields starting at row 1 give a header at row 1 and rows 2 to 4; each image then
	 * takes one label row plus 20 rows, so 5 + 3 × 21 = 68 is returned.
	 */
	private int writeCorrelationSection(XSSFSheet sheet, List<DMField> numberList, int currentRow)
			throws Exception {
		// 1. table, fix position
		XSSFRow row = sheet.createRow(currentRow);
		for (int c = 0; c < correlationTableNames.length; c++) {
			XSSFCell cell = row.createCell(c + 1);
			cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
			ExcelUtils.setCellValue(cell, correlationTableNames[c]);
		}
		currentRow++;
		for (DMField field : numberList) {
			// Exclude target variables
			if (field.isTarget()) continue;
			row = sheet.createRow(currentRow);
			XSSFCell cell = row.createCell(1);
			cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
			ExcelUtils.setCellValue(cell, field.getVarName());
			cell = row.createCell(2);
			// "0.0###" keeps one fixed and up to four decimals, so 0.123456 shows as 0.1235.
			cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0###"));
			ExcelUtils.setCellValue(cell, field.getPearson());
			cell = row.createCell(3);
			cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0###"));
			ExcelUtils.setCellValue(cell, field.getSpearman());
			currentRow++;
		}
		
		// 2. image
		for (DMField field : numberList) {
			// Exclude target variables
			if (field.isTarget()) continue;
			row = sheet.createRow(currentRow);
			XSSFCell cell = row.createCell(0);
			ExcelUtils.setCellValue(cell, field.getVarName() + " :");
			currentRow++;
			row = sheet.createRow(currentRow);
			cell = row.createCell(1);
			PanelGraphScatter pgs = new PanelGraphScatter();
			// The panel is filled from the field, the target and the field's scatter table, then
			// sized, because renderImage draws at the component's current size.
			pgs.refresh(field, targetField, field.getFieldStatistics().getScatterTable());
			pgs.setSize(new Dimension(PICTURE_WIDTH, PICTURE_HEIGHT));
			BufferedImage bi = renderImage(IMAGE_FORMAT, pgs);
			byte[] imageBytes = GraphUtil.getImageBytes(bi, IMAGE_FORMAT);
			int picIndex = workbook.addPicture(imageBytes, PICTURE_TYPE);
			if (drawing == null) {
				drawing = sheet.createDrawingPatriarch();
			}
			// The anchor runs from column 1 at currentRow to column 7 at currentRow + 20, so the
			// image covers that block of cells, and the row after it is where the next label goes.
			XSSFClientAnchor anch = new XSSFClientAnchor(0, 0, 1023, 255, 1, currentRow, 7, currentRow + PICTURE_ROW_SPAN);
			currentRow += PICTURE_ROW_SPAN;
			drawing.createPicture(anch, picIndex);
		}
		return currentRow;
	}
	
	// table rows hold the statistics, table columns the target values
	private void writeDescStatRow(XSSFSheet sheet, Table table, int currentRow, int col) {
		// Fixed record numbers, counted from 1, pick the statistic for each cell in header order:
		// 13 target label, 12 frequency, 5 minimum, 6 lower quartile, 7 median, 2 mean, 8 upper
		// quartile, 9 maximum, 1 missing rate, 10 Z statistic, written to columns 1 to 10. The
		// table therefore needs at least 13 records.
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(1);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		Object cat = table.getRecord(13).getFieldValue(col);
		if(cat == null) cat = ControlConsts.DISP_NULL;
		ExcelUtils.setCellValue(cell, cat);
		cell = row.createCell(2);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		ExcelUtils.setCellValue(cell, table.getRecord(12).getFieldValue(col));
		cell = row.createCell(3);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(5).getFieldValue(col));
		cell = row.createCell(4);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(6).getFieldValue(col));
		cell = row.createCell(5);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(7).getFieldValue(col));
		cell = row.createCell(6);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(2).getFieldValue(col));
		cell = row.createCell(7);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(8).getFieldValue(col));
		cell = row.createCell(8);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(9).getFieldValue(col));
		cell = row.createCell(9);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
		ExcelUtils.setCellValue(cell, table.getRecord(1).getFieldValue(col));
		cell = row.createCell(10);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, table.getRecord(10).getFieldValue(col));
	}
	
	/**
	 * Copies fields 0 to 4 of a record into sheet columns 1 to 5. Field 3 gets a percent format
	 * (0.25 shows as 25%) and field 4 gets "0.0##". Used for both the category rows and the
	 * overall row.
	 */
	private void writeFrequencyRow(XSSFSheet sheet, BaseRecord record, int currentRow) {
		XSSFRow row = sheet.createRow(currentRow);
		XSSFCell cell = row.createCell(1);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		Object cat = record.getFieldValue(0);
		if(cat == null) cat = ControlConsts.DISP_NULL;
		ExcelUtils.setCellValue(cell, cat);
		cell = row.createCell(2);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		ExcelUtils.setCellValue(cell, record.getFieldValue(1));
		cell = row.createCell(3);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG));
		ExcelUtils.setCellValue(cell, record.getFieldValue(2));
		cell = row.createCell(4);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##%"));
		ExcelUtils.setCellValue(cell, record.getFieldValue(3));
		cell = row.createCell(5);
		cell.setCellStyle(cellStyle(workbook, BORDER_FLAG, "0.0##"));
		ExcelUtils.setCellValue(cell, record.getFieldValue(4));
	}

	/**
	 * Widths are in POI units of 1/256 of a character, so 5000 is about 19.5 characters.
	 */
	private void setVariablesColumnWidths(XSSFSheet sheet) {
		sheet.setColumnWidth(0, 5000);
		sheet.setColumnWidth(1, 4000);
		sheet.setColumnWidth(2, 3000);
		sheet.setColumnWidth(3, 4200);
		sheet.setColumnWidth(4, 3000);
		sheet.setColumnWidth(5, 3000);
		sheet.setColumnWidth(6, 3500);
		sheet.setColumnWidth(7, 2400);
		sheet.setColumnWidth(8, 3000);
		sheet.setColumnWidth(9, 2400);
	}

	/**
	 * Set before any content is written; columns 5 and 6 keep the default width.
	 */
	private void setNumericTargetColumnWidths(XSSFSheet sheet) {
		sheet.setColumnWidth(0, 5000);	
		sheet.setColumnWidth(1, 4000);
		sheet.setColumnWidth(2, 2500);
		sheet.setColumnWidth(3, 2400);
		sheet.setColumnWidth(4, 3500);
		sheet.setColumnWidth(7, 3500);
		sheet.setColumnWidth(8, 2400);
		sheet.setColumnWidth(9, 3000);
	}

	/**
	 * Columns 1 and 6 keep the default width.
	 */
	private void setBinaryTargetColumnWidths(XSSFSheet sheet) {
		sheet.setColumnWidth(0, 5300);	
		sheet.setColumnWidth(2, 2500);
		sheet.setColumnWidth(3, 4300);
		sheet.setColumnWidth(4, 3500);
		sheet.setColumnWidth(5, 3300);
		sheet.setColumnWidth(7, 3500);
		sheet.setColumnWidth(8, 2400);
		sheet.setColumnWidth(9, 3000);
		sheet.setColumnWidth(10, 4600);
	}

	/**
	 * Columns 3 to maxColCount are auto-sized, with merged cells counted; the fixed widths for 7
	 * to 10 apply only to columns beyond that range. Example: maxColCount 5 auto-sizes 3 to 5,
	 * sets 7 to 10 and leaves 6 at the default.
	 */
	private void setCategoryTargetColumnWidths(XSSFSheet sheet, int maxColCount) {
		sheet.setColumnWidth(0, 5300);	
		sheet.setColumnWidth(2, 2500);
		for (int c = 3; c <= maxColCount; c++) {
			sheet.autoSizeColumn(c, true);
		}
		if (maxColCount < 7) sheet.setColumnWidth(7, 3500);
		if (maxColCount < 8) sheet.setColumnWidth(8, 2400);
		if (maxColCount < 9) sheet.setColumnWidth(9, 3000);
		if (maxColCount < 10) sheet.setColumnWidth(10, 4600);
	}
	
	private List<DMField> filterFieldsByType(List<DMField> fieldList, byte type) {
		return filterFieldsByTypes(fieldList, new byte[] { type });
	}
	
	/**
	 * Keeps fieldList order, skips null entries and adds each field at most once because of the
	 * break, even if types repeats a value. Returns an empty list when nothing matches.
	 */
	private List<DMField> filterFieldsByTypes(List<DMField> fieldList, byte[] types) {
		List<DMField> list = new ArrayList<>();
		for (DMField field : fieldList) {
			if (field == null) continue;
			byte type = field.getDataType();
			for (byte t : types) {
				if (t == type) {
					list.add(field);
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Without a format only the border and alignment flags apply; the cache key then ends in
	 * "_null".
	 */
	private XSSFCellStyle cellStyle(XSSFWorkbook wb, int styleType) {
		return cellStyle(wb, styleType, null);
	}

	/**
	 * 获取单元格样式
	 * 
	 * @param wb        表格
	 * @param styleType 样式标志位: BORDER_FLAG 加边框, CENTER_FLAG 水平居中
	 * @param format    数据格式, 无效字符串时不设置
	 * @return 返回单元格样式
	 */
	private XSSFCellStyle cellStyle(XSSFWorkbook wb, int styleType, String format) {
		// The key joins flags and format: BORDER_FLAG with "0.0##" gives "1_0.0##", and the same
		// flag with no format gives "1_null".
		String key = styleType + "_" + format;
		XSSFCellStyle cellStyle = styleCache.get(key);
		if (cellStyle != null)
			return cellStyle;
		cellStyle = wb.createCellStyle();
		styleCache.put(key, cellStyle);
		if ((styleType & BORDER_FLAG) == BORDER_FLAG) {
			cellStyle.setBorderTop(BorderStyle.MEDIUM);
			cellStyle.setBorderBottom(BorderStyle.MEDIUM);
			cellStyle.setBorderLeft(BorderStyle.MEDIUM);
			cellStyle.setBorderRight(BorderStyle.MEDIUM);
		}
		if ((styleType & CENTER_FLAG) == CENTER_FLAG) {
			// 单元格水平居中
			cellStyle.setAlignment(HorizontalAlignment.CENTER);
		}
		// A null or invalid format string leaves the style on the workbook's default data format.
		if (StringUtils.isValidString(format)) {
			if (dataFormat == null) {
				dataFormat = wb.createDataFormat();
			}
			// getFormat returns the index of an existing pattern or registers a new one, so
			// repeated patterns share one entry.
			cellStyle.setDataFormat(dataFormat.getFormat(format));
		}
		return cellStyle;
	}

	/**
	 * Paints a Swing component into an image of its current size and frames it with a one-pixel
	 * black border. Format 1 gives an opaque RGB image, while 2, 3 and any other value give ARGB,
	 * with unknown values remapped to 3 only locally. The component needs a non-zero size, because
	 * BufferedImage rejects a zero width or height.
	 */
	private BufferedImage renderImage(byte imageFmt, JComponent cp) {
		BufferedImage bi = null;
		Graphics2D g = null;
		int w = cp.getWidth();
		int h = cp.getHeight();
		if (imageFmt != 2 && imageFmt != 3) {
			if (imageFmt == 1) {
				bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			} else {
				imageFmt = 3;
				bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
		} else {
			bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}
		g = (Graphics2D) bi.getGraphics();
		g.setBackground(Color.WHITE);
		cp.paint(g);
		g.setPaintMode();
		g.setColor(Color.BLACK);
		// Drawing at w - 1 and h - 1 keeps the border inside the image: a 600 × 500 image gets its
		// right edge at x 599 and its bottom edge at y 499.
		g.drawRect(0, 0, w - 1, h - 1);
		return bi;
	}

}
