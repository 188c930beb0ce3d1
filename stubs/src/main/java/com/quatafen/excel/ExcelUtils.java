// Stand-in for the engine's com.quatafen.excel.ExcelUtils: only the members this project calls.
package com.quatafen.excel;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;

import com.quatafen.dm.Env;

/**
 * Excel cell helpers on Apache POI.
 */
public class ExcelUtils {
	// One date style per workbook, so that cells share it.
	private static final Map<Workbook, CellStyle> dateStyles = new WeakHashMap<Workbook, CellStyle>();

	/**
	 * Sets a cell by the value's type: null blanks it, finite numbers become numeric cells, booleans
	 * boolean cells, dates date cells (Env's date-time format), anything else its text.
	 */
	public static void setCellValue(XSSFCell cell, Object value) {
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())
				&& !Double.isInfinite(((Number) value).doubleValue())) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			cell.setCellValue((Boolean) value);
		} else if (value instanceof java.util.Date) {
			cell.setCellValue((java.util.Date) value);
			cell.setCellStyle(dateStyle(cell.getSheet().getWorkbook()));
		} else {
			cell.setCellValue(value.toString());
		}
	}

	private static synchronized CellStyle dateStyle(Workbook wb) {
		CellStyle style = dateStyles.get(wb);
		if (style == null) {
			style = wb.createCellStyle();
			// Excel reads the letters of a Java date pattern (y M d H m s) the same way.
			style.setDataFormat(wb.createDataFormat().getFormat(Env.getDateTimeFormat()));
			dateStyles.put(wb, style);
		}
		return style;
	}
}
